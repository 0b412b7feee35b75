/*
 * Static helpers for the app: server endpoint URLs, build flags, keyboard control, dialog and
 * toast shortcuts, network checks, string and URL validation, media file naming and widget
 * timestamps. The URL fields are computed when the class loads, from the server URL that
 * AppEnvironment reads out of ApiPrefs. Within this class only updateBaseUrl computes them again.
 * Each dialog helper builds and shows a standard AlertDialog on the given context. The other
 * helpers hold no state of their own and read only the static context, preferences or their
 * arguments.
 */
package app.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import app.form.Widget;
import app.logging.Logger;
import app.model.UserSession;
import app.prefs.AppPrefs;
import app.widget4.WidgetUtils;

public class AppUtils {

    /**
     * Static initializers run in declaration order, and the compiler rejects using a field by
     * simple name before its declaration, so these host fields must stay above the endpoint fields
     * built from them. With a stored server URL S, apiV2Url is S/api/v2 and apiUrl is S/api.
     */
    public static String apiV2Url = AppEnvironment.getServerUrl() + "/api/v2";
    public static String apiUrl = AppEnvironment.getServerUrl() + "/api";
    public static String baseUrl = AppEnvironment.getServerUrl();
    /**
     * Built from baseUrl, so it is S/images/media/static_media_files/ for server S.
     */
    public static String mediaUrl = baseUrl + "/images/media/static_media_files/";
    public static String appServerUrl = AppEnvironment.getAppServerUrl();
    public static String websiteUrl = "https://www.example-vendor.example/";
    /**
     * Holds only a path with no host part.
     */
    public static String appDataPath = "/images/media/app_data";
    public static String signupUrl = AppEnvironment.getServerUrl() + "/signup/";
    public static String platformName = "ANDROID";
    public static int buildNumber = 355;

    // API urls
    public static String draftedInOnboardingUrl = apiV2Url + "/draftedInOnboarding/";

    /**
     * Each endpoint field here is assigned again in updateBaseUrl. A new endpoint added here must
     * also be added there, or it keeps the host that was read at class load. For server S this one
     * is S/api/v2/onboarding_completed/.
     */
    public static String onboardingCompletedUrl = apiV2Url + "/onboarding_completed/";

    public static String loginUrl = apiV2Url + "/login/";

    // to call web API to send forgot password email
    public static String sendForgotPasswordEmailUrl = apiV2Url + "/sendForgotPasswordEmail/";

    public static String logoutUrl = apiV2Url + "/logout/";

    public static String syncAppsUrl = apiV2Url + "/syncappsV3/";

    /**
     * Built from apiUrl rather than apiV2Url, giving S/api/v3/syncdata/ for server S.
     */
    public static String syncDataUrl = apiUrl + "/v3/syncdata/";

    public static String searchUrl = apiV2Url + "/search/";

    public static String selectedWorkflowInstanceUrl = apiV2Url + "/getSelectedWorkflowInstance/";

    public static String selectedWorkflowInstanceUsingTaskUrl = apiV2Url + "/getSelectedWorkflowInstanceUsingTask/";

    public static String assignTaskToUserUrl = apiV2Url + "/assignTaskToUser/";

    public static String releaseTaskUrl = apiV2Url + "/releaseTask/";

    public static String selectedAssetObjectUrl = apiV2Url + "/getSelectedAssetObject/";

    public static String assetObjectsToMakeAppOfflineUrl = apiV2Url + "/getAssetObjectsToMakeAppOffline/";

    public static String updatedAppUrl = apiV2Url + "/getUpdatedApp/";

    public static String tasksCountUrl = apiV2Url + "/getTasksCount/";

    public static String usersByRoleUrl = apiV2Url + "/getUsersByRole/";

    public static String appUserRolesUrl = apiV2Url + "/getAppUserRoles/";

    public static String formObjectsUrl = apiV2Url + "/getFormObjects/";

    public static String axChoicesUrl = apiV2Url + "/getAxChoices/";

    public static String axoLogsUrl = apiV2Url + "/getAxoLogs/";

    public static String putAxoLogsUrl = apiV2Url + "/putAxoLogs/";

    public static String isValueUniqueUrl = apiV2Url + "/isValueUnique/";

    /**
     * Also built from apiUrl, giving S/api/tasks/.
     */
    public static String tasksUrl = apiUrl + "/tasks/";

    /**
     * Unconditionally returns true.
     */
    public static boolean isEnabled() {
        return true;
    }

