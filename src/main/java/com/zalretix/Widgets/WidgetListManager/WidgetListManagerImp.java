/*
 * Keeps the widgets of one form in lists and identifier-keyed maps and lets a form script, run by
 * a ScriptEngine, read and change their values, visibility, choices, prompts, limits and alerts
 * through the public methods. Screen-side work goes through a weakly held FormSubmitter, and many
 * methods do nothing once it is gone. Submission runs the script's on_submit, gathers warnings and
 * errors from setGeneralWarning, setGeneralError and child forms, then shows the first error or
 * warning or calls the visibility listener. API calls pass this manager as handler, and their
 * callbacks re-enter the script through raiseEventWithData. free() clears every collection, exits
 * the script context and drops the weak references.
 */
package com.zalretix.Widgets.WidgetListManager;

import android.app.Activity;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.alert.AlertData;
import app.alert.AlertHelper;
import app.alert.AlertInfo;
import app.alert.AlertParser;
import app.api3.ApiActivityHandler;
import app.api3.ApiContext;
import app.api3.ApplicationManager;
import app.api3.ScriptEngine;
import app.cache.ResultCache;
import app.model.FormField;
import app.model.FormRecord;
import app.model.UserSession;
import app.db2.DataStore;
import form.FormSubmitter;
import app.forms.CacheProvider;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.listener.FormCellListHandler;
import geofence.GeofenceFactory;
import livetracking.TrackingUtils;
import app.form.BarcodeWidget2;
import app.form.ChildFormWidget;
import app.form.ChoiceListWidget;
import app.form.DatePickerWidget;
import app.form.GeofenceWidget;
import app.form.StaticMediaWidget;
import app.form.TextFieldWidget;
import app.form.Widget;
import app.state.PanelView;
import app.prefs.LocationPrefs;
import app.widget4.WeakWidgetLookup;
import app.widget4.WidgetUtils;
import app.util.AnswerMerger;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.WidgetFactory;
import app.widget3.ChildSubmitResult;
import app.widget3.WidgetChangeListener;
import app.widget3.WidgetContainer;
import app.widget3.WidgetEventListener;
import app.widget3.WidgetFormProcessor;
import app.widget3.WidgetServiceException;
import app.widget3.WidgetValidationListener;
import app.widget3.WidgetVisibilityListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.WrappedException;

/**
 * The widget collections and listener references are transient, so after Java deserialization they
 * come back null: field initializers are not rerun for a Serializable class. Only the ids, the
 * script engine field and the alert lists take part in serialization.
 */
public class WidgetListManagerImp implements app.widget3.WidgetManager, ApiActivityHandler, Serializable, WidgetEventListener, WidgetValidationListener {

    /**
     * Name of the script variable that raiseOnLoadEvent reads to learn which form script version a
     * script was written for.
     */
    public static final String VAR_FORM_SCRIPT_VERSION = "fsVersion";
    /**
     * Highest accepted script version: a script declaring 7 makes raiseOnLoadEvent throw error
     * code 2, while 6 or lower runs on_load normally.
     */
    public static final int SUPPORTED_FORM_SCRIPT_VERSION = 6;     //TODO: Update this when new version of form script get released

    /**
     * Top-level widgets in display order; setFocus, reloadUICell, reloadUICells and the navigation
     * searches use positions in this list.
     */
    private transient ArrayList<Widget> widgetArrayList = new ArrayList<>();
    private transient ArrayList<Object> parameterizedWidgetArrayList = new ArrayList<>();
    /**
     * Identifier to widget for every widget a script can address. Most lookups here dereference
     * the result without a null check, so callers must pass an identifier that is present.
     */
    private transient HashMap<String, Widget> widgetIdentifierMap = new HashMap<>();
    /**
     * Subform identifier to the ordered widgets inside that subform; used by refreshWidgetLanguage
     * and by the next/previous navigation searches.
     */
    private transient HashMap<String, ArrayList<Widget>> subformIdentifierWidgetMap = new HashMap<>();
    /**
     * Widget identifier to the identifier of the subform that contains it; top-level widgets have
     * no entry, which is how notifyValidate and the navigation searches tell the two apart.
     */
    private transient HashMap<String, String> parentWidgetIdentiferMap = new HashMap<>();

    /**
     * Identifiers of top-level widgets whose latest validation result had kind 0; entries are
     * added and removed only by notifyValidate.
     */
    private transient HashSet<String> invalidWidgetIdentifierMap = new HashSet<>();
    /**
     * One set of invalid identifiers per subform. notifyValidate calls get(parent) and uses the
     * set directly, so a set must already exist for each subform named in
     * parentWidgetIdentiferMap.
     */
    private transient HashMap<String, HashSet<String>> invalidSubformIWidgetIdentifierMap = new HashMap<>();

    /**
     * Child form widgets by identifier; iterated by raiseChildWidgetOnSubmit and looked up by
     * getChildWorkflowSum.
     */
    private transient HashMap<String, ChildFormWidget> childIdentifierWidgetMap = new HashMap<>();

    /**
     * Object id of the parent record; getParentWidgetValue reads the parent's stored answers under
     * this key and returns "" while it is blank.
     */
    private String parentAssetObjectId;
    /**
     * Key removed from ResultCache by free() and the form key passed to setRequired in
     * setWidgetRequired.
     */
    private String formObjectId;

    //Notifiers for validation
    private transient WeakReference<WidgetValidationListener> widgetValidateNotifier;


    /**
     * Created lazily by evaluateScript. While null, requestSubmit, raiseOnSubmitForChild and
     * raiseOnLoadEvent skip the script, and the raiseEvent methods show the scriptNotFound dialog.
     */
    private ScriptEngine jsExecuter;
    /**
     * Weak so this manager does not keep the screen-side handler alive; every use checks get() for
     * null first, and getCurrentActivity returns null once it is collected.
     */
    private transient WeakReference<FormSubmitter> widgetEventHandler;

    /**
     * Application id passed to the role fetch and to live tracking.
     */
    private long appid;

    private long formId;
    /**
     * Passed to fetchWorkflowSubmissions by loadWorkflowSubmissionsData.
     */
    public String taskId;

    /**
     * Panel that showAlert passes to the action dialog and then re-enables;
     * removeWidgetUpcomingAction calls clear() on it without a null check, so
     * setWidgetUpcomingAction must have run first.
     */
    private transient WeakReference<PanelView> activateUpcomingAction;

    /**
     * Alerts collected while on_submit and child processing run; requestSubmit shows only the
     * first error, or the first warning when there are no errors.
     */
    private ArrayList<AlertData> warningMetadata;
    private ArrayList<AlertData> errorMetadata;

    /**
     * Leaves the script engine and the handler references unset; evaluateScript and
     * setWidgetObserver are separate steps that must follow before scripts or screen updates work.
     */
    public WidgetListManagerImp(long formId, String formObjectId, long appid) {

        this.formId = formId;
        this.appid = appid;
        this.formObjectId = formObjectId;
        warningMetadata = new ArrayList<>();
        errorMetadata = new ArrayList<>();
    }

