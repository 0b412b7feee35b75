/*
 * Location permission prompt for the GPS widget feature. It keeps the base class's permissions,
 * feature key and snackbar flow, and supplies only its own explanation and never-ask message
 * strings.
 */
package app.permission4;

import android.content.Context;
import android.view.View;

import com.zalretix.digitalclipboard.R;

public class GpsWidgetPermissionPrompt extends LocationPermissionPrompt {
	public GpsWidgetPermissionPrompt(final Context context, final View rootView, final int requestCode) {
		super(context, rootView, requestCode);
	}
	
	@Override
	protected int getExplanationMessage() {
		return R.string.permission_feature_gps_widget_never_explanation_dialog_message;
	}
	
	@Override
	protected int getNeverAskMessage() {
		return R.string.permission_feature_gps_widget_never_ask_snackbar_message;
	}
}
