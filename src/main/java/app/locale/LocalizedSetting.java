/*
 * Holds a setting's default title and description with per-language JSON translations, and pushes
 * the localized text to a view. The view supplies a language code, ResultCache maps it to a cached
 * value, and that value keys the JSON objects. Subclasses call apply first and then localize their
 * own content. The JSON fields are transient, so under default Java serialization they come back
 * null and apply falls back to the defaults.
 */
package app.locale;

import java.io.Serializable;
import java.util.List;

import app.cache.ResultCache;

import org.json.JSONObject;

//Responsible for Localizing both ListSetting and other Settings
public class LocalizedSetting<LocaleCommunicator extends LocalizedSetting.LocaleView> implements Serializable {

    private transient JSONObject titleTranslations;
    private String defaultTitle;
    private transient JSONObject descriptionTranslations;
    private String defaultDescription;

    protected LocaleCommunicator communicator;

    public LocalizedSetting(String defaultTitle, JSONObject titleTranslations, String defaultDescription, JSONObject descriptionTranslations, LocaleCommunicator communicator) {
        this.titleTranslations = titleTranslations;
        this.defaultTitle = defaultTitle;
        this.descriptionTranslations = descriptionTranslations;
        this.defaultDescription = defaultDescription;
        this.communicator = communicator;
    }

    public String getLocalizedTitle() {
        String languageCode = ResultCache.getInstance().get(communicator.getLanguageCode());
        // Unlike apply, a language with no entry gives an empty string here rather than the
        // default title.
        return titleTranslations == null ? this.defaultTitle : titleTranslations.optString(languageCode);
    }

    public void apply() {
        String languageCode = ResultCache.getInstance().get(communicator.getLanguageCode());

        if (titleTranslations == null || languageCode == null) {
            communicator.setTitle(this.defaultTitle);
        } else {
            // The default is used only when the key is absent, so an entry holding an empty string
            // sets an empty title, whereas the description below also falls back when the entry is
            // empty.
            String localizedTitle = titleTranslations.optString(languageCode, this.defaultTitle);
            communicator.setTitle(localizedTitle);
        }

        if (this.descriptionTranslations == null || languageCode == null) {
            communicator.setDescription(this.defaultDescription);
        } else {
            String localizedDescription = descriptionTranslations.optString(languageCode);
            if (localizedDescription == null  || localizedDescription.isEmpty()) {
                localizedDescription = this.defaultDescription;
            }
            communicator.setDescription(localizedDescription);
        }
    }


    public interface LocaleView extends Serializable {
        void setTitle(String localizedTitle);
        String getLanguageCode();
        void setDescription(String localizedDesc);
    }

    public interface ListLocaleView extends LocaleView {
        void setListValues(List<String> translatedValues);
    }
}