    /**
     * Returns null for malformed input after printing the trace and showing the message through
     * scriptException, so every caller checks for null before iterating.
     */
    private JSONArray getArrayFromString(String value)
    {
        JSONArray jsonValue = null;
        try {
            jsonValue = new JSONArray(value);
        } catch (JSONException e) {
            e.printStackTrace();
            scriptException(e);
        }

        return jsonValue;
    }

    /**
     * Builds a throwaway manager from the child form's field format merged with the child's stored
     * answers, summarises it, and copies the summary's type, status, coordinates, pictures and
     * selected choice into the child record for list display.
     */
    private void listViewUpdate(FormField listTask, FormRecord childRecord)
    {
        WidgetListManagerImp widgetListManager=null;
        try
        {
            widgetListManager = WidgetFactory.buildWidgetListManager(
                    AnswerMerger.mergeAnswerValues(listTask.getFieldFormat(),childRecord.getFieldsJson()),
                    listTask.getFieldId(),childRecord.getUniqueId(), true,null);
        }
        catch (WidgetFactory.WidgetBuildException e){
            // A build failure still carries a partly built manager, so the summary is made from
            // whatever widgets it holds rather than aborting.
            widgetListManager = e.getManager();
        }
        widgetListManager.setParentAssetObjectId(childRecord.getParentId());
        // The summary reads widgets through a weak lookup over the temporary manager's identifier
        // map.
        WidgetUtils.WidgetSummary summary = WidgetUtils.buildSummary(
                new WeakWidgetLookup(widgetListManager.getWidgetIdentifierMap()),listTask);
        childRecord.setFormType(summary.leftValue);
        childRecord.setFormStatus(summary.rightValue);
        childRecord.setFormId(listTask.getFieldId());
        childRecord.setLatitude(summary.latitude);
        childRecord.setLongitude(summary.longitude);
        childRecord.setPicture(summary.imageUrl);
        childRecord.setFormCode(summary.selectedChoiceId);
        childRecord.setFormOrigin(summary.selectedImageUrl);

    }

    /**
     * Shows the exception text only when an activity is reachable through the handler; with no
     * activity the error is dropped after the caller's stack trace.
     */
    private void scriptException(Exception e)
    {
        if(getCurrentActivity()!=null)
            AppUtils.showAlertDialog(getCurrentActivity(), e.getMessage(), e.getLocalizedMessage(), "ok");
    }

    /**
     * Shown when a script event is raised but no script engine exists, for example after free() or
     * when evaluateScript got a blank script.
     */
    private void scriptNotFound()
    {
        if(getCurrentActivity()!=null)
            AppUtils.showAlertDialog(getCurrentActivity(), "Error",
                "This version of the form is not supported in this update.\nPlease logout and re-login or contact techsupport@vendor.example", "ok");
    }

    /**
     * The dialog's OK action finishes the current activity, closing the form that carries an
     * unsupported script.
     */
    private void scriptNotSupported() {
        if (getCurrentActivity() != null) {
            AppUtils.showCancelableDialog(getCurrentActivity(),
                    R.string.dialog_not_supported_formscript_veriosn_title,
                    R.string.dialog_not_supported_formscript_veriosn_message,
                    R.string.ok,
                    false,
                    (dialog, which) -> getCurrentActivity().finish());
        }
    }

    /**
     * Code 2 comes from raiseOnLoadEvent's version check, code 3 from closeForm; any other code
     * gets the generic error dialog. A code 3 dialog needs a parsed alert, a formRemoveHandler and
     * a live handler, and otherwise nothing is shown.
     */
    @Override
    public void handleWidgetServiceException(WidgetServiceException exception) {
        if (exception.getErrorCode() == 2) {
            scriptNotSupported();
        } else if (exception.getErrorCode() == 3) {
            AlertData alert = AlertParser.parse(exception.getMessage(), 3);
            if (alert != null && formRemoveHandler != null) {
                if (widgetEventHandler != null && widgetEventHandler.get() != null)
                    AlertHelper.showOkDialog(widgetEventHandler.get().getCurrentActivity(), alert, formRemoveHandler);
            }
        } else {
            scriptException(exception);
        }
    }

    /**
     * Order matters: the lists are cleared first so alerts from an earlier attempt cannot block
     * this one, then the script, then child forms, then one dialog or a listener call.
     */
    public void requestSubmit(WidgetVisibilityListener eventListener,String type){
        warningMetadata.clear();
        errorMetadata.clear();

        if(jsExecuter!=null) {
            try {
                // on_submit may add alerts through setGeneralWarning and setGeneralError, and a
                // Boolean it returns is forwarded to onSubmit. A thrown exception shows its dialog
                // and ends the submission here.
                raiseEvent("on_submit");
            } catch (WidgetServiceException e) {
                e.printStackTrace();
                handleWidgetServiceException(e);
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
                scriptException(e);
                return;
            }
        }

        //For childs
        if(errorMetadata.size()==0)
        {
            // Child forms are checked only when the script itself raised no error, so at most one
            // source supplies the error shown.
            raiseChildWidgetOnSubmit();
        }


        if(errorMetadata!=null && errorMetadata.size()>0)
        {
            // Placeholders are stripped from the first error before it reaches the confirm dialog.
            WidgetFormProcessor.stripPlaceholders(errorMetadata.get(0));

            if(widgetEventHandler!=null && widgetEventHandler.get()!=null)
                AlertHelper.showConfirmDialog(widgetEventHandler.get().getCurrentActivity(),errorMetadata.get(0), eventListener);
        }
        else if(warningMetadata!=null && warningMetadata.size()>0)
        {
            if(widgetEventHandler!=null && widgetEventHandler.get()!=null)
                AlertHelper.showConfirmDialog(widgetEventHandler.get().getCurrentActivity(),warningMetadata.get(0), eventListener);
        }else
        {
            // With no alerts, a request typed PRINT_REPORT calls onHide on the listener; any other
            // type, including null, calls onShow.
            if("com.axonator.args.PRINT_REPORT".equals(type)){
                 eventListener.onHide();
            }
            else{
                eventListener.onShow();
            }
        }
    }

    /**
     * A null or empty script returns early and leaves the engine null. Otherwise empty on_load and
     * on_submit are declared ahead of the script text, so both events always resolve; later
     * JavaScript declarations of the same names replace these defaults.
     */
    public void evaluateScript(String scriptStr)
    {
        if(scriptStr ==null || scriptStr.equals(""))
            return;

        if(jsExecuter==null)
            jsExecuter = new ScriptEngine();

        try{

            String scriptBuilder = "function on_load(ws){}" +
                    "function on_submit(ws){}"+
                    scriptStr;
            jsExecuter.evaluate(scriptBuilder);


        } catch (Exception e) {
            // A script that fails to evaluate is reported, but the engine stays in place, so later
            // events may still run whatever part was defined.
            e.printStackTrace();
            scriptException(e);
        }

    }

