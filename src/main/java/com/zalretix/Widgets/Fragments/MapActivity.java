/*
 * A map screen for viewing and drawing point, polygon and polyline shapes for one form field.
 * initViews reads the launch extras and requests the map asynchronously, and onMapReady then loads
 * the saved shapes as a JSON array from the form object cache and hands them to an OverlayManager.
 * Map clicks add points to currentTool, which is the shape being drawn; the draw button attaches
 * it to the manager, and the Done menu item writes every overlay back to the cache as JSON before
 * returning the shape count. hasUnsavedChanges marks a shape that has been started but not
 * attached, and it routes exit, save and type changes through a discard dialog.
 */
package com.zalretix.Widgets.Fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.Toolbar;

import com.zalretix.digitalclipboard.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.permission4.LocationSortTasksPrompt;

import app.forms.CacheProvider;

import app.jobs.ElementState;

import app.codec2.OverlayListCodec;

import base.BaseActivity;

import map.overlay.MarkerItem;

import map.base.Overlay;
import map.base.OverlayFactory;
import map.base.OverlayManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MapActivity
        extends BaseActivity
        implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerDragListener, OverlayManager.ChangeListener, RadioGroup.OnCheckedChangeListener,
        OverlayManager.OverlayListener, Overlay.Listener
{
    /**
     * Null until onMapReady runs, since the map is requested asynchronously in initViews.
     */
    GoogleMap googleMap;
    private final float strokeWidth = 7f;
    private RadioGroup drawingTypes;
    ImageButton cancelButton;
    private Toolbar toolbar;
    private Button drawButton;
    private Button clearButton;
    private Menu menu;
    private String objectUid;
    private String widgetIdentifier;
    private boolean isModify;
    private String showPoint;
    private String showPolyline;
    private String showPolygon;
    /**
     * Zoom applied to the camera after the map loads; it defaults to 15 when the extra is absent.
     */
    private float zoomLevel;

    /**
     * The shape under construction, rebuilt by OverlayFactory whenever the drawing type changes or
     * a shape is finished.
     */
    private Overlay currentTool = new MarkerItem();
    /**
     * Holds every attached overlay, provides undo and redo, and acts as the click listener for the
     * map's markers, polygons and polylines.
     */
    private OverlayManager shapes = new OverlayManager();

    /**
     * Radio button id of the active drawing type, used to build the next tool and to restore the
     * selection when a type change is declined.
     */
    private int checkedTypeId;
    /**
     * True from the first map click until the current shape is finished or cleared.
     */
    private boolean hasUnsavedChanges;
    /**
     * Number of overlays loaded from the cache, the baseline hasUnsavedShapes compares against.
     */
    private int initialShapeCount;
    MarkerOptions mapHelper;
    private FusedLocationProviderClient tracker;
    private LocationSortTasksPrompt permissionHelper;
    /**
     * Becomes false only when all three shape kinds are hidden ("2"), which disables map clicks
     * and the Done item.
     */
    private boolean canDraw = true;
    private AlertDialog gpsDialog;

    /**
     * Moves the map's built-in location button to the right edge, vertically centred; if the
     * tagged view is not found, findViewWithTag returns null and the resulting exception is only
     * printed.
     */
    private void setupMyLocationButton(View view) {
        try {
            // It targets the view created by the GoogleMap android API v2 on its xml
            //  layout that is associated with the MyLocation button
            View myLocationButton = view.findViewWithTag("GoogleMapMyLocationButton");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);//right side allignment
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);//right side allignment
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // Applying the changes on the
            //  location button
            myLocationButton.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps in a fresh, empty tool of the chosen type, so any points on the previous tool are
     * dropped, and hides both buttons because the new tool has no points yet.
     */
    private void selectDrawingType(@IdRes int checkedId) {
        checkedTypeId = checkedId;

        OverlayFactory overlayFactory = new OverlayFactory();
        currentTool = overlayFactory.create(checkedId);
        currentTool.setShapeListener(this);

        hideDrawButton();
        hideClearButton();
    }

    /**
     * "2" hides a type and "1" preselects it, with point taking priority over polygon and then
     * polyline. For example, showPoint "2" and showPolygon "1" hide the point button and check
     * polygon. In modify mode the change listener is already set, so check() also runs
     * onCheckedChanged and builds the matching tool.
     */
    private void restoreDrawingTypeSelection() {
        drawingTypes.findViewById(R.id.point).setVisibility("2".equals(showPoint) ? View.GONE : View.VISIBLE);
        drawingTypes.findViewById(R.id.polygon).setVisibility("2".equals(showPolygon) ? View.GONE : View.VISIBLE);
        drawingTypes.findViewById(R.id.polyline).setVisibility("2".equals(showPolyline) ? View.GONE : View.VISIBLE);

        if ("1".equals(showPoint)) {
            drawingTypes.check(R.id.point);
        } else if ("1".equals(showPolygon)) {
            drawingTypes.check(R.id.polygon);
        } else if ("1".equals(showPolyline)) {
            drawingTypes.check(R.id.polyline);
        }

        // Reads back the checked id, which stays the layout's default when no type is marked "1".
        checkedTypeId = drawingTypes.getCheckedRadioButtonId();
    }

    /**
     * The cached value is keyed by object uid and widget identifier; if the JSON does not parse,
     * nothing is drawn and initialShapeCount keeps its previous value.
     */
    private void loadShapes(GoogleMap googleMap) {
        ElementState cacheProvider = CacheProvider.getFormObjectCache();
        String jsonStr = cacheProvider.getValue(objectUid, widgetIdentifier);

        try {
            JSONArray markerList = new JSONArray(jsonStr);
            OverlayListCodec overlayListCodec = new OverlayListCodec();
            List<Overlay> overlays = overlayListCodec.fromJsonArray(markerList);

            for (Overlay overlay : overlays) {
                // Loaded shapes can be moved or edited only in modify mode.
                overlay.setDraggable(isModify);
                overlay.setEditable(isModify);
                overlay.attach(googleMap, shapes);
                overlay.setShapeListener(this);
            }
            initialShapeCount = overlays.size();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onMapLoaded so the camera update runs once the map has finished loading.
     */
    private void updateCamera(GoogleMap googleMap) {
        shapes.setZoom(zoomLevel);
        googleMap.animateCamera(shapes.getCameraUpdate());
    }

    /**
     * Runs from onResume as well as onMapReady, so returning from the system location settings
     * checks the setting again.
     */
    private void checkLocationSettings() {
        try {
            if (!isLocationEnabled()) {
                promptEnableGps();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Each overlay added to the manager becomes selectable and reports its events back to this
     * activity.
     */
    @Override
    public void onShapeAdded(Overlay shape) {
        shape.setSelectable(true);
        shape.setEventListener(this);
    }

    @Override
    public void onShapeSelected(Marker which) {
        currentTool.select(which);
        updateDrawButton();
        updateClearButton();
    }

    @Override
    public void onMarkerDragStart(Marker which) {
        //noop
    }

    @Override
    public void onMarkerDrag(Marker which) {
        //noop
    }

    @Override
    public void onMarkerDragEnd(Marker which) {
        // Only the end of a drag is committed to the tool; intermediate positions are ignored.
        currentTool.commitDrag();
    }

    @Override
    public void onShapeChanged(Object shape) {
        if (shape == null) {
            return;
        }
        shapes.notifyChange(shape);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_map;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if ("marker".equals(currentTool.getType())) {
            currentTool.clear();
            currentTool.addPoint(googleMap, latLng);
            updateDrawButton();
            updateClearButton();
        } else if ("polygon".equals(currentTool.getType())) {
            currentTool.addPoint(googleMap, latLng);
            updateDrawButton();
            updateClearButton();
        } else if ("polyline".equals(currentTool.getType())) {
            currentTool.addPoint(googleMap, latLng);
            updateDrawButton();
            updateClearButton();
        }
        hasUnsavedChanges = true;
    }

    /**
     * True only when more overlays are attached than were loaded; removing shapes does not make it
     * true.
     */
    private boolean hasUnsavedShapes() {
        return initialShapeCount < shapes.getOverlays().size();
    }

    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges) {
            confirmDiscardOnExit();
        } else {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        if (hasUnsavedChanges) {
            confirmDiscardOnTypeChange(checkedId);
        } else {
            selectDrawingType(checkedId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapClearCurrent:
                clearCurrentShape();
                break;
            case R.id.mapDrawCurrent:
                finishCurrentShape();
                break;
            case R.id.ibActMapCancel:
                cancelEditing();
                break;
            default:
                Log.d("MapActivity", "Invalid Resource Id");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_map_activity, this.menu);
        updateDoneMenuItem();
        return super.onCreateOptionsMenu(this.menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_undo:
                // Undo and redo change the overlay count, so the Undo item's visibility is
                // recomputed after each.
                shapes.undo();
                updateUndoMenuItem();
                break;
            case R.id.menu_redo:
                shapes.redo(googleMap);
                updateUndoMenuItem();
                break;
            case R.id.menu_done:
                saveAndFinish();
                break;
            case android.R.id.home:
                // The home button also asks when more shapes are attached than were loaded, which
                // back and cancel do not check.
                if (!hasUnsavedChanges && !hasUnsavedShapes()) {
                    finish();
                } else {
                    confirmDiscardOnExit();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 112) {
            // The my-location layer set in onMapReady needs the permission just granted.
            if (permissionHelper.isGranted() && googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLocationSettings();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        // In read-only mode neither listener is set, so shapes cannot be dragged and map clicks
        // add nothing.
        googleMap = map;
        if (isModify) {
            map.setOnMarkerDragListener(this);
            if (canDraw) {
                googleMap.setOnMapClickListener(this);
            }
        }
        // The manager's listeners are bound before loadShapes, so shapes attached while loading
        // already trigger onShapeAdded.
        shapes.bindOverlays(this);
        shapes.bindOverlayEvents(this);
        googleMap.setOnPolygonClickListener(shapes);
        googleMap.setOnPolylineClickListener(shapes);
        googleMap.setOnMarkerClickListener(shapes);

        // Without location permission the layer throws; onRequestPermissionsResult turns it on
        // once the prompt's request is granted.
        if (permissionHelper.isGranted()) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        loadShapes(googleMap);

        // The camera moves only after the map has loaded.
        googleMap.setOnMapLoadedCallback(
                new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        updateCamera(googleMap);
                    }
                }
        );

        setupMyLocationButton(((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMap)).getView());
        checkLocationSettings();
    }

    @Override
    protected void initViews() {
        // Intent extras configure the screen: which cached value to edit, whether editing is
        // allowed, which shape kinds to offer, and the initial zoom.
        Intent intent = getIntent();
        if (intent != null) {
            objectUid = intent.getStringExtra("com.axonator.extras.OBJECT_UID");
            widgetIdentifier = intent.getStringExtra("com.axonator.extras.WIDGET_IDENTIFIER");
            isModify = intent.getBooleanExtra("com.axonator.extras.IS_MODIFY", false);
            showPoint = intent.getStringExtra("com.axonator.extras.IS_SHOW_POINT");
            showPolygon = intent.getStringExtra("com.axonator.extras.IS_SHOW_POLYGON");
            showPolyline = intent.getStringExtra("com.axonator.extras.IS_SHOW_POLYLINE");
            zoomLevel = intent.getFloatExtra("com.axonator.extras.ZOOM_LEVEL", 15f);
            // All three kinds hidden means nothing can be drawn.
            if (showPoint.equals("2") && showPolygon.equals("2") && showPolyline.equals("2")) {
                canDraw = false;
            }
        }

        mapHelper = new MarkerOptions();
        mapHelper.position(new LatLng(0, 0));
        mapHelper.draggable(true);

        cancelButton = findViewById(R.id.ibActMapCancel);
        drawingTypes = findViewById(R.id.drawingTypes);
        cancelButton.setOnClickListener(this);
        drawButton = findViewById(R.id.mapDrawCurrent);
        clearButton = findViewById(R.id.mapClearCurrent);
        toolbar = findViewById(R.id.toolbar);

        //noinspection ConstantConditions
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMap)).getMapAsync(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_close);

        hideClearButton();
        hideDrawButton();

        setTitle(getIntent().getStringExtra("com.axonator.extras.TITLE"));

        // The platform's action bar title view is looked up by name so long titles are cut off
        // with an ellipsis; when the id or view is absent the step is skipped.
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView abTitle = (TextView) getWindow().findViewById(id);
        if (null != abTitle) {
            abTitle.setEllipsize(TextUtils.TruncateAt.END);
        }

        // The change listener is set before restoreDrawingTypeSelection, so the preselected type
        // also creates the matching tool; in read-only mode the tool stays a marker.
        if (isModify) {
            drawingTypes.setVisibility(View.VISIBLE);
            drawingTypes.setOnCheckedChangeListener(this);
            drawButton.setOnClickListener(this);
            clearButton.setOnClickListener(this);
        } else {
            drawingTypes.setVisibility(View.INVISIBLE);
        }

        restoreDrawingTypeSelection();

        // 112 is the request code of the location permission prompt
        permissionHelper = new LocationSortTasksPrompt(this, toolbar, 112);
        requestPermissions();

        tracker = LocationServices.getFusedLocationProviderClient(this);
    }

    private void requestPermissions() {
        permissionHelper.requestPermission();
    }

    private void hideClearButton() {
        clearButton.setVisibility(View.INVISIBLE);
    }

    private void showClearButton() {
        clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Done is shown only when drawing is possible and editing is allowed.
     */
    private void updateDoneMenuItem() {
        if (canDraw && isModify) {
            menu.findItem(R.id.menu_done).setVisible(true);
        } else {
            menu.findItem(R.id.menu_done).setVisible(false);
        }
    }

    private void updateUndoMenuItem() {
        if (shapes.getOverlays().size() > 0 && isModify) {
            menu.findItem(R.id.menu_undo).setVisible(true);
        } else {
            menu.findItem(R.id.menu_undo).setVisible(false);
        }
    }

    /**
     * Any location mode other than off counts as enabled; if the setting cannot be read, it counts
     * as disabled.
     */
    private boolean isLocationEnabled() {
        try {
            int mode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (mode != Settings.Secure.LOCATION_MODE_OFF) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showDrawButton() {
        drawButton.setVisibility(View.VISIBLE);
    }

    private void hideDrawButton() {
        drawButton.setVisibility(View.INVISIBLE);
    }

    private void updateDrawButton() {
        // The draw button appears once the tool reports it can be finished, and the clear button
        // appears while it has any points.
        if (currentTool.canFinish()) {
            showDrawButton();
        } else {
            hideDrawButton();
        }
    }

    private void updateClearButton() {
        if (currentTool.hasPoints()) {
            showClearButton();
        } else {
            hideClearButton();
        }
    }

    /**
     * Failures to open the system location settings screen are only printed.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        try {
            this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The result carries the current overlay count even though it reports cancellation.
     */
    private void cancelEditing() {
        if (hasUnsavedChanges) {
            confirmDiscardOnExit();
            return;
        }

        Intent bundle = new Intent();
        bundle.putExtra("com.axonator.data.SHAPE_COUNT", shapes.getOverlays().size());
        setResult(RESULT_CANCELED, bundle);
        finish();
    }

    /**
     * Drops only the in-progress tool's points; attached overlays are kept. Resetting the unsaved
     * flag is what lets the discard dialogs continue into cancel or save.
     */
    private void clearCurrentShape() {
        currentTool.clear();
        hideDrawButton();
        hideClearButton();
        hasUnsavedChanges = false;
        updateUndoMenuItem();
    }

    /**
     * A shape that has been started but not attached must first be discarded through the dialog;
     * the save itself stores the JSON encoding of every attached overlay and returns their count
     * with RESULT_OK.
     */
    private void saveAndFinish() {
        if (hasUnsavedChanges) {
            confirmDiscardAndSave();
            return;
        }

        ElementState cacheProvider = CacheProvider.getFormObjectCache();
        OverlayListCodec overlayListCodec = new OverlayListCodec();
        JSONArray feature = overlayListCodec.toJsonArray(shapes.getOverlays());
        cacheProvider.setValue(objectUid, widgetIdentifier, feature.toString());

        Intent intent = new Intent();
        intent.putExtra("com.axonator.data.SHAPE_COUNT", shapes.getOverlays().size());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Attaches the finished shape to the map and manager, then starts a new empty tool of the same
     * type, so the next click begins a separate shape. For example, after finishing one polygon,
     * the next tap starts a second polygon.
     */
    private void finishCurrentShape() {
        currentTool.attach(googleMap, shapes);
        hideClearButton();
        hideDrawButton();

        OverlayFactory overlayFactory = new OverlayFactory();
        currentTool = overlayFactory.create(checkedTypeId);
        currentTool.setShapeListener(this);
        hasUnsavedChanges = false;
        updateUndoMenuItem();
    }

    private void promptEnableGps() {
        // Skips the prompt if location is already on or the previous dialog is still showing, so
        // repeated resumes never stack dialogs.
        if (isLocationEnabled() || (gpsDialog != null && gpsDialog.isShowing())) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String message = "GPS is disabled in your device. Enable it?";

        builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Enable GPS", (dialog, which) -> openLocationSettings(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> cancelDialog(dialog, which));
        gpsDialog = builder.create();
        gpsDialog.show();
    }

    /**
     * Confirming drops the in-progress shape and then cancels, which finishes with
     * RESULT_CANCELED.
     */
    private void confirmDiscardOnExit() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_gis_discard_alert_title_on_exit)
                .setMessage(R.string.dialog_title_gis_discard_alert_message_on_exit)
                .setNegativeButton(R.string.dialog_title_gis_discard_alert_no, null)
                .setPositiveButton(R.string.dialog_title_gis_discard_alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCurrentShape();
                        cancelEditing();
                    }
                })
                .show();
    }

    private void confirmDiscardOnTypeChange(@IdRes final int typeId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_gis_discard_alert_title)
                .setMessage(R.string.dialog_title_gis_discard_alert_message)
                .setNegativeButton(R.string.dialog_title_gis_discard_alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is removed while the previous type is rechecked, so the
                        // revert does not run onCheckedChanged and reopen this dialog.
                        drawingTypes.setOnCheckedChangeListener(null);
                        drawingTypes.check(checkedTypeId);
                        drawingTypes.setOnCheckedChangeListener(MapActivity.this);
                    }
                })
                .setPositiveButton(R.string.dialog_title_gis_discard_alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the in-progress points before switching, so the new
                        // tool starts empty.
                        clearCurrentShape();
                        selectDrawingType(typeId);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void confirmDiscardAndSave() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_gis_discard_alert_title_on_exit)
                .setMessage(R.string.dialog_title_gis_discard_alert_message_on_exit)
                .setNegativeButton(R.string.dialog_title_gis_discard_alert_no, null)
                .setPositiveButton(R.string.dialog_title_gis_discard_alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing first resets the unsaved flag, so saveAndFinish stores the
                        // attached overlays instead of asking again.
                        clearCurrentShape();
                        saveAndFinish();
                    }
                })
                .show();
    }
}
