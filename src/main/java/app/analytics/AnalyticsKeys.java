/*
 * Holds the string constants the analytics code sends, which are property keys, status values and
 * event names, plus the build-type gate that every AnalyticsTracker method checks before it sends
 * anything.
 */
package app.analytics;

import app.util.AppEnvironment;

public class AnalyticsKeys {
    /**
     * Property keys placed into event and super-property JSON objects; each value is the literal
     * key name the backends receive.
     */
    public static String trackingFormId = "tracking_form_id";
    public static String appName = "app_name";
    public static String alertTitle = "alert_title";
    public static String formId = "form_id";
    public static String formName = "form_name";
    public static String isOnboardingCompleted = "is_onboarding_completed";
    public static String taskId = "task_id";
    public static String widgetType = "widget_type";
    public static String widgetPrompt = "widget_prompt";
    public static String widgetId = "widget_id";
    public static String draftId = "draft_id";
    public static String buildType = "android_build_type";
    public static String baseUrl = "android_base_url";
    public static String testVersion = "android_test_version";
    public static String exception = "exception";
    public static String exceptionModule = "exception_module";
    /**
     * These are values, not keys: trackNavbarEvent puts success under status, and the others are
     * available for callers to pass as a status argument.
     */
    public static String value = "value";
    public static String success = "success";
    public static String failed = "failed";
    public static String clicked = "clicked";
    public static String savedAsDraft = "saved_as_draft";
    public static String submitted = "submitted";
    public static String drawerOpened = "drawer_opened";
    public static String drawerClosed = "drawer_closed";
    public static String started = "started";
    /**
     * Status value for a step started from the home screen.
     */
    public static String home = "home";
    /**
     * This is also a value rather than a key, sent as exception_module by
     * trackLocationTrackingException.
     */
    public static String locationTrackingServiceName = "LocationTrackingService";
    /**
     * Event names passed as the first argument of AnalyticsBackend.track; most of them carry the
     * android_ prefix.
     */
    public static String drawerAppUpdateAlertClicked = "android_drawer_alert_app_update_clicked";
    public static String drawerNewAppAlertClicked = "android_drawer_new_app_alert_clicked";
    public static String drawerAppDeleteAlertClicked = "android_drawer_app_delete_alert_clicked";
    public static String appDetailsUpdateAlertClicked = "android_app_details_app_update_alert_clicked";
    public static String alertAppUpdate = "android_alert_app_update";
    public static String logIn = "android_log_in";
    public static String syncStep = "android_sync_step";
    public static String appStep = "android_app_step";
    public static String selectFormStep = "android_select_form_step";
    public static String newFormOpen = "android_new_form_open";
    public static String formSaved = "android_form_saved";
    public static String logout = "android_logout";
    public static String hardRefresh = "android_hard_refresh";
    public static String widgetClicked = "android_widget_clicked";
    public static String nextButtonClicked = "android_next_button_clicked";
    public static String previousButtonClicked = "android_previous_button_clicked";
    public static String widgetOpened = "android_widget_opend";
    public static String formBackButtonClicked = "android_form_back_button_clicked";
    public static String draftOpened = "android_draft_opened";
    public static String taskOpened = "android_task_opened";
    public static String taskDrawerClicked = "android_task_drawer_clicked";
    /**
     * Unprefixed event name shared by trackLocationTrackingException and
     * trackLocationTrackingStatus, which differ only in the properties they attach.
     */
    public static String locationTrackingService = "location_tracking_service";
    public static String adhocTaskCreated = "android_adhoc_task_created";
    public static String navbarEvent = "android_navbar_event";
    public static String status = "status";
    public static String appId = "app_id";

    /**
     * True only for the five listed build types. A build that reports any other type, such as
     * staging, makes every tracker method return without calling the backend. getBuildType is
     * called again for each comparison.
     */
    public static boolean isKnownBuildType() {
        return AppEnvironment.getBuildType().equals("demo") ||
                AppEnvironment.getBuildType().equals("debug") ||
                AppEnvironment.getBuildType().equals("release") ||
                AppEnvironment.getBuildType().equals("feature") ||
                AppEnvironment.getBuildType().equals("custom_os");
    }
}
