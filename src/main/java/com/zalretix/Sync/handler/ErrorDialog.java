/*
 * Shows a sync error as an AlertDialog inside an otherwise empty activity, with the title, message
 * and details read from three string extras. Retry starts a full sync when the network is
 * available and otherwise shows the no-internet dialog. The activity finishes when the dialog is
 * dismissed. A new intent delivered to a running instance rewrites the text of the dialog already
 * on screen instead of building another.
 */
package com.zalretix.Sync.handler;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import app.sync2.SyncStarter;
import app.util.AppUtils;
import app.util.ErrorDialogs;

import com.zalretix.digitalclipboard.R;

public class ErrorDialog extends AppCompatActivity
{

  private TextView titleView;
  private TextView messageView;
  private AppCompatDialog alertDialog;

  private void updateMessage() {
    Intent intent = getIntent();
    String title =  intent.getStringExtra("com.axonator.extras.TITLE");
    String message =  intent.getStringExtra("com.axonator.extras.MESSAGE");
    String content =  intent.getStringExtra("com.axonator.extras.DETAILS");

    alertDialog.setTitle(title);
    // Java concatenation turns a missing extra into "null", so message "Timeout" with no details
    // shows "Timeout\nDetails:\nnull".
    messageView.setText(message + "\nDetails:\n" + content);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String title =  intent.getStringExtra("com.axonator.extras.TITLE");
    String message =  intent.getStringExtra("com.axonator.extras.MESSAGE");
    String content =  intent.getStringExtra("com.axonator.extras.DETAILS");
    // AlertDialog buttons dismiss the dialog after their listener runs. The dismiss listener
    // therefore finishes the activity after either button, as well as after back or an outside
    // touch.
    alertDialog = new AlertDialog.Builder(this)
        .setTitle(title).setMessage(message + "\nDetails:\n" + content)
        .setPositiveButton(R.string.dialog_sync_error_retry_sync, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (AppUtils.isNetworkAvailable()) {
              new SyncStarter().startFullSync();
              finish();
            } else {
              ErrorDialogs.showNoInternetDialog();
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
    // These lookups come after show(), once the dialog's content views exist, and updateMessage
    // depends on the messageView found here.
    titleView = (TextView)  alertDialog.findViewById(android.R.id.title);
    messageView = (TextView)  alertDialog.findViewById(android.R.id.message);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    updateMessage();
  }
}
