/*
 * Base prompt for location permissions, built on PermissionActivity: it asks for fine and coarse
 * location under the feature key "locationAccess". The rationale snackbar shows the subclass's
 * explanation for ten seconds and requests the permissions again when OK is tapped. The never-ask
 * snackbar stays until acted on and opens this app's system settings page. Subclasses supply only
 * the two message resources.
 */
package app.permission4;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;
import com.google.android.material.snackbar.Snackbar;

import permission.PermissionActivity;

public abstract class LocationPermissionPrompt extends PermissionActivity {
	
	protected abstract int getExplanationMessage();
	
	protected abstract int getNeverAskMessage();
	
	@Override
	public String[] getPermissions() {
		return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	}
	
	public LocationPermissionPrompt(final Context context, final View rootView, final int requestCode) {
		super(context, rootView, requestCode);
	}
	
	@Override
	protected String getFeatureKey() {
		return "locationAccess";
	}
	
	@Override
	protected void showRationale() {
		snackbar = Snackbar.make(rootView, getExplanationMessage(), 10 * 1000 /* 10 seconds */);
		final TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
		
		// Lets a long explanation wrap onto up to five lines, so it is not cut short.
		tv.setMaxLines(5);
		snackbar.setAction(R.string.permission_snackbar_action_ok, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				requestPermission();
			}
		});
		snackbar.show();
	}
	
	@Override
	protected void showNeverAskMessage(final View view) {
		// Anchors to the view passed in, not rootView, and stays open until the user acts.
		snackbar = Snackbar.make(view, getNeverAskMessage(), Snackbar.LENGTH_INDEFINITE);
		final TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
		tv.setMaxLines(5);
		snackbar.setAction(R.string.permission_settings, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// Builds a "package:" URI from this app's package name, so the settings screen
				// opens on this app's own details page.
				final Uri uri = Uri.fromParts("package", context.getPackageName(), null);
				intent.setData(uri);
				context.startActivity(intent);
				// Dismissed by hand, because an indefinite snackbar would otherwise stay on screen
				// after returning from settings.
				snackbar.dismiss();
			}
		});
		snackbar.show();
	}
}
