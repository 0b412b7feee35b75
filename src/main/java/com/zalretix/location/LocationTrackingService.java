/*
 * Foreground service that requests location updates, screens each fix by accuracy and a
 * Kalman-filter distance check, and passes accepted fixes with a GPS status flag to
 * TrackingUtils.saveToFirebase under the track id from LocTrackPrefs. onCreate sets up state,
 * registers battery and provider receivers, goes foreground, starts updates and writes an initial
 * status. Fixes are ignored until onStartCommand calls startProcessing; onStartCommand also
 * reloads the track id and stops the service when there is none or tracking is off. lastLocation
 * is shared by filterLocation, shouldRecord, recordLocation and checkProviderState.
 */
package com.zalretix.location;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.prefs.LocTrackPrefs;

import java.util.ArrayList;
import java.util.Map;

import app.model.UserSession;

import livetracking.KalmanFilter;

import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;

import livetracking.TrackingUtils;

public class LocationTrackingService extends Service implements LocationListener, GpsStatus.Listener {

	public static final String TAG = LocationTrackingService.class.getSimpleName();
	UserSession store = UserSession.getInstance(Axonator.getContext());
	/**
	 * 0 means no tracked app; recordLocation writes nothing while it is 0.
	 */
	private long trackId = 0;
	/**
	 * Last fix written by recordLocation's first branch. It stays null until then, which loosens
	 * the accuracy limit in filterLocation and makes shouldRecord true.
	 */
	Location lastLocation;
	/**
	 * Elapsed-realtime milliseconds at startTracking; filterLocation subtracts it from each fix's
	 * time to get the Kalman elapsed time.
	 */
	long startTimeMs;
	float lastSpeed;
	boolean trackingStarted;
	/**
	 * Gates filterLocation; it is false from onCreate until onStartCommand calls startProcessing.
	 */
	boolean locationProcessingEnabled;
	int updateCount;
	ArrayList<Integer> batteryLevels;
	ArrayList<Float> batteryLevelRatios;
	int batteryScale;
	KalmanFilter kalmanFilter;
	private final int priority = 3;
	private final LocalBinder binder = new LocalBinder();
    private android.app.NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
	boolean gpsStatus = true;
	private LocationManager locationManager = null;
    /**
     * The same id is used by startForeground, updateNotification and cancel in onDestroy, so all
     * three act on one notification.
     */
    private int notificationId = 126;

    public LocationTrackingService() {
    }

    /**
     * Creates the channel on Android 8+, builds the notification, posts it and promotes the
     * service to foreground. Any exception is reported to analytics and swallowed, so onCreate
     * goes on either way.
     */
    private void startTrackingNotification(){
        try
        {
            final String RELEASES_CHANNEL_ID = "com.axonator.channel.LOCATION_TRACKING_SERVICE";
            final String CHANNEL_DESCRIPTION = "Location tracking.";
            final String NOTIFICATION_TITLE = getString(R.string.app_name);

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel releasesChannel = new NotificationChannel(
                        RELEASES_CHANNEL_ID,
                        "Location tracking",
                        NotificationManager.IMPORTANCE_HIGH
                );
                releasesChannel.setDescription(CHANNEL_DESCRIPTION);


                // getSystemService may return null, in which case no channel is created.
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(releasesChannel);
                }
            }

