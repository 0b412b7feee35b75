/*
 * Turns form-definition JSON into widget objects and assembles them into flat lists or into a tree
 * held by a WidgetListManagerImp. createWidget maps one JSON object's "type" string to a widget
 * class and copies that type's settings into it. loadWidgets and buildWidgetListManager call
 * createWidget for each array entry. They then run each widget through a WidgetProcessor together
 * with the form's FormSummary, the property cache and the element-state cache taken from
 * CacheProvider, and free both caches when done. Any entry whose type is not recognized is
 * reported afterwards through the checked WidgetBuildException, which still carries whatever was
 * built. applyOnOpenDefaults is a separate step that fills or resolves values for widgets whose
 * mode is "onopen".
 */
package app.util;

import android.text.TextUtils;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ResultCache;
import app.db2.DataStore;
import app.form.AudioCaptureWidget;
import app.form.AutoNumberWidget;
import app.form.BarcodeWidget;
import app.form.BarcodeWidget2;
import app.form.ChildFormWidget;
import app.form.ChoiceListWidget;
import app.form.ComputedValueWidget;
import app.form.CounterWidget;
import app.form.CounterWidget2;
import app.form.DataExchangeWidget;
import app.form.DatePickerWidget;
import app.form.DatePickerWidget2;
import app.form.FileUploadWidget;
import app.form.GeofenceWidget;
import app.form.GeofenceWidget2;
import app.form.GpsWidget;
import app.form.ImageCaptureWidget;
import app.form.LanguageWidget;
import app.form.SignatureWidget;
import app.form.StaticMediaWidget;
import app.form.StopwatchElement;
import app.form.SubformElement;
import app.form.SubmitButtonWidget;
import app.form.SwitchElement;
import app.form.TextFieldWidget;
import app.form.TimestampWidget;
import app.form.UniqueIdWidget;
import app.form.UrlWidget;
import app.form.VideoCaptureWidget;
import app.form.Widget;
import app.forms.CacheProvider;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.model.FormSummary;
import app.template.TemplateResolver;
import app.widget2.BasicWidgetProcessor;
import app.widget2.DefaultWidgetProcessor;
import app.widget2.ResponseSerializer;
import app.widget2.ValueWidgetProcessor;
import app.widget2.WidgetProcessor;

/**
 * Has only static methods and no fields, so each call works from its arguments plus the caches and
 * data store it opens itself.
 */
public class WidgetFactory {

