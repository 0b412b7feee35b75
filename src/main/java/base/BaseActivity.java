package base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.ToastHelper;
import livetracking.LocationClient;

import com.google.android.gms.common.api.ResolvableApiException;

@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity implements LocationClient.Callback {

    /**
     * Matched in onActivityResult to recognise the return from the location settings resolution.
     */
    private final int settingsRequestCode = 12;
    protected LocationClient locationClient = new LocationClient();

    private Bundle savedState;
    private Toolbar toolbar;

    @Override
    public void onResolution(ResolvableApiException resolution) {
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
        // Kept for the hooks below through getSavedState; it is null on a fresh start.
        this.savedState = savedInstanceState;
        // Reads the launch intent and decides window flags, before any view exists.
        onPreCreate();
        // Runs before setContentView, so overrides of configureWindow must not expect the content
        // view to exist yet.
        configureWindow();
        setContentView(getLayoutId());
        // The view hooks run in this order once the content view is set.
        initViews();
        setupViews();
        initialize();
        initActivity();
        setupActivity();
    }

    /**
     * Runs after super.onCreate and before the content view is set: read the launch intent and set
     * window flags here. The base class has nothing to prepare.
     */
    protected void onPreCreate() {
        // Nothing to prepare before the content view in the base class.
    }

    /**
     * Finds and configures the views of the layout. Called right after initViews.
     */
    protected void setupViews() {
        // The base class has no views of its own.
    }

    /**
     * Sets up the screen's state and listeners once its views are set up.
     */
    protected void initialize() {
        // The base class has no state to set up.
    }

    /**
     * Starts the screen's work (loading data, handling the launch intent) after initialize.
     */
    protected void initActivity() {
        // The base class has no work to start.
    }

    /**
     * Last setup step of onCreate, after initActivity.
     */
    protected void setupActivity() {
        // The base class has nothing left to set up.
    }

    /**
     * Makes the toolbar this screen's action bar and keeps it for getTitleBar.
     */
    protected void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
    }

    /**
     * The action bar of this screen: the toolbar set through setToolbar or setSupportActionBar,
     * or null when the theme has none.
     */
    protected ActionBar getTitleBar() {
        return getSupportActionBar();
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

    /**
     * First view hook after setContentView.
     */
    protected void initViews() {
        // The base class has no views of its own.
    }

    @Override
    public void onFailure() {
        this.locationClient.requestUpdates();
    }
}
