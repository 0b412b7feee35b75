package app.analytics;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class MixpanelAnalyticsBackend extends AnalyticsBackend {

    private MixpanelAPI mixpanel;

    MixpanelAnalyticsBackend() {
        // MixpanelAPI.getInstance returns the library's shared instance for this context and
        // token, so another backend reuses it.
        mixpanel = MixpanelAPI.getInstance(Axonator.getContext(), "YOUR_MIXPANEL_TOKEN");
    }

    @Override
    public void identify(String email) {
        mixpanel.G(email);
        mixpanel.C().i(email);
    }

    @Override
    public void reset() {
        mixpanel.n();
    }

    @Override
    public void registerSuperProperties(JSONObject superProperties) {
        mixpanel.Q(superProperties);
    }

    @Override
    public void track(String event, JSONObject properties) {
        mixpanel.T(event, properties);
    }
}
