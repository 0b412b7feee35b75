/*
 * Drives the sign-in screen. initialize either sends an already logged-in user to the home screen
 * or fetches a push token, then dispatches any launch extras, wires the views and may ask for
 * phone-state access. A login tap first validates and stores the typed server URL. attemptLogin
 * then checks the inputs and the network, and sends the credentials, push key, device ids and a
 * fresh request id through the record service. The callback's process step saves login state and
 * parses the user data before onResult opens the home screen. The DC_ERR_94 error offers a forced
 * login, which repeats the call with the one-to-one flag set.
 */
package com.zalretix.Acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import app.api.ApiException;
import base.BaseActivity;
import app.permission2.ScannerPrompt;
import app.prefs.ApiPrefs;
import app.prefs.AppPrefs;
import app.prefs.LastLoginPrefs;
import app.prefs.UserPrefs;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.ErrorHandler;
import app.request.PermissionErrorHandler;
import app.request.TaskCallback;
import app.scanner.ScannerConfig;
import app.scanner.ScannerLauncher;
import app.util.AppCleaner;
import app.util.AppEnvironment;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceIdentity;
import app.util.DialogUtils;
import app.util.ToastHelper;

import com.zalretix.Utilities.apiparser.parser.UserOrgJSONParser;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import notifications.NotificationDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Serves as the click listener for the buttons and scan icons, as the key listener for the
 * password field, and as a dialog cancel listener whose onCancel finishes the activity.
 */
public class ActLogin extends BaseActivity implements View.OnClickListener, View.OnKeyListener, DialogInterface.OnCancelListener {

    Button releaseNotesButton;
    EditText emailField, passwordField;
    Button loginButton, exitButton;
    /**
     * pushToken stays null until a Firebase token lookup succeeds; attemptLogin sends an empty
     * string in its place.
     */
    String email, password, pushToken;

    private final int loginRequestCode = 221;
    private EditText apiUrlField;
    private Button restartButton;
    private ProgressBar loginProgressBar, updateProgressBar;
    private String requestId;

    private TextView forgotPasswordLink;
    /**
     * Starts empty so a login before any refresh still sends a non-null value; it is refreshed
     * from ANDROID_ID on every resume and after the phone-state permission is granted.
     */
    private String deviceId = "";
    /**
     * Built in bindViews with request code 119, which onRequestPermissionsResult matches to
     * restart the scan after a grant.
     */
    private ScannerPrompt permissionHelper;
    private ImageView emailScanIcon, passwordScanIcon;
    private RecordService loginService = new RecordServiceImpl();
    /**
     * Set by the two scan icon taps just before startQrScan; onActivityResult reads it to pick the
     * field that receives the scanned text, and it defaults to the email field.
     */
    private boolean scanningEmail = true;

