/*
 * Form widget for picking a language from a list given in the definition JSON. setLanguagesSource
 * parses the languages_source array into LanguageOption entries, each keeping its raw JSON, and
 * choosing an option stores that JSON as the value. setValue parses the value back into the cached
 * languageName and languageCode, and the name is returned as both the display text and the saved
 * text. applyDefaultLanguage selects the option whose code equals lang_default.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;

public class LanguageWidget extends Widget {


    public class LanguageOption implements Serializable {

        private String code;
        private String name;

        /**
         * The raw option object; toString and applyDefaultLanguage reuse it as the widget value.
         */
        private JSONObject json;

        public LanguageOption(JSONObject option) {
            json = option;
            try {
                name = option.getString("name");
                code = option.getString("code");
            } catch (JSONException e) {
                name = "";
                e.printStackTrace();
            }
        }

        public JSONObject getJson() {
            return json;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return json.toString();
        }
    }

    private String languagesSource;
    private ArrayList<LanguageOption> languages = new ArrayList<>();
    private String defaultLanguage;
    /**
     * Cached from the value by setValue, not read from the definition.
     */
    private String languageCode;
    private String languageName;

    public LanguageWidget(JSONObject attViewDefine) {
        super(attViewDefine);

        try {
            if (attViewDefine.has("languages_source")) {
                setLanguagesSource(attViewDefine.getString("languages_source"));
            }

            if (attViewDefine.has("lang_default")) {
                setDefaultLanguage(attViewDefine.getString("lang_default"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setValue(String value) {

        super.setValue(value);

        try {
            // A null value leaves the cached name and code as they were. A value without a name or
            // code caches "" for that part.
            if (getValue() != null) {
                JSONObject jsonObject = new JSONObject(getValue());
                languageName = jsonObject.optString("name", "");
                languageCode = jsonObject.optString("code", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Text that is not a JSON object, such as "[]", clears both to "".
            languageName = "";
            languageCode = "";
        }

    }

    public void applyDefaultLanguage() {
        // The first match wins. With no matching option, or no default set, the value is left
        // unchanged.
        for (int i = 0; i < getLanguages().size(); i++) {
            if (getLanguages().get(i).getCode() != null
                    && getLanguages().get(i).getCode().equals(getDefaultLanguage())) {
                // Going through setValue refreshes languageName and languageCode from the chosen
                // option.
                setValue(getLanguages().get(i).getJson().toString());
                break;
            }
        }
    }

    public void setLanguagesSource(String mLanguagesSource) {
        languagesSource = mLanguagesSource;
        // Cleared first so a new source replaces the options instead of adding to them. A blank or
        // unparseable source leaves the list empty.
        languages.clear();
        if (!AppUtils2.isBlank(mLanguagesSource)) {
            JSONArray json = null;
            try {
                json = new JSONArray(mLanguagesSource);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    LanguageOption option = new LanguageOption(json.optJSONObject(i));
                    languages.add(option);
                }
            }
        }
    }

    /**
     * "[]" (no language chosen) counts as empty.
     */
    @Override
    public boolean isValueEmpty() {
        if ("[]".equals(getValue())) {
            return true;
        }

        return super.isValueEmpty();
    }


    @Override
    public int getPromptResourceId() {
        return R.string.choice_list_default_text;
    }

    @Override
    public int getTypeNameResourceId(boolean mvOnly) {
        return 30;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public ArrayList<LanguageOption> getLanguages() {
        return languages;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_language;
    }

    @Override
    public String getValueOrDefault(boolean mvOnly) {
        return getLanguageName();
    }

    @Override
    public String getSavedIds() {
        return getLanguageName();
    }

}
