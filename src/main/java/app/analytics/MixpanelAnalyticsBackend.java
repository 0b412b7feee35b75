/*
 * Forwards each AnalyticsBackend call directly to one Mixpanel instance, obtained for the app
 * context when the backend is constructed.
 */
package app.analytics;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class MixpanelAnalyticsBackend extends AnalyticsBackend {

    private MixpanelAPI mixpanel;

    MixpanelAnalyticsBackend() {
        mixpanel = MixpanelAPI.getInstance(Axonator.getContext(), "YOUR_MIXPANEL_TOKEN", false);
    }

    @Override
    public void identify(String email) {
        // Uses the email both as the event distinct id and as the People profile id, so events and
        // profile updates join on it.
        mixpanel.identify(email);
        mixpanel.getPeople().identify(email);
    }

    @Override
    public void reset() {
        mixpanel.reset();
    }

    @Override
    public void registerSuperProperties(JSONObject superProperties) {
        mixpanel.registerSuperProperties(superProperties);
    }

    @Override
    public void track(String event, JSONObject properties) {
        mixpanel.track(event, properties);
    }
}
