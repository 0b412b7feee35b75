/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * GoogleMap: the map SupportMapFragment hands out. Without a renderer it draws nothing, but it keeps
 * what the app puts on it: the markers, polygons and polylines added (until each is removed), the
 * camera target and zoom, the UI settings, the my-location flag (which, as in the library, needs a
 * location permission) and the listeners the app registers. Having no tiles to render, it counts
 * as loaded at once: an OnMapLoadedCallback is posted to the main thread.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final UiSettings uiSettings = new UiSettings();

    private final List<Marker> markers = new ArrayList<>();

    private final List<Polygon> polygons = new ArrayList<>();

    private final List<Polyline> polylines = new ArrayList<>();

    private LatLng cameraTarget = new LatLng(0, 0);

    private float cameraZoom;

    private boolean myLocationEnabled;

    private OnMapClickListener onMapClickListener;

    private OnMapLoadedCallback onMapLoadedCallback;

    private OnMarkerClickListener onMarkerClickListener;

    private OnMarkerDragListener onMarkerDragListener;

    private OnPolygonClickListener onPolygonClickListener;

    private OnPolylineClickListener onPolylineClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, () -> markers.remove(made[0]));
        markers.add(made[0]);
        return made[0];
    }

    public Polygon addPolygon(PolygonOptions options) {
        final Polygon[] made = new Polygon[1];
        made[0] = new Polygon(options, () -> polygons.remove(made[0]));
        polygons.add(made[0]);
        return made[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] made = new Polyline[1];
        made[0] = new Polyline(options, () -> polylines.remove(made[0]));
        polylines.add(made[0]);
        return made[0];
    }

    /**
     * Moves the camera at once: with nothing drawn there is no animation to run.
     */
    public void animateCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Turning the my-location layer on needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, as
     * in the library; without either it throws SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException(
                    "my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * The callback runs once, on the main thread. A callback set before it ran replaces it.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null) {
            mainHandler.post(this::dispatchMapLoaded);
        }
    }

    private void dispatchMapLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }
}
