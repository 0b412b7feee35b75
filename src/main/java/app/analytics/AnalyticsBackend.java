/*
 * Abstract analytics sink offering identify, reset, super-property and track operations;
 * createBackend returns the local-log implementation when AppUtils.isEnabled() is true and the
 * Mixpanel one otherwise.
 */
package app.analytics;

import org.json.JSONObject;

import app.util.AppUtils;

abstract class AnalyticsBackend {
    public abstract void identify(String email);
    public abstract void reset();
    public abstract void registerSuperProperties(JSONObject superProperties);
    public abstract void track(String event, JSONObject properties);
    public static AnalyticsBackend createBackend() {
        if (AppUtils.isEnabled()) {
            return new CustomAnalyticsBackend();
        } else {
            return new MixpanelAnalyticsBackend();
        }
    }
}
