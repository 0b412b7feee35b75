package base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.ToastHelper;
import livetracking.LocationClient;

import workflow.WorkflowStepRecorder;

@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity implements LocationClient.Callback {

    /**
     * Matched in onActivityResult to recognise the return from the location settings resolution.
     */
    private final int settingsRequestCode = 12;
    protected LocationClient locationClient = new LocationClient();

    private Bundle savedState;

    @Override
    public void onResolution(WorkflowStepRecorder resolution) {
        try {
            resolution.startResolutionForResult(this, settingsRequestCode);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            new ToastHelper(this).showShortToast("Can't open settings");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful settings change retries location updates; a cancel leaves tracking as
        // it is.
        if (requestCode == settingsRequestCode && resultCode == Activity.RESULT_OK) {
            locationClient.requestUpdates();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so overrides of configureWindow must not expect the content
        // view to exist yet.
        configureWindow();
        // Kept for initViews and later code through getSavedState; it is null on a fresh start.
        this.savedState = savedInstanceState;
        setContentView(getLayoutId());
        initViews();
    }

    protected Bundle getSavedState() {
        return savedState;
    }

    @Override
    protected void onPause() {
        // While paused, tracking stops and the callback is dropped, so no results reach a
        // backgrounded activity.
        this.locationClient.stopTracking();
        this.locationClient.clearCallback();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The callback is set before tracking starts so the first result or failure has a
        // receiver.
        this.locationClient.setCallback(this);
        this.locationClient.startTracking();
        this.locationClient.requestUpdates();
        super.onResume();
    }

    protected abstract int getLayoutId();

    /**
     * Defines any view related configuration for the activity.
     */
    protected void configureWindow() {
        applySystemUiFlags();
    }

    public void applySystemUiFlags() {
        final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    abstract protected void initViews();

    @Override
    public void onFailure() {
        this.locationClient.requestUpdates();
    }
}
