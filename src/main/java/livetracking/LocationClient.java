package livetracking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import app.prefs.LocationPrefs;

import app.model.UserSession;

import q6.h_2;

import x6.Task;
import x6.f_2;

public class LocationClient extends q6.d_2 implements f_2<h_2> {
    /**
     * Key under which each update broadcast carries the Location.
     */
    private static String LOCATION_EXTRA="com.axonator.extras.LOCATION_DATA";
    private q6.g_2 mLocationSettingsRequest;
    private LocationRequest mLocationRequest;
    private LocationPrefs lastLocationStore;
    private boolean registered;
    private Callback callback;
    UserSession manager;

    public interface Callback {
        public void onResolution(v5.i_2 ex);
        public void onFailure();
    }

    /**
     * Axonator.getContext() must already be available, since prefs and the session are read here.
     */
    public LocationClient(){
        super();
        manager = UserSession.getInstance(Axonator.getContext());
        lastLocationStore = new LocationPrefs(Axonator.getContext());
        createRequest();
    }

    private void createRequest() {
        mLocationRequest = new LocationRequest();

        mLocationRequest.i(100);
        mLocationRequest.g(90000);
        mLocationRequest.e(30000);
        mLocationRequest.j(10);
        buildSettings();
    }

    private void buildSettings() {
        q6.g_2.a_2 builder = new q6.g_2.a_2();
        mLocationSettingsRequest = builder
                .c(false)
                .a(mLocationRequest)
                .b();
    }

    /**
     * Status 6 goes to the callback and is dropped when none is set; 17 is only logged; any other
     * status is ignored.
     */
    private void handleException(v5.b_2 ex) {
        switch(ex.b()) {
            case 6:
                // resolvable failure: hand it to the callback
                if(callback != null){
                    callback.onResolution((v5.i_2) ex);
                }
                break;
            case 17:
                Log.e("LocationClient", "Play service API is not available");
                break;
        }
    }

    /**
     * Exact double equality, so a move of any size counts as a new location.
     */
    private boolean isSameAsLast(Location location) {
        return lastLocationStore.getLatitude() == location.getLatitude()
                &&
                lastLocationStore.getLongitude() == location.getLongitude();
    }

    /**
     * Null fixes and repeats of the stored fix are skipped, so only changed coordinates are stored
     * and broadcast.
     */
    @Override
    public void c(LocationResult result) {
        super.c(result);

        Location latestLocation = result.getLastLocation();
        if(latestLocation != null && !isSameAsLast(latestLocation)) {

            // The store is updated before the broadcast, so the next identical fix is suppressed.
            lastLocationStore.setLatitude(latestLocation.getLatitude());
            lastLocationStore.setLongitude(latestLocation.getLongitude());

            Intent intent = new Intent("com.axonator.actions.SEND_LOCATION_UPDATE");
            intent.putExtra(LOCATION_EXTRA, latestLocation);
            a0.a_2.b(Axonator.getContext()).d(intent);

            Log.d("LocationUpdate", latestLocation.getLatitude()+"||"+latestLocation.getLongitude());

        }else{
            Log.d("LocationUpdate", "No location found");
        }
    }

    @Override
    public void a(Task<h_2> task) {
        try {
            // Throws v5.b_2 when the check fails; its status code picks the handling.
            h_2 response = task.m(v5.b_2.class);

            // All location settings are satisfied.
            if(callback != null){
                callback.onFailure();
            }

        } catch (v5.b_2 exception) {
            handleException(exception);
        }
    }


    /**
     * The registered flag makes repeat calls no-ops, and stopTracking does not reset it, so a
     * later call here sends no new check.
     */
    public void startTracking(){
        if(!registered) {
            q6.f_2.c(Axonator.getContext()).q(mLocationSettingsRequest).c(LocationClient.this);
            registered = true;
        }
    }

    /**
     * The caller must already hold location permission, since the lint check is suppressed.
     * Updates arrive on the calling thread's Looper, and Looper.myLooper() is null on a thread
     * without one.
     */
    @SuppressLint("MissingPermission")
    public void requestUpdates() {
        getClient()
                .r(
                        mLocationRequest,
                        this,
                        Looper.myLooper());
    }

    /**
     * A client is fetched anew on each call.
     */
    private q6.b_2 getClient() {
        return q6.f_2.b(Axonator.getContext());
    }

    public void clearCallback() {
        this.callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Only this listener is removed; the callback and the registered flag keep their values.
     */
    public void stopTracking() {
        getClient().q(this);
    }
}
