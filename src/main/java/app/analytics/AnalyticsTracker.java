/*
 * Turns app events into analytics calls through one lazily created AnalyticsTracker that owns a
 * single AnalyticsBackend. Each public method first checks AnalyticsKeys.isKnownBuildType and
 * returns silently when it is false. It then builds a JSONObject of properties keyed by
 * AnalyticsKeys constants and hands it, with an event name, to the backend's track. identifyUser
 * sets the user and registers super properties that later events carry, and trackLogout records
 * its event before clearing that identity, so login and logout bracket the calls in between.
 */
package app.analytics;

import com.zalretix.Utilities.audiorecorder.Axonator;

import org.json.JSONException;
import org.json.JSONObject;

import app.apps.AppItem;
import app.form.Widget;
import app.model.FormField;
import app.onboarding.OnboardingPrefs;
import app.util.AppEnvironment;

public class AnalyticsTracker {
    /**
     * Created on the first getInstance call and kept for the process; the backend it chose stays
     * fixed even if AppUtils.isEnabled later changes.
     */
    private static AnalyticsTracker instance;
    private AnalyticsBackend backend;

    private AnalyticsTracker() {
        backend = AnalyticsBackend.createBackend();
    }

    /**
     * Lazy creation with a plain null check; callers can only reach the tracker through here
     * because the constructor is private.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void trackWidgetOpened(Widget widget) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        // If any put in the try throws, the exception is printed and the event is still tracked
        // with whatever keys were added before it. A null widget raises NullPointerException,
        // which this catch(Exception) swallows, so the event goes out with empty properties.
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.widgetType, widget.getMainType());
            properties.put(AnalyticsKeys.widgetPrompt, widget.getPrompt());
            properties.put(AnalyticsKeys.widgetId, widget.getIdentifier());
        } catch (Exception e) {
            e.printStackTrace();
        }

        backend.track(AnalyticsKeys.widgetOpened, properties);
    }

    public void trackTaskCreated(String taskId, String formId) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();

        try {
            properties.put(AnalyticsKeys.taskId, taskId);
            properties.put(AnalyticsKeys.formId, formId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        backend.track(AnalyticsKeys.adhocTaskCreated, properties);
    }

    public void trackAppDetailsUpdateAlert(int appId, String alertTitle, String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();

        try {
            // The app-details, drawer-delete and drawer-new-app alert methods all send app_id,
            // alert_title and status. trackAlertAppUpdate and trackDrawerAppUpdateAlert send
            // app_name in place of alert_title.
            properties.put(AnalyticsKeys.appId, appId);
            properties.put(AnalyticsKeys.alertTitle, alertTitle);
            properties.put(AnalyticsKeys.status, status);
        } catch (Exception e) {
            e.printStackTrace();
        }

        backend.track(AnalyticsKeys.appDetailsUpdateAlertClicked, properties);
    }

    public void trackAlertAppUpdate(int appId, String appName, String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();

        try {
            properties.put(AnalyticsKeys.appId, appId);
            properties.put(AnalyticsKeys.appName, appName);
            properties.put(AnalyticsKeys.status, status);
        } catch (Exception e) {
            e.printStackTrace();
        }

        backend.track(AnalyticsKeys.alertAppUpdate, properties);
    }

    public void trackAppStep(String status, int appId) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();

        try {
            // Only JSONException is caught, unlike the Exception catches elsewhere; with org.json
            // a null status leaves the key out rather than failing.
            properties.put(AnalyticsKeys.status, status);
            properties.put(AnalyticsKeys.appId, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.appStep, properties);
    }

    public void trackDraftOpened(String draftId) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.draftId, draftId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.draftOpened, properties);
    }

    public void trackDrawerAppDeleteAlert(int appId, String alertTitle, String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.appId, appId);
            properties.put(AnalyticsKeys.alertTitle, alertTitle);
            properties.put(AnalyticsKeys.status, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.drawerAppDeleteAlertClicked, properties);
    }

    public void trackDrawerAppUpdateAlert(int appId, String appName, String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.appId, appId);
            properties.put(AnalyticsKeys.appName, appName);
            properties.put(AnalyticsKeys.status, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.drawerAppUpdateAlertClicked, properties);
    }

    public void trackDrawerNewAppAlert(int appId, String alertTitle, String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.appId, appId);
            properties.put(AnalyticsKeys.alertTitle, alertTitle);
            properties.put(AnalyticsKeys.status, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.drawerNewAppAlertClicked, properties);
    }

    public void trackFormBackButton(FormField field) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            // Only JSONException is caught, so a null field throws NullPointerException to the
            // caller and no event is sent; trackNewFormOpened behaves the same way.
            properties.put(AnalyticsKeys.formId, field.getFieldId());
            properties.put(AnalyticsKeys.formName, field.getFieldName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.formBackButtonClicked, properties);
    }

    public void trackFormSaved(String status, long draftId) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.status, status);
            // draftId is a long here, while trackDraftOpened sends draft_id as a String, so the
            // same key can carry either type.
            properties.put(AnalyticsKeys.draftId, draftId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.formSaved, properties);
    }

    public void trackHardRefresh(String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            // Hard refresh, sync step, login, logout and task drawer events each send only a
            // status string, under different event names.
            properties.put(AnalyticsKeys.status, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.hardRefresh, properties);
    }

    public void trackLocationTrackingException(Exception exception) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            // Stores the Exception object itself as the value. The fixed module value tells these
            // records apart from trackLocationTrackingStatus events, which use the same event
            // name.
            properties.put(AnalyticsKeys.exception, exception);
            properties.put(AnalyticsKeys.exceptionModule, AnalyticsKeys.locationTrackingServiceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.locationTrackingService, properties);
    }

    public void trackLocationTrackingStatus(String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.status, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.locationTrackingService, properties);
    }

    public void trackLogIn(String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.status, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.logIn, properties);
    }

    public void identifyUser(String email) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        // Passes the email straight to the backend: the custom backend stores it for later
        // records, and Mixpanel uses it as the distinct id.
        backend.identify(email);

        JSONObject superProperties = new JSONObject();
        // The value reported as is_onboarding_completed is whatever canShowLaunchApp returns for
        // the app context.
        boolean isOnboardingCompleted = OnboardingPrefs.canShowLaunchApp(Axonator.getContext());
        try {
            superProperties.put(AnalyticsKeys.isOnboardingCompleted,isOnboardingCompleted);
            superProperties.put(AnalyticsKeys.buildType, AppEnvironment.getBuildType());
            superProperties.put(AnalyticsKeys.baseUrl, AppEnvironment.getServerUrl());
            // The test version is a fixed string rather than being read from the build. The custom
            // backend keeps it and the build type, after stripping the base URL and the onboarding
            // flag.
            superProperties.put(AnalyticsKeys.testVersion, "2.0.0.8293");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registered once here, these are then attached by each backend to every later track call
        // until reset.
        backend.registerSuperProperties(superProperties);
    }

    public void trackLogout(String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
       try {
           properties.put(AnalyticsKeys.status, status);
       } catch (JSONException e) {
            e.printStackTrace();
       }
       // Tracking must come before reset, because the custom backend's reset clears the stored
       // email and super properties that track reads; swapping these lines would record the logout
       // anonymously.
       backend.track(AnalyticsKeys.logout, properties);
       backend.reset();
    }

    public void trackNavbarEvent(String value) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            // Status is always success here; the caller's text goes under value.
            properties.put(AnalyticsKeys.status, AnalyticsKeys.success);
            properties.put(AnalyticsKeys.value, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.navbarEvent, properties);
    }

    public void trackNewFormOpened(FormField field) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
       try {
           properties.put(AnalyticsKeys.formId, field.getFieldId());
           properties.put(AnalyticsKeys.formName, field.getFieldName());
       } catch (JSONException e) {
           e.printStackTrace();
       }
       backend.track(AnalyticsKeys.newFormOpen, properties);
    }

    public void trackNextButtonClicked() {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        // No properties are passed: Mixpanel receives a null object, and in the custom backend
        // put(event, null) leaves the event key out, so the saved record holds only super and
        // email.
        backend.track(AnalyticsKeys.nextButtonClicked, null);
    }

    public void trackPreviousButtonClicked() {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        // Follows the same null-properties path as trackNextButtonClicked.
        backend.track(AnalyticsKeys.previousButtonClicked, null);
    }

    public void trackSelectFormStep(AppItem appItem) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            // appItem supplies the form id and name; a null appItem escapes to the caller because
            // only JSONException is handled.
            properties.put(AnalyticsKeys.formId, appItem.getFormId());
            properties.put(AnalyticsKeys.formName, appItem.getFormName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.selectFormStep, properties);
    }

    public void trackSyncStep(String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put(AnalyticsKeys.status, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.syncStep, properties);
    }

    public void trackTaskOpened(String taskId, int trackingFormId) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            // trackingFormId is sent as an int under tracking_form_id, a key separate from the
            // form_id key that other events use.
            properties.put(AnalyticsKeys.trackingFormId, trackingFormId);
            properties.put(AnalyticsKeys.taskId, taskId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.taskOpened, properties);
    }

    public void trackTaskDrawerClicked(String status) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
       try {
           properties.put(AnalyticsKeys.status, status);
       } catch (Exception e) {
           e.printStackTrace();
       }
       backend.track(AnalyticsKeys.taskDrawerClicked, properties);
    }

    public void trackWidgetClicked(Widget widget) {
        if (!AnalyticsKeys.isKnownBuildType()) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            // Sends the same three properties as trackWidgetOpened; only the event name differs,
            // so the two events can be compared per widget id.
            properties.put(AnalyticsKeys.widgetType, widget.getMainType());
            properties.put(AnalyticsKeys.widgetPrompt, widget.getPrompt());
            properties.put(AnalyticsKeys.widgetId, widget.getIdentifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
        backend.track(AnalyticsKeys.widgetClicked, properties);
    }
}
