/*
 * Records analytics events locally instead of sending them. Identity and super properties live in
 * LocalLogPrefs, and each track call builds one JSON record and saves it through
 * DatabaseMigrator.saveEvent.
 */
package app.analytics;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.LocalLogPrefs;
import app.database.DatabaseMigrator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAnalyticsBackend extends AnalyticsBackend {

    @Override
    public void registerSuperProperties(JSONObject jsonObject) {
        // Removes these two keys from the caller's own object, then stores the rest as a string
        // that track parses again on every event.
        jsonObject.remove(AnalyticsKeys.baseUrl);
        jsonObject.remove(AnalyticsKeys.isOnboardingCompleted);
        LocalLogPrefs logPrefs = new LocalLogPrefs(Axonator.getContext());
        logPrefs.setSuperProperties(jsonObject.toString());
    }

    @Override
    public void track(String event, JSONObject properties) {
        JSONObject eventJson = new JSONObject();
        try {
            LocalLogPrefs logPrefs = new LocalLogPrefs(Axonator.getContext());
            String superPropertiesString = logPrefs.getSuperProperties();
            String email = logPrefs.getEmail();

            // The record is keyed by event name; for example, android_logout maps to its
            // properties, next to the super and email keys.
            eventJson.put(event, properties);
            try {
                JSONObject superProperties = new JSONObject(superPropertiesString);
                eventJson.put("super", superProperties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventJson.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The record is saved even if building it failed, so it may hold only some of these keys.
        DatabaseMigrator migrator = new DatabaseMigrator(Axonator.getContext());
        migrator.saveEvent(eventJson.toString());
    }

    @Override
    public void reset() {
        LocalLogPrefs logPrefs = new LocalLogPrefs(Axonator.getContext());
        logPrefs.clear();
    }

    @Override
    public void identify(String email) {
        LocalLogPrefs logPrefs = new LocalLogPrefs(Axonator.getContext());
        logPrefs.setEmail(email);
    }
}