    /**
     * Copies each launch extra into a JSON object by reading it with getString, so extras that are
     * not strings are left out, since put with a null value removes the key; with no extras
     * nothing is dispatched.
     */
    private void handleIntentExtras() {
        if (getIntent().getExtras() != null) {
            JSONObject data = new JSONObject();
            for (String key : getIntent().getExtras().keySet()) {
                try {
                    data.put(key, getIntent().getExtras().getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            NotificationDispatcher.dispatch(this, data);
        }
    }

    /**
     * Without the scanner permission it only asks for it and returns; the answer comes back to
     * onRequestPermissionsResult under code 119, which calls this method again once the permission
     * is granted.
     */
    private void startQrScan() {
        if (!permissionHelper.isGranted()) {
            permissionHelper.requestPermission();
            return;
        }
        ScannerConfig config = new ScannerConfig();
        config.setScanMode(CustomScannerActivity.SCAN_MODE_ON_TAP);
        ScannerLauncher.startQrScannerWithConfig(this, config);
    }

    /**
     * Runs one second after the restart button saves a valid URL; recreate rebuilds the activity,
     * so initialize and bindViews run again and the URL field is reloaded from the stored value.
     */
    private void onUrlUpdateComplete() {
        ToastHelper toast = new ToastHelper(this);
        toast.showLongToast("Web URL update successful.");
        updateProgressBar.setVisibility(View.GONE);
        recreate();
    }

    private void bindViews() {
        emailField = findViewById(R.id.edtUsernameActLogin);
        passwordField = findViewById(R.id.edtPasswordActLogin);
        loginButton = findViewById(R.id.btnLoginLogin);
        exitButton = findViewById(R.id.btnExitApp);
        releaseNotesButton = findViewById(R.id.btnReleaseNotes);
        loginProgressBar = findViewById(R.id.pbLoginProgressDialog);
        apiUrlField = findViewById(R.id.editText_api_url);
        restartButton = findViewById(R.id.button_restart);
        updateProgressBar = findViewById(R.id.update_and_restart_progress_bar);
        forgotPasswordLink = findViewById(R.id.forgot_password_link);
        emailScanIcon = findViewById(R.id.imgScannerEmail);
        passwordScanIcon = findViewById(R.id.imgScannerPassword);
        TextView showOnboardingView = findViewById(R.id.show_onboarding);
        showOnboardingView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        releaseNotesButton.setOnClickListener(this);
        passwordField.setOnKeyListener(this);
        // Prefills the email with the address that onResult saved in kept_prefs after the last
        // successful login, or leaves the field empty.
        String lastUser = getSharedPreferences("kept_prefs", Context.MODE_PRIVATE).getString("lastLoggedInUserEmail", "");
        emailField.setText(lastUser);

        releaseNotesButton.setText("Version: 2.0.0.8293");
        // Moves the cursor to the end of the prefilled email.
        emailField.setSelection(emailField.getText().length());
        releaseNotesButton.setVisibility(View.VISIBLE);

        // Shows the stored API base URL, which the login and restart buttons save back through
        // validateApiUrl.
        ApiPrefs appPrefs = new ApiPrefs(Axonator.getContext());
        apiUrlField.setText(appPrefs.getApiBaseUrl());

        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        // A tap opens the password reset screen; the underline span below only styles the whole
        // label to look like a link.
        forgotPasswordLink.setOnClickListener(this::openForgotPassword);
        SpannableStringBuilder linkText = new SpannableStringBuilder(getString(R.string.forgot_password));
        linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        forgotPasswordLink.setText(linkText);
        forgotPasswordLink.setTextColor(ContextCompat.getColor(this, R.color.red));

        // Request code 119 ties this prompt's permission results back to
        // onRequestPermissionsResult.
        permissionHelper = new ScannerPrompt(this, getWindow().getDecorView(), 119);

        emailScanIcon.setOnClickListener(this);
        passwordScanIcon.setOnClickListener(this);
    }

    /**
     * When the lookup fails or yields null, the previous token is kept, which is null at first.
     */
    private void onPushTokenReceived(Task<String> tokenTask) {

        if (tokenTask.isSuccessful() && tokenTask.getResult() != null) {
            pushToken = tokenTask.getResult();
        }
    }

    /**
     * oneToOneSessionAllowed is false for the login button and the Enter key, and true only after
     * the user confirms a forced login in the DC_ERR_94 dialog. The checks run in order (blank
     * email, empty password, no network), and each shows its own dialog and stops. Both inputs are
     * trimmed first, so a password made only of spaces counts as empty.
     */
    private void attemptLogin(boolean oneToOneSessionAllowed) {
        email = getEmailInput();
        password = getPasswordInput();
        if (AppUtils2.isBlank(email)) {
            AppUtils.showMessageDialog(ActLogin.this, R.string.login_failed_invalid_email_error_title, R.string.login_failed_invalid_email_error_body, R.string.alert_dialog_ok);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            AppUtils.showMessageDialog(ActLogin.this, R.string.login_failed_invalid_password_error_title, R.string.login_failed_invalid_password_error_body, R.string.alert_dialog_ok);
            return;
        }

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showNoInternetDialog(this);
            return;
        }

        /* Prepare the params for login api call */
        String device = AppUtils.platformName;
        String token = pushToken;
        String udid = DeviceIdentity.getDeviceId(ActLogin.this);
        // An earlier request still held in requestId is passed to cancel before a new UUID
        // replaces it, so each attempt carries its own id.
        if (requestId != null) Axonator.getWebClient().cancel(requestId);
        requestId = UUID.randomUUID().toString();
        // A missing push token is sent as an empty string, not as null.
        String pushKey = token == null ? "" : token;
        // The login button stays disabled until onError or onResult hides the progress again.
        showLoginProgress();
        loginService.saveRecordState(email, password, device, pushKey, udid, deviceId, oneToOneSessionAllowed, requestId, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {

                    // The failure is tracked first. ErrorHandler and then PermissionErrorHandler
                    // may each consume the error, and only an error that neither handles reaches
                    // showLoginError.
                    @Override
                    public void onError(ApiException error) {
                        AnalyticsTracker.getInstance().trackLogIn(AnalyticsKeys.failed);
                        hideLoginProgress("Login");
                        if (ErrorHandler.handleError(error, ActLogin.this)) return;
                        if (PermissionErrorHandler.handlePermissionError(error, ActLogin.this)) return;
                        showLoginError(error);
                    }

                    // Runs before onResult and does the persistent work. It marks isLoggedIn in
                    // user_prefs, parses the user and organisation data, resets app defaults and
                    // records the signed-in email taken from the response's u object.
                    @Override
                    public JSONObject process(JSONObject apiResponse) {
                        JSONObject userObj = apiResponse.optJSONObject("u");
                        SharedPreferences.Editor editor = Axonator.getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("isLoggedIn", true);
                        editor.apply();
                        UserOrgJSONParser userOrgJSONParser = new UserOrgJSONParser();
                        userOrgJSONParser.parseResponse(apiResponse);
                        new AppPrefs(ActLogin.this).resetDefaults();
                        LastLoginPrefs lastLoginPrefs = new LastLoginPrefs(ActLogin.this);
                        String emailFromPref = lastLoginPrefs.getLastLoginEmail();
                        // Data is cleared only when AppUtils.isEnabled() holds and either
                        // delete_apps_on_logout is true (its default when absent) or a different
                        // email logged in last. Example: user A logged in last, now user B with
                        // the flag false gives a clear; user A again with the flag false keeps the
                        // data.
                        if (AppUtils.isEnabled() && (apiResponse.optBoolean("delete_apps_on_logout", true) || (emailFromPref != null && !emailFromPref.equals(userObj.optString("email"))))) {
                            AppCleaner.clearAllData(ActLogin.this);
                        }
                        // Written after the comparison above so that the check still sees the
                        // previous user's email.
                        lastLoginPrefs.setLastLoginEmail(userObj.optString("email"));
                        return apiResponse;
                    }

                    // Saves the typed, trimmed email in kept_prefs for prefilling next time, opens
                    // the home screen, identifies the user in analytics and finishes this screen.
                    @Override
                    public void onResult(JSONObject response) {
                        SharedPreferences userPrefs = getSharedPreferences("kept_prefs", MODE_PRIVATE);
                        userPrefs.edit().putString("lastLoggedInUserEmail", getEmailInput()).apply();
                        Intent in = new Intent(ActLogin.this, ActHome.class);
                        startActivity(in);
                        AnalyticsTracker.getInstance().identifyUser(getEmailInput());
                        AnalyticsTracker.getInstance().trackLogIn(AnalyticsKeys.success);
                        finish();
                        hideLoginProgress(getString(R.string.signing_in_text));
                    }

                    @Override
                    public ApiException mapError(ApiException error) {
                        return error;
                    }
                }
        );
    }

    /**
     * Only called from initialize when no user is logged in; when offline it shows the no-internet
     * dialog and the token stays null.
     */
    private void requestPushToken() {
        if (AppUtils.isNetworkAvailable()) {
            // Without a Firebase configuration no FirebaseApp exists and getInstance throws; the
            // login then sends an empty push key, as after a failed lookup.
            if (!com.google.firebase.FirebaseApp.getApps(this).isEmpty()) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(this::onPushTokenReceived);
            }
        } else {
            AppUtils.showNoInternetDialog(this);
        }
    }

    /**
     * Shows a dialog only when Android reports that a rationale should be shown, and otherwise
     * returns without asking. The yes button requests the permission under code 3, and the other
     * button opens this app's system settings page.
     */
    private void requestPhonePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
            new AlertDialog.Builder(this)
                    .setTitle("Permission Request")
                    .setMessage(R.string.permission_phone_state_description)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions(ActLogin.this,
                            new String[]{"android.permission.READ_PHONE_STATE"}, 3))
                    .setNegativeButton(R.string.permission_settings, (dialog, which) -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        ActLogin.this.startActivity(intent);
                    })
                    .show();
        }
    }

    /**
     * DC_ERR_94 gets a confirm dialog whose force-login option calls attemptLogin(true), while
     * Cancel only closes it. Any other error shows an error dialog unless the activity is
     * finishing, with the invalid-email title filled in when the error has no title.
     */
    private void showLoginError(ApiException exception) {
        String okButtonTitle = getResources().getString(R.string.alert_dialog_ok);
        if ("DC_ERR_94".equals(exception.getErrorCode())) {
            String forceLoginOption = getResources().getString(R.string.user_force_login_text);
            DialogUtils.showConfirmDialog(ActLogin.this, exception.getTitle(), exception.getMessage(), forceLoginOption, "Cancel", false, (dialogInterface, i) -> retryForceLogin(dialogInterface, i), ActLogin::onForceLoginCancelled);
        } else if (!isFinishing()) {
            exception.setTitle(exception.getTitle() == null ? getResources().getString(R.string.login_failed_invalid_email_error_title) : exception.getTitle());
            DialogUtils.showErrorDialog(this, exception, okButtonTitle, null);
        }
    }

    private void showLoginProgress() {
        loginButton.setEnabled(false);
        loginProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoginProgress(String btnText) {
        loginButton.setEnabled(true);
        loginProgressBar.setVisibility(View.GONE);
    }

    /**
     * Trims the field and rejects a blank or invalid URL with a toast. Otherwise it stores the URL
     * as both the API base URL and the referer, so a true result means the new URL is already
     * saved.
     */
    private boolean validateApiUrl() {
        String apiUrl = apiUrlField.getText().toString().trim();
        if (AppUtils2.isBlank(apiUrl)) {
            ToastHelper toast = new ToastHelper(this);
            toast.showShortToast("Web URL should not be empty");
            return false;
        } else if (!AppUtils.isValidUrl(apiUrl)) {
            ToastHelper toast = new ToastHelper(this);
            toast.showShortToast("Please enter a valid Web URL");
            return false;
        } else {
            ApiPrefs appPrefs = new ApiPrefs(Axonator.getContext());
            appPrefs.setApiBaseUrl(apiUrl);
            appPrefs.setReferer(apiUrl);
            return true;
        }
    }

    /**
     * Falls back to a random UUID when ANDROID_ID is null or only whitespace, so the result is
     * never null, but in that case each call returns a different value.
     */
    public String getAndroidDeviceId() {

        String tmDevice = Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        if (tmDevice == null || TextUtils.isEmpty(tmDevice.trim())) {
            tmDevice = UUID.randomUUID().toString();
        }

        return tmDevice;

    }

    /**
     * Only request code 111 is handled here. With RESULT_OK, the resultString extra goes into the
     * field chosen by scanningEmail, and a missing intent or extra clears that field. Any other
     * result code shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                String msg = "";
                if (data != null) {
                    msg = data.getStringExtra("resultString");
                }
                if (scanningEmail) {
                    emailField.setText(msg);
                } else {
                    passwordField.setText(msg);
                }
            } else {
                AppUtils.showToastIfAttached(ActLogin.this, "No scan data received!");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_onboarding:
                startActivity(OnboardingActivity.createIntent(this));
                break;
            case R.id.btnLoginLogin:
                // Login and restart both save the URL field first and go on only when it is valid;
                // updateBaseUrl then applies AppEnvironment's server URL.
                if (validateApiUrl()) {
                    AppUtils.updateBaseUrl(AppEnvironment.getServerUrl());
                    attemptLogin(false);
                }
                break;
            case R.id.btnExitApp:
                exitApp();
                break;
            case R.id.btnReleaseNotes:
                Intent gotoReleaseNotesIntent = new Intent(ActLogin.this, ActReleaseNotes.class);
                startActivity(gotoReleaseNotesIntent);
                // The release notes screen starts a new login screen when dismissed, so this one
                // is finished rather than kept underneath.
                finish();
                break;
            case R.id.button_restart:
                if (validateApiUrl()) {
                    AppUtils.updateBaseUrl(AppEnvironment.getServerUrl());
                    updateProgressBar.setVisibility(View.VISIBLE);
                    // The update progress bar stays visible for one second before
                    // onUrlUpdateComplete recreates the screen.
                    new Handler().postDelayed(this::onUrlUpdateComplete, 1000);
                }
                break;
            case R.id.imgScannerEmail:
                scanningEmail = true;
                startQrScan();
                break;
            case R.id.imgScannerPassword:
                scanningEmail = false;
                startQrScan();
                break;
        }
    }

    /**
     * Finishes the activity and removes its task from the recent apps list.
     */
    private void exitApp() {
        finishAndRemoveTask();
    }

    private String getPasswordInput() {
        return passwordField.getText().toString().trim();
    }

    private String getEmailInput() {
        return emailField.getText().toString().trim();
    }

    /**
     * Enter, numpad Enter or D-pad center in the password field hides the keyboard and logs in on
     * key-down only, so the matching key-up does not start a second attempt. This path does not
     * save the URL field first. Returning false leaves the key to the field's normal handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                attemptLogin(false);
            }
        }
        return false;
    }

    /**
     * Code 3 is the phone-state request from requestPhonePermission, and one granted result
     * refreshes deviceId. Code 119 is the scanner prompt, and a grant restarts the scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // The user has answered a permission dialog, so any permission prompt still shown
            // is hidden.
            permissionHelper.dismissPrompt();
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                deviceId = getAndroidDeviceId();
                if (deviceId == null) {
                    deviceId = "";
                }
            }
        }
        if (requestCode == 119) {
            if (permissionHelper.isGranted()) {
                startQrScan();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Refreshes deviceId each time the screen comes back to the foreground, whatever the
     * permission callback did.
     */
    @Override
    protected void onResume() {
        super.onResume();
        deviceId = getAndroidDeviceId();
        if (deviceId == null) {
            deviceId = "";
        }
    }

    /**
     * A logged-in user is forwarded to the home screen and this activity finishes, yet the steps
     * after the branch still run, so launch extras are dispatched in both cases. Otherwise the
     * push token is requested first, so it can be ready by the time the user logs in.
     */
    @Override
    protected void initialize() {
        UserPrefs userPrefs = new UserPrefs(this);
        initializeBeforeLogin();
        if (userPrefs.isLoggedIn()) {
            Intent in = new Intent(this, ActHome.class);
            startActivity(in);
            finish();
        } else {
            requestPushToken();
        }
        handleIntentExtras();
        bindViews();
        requestPhonePermission();
    }

    // Nothing needs to be prepared before login.
    private void initializeBeforeLogin() {
    }

    private void openForgotPassword(View view) {
        ActResetPassword.start(this);
    }

    private void retryForceLogin(DialogInterface dialogInterface, int i) {
        attemptLogin(true);
    }

    /**
     * Cancel only closes the force-login dialog.
     */
    private static void onForceLoginCancelled(DialogInterface dialogInterface, int i) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

}
