/*
 * Wraps the fused location provider. The constructor prepares a high-accuracy request and a
 * matching settings request, startTracking checks device settings, and onComplete reports the
 * outcome through the Callback. requestUpdates feeds fixes into onLocationResult, which drops a
 * fix equal to the stored last one; otherwise it saves the fix to location prefs and broadcasts it
 * locally. Updates flow only after requestUpdates, not after startTracking alone, and stopTracking
 * unregisters this same callback object.
 */
package livetracking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.zalretix.Utilities.audiorecorder.Axonator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.prefs.LocationPrefs;

import app.model.UserSession;

public class LocationClient extends LocationCallback implements OnCompleteListener<LocationSettingsResponse> {
    /**
     * Extra key under which each broadcast carries the Location object.
     */
    private static String LOCATION_EXTRA="com.axonator.extras.LOCATION_DATA";
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationRequest mLocationRequest;
    private LocationPrefs lastLocationStore;
    /**
     * Set by the first startTracking and cleared by no method here, so later startTracking calls
     * skip the settings check, even after stopTracking.
     */
    private boolean registered;
    /**
     * May be null, in which case settings-check outcomes are dropped.
     */
    private Callback callback;
    UserSession manager;

    public interface Callback {
        public void onResolution(ResolvableApiException ex);
        public void onFailure();
    }

    public LocationClient(){
        super();
        manager = UserSession.getInstance(Axonator.getContext());
        lastLocationStore = new LocationPrefs(Axonator.getContext());
        createRequest();
    }

    private void createRequest() {
        mLocationRequest = new LocationRequest();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for a fix about every 90 s, at most every 30 s, and only after at least 10 m of
        // movement. buildSettings reads this request, so the request must exist first.
        mLocationRequest.setInterval(90000);
        mLocationRequest.setFastestInterval(30000);
        mLocationRequest.setSmallestDisplacement(10);
        buildSettings();
    }

    private void buildSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        mLocationSettingsRequest = builder
                .setAlwaysShow(false)
                .addLocationRequest(mLocationRequest)
                .build();
    }

    private void handleException(ApiException ex) {
        // Only these two status codes are acted on; any other failure code is ignored.
        switch(ex.getStatusCode()) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                // resolvable failure: hand it to the callback
                if(callback != null){
                    // The cast holds because a RESOLUTION_REQUIRED result from the settings check
                    // arrives as a ResolvableApiException, which the callback can use to start the
                    // resolution.
                    callback.onResolution((ResolvableApiException) ex);
                }
                break;
            case CommonStatusCodes.API_NOT_CONNECTED:
                Log.e("LocationClient", "Play service API is not available");
                break;
        }
    }

    private boolean isSameAsLast(Location location) {
        // Compares both coordinates for exact equality, so a fix that differs by even the smallest
        // amount counts as new.
        return lastLocationStore.getLatitude() == location.getLatitude()
                &&
                lastLocationStore.getLongitude() == location.getLongitude();
    }

    @Override
    public void onLocationResult(LocationResult result) {
        super.onLocationResult(result);

        Location latestLocation = result.getLastLocation();
        // A null last location and a repeated position both end at the same log line.
        if(latestLocation != null && !isSameAsLast(latestLocation)) {

            // The fix is stored before broadcasting, so the next result is compared against this
            // one.
            lastLocationStore.setLatitude(latestLocation.getLatitude());
            lastLocationStore.setLongitude(latestLocation.getLongitude());

            Intent intent = new Intent("com.axonator.actions.SEND_LOCATION_UPDATE");
            intent.putExtra(LOCATION_EXTRA, latestLocation);
            LocalBroadcastManager.getInstance(Axonator.getContext()).sendBroadcast(intent);

            Log.d("LocationUpdate", latestLocation.getLatitude()+"||"+latestLocation.getLongitude());

        }else{
            Log.d("LocationUpdate", "No location found");
        }
    }

    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {
        try {
            // Throws ApiException when the check fails; its status code picks the handling.
            LocationSettingsResponse response = task.getResult(ApiException.class);

            // All location settings are satisfied.
            if(callback != null){
                callback.onFailure();
            }

        } catch (ApiException exception) {
            handleException(exception);
        }
    }


    public void startTracking(){
        if(!registered) {
            // The check runs asynchronously, and its result arrives in this object's onComplete.
            LocationServices.getSettingsClient(Axonator.getContext()).checkLocationSettings(mLocationSettingsRequest).addOnCompleteListener(LocationClient.this);
            registered = true;
        }
    }

    @SuppressLint("MissingPermission")
    public void requestUpdates() {
        // Delivery uses the Looper of the calling thread, so calling from the main thread runs
        // onLocationResult there. Location permission must already be granted, since the lint
        // check is suppressed.
        getClient()
                .requestLocationUpdates(
                        mLocationRequest,
                        this,
                        Looper.myLooper());
    }

    private FusedLocationProviderClient getClient() {
        // Gets the client afresh on each call; requestUpdates and stopTracking still pair up,
        // because removal matches this callback object.
        return LocationServices.getFusedLocationProviderClient(Axonator.getContext());
    }

    public void clearCallback() {
        this.callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void stopTracking() {
        getClient().removeLocationUpdates(this);
    }
}
