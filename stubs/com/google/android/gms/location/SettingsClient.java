/*
 * Stands in for fused location (com.google.android.gms:play-services-location), which needs Google
 * Play services and cannot run here.
 * SettingsClient: checks that the device's location settings allow the requested updates, by asking
 * Android's LocationManager which providers are on. High accuracy needs GPS; balanced and low power
 * accuracy need GPS or network location; "no power" needs nothing. When the settings fall short and
 * the device has the provider, the task fails with a ResolvableApiException (RESOLUTION_REQUIRED)
 * whose resolution opens Android's location settings screen; when the device lacks the provider, it
 * fails with an ApiException with status SETTINGS_CHANGE_UNAVAILABLE, as in the library.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {

    /**
     * The library's LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE.
     */
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE,
                    "Location is not available on this device")));
        }
        boolean needGps = false;
        boolean needAny = false;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                needGps = true;
            } else if (locationRequest.getPriority() != LocationRequest.PRIORITY_NO_POWER) {
                needAny = true;
            }
        }
        boolean gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean satisfied = (!needGps || gpsOn) && (!needAny || gpsOn || networkOn);
        if (satisfied) {
            return Tasks.forResult(new LocationSettingsResponse());
        }

        List<String> providers = manager.getAllProviders();
        boolean hasGps = providers.contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = providers.contains(LocationManager.NETWORK_PROVIDER);
        boolean canResolve = (!needGps || hasGps) && (!needAny || hasGps || hasNetwork);
        if (!canResolve) {
            return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE,
                    "The device lacks the location provider the request needs")));
        }
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, flags);
        return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                "Location settings must be changed", resolution)));
    }
}