    /* -------------------- Build Configuration ------------------- */
    public static boolean isNotReleaseBuild() {
        // getBuildType returns "release", so this is false.
        return !AppEnvironment.getBuildType().equals("release");
    }
    public static boolean isProductionBuild() {
        // "custom_os" also counts as a production build. With the current build type this returns
        // true.
        return AppEnvironment.getBuildType().equals("release")
                || AppEnvironment.getBuildType().equals("custom_os");
    }

    /**
     * Development and test builds (any non-production build type) go straight past the release
     * notes screen.
     */
    public static boolean shouldSkipReleaseNotes() {
        // With the "release" build type this is false, so the release notes screen is not skipped.
        return !isProductionBuild();
    }

    /**
     * In offline mode record lists show only what is stored on the device: no downloads and no
     * paging from the server.
     */
    public static boolean isLocalListMode() {
        // A new AppPrefs is created on each call, so the result follows the stored mode at call
        // time and is never cached here.
        return !new AppPrefs(Axonator.getContext()).isOnlineMode();
    }

    /* ---------------------- Toggle Device Keyboard --------------- */
    public static void toggleKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state. SHOW_FORCED keeps a shown keyboard
        // open until it is hidden explicitly.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /* ---------------------- Show Device Keyboard ---------------- */
    public static void showKeyboard(EditText fEditText) {
        InputMethodManager inputMethodManager = (InputMethodManager) fEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput generally needs the EditText to be the focused input view before the
        // keyboard appears.
        inputMethodManager.showSoftInput(fEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /* ----------------------- Hide Device Keyboard --------------- */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The service lookup is null-checked, but view must be non-null because its window token
        // selects the window whose keyboard is hidden.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showNoInternetDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Connection Error");
        builder.setMessage("Digital Clipboard requires active Internet connection. Please connect to Internet and  try again.");

        // A null listener still dismisses the dialog when Cancel is tapped.
        builder.setNegativeButton("Cancel", null);

        builder.setPositiveButton("Enable Internet", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The positive button opens the wireless settings screen. When no activity
                    // handles that action, the catch below shows a toast instead of letting the
                    // exception escape.
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);

                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    showToastIfAttached(context, "Try from Network settings");

                }

            }
        });
        builder.create().show();
    }

    /**
     * Takes string resource IDs for the title and message, whereas showTwoButtonDialog takes
     * literal strings. Either listener may be null, and the button then only dismisses the dialog.
     */
    public static void showConfirmationDialog(Context context, int titleStringId, int messageStringId, int positiveButtonTextId, int negativeButtonTextId, boolean isCancelable, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(titleStringId);
        builder.setMessage(messageStringId);
        // Passing false stops the back key from dismissing the dialog, so the user must pick a
        // button.
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(positiveButtonTextId, onPositiveClickListener);
        builder.setNegativeButton(negativeButtonTextId, onNegativeClickListener);
        builder.show();
    }

    public static void showTwoButtonDialog(Context context, String title, String message, int positiveButtonTextId, int negativeButtonTextId, boolean isCancelable, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(positiveButtonTextId, onPositiveClickListener);
        builder.setNegativeButton(negativeButtonTextId, onNegativeClickListener);
        builder.show();
    }

    /**
     * Unlike the other helpers, returns the dialog that builder.show() displays, so the caller can
     * dismiss it later. All three buttons take literal text.
     */
    public static AlertDialog createDialog(Context context, String title, String message, String positiveButtonText, String negativeButtonText, String neutralButtonText, boolean isCancelable, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener, DialogInterface.OnClickListener onNeutralButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(positiveButtonText, onPositiveClickListener);
        builder.setNegativeButton(negativeButtonText, onNegativeClickListener);
        builder.setNeutralButton(neutralButtonText, onNeutralButtonClickListener);

        return builder.show();
    }

    public static void showAppCompatDialog(Context context, String title, String message, int positiveButtonTextId, int negativeButtonTextId, boolean isCancelable, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        // Uses the AndroidX builder with the app's AlertDialogTheme style, so this dialog is
        // styled differently from the platform dialogs built by the other helpers.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(positiveButtonTextId, onPositiveClickListener);
        builder.setNegativeButton(negativeButtonTextId, onNegativeClickListener);
        builder.show();
    }

    public static void showAlertDialog(Context context, String title, String message, String positiveButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The empty listener still lets the button close the dialog, because AlertDialog buttons
        // dismiss it after their listener runs.
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing
            }
        });
        builder.show();
    }

    public static void showMessageDialog(Context context, int titleStringId, int messageStringId, int positiveButtonTextId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStringId);
        builder.setMessage(messageStringId);
        builder.setPositiveButton(positiveButtonTextId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing

            }
        });
        builder.show();
    }

    public static void showCancelableDialog(Context context, int titleStringId, int messageStringId, int positiveButtonTextId, boolean isCancelable, DialogInterface.OnClickListener onClickListener) {

        // Shows a single positive button whose click goes to onClickListener. isCancelable decides
        // whether the back key can close the dialog without that click.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStringId);
        builder.setMessage(messageStringId);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(positiveButtonTextId, onClickListener);
        builder.show();
    }

    public static void showToastIfAttached(Context context, String message) {
        // The only check is for null. A non-null context is passed straight to Toast.
        if(context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static int dpToPx(int dp) {
        // The int cast truncates: 10 dp at density 2.625 gives 26.25, which becomes 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // The int cast truncates again: 26 px at density 2.625 gives 9.9, which becomes 9. A dp to
        // px to dp round trip can therefore lose one unit.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Checks if the network is available
     *
     * @return true if connection is available, false otherwise
     * @see android.net.ConnectivityManager#getActiveNetworkInfo()
     */
    public static boolean isNetworkAvailable() {
        // Uses the static context, so it needs no argument. The result is false when there is no
        // active network and also while the network is only connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) Axonator.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkConnecting(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Unlike isNetworkAvailable, this is also true while the connection is still being set up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Checks if the given string object is null or empty
     *
     * @param string piece of text to check
     * @return true if string is null or empty else false
     */
    public static boolean isEmptyString(String string) {
        // Trimming makes whitespace-only input such as "   " count as empty.
        return string == null || string.trim().isEmpty();
    }

    /**
     * Checks if the given string is a valid email or not
     *
     * @param email value to be checked
     * @return true if string is a valid email address else false
     * @see android.util.Patterns
     */
    public static boolean isValidEmail(String email) {
        // matches() requires the whole string to fit the pattern, so an address with leading or
        // trailing spaces fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Log a message to the console.
     *
     * @param message Text to be logged.
     */
    public static void logMessage(String message) {
        // Output depends on the static storeLogs flag. When the flag is false, nothing is printed,
        // and a null message is skipped as well.
        if (!Axonator.storeLogs) {
            return;
        }
        if (message != null) {
            System.out.println(message);
        }
    }
    public static void deleteFiles(List<String> downloadedFileFullPaths) {

        // Only the file name of each path is used. The file with that name in the storage
        // directory is deleted, so "/some/dir/a.jpeg" removes storage/a.jpeg. The result of
        // delete() is ignored, so missing files are passed over silently.
        for (String fullPath : downloadedFileFullPaths) {
            File file = new File(fullPath);
            File fileAtInternalPath = new File(Axonator.getStorageDirectory() + "/" + file.getName());
            fileAtInternalPath.delete();
        }
    }

    /**
     * Builds a file name from a prefix chosen by type, a timestamp and the current user id. For
     * user 42 and "PICTURE" it gives dm_picture_<timestamp>_42.jpeg. "COMPRESSED_VIDEO" has no
     * underscore before the timestamp, "DOCUMENT" gets no extension, and an unmatched type returns
     * "". A null type throws NullPointerException from the string switch.
     */
    public static String buildFileName(String type) {
        long currentUserId = UserSession.getInstance(Axonator.getContext()).getUserId();
        String fileName = "";
        SimpleDateFormat sdf = new SimpleDateFormat(AppUtils2.FILE_TIMESTAMP_FORMAT);

        // The timestamp uses AppUtils2.FILE_TIMESTAMP_FORMAT in the device's default time zone, so
        // two files of the same type and user collide if they are created within one unit of that
        // format.
        String timestamp = sdf.format(new Date().getTime());

        switch (type) {
            case "PICTURE":
                fileName = "dm_picture_" + timestamp + "_" + currentUserId + ".jpeg";
                break;

            case "VIDEO":
                fileName = "dm_vid_" + timestamp + "_" + currentUserId + ".mp4";
                break;

            case "COMPRESSED_VIDEO":
                fileName = "dm_vid_compress" + timestamp + "_" + currentUserId + ".mp4";
                break;

            case "DOCUMENT":
                fileName = "dm_document_" + timestamp + "_" + currentUserId;
                break;

            case "DOCUMENT_PDF":
                fileName = "dm_report_" + timestamp + "_" + currentUserId + ".pdf";
                break;

            case "AUDIO":
                fileName = "dm_audio_" + timestamp + "_" + currentUserId + ".mp4";
                break;
            case "SIGN":
                fileName = "dm_sign_" + timestamp + "_" + currentUserId + ".jpeg";
                break;
        }
        return fileName;
    }

    public static String getSrNoPlaceholder() {
        // Returns the literal token "@{srno}".
        return "@{srno}";
    }

    public static boolean isCharacteristicWidgetType(String widgetType) {
        // The blank check runs first, so equals is never reached with a null type. The four names
        // must match exactly, including case.
        return !AppUtils2.isBlank(widgetType) &&
                (widgetType.equals("variable-characteristic-widget")
                        || (widgetType.equals("piece-attribute-characteristic-widget"))
                        || (widgetType.equals("batch-by-piece-characteristic-widget"))
                        || (widgetType.equals("batch-by-group-characteristic-widget")));
    }


    public static boolean isValidUrl(String url) {
        if (AppUtils2.isBlank(url)) {
            return false;
        }

        final Pattern urlPattern = Pattern.compile("((http|https)://)(www.)?[a-zA-Z0-9-@:%._\\+~#?&//=]{2,256}[\\.]{0,1}[a-z]{0,6}\\b([-a-zA-Z0-9@:%._\\+~#?&//=]*)");
        if (url.matches(urlPattern.toString())) {
            return true;
        } else {
            // Fallback for bare IPv4 hosts: four dot-separated octets, each 0 to 255, with an
            // optional port of 2 to 4 digits. Input without an http or https scheme fails both
            // patterns.
            final Pattern ipPattern = Pattern.compile("((http|https)://)([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])(:([0-9]{2,4}))?");
            return url.matches(ipPattern.toString());
        }
    }

    /* ----------------------- Set Widget DateTime ------------------ */
    public static boolean setWidgetLastUpdated(Widget widget) {
        try {
            // Stamps the widget with the current time after AppUtils2.timestampToUtc converts it.
            // If the conversion throws, the widget keeps its old value, the error is logged and
            // false is returned.
            String currentDateTime = AppUtils2.timestampToUtc(Calendar.getInstance().getTimeInMillis());
            widget.setDatetime(currentDateTime);
            return true;
        } catch (Exception exception) {
            Logger.error(WidgetUtils.class.getSimpleName(), "Exception occurred while setting last updated dateTime value for widget.");
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Every URL field is recomputed in the same order as its declaration. apiV2Url, apiUrl and
     * every endpoint field derive from the serverUrl argument. baseUrl, mediaUrl, appServerUrl and
     * signupUrl are read again from ApiPrefs, so they match the endpoints only when the prefs
     * already hold the same URL. For argument S, loginUrl becomes S/api/v2/login/.
     */
    public static void updateBaseUrl(String serverUrl) {
        apiV2Url = serverUrl + "/api/v2";
        apiUrl = serverUrl + "/api";
        baseUrl = AppEnvironment.getServerUrl();
        mediaUrl = baseUrl + "/images/media/static_media_files/";
        appServerUrl = AppEnvironment.getAppServerUrl();
        signupUrl = AppEnvironment.getServerUrl() + "/signup/";

        draftedInOnboardingUrl = apiV2Url + "/draftedInOnboarding/";
        onboardingCompletedUrl = apiV2Url + "/onboarding_completed/";
        loginUrl = apiV2Url + "/login/";

        // to call web API to send forgot password email
        sendForgotPasswordEmailUrl = apiV2Url + "/sendForgotPasswordEmail/";

        logoutUrl = apiV2Url + "/logout/";

        syncAppsUrl = apiV2Url + "/syncappsV3/";

        syncDataUrl = apiUrl + "/v3/syncdata/";

        searchUrl = apiV2Url + "/search/";

        selectedWorkflowInstanceUrl = apiV2Url + "/getSelectedWorkflowInstance/";
        selectedWorkflowInstanceUsingTaskUrl = apiV2Url + "/getSelectedWorkflowInstanceUsingTask/";
        assignTaskToUserUrl = apiV2Url + "/assignTaskToUser/";
        releaseTaskUrl = apiV2Url + "/releaseTask/";
        selectedAssetObjectUrl = apiV2Url + "/getSelectedAssetObject/";

        assetObjectsToMakeAppOfflineUrl = apiV2Url + "/getAssetObjectsToMakeAppOffline/";

        updatedAppUrl = apiV2Url + "/getUpdatedApp/";

        tasksCountUrl = apiV2Url + "/getTasksCount/";

        usersByRoleUrl = apiV2Url + "/getUsersByRole/";

        appUserRolesUrl = apiV2Url + "/getAppUserRoles/";

        formObjectsUrl = apiV2Url + "/getFormObjects/";

        axChoicesUrl = apiV2Url + "/getAxChoices/";

        axoLogsUrl = apiV2Url + "/getAxoLogs/";

        putAxoLogsUrl = apiV2Url + "/putAxoLogs/";

        isValueUniqueUrl = apiV2Url + "/isValueUnique/";

        tasksUrl = apiUrl + "/tasks/";
    }
}
