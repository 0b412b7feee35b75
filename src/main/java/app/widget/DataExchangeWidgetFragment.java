/*
 * Collects a measurement from an external gage and stores the result as this widget's value. The
 * collect button starts GageReceiverActivity with a bundle naming the setup and characteristic,
 * and the activity result goes to handleGageResult. handleGageResult builds a JSON string from the
 * returned error code, measured value, in-spec flag and error description. It stores that string
 * in the form object cache under the widget's form and identifier, then calls onValueChanged,
 * which reads the string back from the cache and reports it. refreshWidget shows any stored value
 * and, through MeasurementResult and updateStatusIcon, colors the text and sets a pass or fail
 * icon.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalretix.GageReceiverActivity;
import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

import app.forms.CacheProvider;
import app.util.AppUtils2;
import app.util.DialogUtils;
import app.validation2.SubmitOnlyRequiredValidator;
import app.form.DataExchangeWidget;
import app.form.MeasurementResult;
import app.form.TextSizeUtils;

public class DataExchangeWidgetFragment extends BaseWidgetFragment<DataExchangeWidget> implements View.OnClickListener {

    private TextView valueView;
    private Button collectButton;
    /**
     * Keys read from the bundle that GageReceiverActivity returns under the "data" extra. The
     * in-spec flag is read by the literal key "InSpecFlag".
     */
    private final String errorDescKey = "ErrorDesc";
    private final String errorCodeKey = "ErrorCode";
    private final String measValueKey = "MeasValue";
    private Context context3;



    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_data_exchange;
    }

    @Override
    protected void bindViews() {
        View v = getView();
        if (v == null) {
            return;
        }
        valueView = (TextView) v.findViewById(R.id.tvPromptMain_data_exchange);
        collectButton = (Button) v.findViewById(R.id.button_collect_gage);

    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void refreshWidget() {
        // Set before super.refreshWidget, so anything in the base refresh that uses
        // stringFormatter sees SubmitOnlyRequiredValidator.
        stringFormatter = new SubmitOnlyRequiredValidator();
        super.refreshWidget();
        TextSizeUtils.applyHintSize(valueView, widget);
        context3 = getActivity();

        // The collect button is shown and wired only when valid. A valid widget with no value
        // keeps the layout's text, while a widget that is not valid shows the no-data message
        // instead.
        if (isValid()) {
            collectButton.setVisibility(View.VISIBLE);
            collectButton.setOnClickListener(this);
            if(widget.getValue()!=null&&widget.getValue().length()>0) {
                valueView.setText(widget.getValueOrDefault(isValid()));
            }
        } else {
            collectButton.setVisibility(View.GONE);
            if(widget.getValue()!=null&&widget.getValue().length()>0) {
                valueView.setText(widget.getValueOrDefault(isValid()));
            }else{
                valueView.setText(R.string.widget_no_data_available_text);
            }
        }

        // Only a non-blank stored value gets the pass or fail styling. The stored value is the
        // JSON string written by handleGageResult.
        if (!AppUtils2.isBlank(widget.getValue())) {
            MeasurementResult result = new MeasurementResult(widget.getValue());
            updateStatusIcon(result.getErrorCode(), result.isInSpec());
        }
    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // Read under widget.getForm(), the form key handleGageResult writes under.
        String value = CacheProvider.getFormObjectCache().getValue(widget.getForm(), widget.getIdentifier());
        valueListener.onValueChanged(value, currentWidgetIndex);
        forceValidation();

    }


    /**
     * Nothing happens unless the bundle under "data" holds an ErrorCode entry. Error code 0 puts
     * the measured value in the view; any other code shows the error description in a dialog. In
     * both cases the JSON is cached and reported, so a failed reading also replaces the previous
     * value.
     */
    public void handleGageResult(Intent data) {
        if (data != null) {
            Bundle gageValueBundle = data.getBundleExtra("data");


            JSONObject gageResultJson = null;

            try {

                gageResultJson = new JSONObject();
                if (gageValueBundle != null) {
                    if (gageValueBundle.containsKey(errorCodeKey)) {

                        gageResultJson.put("error_code", gageValueBundle.getInt(errorCodeKey));
                        // A missing MeasValue becomes "". A null ErrorDesc makes JSONObject.put
                        // drop the "error_desc" key instead of storing null.
                        gageResultJson.put("meas_value", gageValueBundle.getString(measValueKey, ""));
                        gageResultJson.put("inSpec_flag", gageValueBundle.getBoolean("InSpecFlag"));
                        gageResultJson.put("error_desc", gageValueBundle.getString(errorDescKey));
                        updateStatusIcon(gageValueBundle.getInt(errorCodeKey), gageValueBundle.getBoolean("InSpecFlag"));
                        if (gageValueBundle.getInt(errorCodeKey) == 0) {
                            valueView .setText(gageValueBundle.getString(measValueKey));
                        } else {
                            DialogUtils.showConfirmDialog(getActivity(), "", gageValueBundle.getString(errorDescKey), "Ok", "Cancel", true, null, null);
                        }

                        CacheProvider.getFormObjectCache().setValue(widget.getForm(), this.widget.getIdentifier(), gageResultJson.toString());
                        onValueChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Passed color and green tick only for error code 0 with the in-spec flag set. Code 0 out of
     * spec, or any nonzero code, gives the failed color and the error icon. The icon is drawn at
     * the end of the text.
     */
    public void updateStatusIcon(int error_code, boolean inSpecFlag) {

        Drawable icon;

        if (error_code == 0) {
            if (inSpecFlag) {
                AppUtils2.setTextStyle(getContext(), Typeface.BOLD, valueView , R.color.color_gage_passed);
                icon = valueView.getContext().getResources().getDrawable(R.drawable.ic_green_tick_circular);
            } else {
                AppUtils2.setTextStyle(getContext(), Typeface.BOLD, valueView , R.color.color_gage_failed);
                icon = valueView.getContext().getResources().getDrawable(R.drawable.ic_validation_error_24dp);
            }
        } else {
            AppUtils2.setTextStyle(getContext(), Typeface.BOLD, valueView , R.color.color_gage_failed);
            icon = valueView.getContext().getResources().getDrawable(R.drawable.ic_validation_error_24dp);
        }

        valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are not checked, so any result that carries an intent reaches
        // handleGageResult.
        handleGageResult(data);
    }

    @Override
    public void onClick(View v) {
        Intent gageReceiverIntent = new Intent(getActivity(), GageReceiverActivity.class);
        gageReceiverIntent.putExtra("data", buildGageBundle(widget));
        // Request code 106 is not compared when the result comes back.
        startActivityForResult(gageReceiverIntent, 106);
    }

    private Bundle buildGageBundle(DataExchangeWidget gageWidget) {
        Bundle b = new Bundle();
        b.putString("action", "android.intent.action.SEND.SUBFORM");
        // FORM_ID carries the widget id, and the parent asset key carries the widget's form, the
        // same form key the cache is written under.
        b.putLong("com.axonator.extras.FORM_ID", widget.getWidgetId());
        b.putString("com.axonator.extras.PARENT_ASSET_OBJECT_UID", widget.getForm());
        // Retake is true once a value is stored, for example after a first reading has been saved.
        b.putBoolean("Retake", !AppUtils2.isBlank(gageWidget.getValue()));
        b.putString("SetupName", gageWidget.getSetupName());
        b.putString("CharName", gageWidget.getCharacteristicName());
        return b;
    }



}
