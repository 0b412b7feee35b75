/*
 * Captures a location for a form widget and shows it as text. In ON_TAP mode with isValid() true,
 * a tap stores the last saved coordinates directly. Otherwise a tap opens a map screen, and its
 * result is picked up in onActivityResult(). In both cases the value is written to or read from
 * the form object cache, then onValueChanged() reports it and derives a shape count from the JSON
 * array. Taps first need the location permission held by the prompt that refreshWidget() creates.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.forms.CacheProvider;
import app.permission4.GpsWidgetPermissionPrompt;
import app.prefs.LocationPrefs;
import app.validation2.SubmitRequiredValidator;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.Fragments.MapActivity;
import com.zalretix.digitalclipboard.R;
import livetracking.LocationJson;
import app.form.Coordinates;
import app.form.GpsWidget;
import app.form.TextSizeUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class GpsCaptureWidget extends BaseWidgetFragment<app.form.GpsWidget> implements View.OnClickListener {
    private ImageButton captureButton;
    private TextView locationLabel;
    private GpsWidgetPermissionPrompt locationHelper;
    /**
     * Holds the coordinates of the last direct capture, which are also written into the label
     * text.
     */
    private Coordinates gpsLocation;
    private String coordinates;
    /**
     * Activity captured on each refresh, used to read the location prefs and build the map intent.
     */
    private Context context2;

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_capture_gps;
    }

    @Override
    protected void registerCallbacks() {
    }

    @Override
    protected void bindViews() {
        View v = getView();
        if (v == null)
            return;
        locationLabel = v.findViewById(R.id.tvPromptMainCaptureGPSWidgetFrag);
        captureButton = v.findViewById(R.id.btnCaptureGPSWidgetFrag);
    }

    @Override
    protected void bindListeners() {

    }

    /**
     * The validator is replaced before the base refresh runs, and the permission prompt is created
     * at the end, so taps work only after a refresh.
     */
    @Override
    protected void refreshWidget() {
        stringFormatter = new SubmitRequiredValidator();
        super.refreshWidget();
        TextSizeUtils.applyHintSize(locationLabel, widget);
        context2 = getActivity();

        if (isValid()) {
            // A stored value is shown in black; with no value the label shows either an on-submit
            // message or a blue tap-to-locate hint, depending on the capture mode.
            if ((widget.getValue() != null) && widget.getValue().length() > 0) {
                locationLabel.setTextColor(Axonator.getContext().getResources().getColor(R.color.black));
                locationLabel.setText(widget.getValueOrDefault(isValid()));
                locationLabel.setOnClickListener(this);
            } else {
                // In ON_SUBMIT mode this branch adds no click listener, but the listener set after
                // the branches still makes the label tappable.
                if (widget.getCaptureMode() == app.form.GpsWidget.CaptureMode.ON_SUBMIT) {
                    locationLabel.setText(R.string.location_on_submit_text);
                } else {
                    locationLabel.setText(R.string.tap_to_locate_text);
                    locationLabel.setTextColor(Axonator.getContext().getResources().getColor(R.color.color_hint_blue));
                    locationLabel.setOnClickListener(this);
                }
            }
        } else {
            // When isValid() is false, the label only displays the stored value or a no-data
            // message.
            if ((widget.getValue() != null) && widget.getValue().length() > 0) {
                locationLabel.setTextColor(Axonator.getContext().getResources().getColor(R.color.black));
                locationLabel.setText(widget.getValueOrDefault(isValid()));
            } else {
                locationLabel.setText(R.string.widget_no_data_available_text);
            }
        }

        // Set in every case, so a tap always reaches onClick(), which then decides between the map
        // and direct capture.
        locationLabel.setOnClickListener(this);

        // Code 234 must match the check in onRequestPermissionsResult().
        locationHelper = new GpsWidgetPermissionPrompt(getActivity(), promptMessage, 234);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 234) {
            locationHelper.isGranted();
        }


    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        String value = CacheProvider.getFormObjectCache().getValue(widget.getForm(), widget.getIdentifier());
        valueListener.onValueChanged(value, currentWidgetIndex);
        int shapeCount = 0;
        try {
            // The shape count is the number of entries in the stored JSON array. A value that does
            // not parse leaves it at 0.
            shapeCount = new JSONArray(value).length();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        widget.setShapeCount(shapeCount);
        locationHelper.dismissPrompt();
        forceValidation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && data != null) {
            int shapeCount = data.getIntExtra("com.axonator.data.SHAPE_COUNT", 0);
            widget.setShapeCount(shapeCount);
            // onValueChanged() sets the shape count again from the cached array, so the cache
            // decides the final count.
            onValueChanged();
            locationLabel.setText(widget.getValueOrDefault(isValid()));
            locationLabel.setTextColor(Axonator.getContext().getResources().getColor(R.color.black));
        }
    }


    @Override
    public void onClick(View view) {
        if (!locationHelper.isGranted()) {
            requestLocationPermission();
            return;
        }
        // The map opens when isValid() is false or the mode is not ON_TAP; only an ON_TAP widget
        // with isValid() true captures directly.
        if (!isValid() || widget.getCaptureMode() != GpsWidget.CaptureMode.ON_TAP) {
            openMapActivity();

        } else {
            // Direct capture of a point from the last known location
            LocationPrefs prefs = new LocationPrefs(context2);
            // Coordinates come from the last location kept in prefs, not from a fresh fix.
            double latitude = prefs.getLatitude();
            double longitude = prefs.getLongitude();
            gpsLocation = new Coordinates();
            gpsLocation.setLatitude(latitude);
            gpsLocation.setLongitude(longitude);
            // The point is written to the cache as a JSON array first, because onValueChanged()
            // reads the value from there.
            CacheProvider.getFormObjectCache().setValue(widget.getForm(), widget.getIdentifier(), LocationJson.buildLocationArray(latitude, longitude).toString());
            onValueChanged();
            coordinates = "Latitude:" + gpsLocation.getLatitude() + "\nLongitude:" + gpsLocation.getLongitude();
            locationLabel.setText(coordinates);
        }
    }


    /**
     * The show-point, polyline and polygon flags come from prefix, hint and suffix. The zoom comes
     * from the label, and a missing or non-numeric label leaves the zoom extra unset.
     */
    private void openMapActivity() {
        Intent location = new Intent(context2, MapActivity.class);
        location.putExtra("com.axonator.extras.OBJECT_UID", widget.getForm());
        location.putExtra("com.axonator.extras.WIDGET_IDENTIFIER", widget.getIdentifier());
        location.putExtra("com.axonator.extras.TITLE", widget.getPrompt());
        location.putExtra("com.axonator.extras.IS_MODIFY", isValid());
        location.putExtra("com.axonator.extras.IS_SHOW_POINT", widget.getPrefix());
        location.putExtra("com.axonator.extras.IS_SHOW_POLYLINE", widget.getHint());
        location.putExtra("com.axonator.extras.IS_SHOW_POLYGON", widget.getSuffix());
        // A numeric label such as "15" is passed as 15.0f.
        String zoomLabel = widget.getLabel();
        if (zoomLabel != null) {
            try {
                location.putExtra("com.axonator.extras.ZOOM_LEVEL", Float.parseFloat(zoomLabel));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Request code 222 starts the map, but onActivityResult() does not check the code.
        startActivityForResult(location, 222);
    }

    private void requestLocationPermission() {
        locationHelper.requestPermission();
    }
}