    /**
     * Builds one widget from its JSON definition, or returns null when the "type" value matches no
     * case. Most cases wrap their setters in a try block, so a setter that throws is only printed.
     * The setters after it are skipped, but the partly configured widget is still returned. The
     * subform, fileupload, childrecords/characteristic and geofence cases have no try block, so an
     * exception there reaches the caller.
     */
    public static Widget createWidget(JSONObject j) {
        Widget w = null;
        // optString gives "" for a missing key, so a definition without "type" falls through to
        // default and yields null rather than failing in the switch.
        String targetType = j.optString("type");

        switch (targetType) {
            case "staticmedia-widget":
                w = new StaticMediaWidget(j);
                break;

            case "subform-widget":
                // The value is copied only when the key exists, so a subform without "value" keeps
                // whatever its constructor set; buildWidgetTree checks the same key later to
                // decide whether to derive the value from the children.
                w = new SubformElement(j);

                if (j.has("value"))
                    w.setValue(j.optString("value"));

                break;

            case "label-widget":
            case "prompt-widget":
            case "textbox-widget":

                // Label, prompt and textbox definitions all become the same text-field class; the
                // original type string is kept through setType below.
                w = new TextFieldWidget(j);

                try {
                    w.setValue(j.optString("value"));

                    // Runs after the raw value is set, so the default text only replaces an empty
                    // or null value; for example value "" with default text "N/A" ends as "N/A",
                    // while value "12" stays "12".
                    if(isValueMissingWithDefault((TextFieldWidget) w))
                        w.setValue(((TextFieldWidget) w).getDefaultText());

                    ((TextFieldWidget) w).setInputType(j.optString("input_type"));
                    ((TextFieldWidget) w).setMinLength(j.optString("min_length"));
                    ((TextFieldWidget) w).setMaxLength(j.optString("max_length"));
                    ((TextFieldWidget) w).setMaxDecimal(j.optString("max_decimal"));
                    ((TextFieldWidget) w).setMinNumber(j.optString("min_number"));
                    ((TextFieldWidget) w).setMaxNumber(j.optString("max_number"));

                    // The same common fields are copied in most cases below; optString turns every
                    // missing key into "", so setters receive "" rather than null.
                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;


            case "imagecapture-widget":
                w = new ImageCaptureWidget(j);


                try {
                    // The image-capture setters receive raw strings; any parsing of sizes, counts
                    // or flags happens inside the widget.
                    w.setValue(j.optString("value"));
                    ((ImageCaptureWidget) w).setAutoResize(j.optString("auto_resize"));
                    ((ImageCaptureWidget) w).setMinNumber(j.optString("min_number"));
                    ((ImageCaptureWidget) w).setKeepAspectRatio(j.optString("keep_aspect_ratio"));
                    ((ImageCaptureWidget) w).setAllowAnnotation(j.optString("allow_annotation"));
                    ((ImageCaptureWidget) w).setMaxNumber(j.optString("max_number"));
                    ((ImageCaptureWidget) w).setAllowSelection(j.optString("allow_selection"));
                    ((ImageCaptureWidget) w).setAutoWidth(j.optString("auto_width"));
                    ((ImageCaptureWidget) w).setAutoHeight(j.optString("auto_height"));

                    ((ImageCaptureWidget) w).setAllowCapture(j.optString("allow_capture"));
                    ((ImageCaptureWidget) w).setAllowCrop(j.optString("allow_crop"));


                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));
                    ((ImageCaptureWidget) w).setTitle3(j.optString("include_note", "1"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "videocapture-widget":
                w = new VideoCaptureWidget(j);


                try {
                    w.setValue(j.optString("value"));
                    ((VideoCaptureWidget) w).setCaptureType(j.optString("capture_type"));


                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "audiocapture-widget":
                w = new AudioCaptureWidget(j);


                try {
                    w.setValue(j.optString("value"));
                    ((AudioCaptureWidget) w).setMaxRecordingTime(j.optString("max_recording_time"));

                    ((AudioCaptureWidget) w).setCaptureType(j.optString("capture_type"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "wetsignaturecapture-widget":
                w = new SignatureWidget(j);


                try {
                    // This case copies no "encrypt" setting, so the signature widget keeps
                    // whatever its constructor set for it.
                    w.setValue(j.optString("value"));
                    ((SignatureWidget) w).setAutoGps(j.optString("auto_gps"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "fileupload-widget":
                w = new FileUploadWidget(j);

                // optDouble returns 0 when the key is missing or not numeric, so a size limit of 0
                // comes from either case.
                double sizeLimit = j.optDouble("file_size_limit", 0);

                ((FileUploadWidget) w).setSizeLimit(sizeLimit);

                // Builds the fallback list of allowed file types; its toString() is the JSON text
                // ["pdf"].
                JSONArray defaultList = new JSONArray();
                defaultList.put("pdf");

                ((FileUploadWidget) w).setDocumentName(j.optString("allowed_file_types", defaultList.toString()));

                break;

            case "choicelist-widget":

                w = new ChoiceListWidget(j);

                try {
                    w.setValue(j.optString("value"));
                    ((ChoiceListWidget) w).setChoices(j.optString("choices"));
                    ((ChoiceListWidget) w).setChoicesConstants(j.optString("choices_constants"));
                    ((ChoiceListWidget) w).setChoicesGrid(j.optString("choices_grid"));
                    ((ChoiceListWidget) w).setReferenceForm(j.optInt("reference_form"));
                    ((ChoiceListWidget) w).setChoicesSource(j.optString("choices_source"));
                    ((ChoiceListWidget) w).setReferenceActions(j.optString("reference_actions"));
                    ((ChoiceListWidget) w).setMultiSelect(j.optString("multi_select"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "childrecords-widget":
            case "batch-by-group-characteristic-widget":
            case "piece-attribute-characteristic-widget":
            case "variable-characteristic-widget":
            case "batch-by-piece-characteristic-widget":

                // Five different type strings share this one class, which receives only the value
                // and subgroup size here; subgroup_size becomes 0 when absent.
                w = new ChildFormWidget(j);

                w.setValue(j.optString("value"));
                ((ChildFormWidget) w).setSubgroupSize(j.optInt("subgroup_size"));
                break;

            case "counter-widget":

                // The plain counter type maps to CounterWidget2 and also takes a unit, while
                // "offset-widget" below maps to CounterWidget with nothing copied beyond its
                // constructor.
                w = new CounterWidget2(j);

                try {
                    w.setValue(j.optString("value"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));
                    ((CounterWidget2) w).setUnit(j.optString("unit"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "offset-widget":

                w = new CounterWidget(j);

                break;

            case "barcodescanner-widget":
                // Barcode scanning uses BarcodeWidget2, while "qrcodescanner-widget" below uses
                // BarcodeWidget and skips the encrypt field.
                w = new BarcodeWidget2(j);
                try {
                    w.setValue(j.optString("value"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "qrcodescanner-widget":
                w = new BarcodeWidget(j);


                try {
                    w.setValue(j.optString("value"));


                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "geofence-widget":

                // "geofence-widget" maps to GeofenceWidget2 and "applygeofence-widget" to
                // GeofenceWidget; both copy only the value and have no try block.
                w = new GeofenceWidget2(j);

                w.setValue(j.optString("value"));

                break;

            case "applygeofence-widget":

                w = new GeofenceWidget(j);

                w.setValue(j.optString("value"));

                break;

            case "button-widget":

                // Button, autonumber and language widgets are built from the JSON by their
                // constructors alone.
                w = new SubmitButtonWidget(j);

                break;

            case "uniqueid-widget":
                // The unique-id case copies no help text or encrypt setting but adds a URL.
                w = new UniqueIdWidget(j);

                try {
                    w.setValue(j.optString("value"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setRequired(j.optString("required"));
                    ((UniqueIdWidget) w).setUrl(j.optString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "hyperlink-widget":

                w = new UrlWidget(j);

                try {
                    ((UrlWidget) w).setUrl(j.optString("url"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));

                    // A hyperlink is always stored as not required and not encrypted, whatever the
                    // definition says, and its value is never copied from the JSON.
                    w.setRequired("");
                    w.setEncrypt("");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "datepicker-widget":
                w = new DatePickerWidget(j);
                try {
                    w.setValue(j.optString("value"));
                    ((DatePickerWidget) w).setToDateLabel(j.optString("to_date_label"));
                    ((DatePickerWidget) w).setFromDateLabel(j.optString("from_date_label"));
                    ((DatePickerWidget) w).setDatePickerType(j.optString("date_picker_type"));
                    ((DatePickerWidget) w).setTimeZoneType(j.optString("time_zone_type"));
                    ((DatePickerWidget) w).setAllowedDates(j.optString("allowed_dates"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "groupheader-widget":
                // Group headers are built as DatePickerWidget2; they take conditions_js and always
                // get required "2" instead of the JSON's "required" key.
                w = new DatePickerWidget2(j);
                try {
                    // a group header has no sub type
                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setConditionsJs(j.optString("conditions_js"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired("2");
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "autonumber-widget":

                w = new AutoNumberWidget(j);

                break;

            case "gageapplication-widget":
                w = new DataExchangeWidget(j);


                try {
                    w.setValue(j.optString("value"));
                    ((DataExchangeWidget) w).setTriggerType(j.optString("capture_type"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "capturegpslocation-widget":
                w = new GpsWidget(j);


                try {
                    w.setValue(j.optString("value"));
                    ((GpsWidget) w).setCaptureType(j.optString("capture_type"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                    ((GpsWidget) w).setPrefix(j.optString("show_point_selection",  "1"));
                    ((GpsWidget) w).setSuffix(j.optString("show_polygon_selection",  "1"));
                    ((GpsWidget) w).setHint(j.optString("show_polyline_selection",  "1"));
                    ((GpsWidget) w).setLabel(j.optString("zoom_level", "15"));

                    ((GpsWidget) w).setShapeCount(new JSONArray(w.getValue()).length());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "computedvalue-widget":
                w = new ComputedValueWidget(j);

                try {
                    // The computation is stored as given; evaluating it is left to the widget and
                    // its processor.
                    w.setValue(j.optString("value"));
                    ((ComputedValueWidget) w).setOutputType(j.optString("output_type"));
                    ((ComputedValueWidget) w).setComputation(j.optString("computation"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "language-widget":
                w = new LanguageWidget(j);

                break;

            case "stopwatch-widget":

                w = new StopwatchElement(j);

                try {
                    w.setValue(j.optString("value"));
                    ((StopwatchElement) w).setAllowPause(j.optString("allow_pause"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                    ((StopwatchElement) w).setPauseLabel(j.optString("show_decimal_places",  "1"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "timestamp-widget":
                w = new TimestampWidget(j);


                try {
                    w.setValue(j.optString("value"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "yes_no-widget":

                w = new SwitchElement(j);

                try {
                    w.setValue(j.optString("value"));

                    w.setType(j.optString("type"));
                    w.setIdentifier(j.optString("identifier"));
                    w.setSubType(j.optString("sub_type"));
                    w.setMainType(j.optString("main_type"));
                    w.setPrompt(j.optString("prompt"));
                    w.setHelpText(j.optString("help_text"));
                    w.setRequired(j.optString("required"));
                    w.setEncrypt(j.optString("encrypt"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Unknown types leave w null; the loaders treat that null as an invalid entry.
            default:
                break;

        }

        return w;
    }

    /**
     * Extends Throwable directly, so it is a checked exception that callers must catch or declare.
     * Each constructor fills at most one of the two fields, and the getter for the other returns
     * null.
     */
    public static class WidgetBuildException extends Throwable {
        public WidgetBuildException() {
            super();
        }

        public WidgetBuildException(ArrayList<Widget> widgets) {
            super();
            this.widgets= widgets;
        }

        public WidgetBuildException(WidgetListManagerImp widgetListManagerImp) {
            super();
            // A null manager simply leaves the field at its default null, so the getter result is
            // the same either way.
            if(widgetListManagerImp != null)
            this.manager= widgetListManagerImp;
        }

        WidgetListManagerImp manager;
        ArrayList<Widget> widgets;

        public WidgetListManagerImp getManager() {
            return manager;
        }

        public ArrayList<Widget> getWidgetArrayList() {
            return widgets;
        }
    }

    /**
     * Builds a flat list of widgets with no subform nesting. Unrecognized entries are skipped, and
     * if any were seen the method throws WidgetBuildException holding the widgets that were built.
     * An exception while reading or building an entry is printed and ends the loop, and the
     * widgets collected so far are returned.
     */
    public static ArrayList<Widget> loadWidgets(JSONArray v, long form_id, String formIdentifier, boolean hasValue) throws WidgetBuildException {

        // Both caches are freed in the finally block below, so they are only valid for the
        // duration of this call.
        PropertyCache cache = CacheProvider.getFormCache();

        ElementState elementState = CacheProvider.getFormObjectCache();

        ArrayList<Widget> widgets = new ArrayList<Widget>();
        boolean hasInvalid = false;
        DataStore dataStore = new DataStore(Axonator.getContext());
        // useHelper is called before the lookup and reset right after, so the data store is used
        // only for fetching this form's FormSummary.
        dataStore.useHelper();
        final FormSummary formSummary = dataStore.findFormByValue(form_id);
        dataStore.reset();

        // hasValue picks the processor: ValueWidgetProcessor when the form is loaded with saved
        // answers, BasicWidgetProcessor otherwise; the same flag is also passed into process.
        WidgetProcessor widgetProcessor = hasValue ? new ValueWidgetProcessor() : new BasicWidgetProcessor();

        try {


            for (int i = 0; i < v.length(); i++) {

                // getJSONObject throws if an entry is not an object; that exception leaves the
                // loop through the outer catch.
                final JSONObject aJ = v.getJSONObject(i);

                Widget aW = createWidget(aJ);

                if (aW != null) {

                    // Each widget is tagged with the numeric form id and the form identifier
                    // before processing, since process receives the widget and may rely on them.
                    aW.setWidgetId(form_id);
                    aW.setFormId(formIdentifier);

                    // This path passes no ResponseSerializer, unlike buildWidgetTree.
                    widgetProcessor.process(aW, formSummary, form_id, formIdentifier, hasValue, cache, elementState, null);

                    // Prompt text is initialized from the raw JSON only after the processor has
                    // run.
                    aW.initPromptText(aJ);

                    widgets.add(aW);

                } else {
                    // The loop continues past an unrecognized entry, so every valid widget is
                    // still collected before the exception is thrown.
                    hasInvalid = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on a caught exception, so both caches are released even when the
            // loop stops early.
            cache.free();
            elementState.free();
        }

        // The exception is thrown after the finally block, so it carries the fully collected list;
        // an entry count of 3 with one unknown type yields a list of 2.
        if (hasInvalid)
            throw new WidgetBuildException(widgets);

        return widgets;
    }

    /**
     * Builds the full widget tree into a new manager. Invalid entries raise WidgetBuildException
     * carrying that manager.
     */
    public static WidgetListManagerImp buildWidgetListManager(JSONArray v, long form_id, String formIdentifier, boolean hasValue, ResponseSerializer responseSerializer) throws WidgetBuildException {
        // Sets up the caches, looks up the form and creates the manager, then delegates the
        // recursive build to buildWidgetTree.
        PropertyCache cache = CacheProvider.getFormCache();
        WidgetListManagerImp widgetArrayList = null;
        ElementState elementState = CacheProvider.getFormObjectCache();
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        final FormSummary formSummary = dataStore.findFormByValue(form_id);
        dataStore.reset();

        // formSummary.getId() is called directly, so a FormSummary must exist for form_id before
        // this method is used.
        widgetArrayList = new WidgetListManagerImp(form_id, formIdentifier, formSummary.getId());

        WidgetProcessor widgetProcessor = hasValue ? new ValueWidgetProcessor() : new BasicWidgetProcessor();

        // buildWidgetTree returns true when any entry at any nesting level had an unknown type.
        // The manager is still fully populated with the valid widgets and is handed over inside
        // the exception.
        if (buildWidgetTree(v, form_id, formIdentifier, hasValue, widgetProcessor, responseSerializer, cache, elementState, formSummary, widgetArrayList, null))
            throw new WidgetBuildException(widgetArrayList);

        return widgetArrayList;
    }

    /**
     * Builds the widgets of one JSON array into the shared manager and recurses into each
     * subform's merged markup. The parentElement argument is null at the top level and set to the
     * enclosing subform inside the recursion. Returns whether any entry at this level or below was
     * unrecognized, and catches and prints any other exception.
     */
    private static boolean buildWidgetTree(JSONArray v, long form_id, String formIdentifier, boolean hasValue,
                                           WidgetProcessor widgetProcessor, ResponseSerializer responseSerializer, PropertyCache cache,
                                           ElementState elementState, FormSummary formSummary, WidgetListManagerImp widgetArrayList, SubformElement parentElement) {

        boolean hasInvalid = false;


        try {

            // Set when a language widget is seen, so the manager refreshes widget language once
            // after the whole array is built rather than per widget.
            boolean rebuildLanguage = false;
            for (int i = 0; i < v.length(); i++) {

                final JSONObject aJ = v.getJSONObject(i);

                Widget widget = createWidget(aJ);

                if (widget != null) {

                    widget.setWidgetId(form_id);
                    widget.setFormId(formIdentifier);

                    widgetProcessor.process(widget, formSummary, form_id, formIdentifier, hasValue, cache, elementState, responseSerializer);

                    widget.initPromptText(aJ);

                    if(widget instanceof LanguageWidget){
                        // The language widget is stored globally in ResultCache under the form
                        // identifier, where later lookups by that identifier can find it.
                        ResultCache.getInstance().put(formIdentifier, (LanguageWidget) widget);
                        rebuildLanguage = true;
                    } else if (widget instanceof SubformElement) {

                        SubformElement element = (SubformElement) widget;

                        DefaultWidgetProcessor processor = new DefaultWidgetProcessor();

                        // The children are built from the subform's markup merged with its current
                        // value, so saved answers appear in the child definitions before they are
                        // parsed.
                        JSONArray jsonArray = AnswerMerger.mergeAnswerValues(element.getMarkup(), element.getValue());

                        // getWidgetId returns the form_id set just above, so children are tagged
                        // with the same numeric id as their parent level.
                        long id = widget.getWidgetId();

                        String form = element.getForm();
                        // Children are built with hasValue false and a DefaultWidgetProcessor
                        // regardless of this level's settings, and are attached to this element
                        // through the parentElement argument.
                        boolean invalid = buildWidgetTree(jsonArray, id, form, false, processor, responseSerializer, cache, elementState, formSummary, widgetArrayList, element);

                        // This keeps the flag sticky: once any level has reported an invalid
                        // entry, it stays true.
                        if (hasInvalid || invalid)
                            hasInvalid = true;
                        else hasInvalid = false;


                        // Registered after the recursion, so the stored list already holds all the
                        // subform's children; each subform also starts with an empty set for its
                        // invalid identifiers.
                        widgetArrayList.getSubformIdentifierWidgetMap().put(element.getIdentifier(), element.getElements());
                        widgetArrayList.getInvalidSubformIWidgetIdentifierMap().put(element.getIdentifier(), new HashSet<String>());

                        // With no saved value, the subform's value is rebuilt from its children
                        // and written to the element state under the enclosing level's form
                        // identifier.
                        if (!aJ.has("value")) {
                            element.setValue(WidgetJsonBuilder.toWidgetJson(element.getElements(), "").toString());
                            elementState.setValue(formIdentifier, widget.getIdentifier(), element.getValue());
                        }
                    } else if (widget instanceof ChildFormWidget) {
                        widgetArrayList.getChildIdentifierWidgetMap().put(widget.getIdentifier(), (ChildFormWidget) widget);
                    }

                    // Children of a subform go into its element list and the parent map; only
                    // top-level widgets join the manager's main list.
                    if (parentElement != null) {
                        parentElement.getElements().add(widget);

                        widgetArrayList.getParentWidgetIdentiferMap().put(widget.getIdentifier(), parentElement.getIdentifier());
                    } else {
                        widgetArrayList.getWidgetArrayList().add(widget);
                    }

                    // Every widget, nested or not, reports validation to the manager and is found
                    // by identifier in one shared map. Because this runs after the recursion, a
                    // subform's children are registered before the subform itself.
                    widget.setValidationListener(widgetArrayList);
                    widgetArrayList.getWidgetIdentifierMap().put(widget.getIdentifier(), widget);
                }
                else {
                    hasInvalid = true;
                }

            }

            if(rebuildLanguage){
                widgetArrayList.refreshWidgetLanguage();
            }

            // Each call, nested ones included, syncs the manager's top-level list and every
            // subform list recorded so far, using this call's form identifier.
            widgetProcessor.syncValues(widgetArrayList.getWidgetArrayList(), formIdentifier, elementState);

            for (Map.Entry<String, ArrayList<Widget>> subformWidgetsEntry :
                    widgetArrayList.getSubformIdentifierWidgetMap().entrySet()) {

                widgetProcessor.syncValues(subformWidgetsEntry.getValue(), formIdentifier, elementState);
            }

        } catch (Exception e) {
            // A failure here is only printed; the method still returns the invalid flag gathered
            // up to that point.
            e.printStackTrace();
        } finally {
            // Nested calls run this block as well, so the caches are freed at the end of every
            // recursion level.
            cache.free();
            elementState.free();
        }

        return hasInvalid;
    }

    /**
     * Applies open-time defaults to one widget and returns true when the widget was handled here.
     * Nothing is done unless the widget's mode is exactly "onopen".
     */
    public static boolean applyOnOpenDefaults(Widget widget, FormSummary formSummary, String formIdentifier,
                                              ElementState elementState, ResponseSerializer responseSerializer) {
        boolean consume = false;
        if ("onopen".equals(widget.getMode())) {
            if (widget instanceof TimestampWidget) {
                TimestampWidget timestampWidget = (TimestampWidget) widget;

                // An existing timestamp is kept. Only a null or empty value is replaced with the
                // current time, taken from java.sql.Timestamp's "yyyy-mm-dd hh:mm:ss.fffffffff"
                // text and converted by AppUtils2.toUtcDateTime.
                if (timestampWidget.getValue() == null || timestampWidget.getValue().equals("")) {
                    timestampWidget.setValue(AppUtils2.toUtcDateTime(new java.sql.Timestamp(new java.util.Date().getTime()).toString()));


                    elementState.setValue(formIdentifier, timestampWidget.getIdentifier(), timestampWidget.getValue());
                }
                // A timestamp widget counts as handled even when it already had a value.
                consume = true;
            } else if (!widget.getMarkup().equals("") && !widget.getMarkup().equals("@{}")) {
                // Any markup other than "" or "@{}" is resolved against the form's main view, and
                // the result is saved to the element state. getMarkup must not return null for
                // these widgets.
                TemplateResolver.resolveTemplate(widget, formSummary.getMainView());

                elementState.setValue(formIdentifier, widget.getIdentifier(), widget.getValue());
                consume = true;
            }

            // This check runs after the branches above, so a choice list can be both
            // template-resolved and handled here; any choice list in onopen mode returns true.
            if(widget instanceof ChoiceListWidget){
                ChoiceListWidget choiceListWidget = (ChoiceListWidget) widget;

                if("reference_list".equals(choiceListWidget.getSubType())){
                    // Only reference lists whose source type is "history" are serialized and
                    // stored; other reference lists are marked handled without writing anything.
                    if(choiceListWidget.getSourceType().equals("history")){
                        String dataMap = responseSerializer.toJsonString(choiceListWidget);
                        elementState.setValue(formIdentifier, choiceListWidget.getIdentifier(), dataMap);
                    }
                }
                consume = true;
            }
        }

        return consume;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike. The check is true only when the value is null or
     * "" and the default text is neither.
     */
    private static boolean isValueMissingWithDefault(TextFieldWidget textFieldWidget) {
        return TextUtils.isEmpty(textFieldWidget.getValue())
                && !TextUtils.isEmpty(textFieldWidget.getDefaultText());
    }

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable propagates
        // unchanged. The method never returns normally; its RuntimeException return type only lets
        // a caller place the call after a throw keyword.
        throw (T) thrown;
    }

}
