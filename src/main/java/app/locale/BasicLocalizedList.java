/*
 * Keeps a list setting's lines and shows them in the view's language. The constructor splits the
 * default text into lines, which become both the original and the current list, and pushes them to
 * the view. apply lets the superclass localize the title and description first. It then maps each
 * current line to the translated line at the same position in the original list. reverseTranslate
 * turns a shown line back into its current line, relying on apply keeping the two lists
 * position-aligned.
 */
package app.locale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.cache.ResultCache;

public class BasicLocalizedList extends LocalizedSetting<LocalizedSetting.ListLocaleView> {
    private List<String> originalValues;
    private List<String> currentValues;
    private List<String> translatedValues;
    private transient JSONObject translations;

    public BasicLocalizedList(String defaultTitle, JSONObject titleTranslations, String defaultDescription, JSONObject descriptionTranslations,String defaultValue, JSONObject translations, ListLocaleView communicator) {
        super(defaultTitle, titleTranslations, defaultDescription, descriptionTranslations, communicator);
        this.translations = translations;
        this.originalValues = parseLines(defaultValue);
        // currentValues is the same list object as originalValues, not a copy.
        this.currentValues = originalValues;
        setTranslatedValues(currentValues);
    }

    private List<String> parseLines(String multiLineString) {
        List<String> temp = new ArrayList<>();
        temp.addAll(Arrays.asList(multiLineString.split("\n")));
        return temp;
    }

    @Override
    public void apply() {
        super.apply();

        String languageCode = ResultCache.getInstance().get(communicator.getLanguageCode());
        if (this.translations == null || languageCode == null) {
            setTranslatedValues(currentValues);
        } else {
            String localizedVersions = translations.optString(languageCode);
            String[] translatedStrings;
            // optString returns an empty string when the language has no entry, and splitting an
            // empty string would give one empty element, so without this check the first value
            // would translate to blank.
            if (localizedVersions.isEmpty()) {
                translatedStrings = new String[]{};
            } else {
                translatedStrings = localizedVersions.split("\n");
            }

            List<String> temp = new ArrayList<>(); // to hold the translated version with appended untranslated strings
            List<String> originalArrays = new ArrayList<>(Arrays.asList(translatedStrings)); // to hold translated strings

            for (String value: currentValues) {
                // Duplicate lines all take the translation of the first occurrence, and lines
                // missing from the originals or past the end of the translation keep their text.
                // Example: originals [Red, Green, Blue], translation "Rouge\nVert", current [Blue,
                // Red] gives [Blue, Rouge].
                int i = originalValues.indexOf(value); // Find index at original list of strings
                if (i < translatedStrings.length && i >= 0) { // consider if index is in bounds of the translated list
                    temp.add(originalArrays.get(i)); // Add translated value
                } else {
                    temp.add(value); // Add current untranslated value
                }
            }
            setTranslatedValues(temp);
        }
    }

    public String reverseTranslate(String value) {
        int i = translatedValues.indexOf(value);
        if (i < 0 || i > translatedValues.size()) return value;
        return currentValues.get(i);
    }

    public void setTranslatedValues(List<String> translatedValues){
        this.translatedValues = translatedValues;
        communicator.setListValues(translatedValues);
    }
}
