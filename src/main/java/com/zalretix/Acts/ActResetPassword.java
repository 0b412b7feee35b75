/*
 * Lets a user request a password reset email. The typed address is validated and sent through the
 * record service with a fresh request id, and the send button shows a disabled submitting state
 * until a callback restores it. Success shows a dialog naming the address that closes the screen
 * when dismissed, and failure shows the API error dialog. A sign-up link opens the sign-up URL in
 * a browser, and the close icon finishes the screen.
 */
package com.zalretix.Acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.TaskCallback;
import app.api.ApiException;
import app.util.AppUtils;
import app.util.DialogUtils;

import com.zalretix.digitalclipboard.R;

import java.util.UUID;

import org.json.JSONObject;

public class ActResetPassword extends Activity implements View.OnClickListener {

	EditText emailInput;
	Button sendResetButton;
	TextView signUpLink;
    private ImageView closeButton;

    private RecordService resetService = new RecordServiceImpl();

	/**
	 * Restores the idle label and re-enables the button after either callback outcome, so the user
	 * can send again.
	 */
	private void resetSendButton() {
		sendResetButton.setEnabled(true);
		sendResetButton.setText("Send Reset Link");
		sendResetButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.selector_purple_filled_button));
	}

	private void bindViews() {
		emailInput = (EditText) findViewById(R.id.edtUserEmailActResetPassword);
		sendResetButton = (Button) findViewById(R.id.btnSendResetPasswordLinkActResetPassword);
		signUpLink = (TextView) findViewById(R.id.tvSignUpActResetPassword);
		closeButton = (ImageView) findViewById(R.id.imgclose);
		sendResetButton.setOnClickListener(this);
		signUpLink.setOnClickListener(this);
	}

	private void openSignUpPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.signupUrl));
		startActivity(intent);
	}

	/**
	 * The email is sent untrimmed, exactly as it was validated. Both callbacks return early when
	 * the activity is finishing, so no dialog appears on a closing screen. setSubmittingState runs
	 * only after the request has been handed to the service.
	 */
	private void submitResetRequest() {
		if (!validateEmail()) return;
		String email = emailInput.getText().toString();
		// Each submit gets a new request id, and earlier requests are left running.
		String reqId = UUID.randomUUID().toString();
		resetService.startFetchRecord(email, reqId, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {

			@Override
			public void onError(ApiException error) {
				if (ActResetPassword.this.isFinishing()) return;
				showResetError(error);
				resetSendButton();
			}

			// The response is passed through unchanged; onResult only uses its arrival as the
			// success signal.
			@Override
			public JSONObject process(JSONObject record) {
				return record;
			}

			@Override
			public void onResult(JSONObject record) {
				if (ActResetPassword.this.isFinishing()) return;
				showResetSuccess();
				resetSendButton();
			}

			@Override
			public ApiException mapError(ApiException exception) {
				return exception;
			}
		});
		setSubmittingState();
	}

	private void setSubmittingState() {
		sendResetButton.setEnabled(false);
		sendResetButton.setText("Submitting");
		sendResetButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.selector_purple_filled_button));
	}

	/**
	 * Both the Ok button and any other way of dismissing the dialog end by finishing the activity.
	 */
	private void showResetSuccess() {
		String email = getEmailText();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Email sent successfully")
				.setMessage("We have sent a reset link to " + email + ". Reset password and login")
				.setNegativeButton("Ok", listener)
				.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * Empty text and addresses rejected by AppUtils.isValidEmail show the same alert and return
	 * false; spaces are not trimmed, so they reach isValidEmail as typed.
	 */
	private boolean validateEmail() {
		String email = emailInput.getText().toString();
		if (!TextUtils.isEmpty(email) && AppUtils.isValidEmail(email)) {
			return true;
		} else {
			AppUtils.showAlertDialog(this, "Alert", "Please enter valid email id and try again.", "Ok");
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btnSendResetPasswordLinkActResetPassword) {
			submitResetRequest();
		} else if (viewId == R.id.tvSignUpActResetPassword) {
			openSignUpPage();
		}
	}

	/**
	 * Opens the password reset screen from the given context.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, ActResetPassword.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		bindViews();
        // bindViews must run before this line, because it is what assigns closeButton.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}

	private String getEmailText() {
		return emailInput.getText().toString();
	}

	/**
	 * Shows the API error through DialogUtils with an Ok button and no click handler.
	 */
	private void showResetError(ApiException error) {
		DialogUtils.showErrorDialog(this, error, getResources().getString(R.string.alert_dialog_ok), null);
	}
}
