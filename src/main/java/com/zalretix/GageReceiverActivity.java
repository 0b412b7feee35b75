/*
 * Relays a data bundle to an external gage app and returns that app's reply to the caller.
 * onCreate sends the data extra to the app by explicit class name. When the app sends an intent
 * back, onNewIntent sets it as RESULT_OK if the caller is this app's package, then finishes.
 * isWaitingForResult lets the first onResume pass; a later resume without a reply cancels.
 */
package com.zalretix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.util.ToastHelper;

public class GageReceiverActivity extends AppCompatActivity {

    private boolean isWaitingForResult = false;
    private Bundle receivedData;

    private void launchGageApp() {
        try {
            //Launch Gage App here
            Intent intent = new Intent();
            intent.setClassName("com.asidatamyte.dm700prototype","com.asidatamyte.dm700prototype.MainActivity");
            intent.setAction("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("data", receivedData);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the gage app is not installed, the user is told and the activity closes without
            // setting a result.
            new ToastHelper(Axonator.getContext()).showShortToast(getResources().getString(R.string.error_gage_app_not_found));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gage_receiver);
        isWaitingForResult = true;
        if (getIntent() != null) {
            receivedData = getIntent().getBundleExtra("data");
        }
        launchGageApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // getCallingActivity is non-null only when this activity was started for a result.
        if(getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.zalretix.digitalclipboard")) {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();;
        if (!isWaitingForResult) {
            setResult(RESULT_CANCELED);
            finish();
        }
        isWaitingForResult = false;
    }
}
