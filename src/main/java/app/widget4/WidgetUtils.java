/*
 * Static helpers for form widgets: they read display values and a summary from widgets found
 * through a WidgetLookup, push widget changes into the shared caches from CacheProvider and
 * cascade them to dependent widgets, reload widgets from those caches, fill submit-time values and
 * find the first incomplete widget. The object cache holds values and visibility keyed by form id
 * and widget identifier, and the page cache holds dependency bundles and header children keyed by
 * submission id. updateDependentWidgets and refreshWidgets free both caches only when all their
 * work is done.
 */
package app.widget4;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FormField;
import app.model.FormSummary;
import app.db2.DataStore;
import app.prefs.LocationPrefs;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.forms.CacheProvider;
import data.searchable.SearchableStoreImpl;
import livetracking.LocationJson;
import app.form.ChildFormWidget;
import app.form.Coordinates;
import app.form.SubformElement;
import app.form.TextFieldWidget;
import app.form.TimestampWidget;
import app.form.GpsWidget;
import app.form.ChoiceListWidget;
import app.form.Widget;
import app.widget3.WidgetContainer;
import app.util.AppUtils2;
import app.util.WidgetJsonBuilder;
import app.validation.ElementInfo;
import app.template.TemplateResolver;

public class WidgetUtils {