            // Assigns the field; the local declared inside the version check shadows it only
            // within that block.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationBuilder = new NotificationCompat.Builder(LocationTrackingService.this, RELEASES_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_location)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setOnlyAlertOnce(true);
            // updateNotification uses both notificationManager and notificationBuilder, so it must
            // run after both are set.
            updateNotification("Tracking location");
            // From Android 14 the location foreground-service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                startForeground(notificationId, notificationBuilder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(notificationId, notificationBuilder.build());
            }
        }
        catch (Exception ex)
        {
            AnalyticsTracker.getInstance().trackLocationTrackingException(ex);
        }
    }

    /**
     * With both providers off, the status becomes false and lastLocation is sent again to carry
     * it. Otherwise the status becomes true, and the resend happens only when called from the
     * receiver. A non-null lastLocation is written only if its stored speed is above 1, because
     * shouldRecord then fails the null test.
     */
    private void checkProviderState(boolean isOnReceive) {
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGpsEnabled && !isNetworkEnabled) {
            setGpsStatus(false);
            recordLocation(lastLocation);
            Log.w(getClass().getName(),
                    "gpsSwitchStateReceiver.onReceive() location disabled ");
        } else {
            setGpsStatus(true);
            if (isOnReceive) {
                recordLocation(lastLocation);
            }
            Log.i(getClass().getName(),
                    "gpsSwitchStateReceiver.onReceive() location is enabled : "
                            + "isGpsEnabled = " + isGpsEnabled
                            + " isNetworkEnabled = " + isNetworkEnabled);
        }
    }

    private BroadcastReceiver providerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter also registers ACTION_PROVIDER_CHANGED, but only PROVIDERS_CHANGED_ACTION
            // reaches checkProviderState.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                checkProviderState(true);
            }
        }
    };

    /**
     * The first fix may have an accuracy radius up to 40 m, and later fixes up to 20 m; for
     * example, 35 m passes before any fix is recorded and is rejected afterwards. A fix that
     * passes is fed to the Kalman filter and kept only if it lies within 70 m of the filter's
     * estimate. If an exception occurs after the accuracy checks, allowed keeps its last value, so
     * it stays true.
     */
    private boolean filterLocation(Location location) {
        boolean allowed = true;

        try {
            float accuracy = location.getAccuracy();
            if (lastLocation == null && accuracy > 40){
                Log.d("ContentValues", "Accuracy is too low.");
                allowed = false;
            } else if (lastLocation != null && accuracy > 20){
                Log.d("ContentValues", "Accuracy is too low.");
                allowed = false;
            } else {
                // Kalman Filter
                long elapsedMs = (location.getElapsedRealtimeNanos() / 1000000) - startTimeMs;
                lastSpeed = location.getSpeed();
                float speed = lastSpeed;

                // A speed reading of 0 is fed to the filter as 3 (Location speeds are m/s), while
                // lastSpeed keeps the raw 0.
                if (lastSpeed == 0.0f){
                    speed = 3;
                }
                kalmanFilter.update(location.getLatitude(), location.getLongitude(), location.getAccuracy(), elapsedMs, speed);
                double predictedLat = kalmanFilter.getLatitude();
                double predictedLng = kalmanFilter.getLongitude();
                // Only latitude and longitude are set, which is all distanceTo needs, so the
                // provider name is left empty.
                Location predictedLocation = new Location("");
                predictedLocation.setLatitude(predictedLat);
                predictedLocation.setLongitude(predictedLng);
                float predictedDistance = predictedLocation.distanceTo(location);

                if (predictedDistance > 70) {
                    allowed = false;
                    Log.d("ContentValues", "Kalman Filter detects mal GPS, we should probably remove this from track");
                    kalmanFilter.updateCount++;
                    // Counts consecutive rejections, since any accepted fix resets it to 0. The
                    // fourth rejection in a row replaces the filter, so the next fix starts from a
                    // fresh state.
                    if (kalmanFilter.updateCount > 3) {
                        kalmanFilter = new KalmanFilter(3);
                    }
                } else {
                    allowed = true;
                    kalmanFilter.updateCount = 0;
                    recordLocation(location);
                }
            }
        }catch (Exception ex)
        {
          ex.printStackTrace();
            AnalyticsTracker.getInstance().trackLocationTrackingException(ex);
        }
        return allowed;
    }

    private void updateNotification(String info) {
        notificationBuilder.setContentText(info);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private boolean shouldRecord(Location location){
        // Moving faster than 1 m/s, or nothing recorded yet; slow or stationary fixes after the
        // first are skipped.
        return location.getSpeed() > 1 || lastLocation == null;
    }

    /**
     * The first branch needs a track id, a non-null fix, a session with a user id and
     * shouldRecord, and it moves lastLocation forward. The second branch covers the case where
     * nothing has been recorded yet. It writes without updating lastLocation, and location may be
     * null there, as when checkProviderState passes a null lastLocation.
     */
    private void recordLocation(Location location) {
        if (trackId != 0 && location != null && store != null && store.getUserId() != 0 && shouldRecord(location)) {
            Map<String, Object> payload = TrackingUtils.buildPayload(trackId, location, store.getUserId());
            payload.put("gps_status", gpsStatus);
            payload.put("state", "");
            TrackingUtils.saveToFirebase(payload);
            lastLocation = location;
        } else if (lastLocation == null && trackId != 0 && store.getUserId() != 0) {
            Map<String, Object> payload = TrackingUtils.buildPayload(trackId, location, store.getUserId());
            payload.put("gps_status", gpsStatus);
            payload.put("state", "");
            TrackingUtils.saveToFirebase(payload);
        }
    }

    /**
     * trackingStarted blocks a second registration. It is set before the request, so a request
     * that throws still counts as started until stopTracking.
     */
    public void startTracking(){
        if (!trackingStarted){
            trackingStarted = true;
            startTimeMs = SystemClock.elapsedRealtimeNanos() / 1000000;
            try {

                Criteria crit = new Criteria();
                crit.setAccuracy(Criteria.ACCURACY_FINE);
                crit.setPowerRequirement(Criteria.POWER_HIGH);
                crit.setAltitudeRequired(false);
                crit.setSpeedRequired(true);
                crit.setCostAllowed(true);
                crit.setBearingRequired(false);

                crit.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                crit.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
                // The request asks for at least 5000 ms and 2 m between updates.
                Integer interval = 5000;
                Integer distance = 2;

                // GpsStatus listeners throw UnsupportedOperationException from Android 12 (S) on,
                // which would skip the request below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    locationManager.addGpsStatusListener(this);
                }
                // Callbacks are delivered on the calling thread's looper; from onCreate, that is
                // the main thread.
                locationManager.requestLocationUpdates(interval, distance, crit, this, Looper.myLooper());
                // The update counter and battery samples restart with each tracking session.
                updateCount = 0;
                batteryLevels.clear();
                batteryLevelRatios.clear();
            }catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage());
                AnalyticsTracker.getInstance().trackLocationTrackingException(e);
            } catch (SecurityException e) {
                Log.e(TAG, e.getLocalizedMessage());
                AnalyticsTracker.getInstance().trackLocationTrackingException(e);
            } catch (RuntimeException e) {
                Log.e(TAG, e.getLocalizedMessage());
                AnalyticsTracker.getInstance().trackLocationTrackingException(e);
            }

      }
    }

    public void stopTracking(){
        if (trackingStarted){
            // Removes only the location-update registration made in startTracking.
            locationManager.removeUpdates(this);
            trackingStarted = false;
        }
    }

    private void setGpsStatus(boolean status) {
        gpsStatus = status;
    }

    @Override
	public void onCreate() {
        try {
            trackingStarted = false;
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            kalmanFilter = new KalmanFilter(3);
            locationProcessingEnabled = false;
            // The lists must exist before the battery receiver is registered, because the sticky
            // battery broadcast can arrive right away and its handler appends to them.
            batteryLevels = new ArrayList<Integer>();
            batteryLevelRatios = new ArrayList<Float>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }

            startTrackingNotification();
            startTracking();
            AnalyticsTracker.getInstance().trackLocationTrackingStatus(AnalyticsKeys.started);

            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            // Also subscribes to ACTION_PROVIDER_CHANGED, which the receiver does not act on.
            filter.addAction(Intent.ACTION_PROVIDER_CHANGED);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                registerReceiver(providerReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(providerReceiver, filter);
            }

            // onStartCommand has not run yet: the GPS status written below needs the tracked app.
            trackId = new LocTrackPrefs(this).getTrackAppId();
            // Passing false sets gpsStatus and writes only when both providers are off.
            checkProviderState(false);
        }catch (Exception ex)
        {
            AnalyticsTracker.getInstance().trackLocationTrackingException(ex);
        }

    }

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy ");
        // Removes the notification posted under notificationId before leaving the foreground
        // state.
        notificationManager.cancel(notificationId);
        stopForeground(true);
		stopTracking();
        // Both receivers were registered in onCreate; a destroyed service must not keep them.
        try {
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(providerReceiver);
        } catch (IllegalArgumentException ex) {
            // onCreate failed before registering them.
            Log.w(TAG, "Receivers were not registered: " + ex.getMessage());
        }
        super.onDestroy();
	}

	@Override
	public void onGpsStatusChanged(int event) {

	}

    @Override
    public void onLocationChanged(Location location) {
        Log.d("ContentValues", "(" + location.getLatitude() + "," + location.getLongitude() + ")");
        // Counts every fix delivered, including those received before processing is enabled.
        updateCount++;
        if (locationProcessingEnabled){
            filterLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only a change to the GPS provider clears the status; disabling the network provider
        // leaves it alone.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            setGpsStatus(false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            setGpsStatus(true);
        }
        // Sets true for any provider regardless of the check above, so enabling any provider ends
        // with gpsStatus true.
        gpsStatus = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            LocTrackPrefs locTrackPrefs = new LocTrackPrefs(this);
            trackId = locTrackPrefs.getTrackAppId();
            boolean isLocTracking = locTrackPrefs.isLocTracking();
            // Processing is enabled before the checks, so it is on even in a start that ends in
            // stopSelf.
            startProcessing();

            // A missing track id or a cleared tracking flag ends the service.
            if ( trackId == 0 || !isLocTracking){
                stopSelf();
            }
        }catch (Exception ex)
        {
            AnalyticsTracker.getInstance().trackLocationTrackingException(ex);
        }


        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not read here, so a restart with a null intent works the same way.
        return Service.START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only the GPS provider is considered; any status other than OUT_OF_SERVICE, such as
        // TEMPORARILY_UNAVAILABLE, counts as available.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            if (status == LocationProvider.OUT_OF_SERVICE) {
                setGpsStatus(false);
            } else {
                setGpsStatus(true);
            }
        }
    }


    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryLevels.add(level);
            // With scale 100 and level 50 the ratio is 0.5; if the scale extra is missing, the -1
            // default makes it negative, giving -50.0.
            batteryLevelRatios.add((float) level / (float) scale);
            batteryScale = scale;
        }
    };

    public void startProcessing(){
        locationProcessingEnabled = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder declares no members, so a bound client gets no service methods through it.
        return binder;
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind ");
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved ");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind ");
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
}
