/*
 * Shows a no-internet error as an AlertDialog inside an otherwise empty activity, using the same
 * three title, message and details extras as the sync error dialog. The positive button opens the
 * system wireless settings, and the negative button or any dismissal finishes the activity. A new
 * intent delivered to a running instance rewrites the title and message of the dialog already on
 * screen.
 */
package com.zalretix.Sync.handler;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import app.util.AppUtils;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

public class NoInternetConnectionErrorDialog extends AppCompatActivity
{

  private TextView titleView;
  private TextView messageView;

  private void updateMessage() {
    Intent intent = getIntent();
    String title =  intent.getStringExtra("com.axonator.extras.TITLE");
    String message =  intent.getStringExtra("com.axonator.extras.MESSAGE");
    String content =  intent.getStringExtra("com.axonator.extras.DETAILS");

    titleView.setText(title);
    // Missing extras print as "null", so a message with no details ends in "Details:\nnull".
    messageView.setText(message + "\nDetails:\n" + content);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String title =  intent.getStringExtra("com.axonator.extras.TITLE");
    String message =  intent.getStringExtra("com.axonator.extras.MESSAGE");
    String content =  intent.getStringExtra("com.axonator.extras.DETAILS");

    AppCompatDialog alertDialog = new AlertDialog.Builder(this)
        .setTitle(title).setMessage(message + "\nDetails:\n" + content)
        .setPositiveButton(R.string.dialog_label_no_internet_view_network_settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // If no activity handles the wireless settings action, a toast is shown through the
            // Axonator context instead of crashing.
            try {
              Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
              startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
              AppUtils.showToastIfAttached(Axonator.getContext(), "Try from Network settings");
            }

          }
        })
        .setNegativeButton(R.string.dialog_sync_error_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        })
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            finish();
          }
        })
        .show();
    // The title is found under the AppCompat alertTitle id, unlike the message. Both lookups must
    // follow show(), and updateMessage writes through these two fields.
    titleView = (TextView)  alertDialog.findViewById(androidx.appcompat.R.id.alertTitle);
    messageView = (TextView)  alertDialog.findViewById(android.R.id.message);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    updateMessage();
  }
}
