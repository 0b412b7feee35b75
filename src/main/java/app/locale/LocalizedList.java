/*
 * Does the same line-by-line translation as the basic list and adds editing. setItemsFromText
 * replaces the current lines and reapplies. removeItems drops lines and shows the untranslated
 * remainder. reset empties the current lines and reapplies. translate and reverseTranslate map
 * between current and shown lines by position. A blank cached language code, not only a null one,
 * skips translation.
 */
package app.locale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.cache.ResultCache;
import app.util.AppUtils2;

public class LocalizedList extends LocalizedSetting<LocalizedSetting.ListLocaleView> {
    private List<String> originalValues;
    private List<String> currentValues;
    private List<String> translatedValues;
    private transient JSONObject translations;

    public LocalizedList(String defaultTitle, JSONObject titleTranslations, String defaultDescription, JSONObject descriptionTranslations, String defaultValue, JSONObject translations, LocalizedSetting.ListLocaleView communicator) {
        super(defaultTitle, titleTranslations, defaultDescription, descriptionTranslations, communicator);
        this.translations = translations;
        this.originalValues = parseLines(defaultValue);
        // Until setItemsFromText replaces it, currentValues is the same list object as
        // originalValues, so clear and removeAll also change the list used to look up translation
        // positions.
        this.currentValues = originalValues;
        setTranslatedValues(originalValues);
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
        if (this.translations == null || AppUtils2.isBlank(languageCode)) {
            setTranslatedValues(currentValues);
        } else {
            String localizedVersions = translations.optString(languageCode);
            String[] strings;
            if (localizedVersions.isEmpty()) {
                strings = new String[]{};
            } else {
                strings = localizedVersions.split("\n");
            }
            List<String> temp = new ArrayList<>();
            List<String> translatedArrays = new ArrayList<>();
            translatedArrays.addAll(Arrays.asList(strings));
            for (String value : currentValues
            ) {
                // Position in the original list picks the translation: originals [Yes, No],
                // translation "Oui\nNon", current [No] gives [Non], and a value absent from the
                // originals keeps its text.
                int i = originalValues.indexOf(value);
                if (i < strings.length && i >= 0) {
                    temp.add(translatedArrays.get(i));
                } else {
                    temp.add(value);
                }
            }
            setTranslatedValues(temp);
        }
    }

    public void reset() {
        this.currentValues.clear();
        apply();
    }

    /**
     * Works only while translatedValues is position-aligned with currentValues, as apply and
     * removeItems leave it; a value that is not found comes back unchanged.
     */
    public String translate(String value) {
        int i = currentValues.indexOf(value);
        if (i < 0 || i > currentValues.size()) return value;
        return translatedValues.get(i);
    }

    public String reverseTranslate(String value) {
        int i = translatedValues.indexOf(value);
        if (i < 0 || i > translatedValues.size()) return value;
        return currentValues.get(i);
    }

    public void removeItems(String text) {
        currentValues.removeAll(this.parseLines(text));
        // Passes the current list itself, so the view shows untranslated lines and
        // translatedValues is the same object as currentValues until the next apply.
        setTranslatedValues(currentValues);
    }

    public void setTranslatedValues(List<String> translatedValues){
        this.translatedValues = translatedValues;
        communicator.setListValues(translatedValues);
    }

    public void setItemsFromText(String itemsStr) {
        this.currentValues = this.parseLines(itemsStr);
        apply();
    }
}