    /**
     * Sums sizes per file with integer division, so each file under 1024 bytes adds nothing: three
     * existing files of 700 bytes give 0, although together they hold 2100 bytes. Paths that do
     * not exist are skipped.
     */
    public static long fileSizeKb(List<String> paths) {
        long size = 0;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                size = size + (file.length() / 1024);
            }

        }
        return size;
    }

    /**
     * Builds a WidgetSummary from widgets that the provider finds by identifiers stored on the
     * journey field; any lookup may return null, and each part then keeps a default instead of
     * failing.
     */
    public static WidgetSummary buildSummary(WidgetLookup provider, FormField journey) {

        Widget lastLeftWidget = provider.findWidget(journey.getLastValueText());
        // A missing left or right widget falls back to the journey's field name; a found one is
        // rendered through extractValue.
        String lastLeftValue = lastLeftWidget != null ? getValue(lastLeftWidget) : journey.getFieldName();

        Widget lastRightWidget = provider.findWidget(journey.getLastValueStatus());
        String lastRightValue = lastRightWidget != null ? getValue(lastRightWidget) : journey.getFieldName();

        String imageUrl = "";
        String selectedChoiceId = "";

        // The selected choice and its image are filled only for a ChoiceListWidget of subtype
        // img_fixed_list whose stored value is a non-empty JSON array; otherwise, or on a JSON
        // error, both stay empty strings.
        if (journey.getFormRuleTrigger() != null) {
            Widget choiceListWidget = provider.findWidget(journey.getFormRuleTrigger());
            if (choiceListWidget != null && choiceListWidget instanceof ChoiceListWidget && choiceListWidget.getSubType().equals("img_fixed_list")) {
                try {
                    String value2 = choiceListWidget.getValue();
                    if (!AppUtils2.isBlank(value2)) {
                        JSONArray value2List = new JSONArray(value2);
                        if (value2List.length() > 0) {
                            // Only the first selected id is used: a value of ["b","c"] looks for
                            // the choice whose val is b.
                            String choiceId = value2List.optString(0);
                            JSONArray choices = new JSONArray(((ChoiceListWidget) choiceListWidget).getChoices());
                            for (int i = 0; i < choices.length(); i++) {
                                JSONObject choice = choices.optJSONObject(i);
                                // the choice id is kept only when a matching choice is found
                                if(choice.optString("val").equals(choiceId)) {
                                    selectedChoiceId = choiceId;
                                    imageUrl = choice.optString("img");
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        Widget gpsLookup = provider.findWidget(journey.getLastValueDate());
        // Latitude and longitude stay 0.0 unless the widget is a GpsWidget of type
        // capturegpslocation-widget with non-null coordinates, so 0.0, 0.0 also results when there
        // is no location.
        GpsWidget gpsWidget = gpsLookup instanceof GpsWidget ? (GpsWidget) gpsLookup : null;
        double latitude = 0.0;
        double longitude = 0.0;
        if (gpsWidget != null && "capturegpslocation-widget".equals(gpsWidget.getType())) {
            Coordinates coordinates = gpsWidget.getLocation();
            if (coordinates != null) {
                latitude = coordinates.getLatitude();
                longitude = coordinates.getLongitude();
            }
        }

        // The image URL defaults to the raw identifier string from getLastValueStatus, the same
        // one used above for the right widget lookup; it is replaced only when the progress widget
        // has a non-blank JSON array value.
        String objectUrl = journey.getLastValueStatus();
        Widget progressWidget = provider.findWidget(journey.getLastValuePrefix());
        if (progressWidget != null) {
            try {
                String value2 = progressWidget.getValue();
                if (!AppUtils2.isBlank(value2)) {
                    JSONArray valueArray = new JSONArray(value2);
                    // An empty array makes getJSONObject(0) throw JSONException, which is caught,
                    // so the default stays; a first object without an image key gives an empty
                    // string.
                    JSONObject valueObject = valueArray.getJSONObject(0);
                    objectUrl = valueObject.optString("image", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        WidgetSummary widgetSummary = new WidgetSummary();
        widgetSummary.leftValue = lastLeftValue;
        widgetSummary.rightValue = lastRightValue;
        widgetSummary.latitude = latitude;
        widgetSummary.longitude = longitude;
        widgetSummary.imageUrl = objectUrl;
        widgetSummary.selectedChoiceId = selectedChoiceId;
        widgetSummary.selectedImageUrl = imageUrl;

        return widgetSummary;
    }

    /**
     * Turns a widget into display text by its type, falling back to the prompt when the result is
     * empty; a JSON value that fails to parse is shown raw.
     */
    private static String extractValue(Widget widget) {
        String value = "";
        switch (widget.getType()) {
            // Autonumber widgets show their prompt whatever their value.
            case "autonumber-widget":
                value = widget.getPrompt();
                break;
            case "choicelist-widget":
                // Reference and API lists store an array of objects and show the fot string of the
                // first one; a first object without fot throws JSONException, so the raw JSON is
                // shown.
                if ("reference_list".equals(widget.getSubType()) || "api_list".equals(widget.getSubType())) {
                    try {
                        if (widget.getValue().isEmpty()) {
                            value = widget.getValue();
                        } else {
                            JSONArray array = new JSONArray(widget.getValue());
                            JSONObject jsonObject;
                            if (array.length() > 0) {
                                jsonObject = array.getJSONObject(0);
                                value = jsonObject.getString("fot");
                            }
                        }
                    } catch (JSONException e) {
                        value = widget.getValue();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (widget.getValue().isEmpty()){
                            value = widget.getValue();
                        }else {
                            // Other lists store plain strings: ["x","y"] shows x, while [] leaves
                            // the value empty and the prompt is used below.
                            JSONArray array = new JSONArray(widget.getValue());
                            if (array.length() > 0) {
                                value = array.getString(0);
                            }
                        }
                    } catch (JSONException e) {
                        value = widget.getValue();
                        e.printStackTrace();
                    }
                }
                if (value.isEmpty()) {
                    value = widget.getPrompt();
                }
                break;
            case "textbox-widget":
            case "label-widget":
            case "prompt-widget":
                try {

                    // Unlike the list branches this tests isBlank, so a blank value is taken as it
                    // is and replaced by the prompt below only if it is empty.
                    if (AppUtils2.isBlank(widget.getValue())) {
                        value = widget.getValue();
                    } else {
                        JSONArray array = new JSONArray(widget.getValue());
                        if (array.length() > 0) {
                            value = array.getString(0);
                        }
                    }

                } catch (JSONException e) {
                    value = widget.getValue();
                    e.printStackTrace();
                }
                if (value.isEmpty()) {
                    value = widget.getPrompt();
                }
                break;

            // Other types show the raw value, or the prompt when it is empty.
            default:
                value = widget.getValue();
                if (value.isEmpty()) {
                    value = widget.getPrompt();
                }
        }
        return value;
    }

    public static List<Integer> updateDependentWidgets(long formSubmissionId, String formId, boolean isSamePage, Widget widget, List<Widget> widgets, WidgetContainer widgetContainer, boolean actions) {
        // The returned list holds indexes of widgets to redraw; it can hold the same index more
        // than once, since each recursive step adds its own, and the first sample-size index comes
        // from the container's widget list rather than from widgets.
        List<Integer> dependants = collectDependentWidgets(formSubmissionId, formId, isSamePage, widget, widgets, widgetContainer, actions);
        // Both caches are freed once, after the whole cascade: the recursive steps share the same
        // cache singletons.
        CacheProvider.getFormCache().free();
        CacheProvider.getFormObjectCache().free();
        return dependants;
    }

    /**
     * Propagates one widget's change: saves it to the object cache, updates child-form sizes,
     * clears or restores same-page dependents, validates validity dependents, then reloads every
     * dependent from the caches and recurses into computed-value widgets and widgets with group
     * members.
     */
    private static List<Integer> collectDependentWidgets(long formSubmissionId, String formId, boolean isSamePage, Widget widget, List<Widget> widgets, WidgetContainer widgetContainer, boolean actions) {
        ElementState objectCache = CacheProvider.getFormObjectCache();
        PropertyCache pageCache = CacheProvider.getFormCache();

        // The widget's state goes to the object cache before any dependent below reads its value
        // or visibility back from that cache.
        objectCache.applyState(formId, widget.getIdentifier(), widget);
        if (widget.isSearchable()) {
            SearchableStoreImpl.getInstance().save(widget.isSearchable(), formSubmissionId, formId, widget.getIdentifier(), widget.getValue());
        }
        List<Integer> dependants = new ArrayList<>();
        widget.updateDependents();
        // A text field may hold the sample size of a child form; both the container's list and
        // widgets are searched, and each hit adds its index.
        if (widget instanceof TextFieldWidget) {
            int w = applySampleSize(widget, widgetContainer.getWidgetArrayList());
            if (w != -1) {
                dependants.add(w);
            }
            w = applySampleSize(widget, widgets);
            if (w != -1) {
                dependants.add(w);
            }
        }


        Set<String> hiddenDependents = new HashSet<>();
        // Group members are cleared and hidden dependents restored only when the change comes from
        // the same page.
        if (isSamePage) {
            Set<String> content = widget.getGroupMembers().getSelections();
            if (content != null && !content.isEmpty()) {
                for (String id : content) {
                    Widget toClear = widgetContainer.getWidgetIdentifierMap().get(id);
                    if (toClear != null) {
                        // Each group member is reset to an empty value both on the widget and in
                        // the object cache.
                        toClear.setValue("");
                        objectCache.setValue(formId, toClear.getIdentifier(), toClear.getValue());
                    }
                }
            }
            content = widget.getHiddenDependents().getSelections();
            if (content != null && !content.isEmpty()) {
                for (String id : content) {
                    Widget toClear = widgetContainer.getWidgetIdentifierMap().get(id);
                    if (toClear != null) {
                        // A hidden dependent gets its cached value back; its compute dependents,
                        // and those of its visibility dependents that are also hidden dependents
                        // of this widget, are queued for the second reload loop below.
                        toClear.setValue(objectCache.getValue(formId, toClear.getIdentifier()));
                        hiddenDependents.addAll(toClear.getComputeDependents().getSelections());
                        Set<String> visibles = toClear.getVisibilityDependents().getSelections();

                        for (String vis_dep : visibles) {
                            if (content.contains(vis_dep)) {
                                hiddenDependents.add(vis_dep);
                            }
                        }
                    }
                    // This runs for every hidden id, even one missing from the container's map.
                    widgetContainer.setNotSavedItemsToModelBeforeVisibility(id);

                }
            }
            widget.clearHiddenDependents();
        }
        Set<String> content = widget.getValidityDependents().getSelections();
        if (content != null && !content.isEmpty()) {
            for (String id2 : content) {
                Widget validatedWidget = widgetContainer.getWidgetIdentifierMap().get(id2);
                if (validatedWidget != null) {
                    validatedWidget.validate();
                }
            }
        }
        // All four dependency sets are merged into one set, so an id named in several of them is
        // reloaded once in this loop.
        Set<String> total = new HashSet(widget.getValidityDependents().getSelections());
        total.addAll(widget.getVisibilityDependents().getSelections());
        total.addAll(widget.getComputeDependents().getSelections());
        total.addAll(widget.getGroupMembers().getSelections());
        for (String fieldId : total) {
            // indexOf compares a probe Widget carrying only the trimmed identifier, so the match
            // depends on Widget.equals; ids not in widgets are skipped.
            Widget entry = new Widget();
            entry.setIdentifier(fieldId.trim());
            int idx = widgets.indexOf(entry);
            if (idx >= 0) {
                dependants.add(Integer.valueOf(idx));
                Widget wid = widgets.get(idx);
                // A header group also reloads its child widgets, listed by the page cache for this
                // submission, and adds their indexes; these child ids are not trimmed.
                if ("groupheader-widget".equals(wid.getType()) && "header".equals(wid.getSubType())) {
                    List<String> near = Arrays.asList(pageCache.getHeaderElements(formSubmissionId, fieldId));
                    for (String id3 : near) {
                        entry = new Widget();
                        entry.setIdentifier(id3);
                        idx = widgets.indexOf(entry);
                        if (idx >= 0) {
                            Widget headerChild = widgets.get(idx);
                            headerChild.setValue(objectCache.getValue(formId, id3));
                            headerChild.setVisible(objectCache.isVisible(formId, id3));
                            dependants.add(Integer.valueOf(idx));
                        }
                    }
                }
                // The dependent is reloaded from the object cache before recursing, so the
                // recursive step starts from the cached value.
                wid.setValue(objectCache.getValue(formId, fieldId));
                wid.setVisible(objectCache.isVisible(formId, fieldId));
                // Only computed-value widgets and widgets with group members cascade further; the
                // wid != widget check stops a widget from recursing into itself, and nested steps
                // pass actions as false.
                if ((wid.getType().equals("computedvalue-widget") || wid.getGroupMembers().getSelections().size() > 0) && wid != widget) {
                    dependants.addAll(collectDependentWidgets(formSubmissionId, formId, isSamePage, wid, widgets, widgetContainer, false));
                }
            }
        }
        // Hidden dependents get the same index, header and recursion handling, but here the
        // recursion runs before the widget is reloaded from the object cache.
        for (String fieldId : hiddenDependents) {
            Widget entry = new Widget();
            entry.setIdentifier(fieldId.trim());
            int idx = widgets.indexOf(entry);
            if (idx >= 0) {
                dependants.add(Integer.valueOf(idx));
                Widget wid = widgets.get(idx);
                if ("groupheader-widget".equals(wid.getType()) && "header".equals(wid.getSubType())) {
                    List<String> ids = Arrays.asList(pageCache.getHeaderElements(formSubmissionId, fieldId));
                    for (String id3 : ids) {
                        entry = new Widget();
                        entry.setIdentifier(id3);
                        idx = widgets.indexOf(entry);
                        if (idx >= 0) {
                            Widget headerChild = widgets.get(idx);
                            headerChild.setValue(objectCache.getValue(formId, id3));
                            headerChild.setVisible(objectCache.isVisible(formId, id3));
                            dependants.add(Integer.valueOf(idx));
                        }
                    }
                }
                if ((wid.getType().equals("computedvalue-widget") || wid.getGroupMembers().getSelections().size() > 0) && wid != widget) {
                    dependants.addAll(collectDependentWidgets(formSubmissionId, formId, isSamePage, wid, widgets, widgetContainer, false));
                }
                wid.setValue(objectCache.getValue(formId, fieldId));
                wid.setVisible(objectCache.isVisible(formId, fieldId));
            }
        }
        return dependants;
    }

    /**
     * Finds the first ChildFormWidget whose subgroup size field names newVal, sets its subgroup
     * size from newVal's value, validates it and returns its index, or -1. A value of 5 sets size
     * 5; an empty or non-numeric value such as 5a throws in parseInt and leaves -1, and no later
     * child form is tried.
     */
    private static int applySampleSize(Widget newVal, List<Widget> widgets) {
        int i = 0;
        while (i < widgets.size()) {
            Widget w = widgets.get(i);
            if ((w instanceof ChildFormWidget) && ((ChildFormWidget) w).getSubgroupSizeField().equals(newVal.getIdentifier())) {
                // only the first matching child form is updated
                int index = -1;
                try {
                    ((ChildFormWidget) w).setSubgroupSize(Integer.parseInt(newVal.getValue()));
                    // The index comes from indexOf, so it is the first element equal to w, not
                    // necessarily the loop counter i.
                    index = widgets.indexOf(w);
                    ((ChildFormWidget) w).validate();
                } catch (Exception ex) {
                    System.out.println("Sample size cannot be formatted to number");
                    ex.printStackTrace();
                }
                return index;
            }
            i++;
        }
        return -1;
    }

    /**
     * Counts characters, not bytes, of the four strings joined, with integer division: lengths
     * 600, 600, 0 and 0 give 1, and a null argument adds the four characters of the text null.
     */
    public static long sizeInKb(String s1, String s2, String s3, String s4) {
        return (long) ((((s1 + s2) + s3) + s4).length() / 1024);
    }

    /**
     * Reloads each widget from the caches: dependency bundles from the page cache by submission
     * id, value and visibility from the object cache by form id, then stamps both ids on the
     * widget. A null list does nothing, and both caches are freed only after the loop.
     */
    public static void refreshWidgets(List<Widget> widgets, long submissionId, String formId) {
        if (widgets != null) {
            PropertyCache pageCache = CacheProvider.getFormCache();
            ElementState objectCache = CacheProvider.getFormObjectCache();
            for (Widget widget : widgets) {
                widget.setVisibilityDependents(pageCache.getVisibilityDepsBundle(submissionId, widget.getIdentifier()));
                widget.setValidityDependents(pageCache.getValidityDepsBundle(submissionId, widget.getIdentifier()));
                widget.setComputeDependents(pageCache.getComputeDepsBundle(submissionId, widget.getIdentifier()));
                // The value is set only when it differs from the cached one.
                if (!widget.getValue().equals(objectCache.getValue(formId, widget.getIdentifier()))) {
                    widget.setValue(objectCache.getValue(formId, widget.getIdentifier()));
                }
                widget.setVisible(objectCache.isVisible(formId, widget.getIdentifier()));
                widget.setWidgetId(submissionId);
                widget.setFormId(formId);
            }
            pageCache.free();
            objectCache.free();
        }
    }

    /**
     * Fills values captured at submit time and writes each changed widget to the object cache
     * under its own form. GPS and timestamp widgets are handled only in their own branches, so
     * they never reach the subform or template step.
     */
    public static void submitWidgets(FormField journey, ArrayList<Widget> widgets) {
        ElementState objectCache = CacheProvider.getFormObjectCache();
        // The form's main view, needed by template resolution below, is loaded once before the
        // loop.
        DataStore dbHelper = new DataStore(Axonator.getContext());
        dbHelper.useHelper();
        FormSummary form=dbHelper.findForm(journey.getFormAppId());
        dbHelper.reset();
        LocationPrefs locationPrefs = new LocationPrefs(Axonator.getContext());
        for (Widget widget : widgets) {
            if (widget instanceof GpsWidget) {
                GpsWidget gpsWidget = (GpsWidget) widget;
                if (GpsWidget.CaptureMode.ON_SUBMIT.equals(gpsWidget.getCaptureMode())) {
                    // ON_SUBMIT GPS widgets take the latitude and longitude held by LocationPrefs
                    // at submit time.
                    JSONArray locationJson = LocationJson.buildLocationArray(locationPrefs.getLatitude(), locationPrefs.getLongitude());
                    gpsWidget.setValue(locationJson.toString());
                    objectCache.applyState(widget.getForm(), widget.getIdentifier(), widget);
                }
            } else if (widget instanceof TimestampWidget) {
                TimestampWidget timestampWidget = (TimestampWidget) widget;
                if (TimestampWidget.CaptureMode.ON_SUBMIT.equals(timestampWidget.getCaptureModeValue())) {
                    // The current time passes through Timestamp.toString, whose yyyy-mm-dd
                    // hh:mm:ss.fffffffff text is handed to toUtcDateTime.
                    Timestamp timestamp = new Timestamp(new Date().getTime());
                    timestampWidget.setValue(AppUtils2.toUtcDateTime(timestamp.toString()));
                    objectCache.applyState(widget.getForm(), widget.getIdentifier(), widget);
                }
            }else {
                if (widget instanceof SubformElement) {
                WidgetJsonBuilder.refreshSubformValue(widget);
                }

                // Widgets in onsubmit mode with non-empty markup are filled by resolving their
                // template against the form's main view.
                if ("onsubmit".equals(widget.getMode()) && !widget.getMarkup().equals("")) {
                    TemplateResolver.resolveTemplate(widget,form.getMainView());
                    objectCache.applyState(widget.getForm(), widget.getIdentifier(), widget);
                }
            }
        }
    }

    /**
     * Validates every root widget, even after a hit, and reports the first enabled one whose
     * result kind is 0, with its name and its index stored in width. For kinds 1, 0 (disabled), 0,
     * 0 the index is 2; with no hit, or a null or empty list, kind stays 1 and width 0.
     */
    public static ElementInfo findFirstIncomplete(List<Widget> rootWidgets) {
        ElementInfo toReturn = new ElementInfo();
        toReturn.width = 0;
        toReturn.kind = 1;
        if (rootWidgets != null) {
            for (int i = 0; i < rootWidgets.size(); i++) {
                ElementInfo result = rootWidgets.get(i).validate();
                if (toReturn.kind != 0 && result.kind == 0 && rootWidgets.get(i).isEnabled()) {
                    toReturn.kind = 0;
                    toReturn.name = result.name;
                    toReturn.width = i;
                }
            }
        }
        return toReturn;
    }

    /**
     * Public entry point to extractValue; buildSummary uses it for the left and right values.
     */
    public static String getValue(Widget widget) {
        return extractValue(widget);
    }

    /**
     * Plain holder filled by buildSummary: imageUrl comes from the progress widget or the status
     * identifier, selectedImageUrl from the chosen img_fixed_list choice, and latitude and
     * longitude are 0.0 without a location.
     */
    public static class WidgetSummary {
        public String leftValue;
        public String rightValue;
        public double latitude;
        public double longitude;
        public String imageUrl;
        public String selectedChoiceId;
        public String selectedImageUrl;

    }
}
