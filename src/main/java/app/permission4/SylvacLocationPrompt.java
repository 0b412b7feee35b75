/*
 * Prompt for the Sylvac feature that reuses the location snackbar flow. It keeps its own feature
 * key "sylvacAccess" and its own messages, and picks its permissions by platform level.
 */
package app.permission4;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.zalretix.digitalclipboard.R;

public class SylvacLocationPrompt extends LocationPermissionPrompt {
	@Override
	public String[] getPermissions() {
		final int targetSdk = context.getApplicationInfo().targetSdkVersion;
		final int sdk = Build.VERSION.SDK_INT;
		
		// Both the device release and the app's target SDK must reach a level before its
		// permissions apply. For example, an Android 12 (S) device with target SDK 29 falls to the
		// Q branch and asks only for fine location. From S upward, Bluetooth scan and connect
		// replace location; below Q, only coarse location is asked for.
		if (sdk >= Build.VERSION_CODES.S && targetSdk >= Build.VERSION_CODES.S) {
			return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		} else if (sdk >= Build.VERSION_CODES.Q && targetSdk >= Build.VERSION_CODES.Q) {
			return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		} else {
			return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
		}
	}
	
	public SylvacLocationPrompt(final Context context, final View rootView, final int requestCode) {
		super(context, rootView, requestCode);
	}
	
	@Override
	protected String getFeatureKey() {
		return "sylvacAccess";
	}
	
	@Override
	protected int getExplanationMessage() {
		return R.string.permission_feature_location_on_sylvac_never_explanation_dialog_message;
	}
	
	@Override
	protected int getNeverAskMessage() {
		return R.string.permission_feature_location_on_sylvac_never_ask_snackbar_message;
	}
}