    /**
     * Clears every widget collection, exits the script context and nulls the engine, removes this
     * form object's cached results, and clears all weak references. After this, raised events show
     * the scriptNotFound dialog.
     */
    public void free() {

        widgetArrayList.clear();

        widgetIdentifierMap.clear();
        parentWidgetIdentiferMap.clear();
        subformIdentifierWidgetMap.clear();
        childIdentifierWidgetMap.clear();
        parameterizedWidgetArrayList.clear();
        invalidWidgetIdentifierMap.clear();
        invalidSubformIWidgetIdentifierMap.clear();
        if(widgetValidateNotifier!=null)
            widgetValidateNotifier.clear();

        //Exit the script context
        if(jsExecuter!=null)
        {
            jsExecuter.exitContext();
            jsExecuter=null;
        }
        ResultCache.getInstance().remove(formObjectId);
        if(widgetEventHandler!=null)
            widgetEventHandler.clear();

        if(activateUpcomingAction !=null)
        {
            activateUpcomingAction.clear();
        }
        if(formRemoveHandler!=null)
        {
            formRemoveHandler.clear();
        }

    }

    /**
     * Set by setFormRemoveHandler; handleWidgetServiceException uses it as the close action for
     * code 3 dialogs.
     */
    private transient WeakReference<WidgetChangeListener> formRemoveHandler;

    public void setFormRemoveHandler(WidgetChangeListener leftPanelHandler) {

        this.formRemoveHandler = new WeakReference<>(leftPanelHandler);
    }

    /**
     * An identifier not in the map falls back to the first top-level widget's id and form and
     * reads the type from the form cache, so fields without a built widget still get their cached
     * visibility. With no widgets at all, widgetId stays 0 and nothing changes.
     */
    private void setVisibility(String identifier,boolean visible, ElementState formObjectCache, PropertyCache formCache){

        String form = "";
        String type = "";

        long widgetId = 0;

        Widget widgetElement = widgetIdentifierMap.get(identifier);

        if(widgetElement == null)
        {
            if(widgetArrayList.size()>0) {
                widgetId = widgetArrayList.get(0).getWidgetId();
                form = widgetArrayList.get(0).getForm();
                type = formCache.getType(widgetId,identifier);
            }
        } else {
            widgetId = widgetElement.getWidgetId();
            form = widgetElement.getForm();
            type = widgetElement.getType();
        }




        // Zero means the identifier could not be resolved to any form, so neither the cache nor
        // the widget is touched.
        if(widgetId != 0) {
            formObjectCache.setVisible(form, identifier, visible);

            if(widgetElement!=null) {
                widgetElement.setVisible(visible);

                // Hiding empties the widget and writes the empty value to the cache so hidden
                // answers are not kept; showing again does not restore the old value.
                if(!visible){
                    widgetElement.setValue("");
                    formObjectCache.setValue(form,identifier,widgetElement.getValue());
                }
            }

            // A group header passes its visibility to every element listed for it in the form
            // cache, and each element's widget then reads its state back from the cache; each
            // listed element must be in the identifier map.
            if("groupheader-widget".equals(type)){
                String[] fields = formCache.getHeaderElements(widgetId, identifier);
                for(String element: fields ){
                    Widget subWidget = widgetIdentifierMap.get(element);
                    formObjectCache.setVisible(form,element,visible);
                    subWidget.setVisible(formObjectCache.isVisible(form, element));
                }
            }
        }

    }

    /**
     * Converts script-supplied values into the format the widget type stores: timestamps to UTC
     * date-time, and dates for date pickers of type "both". Any exception is printed and the value
     * is returned unchanged.
     */
    private String updateValueToWidgetSpecificIfRequired(Widget widget,String value)
    {
        try
        {
            switch(widget.getType())
            {
                case "timestamp-widget":
                    value = AppUtils2.toUtcDateTime(value);
                    break;
                case "datepicker-widget":
                    DatePickerWidget datePicker = (DatePickerWidget)widget;
                    // Date pickers of other types receive the script value as given.
                    if(datePicker.getDatePickerType().equals("both"))
                    {
                        value = AppUtils2.normalizeDateString(value);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return value;
    }

    @Override
    public void refreshWidgetLanguage() {

        for(Widget widget:getWidgetArrayList())
        {
            widget.refreshText();
        }

        for(Map.Entry<String,ArrayList<Widget>> subformWidgets:subformIdentifierWidgetMap.entrySet())
        {
            for (Widget widget : subformWidgets.getValue())
            {
                widget.refreshText();
            }
        }
    }

    //////////////////////////////////////////////////////////////// Widget Specific methods - Start //////////////////////////////////////////



    public void getCurrentUserRoles(String key, String key2)
    {
        // Passes this manager as the API handler together with the app id and both keys; results
        // come back through onAPISuccess or onAPIError.
        ApplicationManager.getInstance().fetchRoles(this, appid, key,key2);
    }

    public String getCurrentUserEmail()
    {
        // Read from the user session on each call, not stored here.
        return UserSession.getInstance(Axonator.getContext()).getEmail();
    }

    //Start updating the location
    public void startLiveTracking()
    {
        // The activity comes from the handler and is null once the handler is gone.
        TrackingUtils.startTracking(getCurrentActivity(), appid);
    }

    //Stop updating the location
    public void stopLiveTracking()
    {
        TrackingUtils.stopTracking(getCurrentActivity());
    }

    /**
     * Runs on_submit for a child form, turning thrown exceptions into error entries instead of
     * dialogs, and returns a result tagged with the identifier only when errors or warnings exist;
     * null means the child passed. Without an engine the lists are not cleared, so earlier alerts
     * still count.
     */
    public ChildSubmitResult raiseOnSubmitForChild(int identifier) {

        if(jsExecuter!=null) {
            warningMetadata.clear();
            errorMetadata.clear();

            try {
                raiseEvent("on_submit");
            } catch (WidgetServiceException e) {
                e.printStackTrace();
                // The exception message becomes an entry in the error list so the parent form can
                // report it with the child's other errors.
                errorMetadata.add(new AlertInfo(e.getMessage(),e.getLocalizedMessage(), 2,"warning"));
            } catch (RuntimeException e) {
                e.printStackTrace();
                errorMetadata.add(new AlertInfo(e.getMessage(), e.getLocalizedMessage(), 2, "warning"));
            }
        }

        if(errorMetadata.size()>0 || warningMetadata.size()>0) {
            return new ChildSubmitResult(identifier,errorMetadata,warningMetadata);
        }
        else {
            return null;
        }

    }

    /**
     * The getters return the live collections held here, so a caller's changes alter this
     * manager's state directly.
     */
    public HashMap<String, ChildFormWidget> getChildIdentifierWidgetMap() {
        return childIdentifierWidgetMap;
    }

    public HashMap<String,ArrayList<Widget>> getSubformIdentifierWidgetMap() {
        return subformIdentifierWidgetMap;
    }

    @Override
    public ArrayList<Widget> getWidgetArrayList() {
        return widgetArrayList;
    }

    /**
     * Null whenever no handler was set or it has been collected.
     */
    @Override
    public Activity getCurrentActivity() {

        if(widgetEventHandler!=null && widgetEventHandler.get()!=null)
            return widgetEventHandler.get().getCurrentActivity();
        else
            return null;
    }

    @Override
    public HashMap<String,Widget> getWidgetIdentifierMap() {
        return widgetIdentifierMap;
    }

    /**
     * Reads another form object's stored value from the shared cache; the cache is obtained and
     * freed around each single read.
     */
    public String getFormObjectWidgetValue(String formObject, String key)
    {
        String value = null;

        ElementState formObjectCache = CacheProvider.getFormObjectCache();
        value = formObjectCache.getValue(formObject,key);
        formObjectCache.free();

        return value;
    }

    /**
     * Returns getSavedIds rather than getValue; the key must exist in the map.
     */
    public String getWidgetValue(String key)
    {
        Widget widget = widgetIdentifierMap.get(key);
        return widget.getSavedIds();
    }

    /**
     * Answers from isEnabled, the same flag used by nextActionCalculation.
     */
    public boolean isWidgetVisible(String key) {

        Widget widget = widgetIdentifierMap.get(key);
        return widget.isEnabled();
    }

    public HashMap<String, String> getParentWidgetIdentiferMap() {
        return parentWidgetIdentiferMap;
    }

    /**
     * Only choice lists are cleared; other widget types are left as they are.
     */
    public void clearWidgetChoices(String key) {

        Widget widget = widgetIdentifierMap.get(key);
        if(widget.getType().equals( "choicelist-widget")) {
            ChoiceListWidget choiceListWidget = (ChoiceListWidget) widget;
            choiceListWidget.clearChoices();
        }

    }

    /**
     * Only choice lists react, by passing the value to setFixedListItem.
     */
    public void removeWidgetChoice(String key,String value) {
        Widget widget = widgetIdentifierMap.get(key);
        if(widget.getType().equals( "choicelist-widget")) {
            ChoiceListWidget choiceListWidget = (ChoiceListWidget) widget;
            choiceListWidget.setFixedListItem(value);
        }
    }

    /**
     * Returns "" for any widget that is not a choice list.
     */
    public String getWidgetChoices(String key) {

        String choices = "";
        Widget widget = widgetIdentifierMap.get(key);
        if(widget.getType().equals("choicelist-widget")) {
            ChoiceListWidget choiceListWidget = (ChoiceListWidget) widget;
            choices = choiceListWidget.getChoiceTexts();
        }

        return choices;
    }

    /**
     * Asks for the records of the choice list's reference form, passing that form id in both id
     * positions along with the key, field name and sort order; the answer arrives through the API
     * callbacks.
     */
    public void getWidgetChoices(String key,String fieldName, String SortOrder)
    {
        Widget widget = widgetIdentifierMap.get(key);
        if(widget.getType().equals( "choicelist-widget")) {
            ChoiceListWidget choiceListWidget = (ChoiceListWidget) widget;
            ApplicationManager.getInstance().fetchReferences(this,String.valueOf(choiceListWidget.getReferenceForm()),String.valueOf(choiceListWidget.getReferenceForm()),key, fieldName,SortOrder);
        }
    }


    /**
     * Chooses the setter by the widget's type string and casts to the matching class; types not
     * listed are ignored, so the type string and the widget class must agree.
     */
    public void setWidgetChoices(String key,String text) {

        Widget widget = widgetIdentifierMap.get(key);

        if(widget.getType().equals("choicelist-widget"))
        {
            ChoiceListWidget choiceListWidget = (ChoiceListWidget) widget;
            choiceListWidget.setChoicesValue(text);
        }
        else if(widget.getType().equals("barcodescanner-widget"))
        {
            BarcodeWidget2 widgetText = (BarcodeWidget2) widget;
            widgetText.setChoices(text);
        }
        else if(widget.getType().equals("textbox-widget") || widget.getType().equals("label-widget")
                || widget.getType().equals("prompt-widget"))
        {
            TextFieldWidget widgetText = (TextFieldWidget) widget;
            widgetText.setChoicesText(text);
        }
        else if(widget.getType().equals("datepicker-widget"))
        {
            DatePickerWidget widgetText = (DatePickerWidget) widget;
            widgetText.setChoices(text);
        }

    }

    /**
     * The key must exist; the prompt is replaced without any type check.
     */
    public void setWidgetPrompt(String key,String text) {
        Widget widget = widgetIdentifierMap.get(key);
        widget.setPrompt(text);
    }

    /**
     * Each call obtains both caches, applies the change and frees them again.
     */
    public void setWidgetVisibility(String key, boolean visible) {

        ElementState formObjectCache = CacheProvider.getFormObjectCache();
        PropertyCache formCache = CacheProvider.getFormCache();

        setVisibility(key, visible, formObjectCache, formCache);

        formObjectCache.free();
        formCache.free();
    }

    /**
     * Expects a JSON array of objects with identifier "i" and boolean "v"; a missing "v" means
     * false. Example: [{"i":"a","v":true},{"i":"b"}] shows a and hides b. A bad entry is reported
     * and the loop goes on; both caches are freed after the whole batch.
     */
    public void setWidgetVisibility(String widgetStr) {

        JSONArray array = getArrayFromString(widgetStr);

        if(array!=null) {

            ElementState formObjectCache = CacheProvider.getFormObjectCache();
            PropertyCache formCache = CacheProvider.getFormCache();

            for (int i = 0; i < array.length(); i++) {
                try {

                    JSONObject json = array.getJSONObject(i);

                    setVisibility(json.getString("i"),json.optBoolean("v"),
                            formObjectCache,formCache);


                } catch (JSONException e) {
                    e.printStackTrace();
                    scriptException(e);
                }
            }
            formObjectCache.free();
            formCache.free();
        }
    }

    /**
     * Same array shape as the visibility batch but "v" is a string, and a missing "v" sets ""
     * through optString; each entry goes through the single-value setter with its handler and
     * change checks.
     */
    public void setWidgetValue(String widgetStr) {

        JSONArray array = getArrayFromString(widgetStr);

        if(array!=null) {
            for (int i = 0; i < array.length(); i++) {
                try {

                    JSONObject id = array.getJSONObject(i);
                    setWidgetValue(id.getString("i"),id.optString("v"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    scriptException(e);
                }
            }
        }
    }

    /**
     * Applies only to numeric, number or decimal text fields and to the sylvac and DMTorque
     * subtypes. Each key is optional and set on its own, so {"low_limit":"2","high_limit":"5"}
     * changes just those two limits; parse failures are printed and ignored.
     */
    public void setWidgetLimits(String key, String limits){
        Widget widget = widgetIdentifierMap.get(key);
        if (widget instanceof TextFieldWidget) {
            TextFieldWidget textFieldWidget = (TextFieldWidget) widget;
            if (textFieldWidget.getInputType().equals("numeric")
                    || textFieldWidget.getInputType().equals("number")
                    || textFieldWidget.getInputType().equals("decimal")
                    || textFieldWidget.getSubType().equals("sylvac")
                    || textFieldWidget.getSubType().equals("DMTorque")) {
                try {

                    JSONObject jsonConfig = new JSONObject(limits);

                    if (jsonConfig.has("nominal_val")) {
                        textFieldWidget.setNominalValue(jsonConfig.optString("nominal_val",""));
                    }
                    if (jsonConfig.has("low_limit")) {
                        textFieldWidget.setLowLimit(jsonConfig.optString("low_limit",""));
                    }
                    if (jsonConfig.has("high_limit")) {
                        textFieldWidget.setHighLimit(jsonConfig.optString("high_limit",""));
                    }
                    if (jsonConfig.has("min_number")) {
                        textFieldWidget.setMinNumber(jsonConfig.getString("min_number"));
                    }
                    if (jsonConfig.has("max_number")) {
                        textFieldWidget.setMaxNumber(jsonConfig.getString("max_number"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Script-side form of the limits call: only a NativeObject from the script runtime is read,
     * each present key is converted with toString, and any other object type is ignored.
     */
    public void setWidgetLimits(String key, Object limits){
        Widget widget = widgetIdentifierMap.get(key);
        if (widget instanceof TextFieldWidget) {
            TextFieldWidget textFieldWidget = (TextFieldWidget) widget;
            if (textFieldWidget.getInputType().equals("numeric")
                    || textFieldWidget.getInputType().equals("number")
                    || textFieldWidget.getInputType().equals("decimal")
                    || textFieldWidget.getSubType().equals("sylvac")
                    || textFieldWidget.getSubType().equals("DMTorque")) {
                try {
                    if (limits instanceof NativeObject) {
                        NativeObject jsConfig = (NativeObject) limits;

                        if (jsConfig.containsKey("nominal_val")) {
                            textFieldWidget.setNominalValue(jsConfig.get("nominal_val").toString());
                        }
                        if (jsConfig.containsKey("low_limit")) {
                            textFieldWidget.setLowLimit(jsConfig.get("low_limit").toString());
                        }
                        if (jsConfig.containsKey("high_limit")) {
                            textFieldWidget.setHighLimit(jsConfig.get("high_limit").toString());
                        }
                        if (jsConfig.containsKey("min_number")) {
                            textFieldWidget.setMinNumber(jsConfig.get("min_number").toString());
                        }
                        if (jsConfig.containsKey("max_number")) {
                            textFieldWidget.setMaxNumber(jsConfig.get("max_number").toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acts only while the handler is alive and reports isValid. The converted value is used when
     * non-null. The value cache is written when checkField returns false or the handler has
     * vanished.
     */
    public void setWidgetValue(String key, String value) {

        Widget widget = widgetIdentifierMap.get(key);
        Reference<FormSubmitter> eventsHandler = widgetEventHandler;

        if(eventsHandler != null && eventsHandler.get() != null && eventsHandler.get().isValid()) {

            // An equal value does nothing, so repeated script writes cause no redundant field
            // checks or cache writes.
            if (!widget.getValue().equals(value)) {
                String converted = updateValueToWidgetSpecificIfRequired(widget, value);
                if (converted != null) value = converted;
                widget.setValue(value);

                if(widgetEventHandler==null || widgetEventHandler.get()==null || !widgetEventHandler.get().checkField(widget))
                {
                    ElementState formObjectCache = CacheProvider.getFormObjectCache();
                    formObjectCache.setValue(widget.getForm(), widget.getIdentifier(), widget.getValue());
                    formObjectCache.free();
                }
            }


        }
    }


    /**
     * Needs a live, valid handler; only static media widgets take the URL, after which the field
     * is checked with the result ignored.
     */
    public void setWidgetMediaUrl(String key, String value){

        Reference<FormSubmitter> eventsHandler = widgetEventHandler;

        if(eventsHandler == null || eventsHandler.get() == null || !eventsHandler.get().isValid())
            return;

        Widget widget = widgetIdentifierMap.get(key);

        if(widget instanceof StaticMediaWidget){
            ((StaticMediaWidget)widget).setContentUrl(value);
            if(widgetEventHandler!=null && widgetEventHandler.get()!=null)
                widgetEventHandler.get().checkField(widget);
        }
    }

    /**
     * A blank key or an identifier with no widget is ignored.
     */
    public void setWidgetDisplayMode(String uiValue, String DisplayType) {
        if(!AppUtils.isEmptyString(uiValue)) {
            Widget widget = widgetIdentifierMap.get(uiValue);
            if (widget != null) {

                widget.setDisplayMode(DisplayType);

            }
        }
    }

    /**
     * Stored weakly, so the caller must keep its own strong reference. A handler that is also a
     * WidgetValidationListener receives each validation event forwarded by notifyValidate.
     */
    public void setWidgetObserver(FormSubmitter widgetEventHandler) {
        this.widgetEventHandler = new WeakReference<>(widgetEventHandler);
        if(widgetEventHandler instanceof WidgetValidationListener)
        {
            widgetValidateNotifier = new WeakReference<>((WidgetValidationListener) widgetEventHandler);
        }
    }

    ////////////////////// For JS Methods//////////////////////////////

    public void removeWidgetUpcomingAction() {

        // Clears the referent but keeps the reference object, so later checks see a non-null
        // reference whose get() is null.
        activateUpcomingAction.clear();
    }

    public void setWidgetUpcomingAction(PanelView panelView) {

        activateUpcomingAction = new WeakReference<>(panelView);
    }


    /**
     * Parsed as kind 1; unparseable messages are dropped. Warnings are shown only at the end of
     * requestSubmit and only when there is no error.
     */
    public void setGeneralWarning(String message){

        AlertData warning = AlertParser.parse(message, 1);
        if(warning!=null) {
            warningMetadata.add(warning);
        }
    }

    /**
     * Parsed as kind 2; an error stops child form checks in requestSubmit and is shown in the
     * confirm dialog.
     */
    public void setGeneralError(String message){
        AlertData error = AlertParser.parse(message, 2);
        if(error!=null) {
            errorMetadata.add(error);
        }
    }

    /**
     * Script calls this to stop; the exception passes through raiseEvent, also when wrapped by the
     * script runtime, up to requestSubmit, which shows the close dialog through
     * handleWidgetServiceException.
     */
    public void closeForm(String message) throws WidgetServiceException {

        throw new WidgetServiceException(3,message);
    }

    /**
     * Shows the alert at once, unlike warnings, passing the upcoming-action panel to the dialog,
     * and then sets that panel visible again.
     */
    public void showAlert(String message)
    {
        AlertData warning = AlertParser.parse(message, 3);
        if(warning!=null) {

            PanelView upcomingHandler = null;
            if(activateUpcomingAction!=null)
                upcomingHandler= activateUpcomingAction.get();

            if(widgetEventHandler!=null && widgetEventHandler.get()!=null)
                AlertHelper.showActionDialog(widgetEventHandler.get().getCurrentActivity(), warning, upcomingHandler);

            //Re-enable the upcoming action
            if(activateUpcomingAction!=null && activateUpcomingAction.get()!=null)
                activateUpcomingAction.get().setVisibleFlag(true);

        }
    }


    /**
     * Creates a draft child record for each object in newJson, fills its list display fields,
     * saves it, and appends its unique id to the child widget's JSON array of ids. Example: with 2
     * existing ids and 2 new objects the records get positions 3 and 4, because children grows
     * inside the loop.
     */
    public void addNewChild(String formId,String newJson)
    {
        if(AppUtils.isEmptyString(formId) || !AppUtils2.isJsonArray(newJson.toString()))
            return;

        Widget widget = widgetIdentifierMap.get(formId);
        if(widget instanceof ChildFormWidget)
        {
            ChildFormWidget childWidget = (ChildFormWidget)widget;
            DataStore datastore = new DataStore(Axonator.getContext());
            datastore.useHelper();
            FormField listForm = datastore.findTaskByValue(childWidget.getChildForm());

            JSONArray newChildJSONs;

            try {
                newChildJSONs = new JSONArray(newJson);
            } catch (JSONException e) {
                e.printStackTrace();
                newChildJSONs = null;
            }

            // Existing child ids; starts empty when the widget value is not a JSON array.
            JSONArray children = new JSONArray();
            if(AppUtils2.isJsonArray(childWidget.getValue()))
            {
                try {
                    children = new JSONArray(childWidget.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }


            for(int i=0;i<newChildJSONs.length();i++)
            {
                FormRecord record = new FormRecord();
                record.setFormId(childWidget.getChildForm());
                record.setParentId(childWidget.getTitle());
                // Merges the new answers into the child form's field format, passing the record's
                // 1-based position after the current ids.
                String json = String.valueOf(AnswerMerger.applyAnswerValues(listForm.getFieldFormat(), String.valueOf(newChildJSONs.optJSONObject(i)),children.length()+1));
                record.setFieldsJson(json);
                record.setSaveState("DRAFT");
                record.parseFields();
                listViewUpdate(listForm,record);
                record.saveTree(Axonator.getContext());
                children.put(record.getUniqueId());
            }

            // The widget value becomes the full id list, old ids first, before the handler checks
            // the field.
            childWidget.setValue(children.toString());

            if(widgetEventHandler!=null && widgetEventHandler.get()!=null)
                widgetEventHandler.get().checkField(widget);

            // The datastore is reset only after all records are saved.
            datastore.reset();
        }
    }


    @Override
    public void setNotSavedItemsToModelBeforeVisibility(String key) {

        Reference<FormSubmitter> eventsHandler = widgetEventHandler;

        if(eventsHandler != null && eventsHandler.get() != null) {

            widgetEventHandler.get().setNotSavedItemsToModelBeforeVisibility(key);
        }

    }

    /**
     * Script-facing submit that hands the channel flag to the handler; it does not run on_submit
     * itself.
     */
    public void requestSubmit(boolean channelSubmission) {
        Reference<FormSubmitter> eventsHandler = widgetEventHandler;
        if(eventsHandler != null && eventsHandler.get() != null) {

            eventsHandler.get().requestSubmit(channelSubmission);
        }
    }

    /**
     * Positions come from the handler's own widget list when it is a FormCellListHandler,
     * otherwise from the top-level list; a key not found there changes nothing.
     */
    public void setFocus(String key) {

        Reference<FormSubmitter> eventsHandler = widgetEventHandler;

        if(eventsHandler != null && eventsHandler.get() != null) {

            FormSubmitter listRef = widgetEventHandler.get();

            ArrayList<Widget> list =(listRef instanceof FormCellListHandler)?(ArrayList)((FormCellListHandler)listRef).getWidgets():widgetArrayList;

            int selectedIndex = list.indexOf(widgetIdentifierMap.get(key));
            if (selectedIndex >= 0) {
                if(eventsHandler != null && eventsHandler.get() != null) {
                    widgetEventHandler.get().setFieldState(selectedIndex);
                }
            }
        }
    }

    /**
     * The index array matches uiValues in length, and a key not found leaves the default 0 in its
     * slot: ["a","zz"] with a at 3 sends [3,0].
     */
    public void reloadUICells(String[] uiValues) {

        Reference<FormSubmitter> eventsHandler = widgetEventHandler;

        if(eventsHandler != null && eventsHandler.get() != null) {

            FormSubmitter listRef = widgetEventHandler.get();

            ArrayList list =(listRef instanceof FormCellListHandler)?(ArrayList)((FormCellListHandler)listRef).getWidgets():widgetArrayList;

            int[] selectedIndexes = new int[uiValues.length];
            for(int i=0;i<uiValues.length;i++){
                int selectedIndex = list.indexOf(widgetIdentifierMap.get(uiValues[i]));
                if (selectedIndex >= 0)
                {
                    selectedIndexes[i]=selectedIndex;
                }
            }

            if(eventsHandler != null && eventsHandler.get() != null) {

                widgetEventHandler.get().updateVisibility(selectedIndexes);
            }
        }

    }

    /**
     * Single-key form that sets the mode of one cell instead of updating visibility.
     */
    public void reloadUICell(String uiValue) {

        Reference<FormSubmitter> eventsHandler = widgetEventHandler;

        if(eventsHandler != null && eventsHandler.get() != null) {

            FormSubmitter listRef = widgetEventHandler.get();

            ArrayList list =(listRef instanceof FormCellListHandler)?(ArrayList)((FormCellListHandler)listRef).getWidgets():widgetArrayList;

            int selectedIndex = list.indexOf(widgetIdentifierMap.get(uiValue));
            if (selectedIndex >= 0)
            {
                if(eventsHandler != null && eventsHandler.get() != null) {

                    widgetEventHandler.get().setMode(selectedIndex);

                }
            }
        }
    }

    /**
     * Delegates to the handler while it is alive; no script event is raised here.
     */
    public void validateAndSubmit(){

        Reference<FormSubmitter> eventsHandler = widgetEventHandler;
        if(eventsHandler != null && eventsHandler.get() != null) {
            eventsHandler.get().validateAndSubmit();
        }
    }


    /**
     * Success and error both call the script function named by the callback with the raw payload,
     * so the script must tell them apart from the data.
     */
    @Override
    public void onAPISuccess(String callBack,String workflowString)
    {
        raiseEventWithData(callBack, workflowString);

    }

    @Override
    public void onAPIError(String callBack,String workflowString)
    {

        raiseEventWithData(callBack, workflowString);
    }

    /**
     * A null or empty event name is ignored; with no engine the not-found dialog is shown. Every
     * exception is reported as a dialog, none is rethrown.
     */
    public void raiseEventWithData(String eventName,String data){

        if(eventName!=null && !eventName.equals("") ) {
            if(jsExecuter==null)
            {
                scriptNotFound();
                return;
            }

            try {

                jsExecuter.invokeFunctionWithMessage(this,eventName,data);

            }catch (Exception e)
            {
                e.printStackTrace();
                scriptException(e);
            }
        }
    }

    /**
     * Like raiseEventWithData but also passes apiContext and this to the function. A
     * WidgetServiceException propagates, also when wrapped by the script runtime; other errors
     * become dialogs.
     */
    public void raiseEventOnJSServiceWithData(ApiContext apiContext, String eventName,String data){

        if(eventName!=null && !eventName.equals("") ) {
            if(jsExecuter==null)
            {
                scriptNotFound();
                return;
            }

            try {

                jsExecuter.invokeFunctionWithTwoArgs(apiContext,this,eventName,data);

            }catch (WidgetServiceException be)
            {
                throw be;
            }
            catch (WrappedException e)
            {
                if(e.getCause() instanceof WidgetServiceException)
                    throw (WidgetServiceException)e.getCause();
                e.printStackTrace();
                scriptException(e);

            }catch (Exception e)
            {
                e.printStackTrace();
                scriptException(e);
            }
        }
    }

    /**
     * Only on_submit reads the function's return value: a Boolean is forwarded to onSubmit as the
     * validate flag, anything else is ignored.
     */
    @Override
    public void raiseEvent(String eventName){

        if(eventName!=null && !eventName.equals("") ) {

            if(jsExecuter==null)
            {
                scriptNotFound();
                return;
            }

            try {

                if (!eventName.equals("on_submit")) {
                    jsExecuter.invokeFunction(this, eventName);
                } else {
                    Object result = jsExecuter.invokeFunctionAndReturn(this, eventName);
                    if (result instanceof Boolean) {
                        onSubmit((Boolean) result);
                    }
                }
            }catch (WidgetServiceException be)
            {
                throw be;
            }
            catch (WrappedException e)
            {
                // The script runtime wraps Java exceptions thrown from script calls, so
                // closeForm's exception is unwrapped here and rethrown to the caller.
                if(e.getCause() instanceof WidgetServiceException)
                    throw (WidgetServiceException)e.getCause();
                e.printStackTrace();
                scriptException(e);

            }catch (Exception e)
            {
                e.printStackTrace();
                scriptException(e);
            }
        }
    }

    /**
     * Checks the script's declared version before on_load runs. Other runtime errors are wrapped
     * in a WidgetServiceException, so the caller's exception handling sees a single exception
     * type.
     */
    public void raiseOnLoadEvent(){

        if(jsExecuter!=null)
        {
            // Reject scripts written for a newer form script version
            if(jsExecuter.getIntProperty(VAR_FORM_SCRIPT_VERSION) > SUPPORTED_FORM_SCRIPT_VERSION)
                throw new WidgetServiceException(2);

            try {
                raiseEvent("on_load");
            } catch (WidgetServiceException be) {
                throw be;
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw new WidgetServiceException(e);
            }
        }
    }


    /**
     * The API calls below pass this manager as handler to ApplicationManager; their responses
     * arrive through onAPISuccess or onAPIError and reach the named script callback.
     */
    public void callAPI(String token_key, String database, String http_method, String cmd, String api_id){
        ApplicationManager.getInstance().verifyApplication(token_key, database, http_method, this, cmd,api_id);
    }

    /**
     * Arguments are forwarded in the order fetchApplication takes them, with this manager inserted
     * as handler.
     */
    public void callGetAPI(String apisecret, String apiurl,String connectorKey, String url)
    {
        ApplicationManager.getInstance().fetchApplication(apisecret, apiurl, this, connectorKey,url);
    }

    /**
     * The callback name is passed through so the response can reach that script function.
     */
    public void callPutAPI(String apiurl,String url, String arg2 ,String callback)
    {
        ApplicationManager.getInstance().verifyApplicationKey(apiurl, url, this,arg2,callback);
    }

    /**
     * Uses the public taskId field, which must be set before the script asks for submissions.
     */
    public void loadWorkflowSubmissionsData(String workflowName,String arg2)
    {
        ApplicationManager.getInstance().fetchWorkflowSubmissions(this,taskId, workflowName, arg2);
    }

    /**
     * The numeric form id as a string, for example 42 gives "42".
     */
    public String getCurrentFormId()
    {
        return "" + formId;
    }

    public String getCurrentFormObjectId()
    {
        return formObjectId;
    }

    /**
     * Returns the handler's isSubmitEnabled; false when there is no handler.
     */
    public boolean androidCheckAndDozePermission() {
        if(this.widgetEventHandler!=null && this.widgetEventHandler.get()!=null) return this.widgetEventHandler.get().isSubmitEnabled();
        else return false;
    }

    /**
     * Visits child form widgets in HashMap order, which is unspecified, and stops at the first
     * whose result holds error widgets, adding its errors and extra widgets to this form's lists.
     */
    public void raiseChildWidgetOnSubmit() {
        WidgetFormProcessor pf = new WidgetFormProcessor();
        Collection<ChildFormWidget> childFormWidgets = childIdentifierWidgetMap.values();
        for(ChildFormWidget childFormWidget:childFormWidgets){
            ChildSubmitResult cSR =  pf.processChildWidgets(childFormWidget);
            if(cSR!=null && cSR.getWidgets().size() > 0){
                errorMetadata.addAll(cSR.getWidgets());
                warningMetadata.addAll(cSR.getExtraWidgets());
                break;
            }
        }
    }

    /**
     * The current location comes from saved location preferences, and the widget value must be
     * JSON with a "regions" array. The first region not containing the location sets "result" to
     * false and writes the value back; when every region contains it, the value is left unchanged.
     */
    public void applyGeoFence(String key) {

        // Marks the stored result as false when the current location is outside any region
        Widget widget = widgetIdentifierMap.get(key);
        if(widget instanceof GeofenceWidget)
        {
            String json = ((GeofenceWidget) widget).getValue();
            if(!json.equals(""))
            {

                try {

                    LocationPrefs prefs =new LocationPrefs(Axonator.getContext());

                    LatLng current=  new LatLng(prefs.getLatitude(),prefs.getLongitude());
                    JSONObject data = new JSONObject(json);
                    JSONArray regions = data.getJSONArray("regions");

                    for(int i=0;i<regions.length();i++)
                    {
                        JSONObject regionJson = regions.getJSONObject(i);
                        if(!GeofenceFactory.getInstance().setJson(regionJson).build().contains(current))
                        {
                            data.put("result",false);
                            setWidgetValue(key,data.toString());
                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    scriptException(e);
                }
            }
        }
    }

    /**
     * Required maps to "1" and not required to "2", written both to the widget and to the cache
     * entry under this form object.
     */
    public void setWidgetRequired(String widgetUIValue,boolean required){

        Widget widget = widgetIdentifierMap.get(widgetUIValue);
        widget.setRequired((required)?"1":"2");

        ElementState formObjectCache = CacheProvider.getFormObjectCache();
        formObjectCache.setRequired(formObjectId,widgetUIValue,(!required)?"2":"1");
        formObjectCache.free();
    }


    public void setWidgetValidity(String widgetUIValue,boolean validity,String errorMessage){
    }

    /**
     * Looks forward from index for the next widget whose isEnabled is true, in the top-level list
     * when parentKey is null, or else in that subform's list. If none is found, the search climbs
     * to the enclosing list and continues after the subform's own position. At top level,
     * parentKey is null, so the lookup gives a null widget and indexOf returns -1, which ends the
     * recursion with false. Example: subform "s" at top-level index 4 with no enabled widget after
     * index 2 continues with nextActionCalculation(null, 4).
     */
    public boolean nextActionCalculation(String parentKey, int index) {

        ArrayList<Widget> widgets = (parentKey == null) ? widgetArrayList : subformIdentifierWidgetMap.get(parentKey);
        // Starts after index, so the widget at the current position is never counted.
        for (int i = index + 1; i < widgets.size(); i++) {
            if (widgets.get(i).isEnabled())
                return true;
        }

        // Continue the search in the enclosing list
        String parent = parentWidgetIdentiferMap.get(parentKey);
        int position;
        if (parent != null) {
            Widget widget = widgetIdentifierMap.get(parentKey);
            position = subformIdentifierWidgetMap.get(parent).indexOf(widget);
        } else {
            Widget widget = widgetIdentifierMap.get(parentKey);
            position = widgetArrayList.indexOf(widget);
        }
        return position >= 0 && nextActionCalculation(parent, position);
    }

    /**
     * Mirror of nextActionCalculation scanning backward from index - 1. Example: subform "s" at
     * top-level index 4 with no enabled widget before index 3 continues with
     * previousActionCalculation(null, 4), which checks indexes 3 down to 0.
     */
    public boolean previousActionCalculation(String parentKey, int index) {

        ArrayList<Widget> widgets = (parentKey == null) ? widgetArrayList : subformIdentifierWidgetMap.get(parentKey);
        for (int i = index - 1; i >= 0; i--) {
            if (widgets.get(i).isEnabled())
                return true;
        }

        // Continue the search in the enclosing list
        String parent = parentWidgetIdentiferMap.get(parentKey);
        int position;
        if (parent != null) {
            Widget widget = widgetIdentifierMap.get(parentKey);
            position = subformIdentifierWidgetMap.get(parent).indexOf(widget);
        } else {
            Widget widget = widgetIdentifierMap.get(parentKey);
            position = widgetArrayList.indexOf(widget);
        }
        return position >= 0 && previousActionCalculation(parent, position);
    }

    /**
     * A result of kind 0 marks the widget invalid in its subform set or the top-level set; a null
     * result or any other kind removes the mark. The event is then forwarded to the handler's
     * validation listener, if any.
     */
    @Override
    public void notifyValidate(Widget widget) {

        if(widget.getValidationResult()!=null && widget.getValidationResult().kind == 0)
        {
            String parent = parentWidgetIdentiferMap.get(widget.getIdentifier());
            if(parent!=null)
            {
                invalidSubformIWidgetIdentifierMap.get(parent).add(widget.getIdentifier());
            }
            else
                invalidWidgetIdentifierMap.add(widget.getIdentifier());
        }
        else{
            String parent = parentWidgetIdentiferMap.get(widget.getIdentifier());
            if(parent!=null)
            {
                invalidSubformIWidgetIdentifierMap.get(parent).remove(widget.getIdentifier());
            }
            else
                invalidWidgetIdentifierMap.remove(widget.getIdentifier());
        }

        if(widgetValidateNotifier!=null && widgetValidateNotifier.get()!=null)
            widgetValidateNotifier.get().notifyValidate(widget);
    }

    public HashSet<String> getInvalidWidgetIdentifierMap() {
        return invalidWidgetIdentifierMap;
    }

    public HashMap<String, HashSet<String>> getInvalidSubformIWidgetIdentifierMap() {
        return invalidSubformIWidgetIdentifierMap;
    }

    /**
     * Forwards the script's submit verdict to the handler while it is alive.
     */
    public void onSubmit(boolean validate){

        Reference<FormSubmitter> eventsHandler = widgetEventHandler;
        if(eventsHandler != null && eventsHandler.get() != null) {

            widgetEventHandler.get().onSubmit(validate);
        }
    }

    public void setParentAssetObjectId(String parentAssetObjectId)
    {
        this.parentAssetObjectId = parentAssetObjectId;
    }

    /**
     * Returns "" when no parent id is set; otherwise the parent record's cached value, which the
     * cache may return as null.
     */
    public String getParentWidgetValue(String key)
    {
        String value = "";

        if(!AppUtils2.isBlank(parentAssetObjectId))
        {
            ElementState formObjectCache = CacheProvider.getFormObjectCache();
            value = formObjectCache.getValue(parentAssetObjectId,key);
            formObjectCache.free();
        }
        return value;
    }

    /**
     * Scans every widget and returns the first value whose custom id matches, in unspecified
     * HashMap order, so duplicate custom ids give any one of them; "" when none matches.
     */
    public String getWidgetValueByCustomID(String customId)
    {
        for(String key:widgetIdentifierMap.keySet())
        {
            Widget widget = widgetIdentifierMap.get(key);
            if(widget.getCustomId().equals(customId))
            {
                return widget.getValue();
            }
        }

        return "";
    }

    /**
     * Links two widgets only when both exist: the touched widget lists the affected one as a group
     * member, and the affected widget lists the touched one as an exclusion.
     */
    public void putParameterizedDependantCacheFor(String identifier,String affectedIdentifier)
    {
        Widget touchedWidget = widgetIdentifierMap.get(identifier);
        Widget dependableWidget = widgetIdentifierMap.get(affectedIdentifier);
        if(touchedWidget!=null && dependableWidget!=null)
        {
            touchedWidget.addGroupMember(affectedIdentifier);
            dependableWidget.addGroupExclusion(identifier);
        }

    }

    public ArrayList<Object> getParameterizedWidgetArrayList() {
        return parameterizedWidgetArrayList;
    }

    /**
     * Sums the field named childFormId across all child records listed in the child widget's
     * value, reading each from the form object cache. Blank values are skipped and unparseable
     * ones printed and skipped. Returns "" when widgetId names no child form widget.
     */
    public String getChildWorkflowSum(String widgetId, String childFormId) {
        double sum = 0;
        Widget widget = widgetIdentifierMap.get(childFormId);
        ChildFormWidget childFormWidget = childIdentifierWidgetMap.get(widgetId);

        ElementState formObjectCache = CacheProvider.getFormObjectCache();
        PropertyCache formCache = CacheProvider.getFormCache();

        if(childFormWidget!=null)
        {
            JSONArray children = new JSONArray();
            if(AppUtils2.isJsonArray(childFormWidget.getValue()))
            {
                try {
                    children = new JSONArray(childFormWidget.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            String type = formCache.getType(childFormWidget.getChildForm(),childFormId);
            String subType = formCache.getSubtype(childFormWidget.getChildForm(),childFormId);
            boolean isInt = false;
            // Only a decimal textbox keeps fractions: values "2.5" and "3" give "5.5" for it and
            // "5" for every other field type.
            if(type.equals("textbox-widget") && subType.equals("decimal"))
            {
                isInt = false;
            }
            else
            {
                isInt = true;
            }

            for(int i=0;i<children.length();i++)
            {
                try {
                    String value = formObjectCache.getValue(children.getString(i), childFormId);
                    if(value!=null && !AppUtils2.isBlank(value))
                        sum+=Double.parseDouble(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            formObjectCache.free();
            formCache.free();

            // The int cast truncates toward zero, so -2.7 becomes "-2".
            if(isInt)
                return String.valueOf((int)sum);
            else
                return String.valueOf(sum);

        }

        formObjectCache.free();
        formCache.free();

        return "";  // No child widget for this id
    }

    /**
     * Returns getPrompt; getWidgetResourcePrompt below returns getPromptText instead.
     */
    public String getWidgetPrompt(String key) {

        Widget widget = widgetIdentifierMap.get(key);
        return widget.getPrompt();
    }

    public String getWidgetResourcePrompt(String key) {

        Widget widget = widgetIdentifierMap.get(key);
        return widget.getPromptText();
    }

    /**
     * Batch prompt update with the same "i"/"v" array shape as setWidgetValue; a missing "v" sets
     * an empty prompt, and a bad entry is reported while the rest still apply.
     */
    public void setWidgetPrompt(String widgetStr) {

        JSONArray array = getArrayFromString(widgetStr);

        if(array!=null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    setWidgetPrompt(json.getString("i"),json.optString("v"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    scriptException(e);
                }
            }
        }
    }

}
