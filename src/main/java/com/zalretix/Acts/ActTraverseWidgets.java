/*
 * Gets the widget list from the manager held by ActionRegistry (the whole form, or one sub-form's
 * list looked up by identifier), reads the launch extras and loads the record and form settings
 * once in onCreate. Each step shows exactly one fragment, picked by widget class in
 * createFragment, under a fixed tag; navigation moves through the list while skipping hidden
 * widgets and widgets with no entry screen. The fragments report values back through
 * onValueChanged, which stores them on the widgets, recomputes dependents, runs the change script
 * and validates. Every exit goes through finishWith, which unregisters this screen from the
 * manager, puts the manager back into the registry and sets the result.
 */
package com.zalretix.Acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import app.db2.DataStore;
import app.form.AutoNumberWidget;
import app.form.BarcodeWidget;
import app.form.BarcodeWidget2;
import app.form.ChildFormWidget;
import app.form.ChoiceListWidget;
import app.form.ComputedValueWidget;
import app.form.CounterWidget2;
import app.form.DataExchangeWidget;
import app.form.DatePickerWidget;
import app.form.DatePickerWidget2;
import app.form.FileUploadWidget;
import app.form.GeofenceWidget;
import app.form.GeofenceWidget2;
import app.form.GpsWidget;
import app.form.LanguageWidget;
import app.form.StaticMediaWidget;
import app.form.StopwatchElement;
import app.form.SubformElement;
import app.form.SwitchElement;
import app.form.TextFieldWidget;
import app.form.TimestampWidget;
import app.form.UrlWidget;
import app.form.VideoCaptureWidget;
import app.form.Widget;
import app.host.FormStyle;
import app.host.WidgetValueListener;
import app.listener.FormCellListHandler;
import app.listener.ReferenceHost;
import app.model.AppSettings;
import app.model.FormField;
import app.model.FormRecord;
import app.model.PromptFont;
import app.state.PanelView;
import app.util.ActionRegistry;
import app.util.AppUtils2;
import app.widget.AudioCaptureWidget;
import app.widget.AutonumberWidgetFragment;
import app.widget.BarcodeWidgetFragment;
import app.widget.BaseWidgetFragment;
import app.widget.ChildRecordFragment;
import app.widget.ChoiceListFragment;
import app.widget.ChoiceListFragment2;
import app.widget.ChoiceListFragment3;
import app.widget.ChoiceSearchFragment;
import app.widget.ComputedValueWidgetFragment;
import app.widget.CounterWidgetFragment;
import app.widget.DataExchangeWidgetFragment;
import app.widget.DateTimePickerFragment;
import app.widget.DocumentWidgetFragment;
import app.widget.GeofenceWidgetFragment;
import app.widget.GpsCaptureWidget;
import app.widget.GroupHeaderWidgetFragment;
import app.widget.HyperlinkWidgetFragment;
import app.widget.ImageCaptureWidget;
import app.widget.QrCodeScannerWidget;
import app.widget.ReferenceListFragment;
import app.widget.ReferenceSelectionFragment;
import app.widget.SignatureWidget;
import app.widget.StaticMediaFragment;
import app.widget.StopwatchWidgetFragment;
import app.widget.SubFormFragment;
import app.widget.SwitchWidgetFragment;
import app.widget.TextFieldFragment;
import app.widget.TimeStampWidget;
import app.widget.UniqueIdWidget;
import app.widget.UniqueIdWidgetFragment;
import app.widget.VideoCaptureWidgetFragment;
import app.widget3.WidgetEventListener;
import app.widget3.WidgetManager;
import app.widget3.WidgetServiceException;
import app.widget4.WidgetUtils;

/**
 * Full-screen entry of a form's widgets, one at a time, each in its own widget fragment.
 *
 * Started for a result with the widget list handed over through {@link ActionRegistry} and the
 * extras com.axonator.extras.{ITEM_TYPE, POSITION, isDraft, FORM_ID, IS_TRACKING, CURRENT_TASK_ID,
 * CURRENT_WORK_FLOW_INSTANCE_ID, CURRENT_AFO_ID, FORM_NAME, ALLOW_INLINE_EDITING, SHOW_VALIDATIONS},
 * "ACTION" (ACTION_MODIFY / ACTION_DISPLAY) and, with the action
 * com.axonator.actions.TRAVERSE_FOR_SUBFORM, the sub-form's identifier under
 * com.axonator.actions.TRAVERSE_FOR_SUBFORM_IDENTIFIER. Values the fragments report are stored on
 * the widgets; the result carries CLICKED_BUTTON ("done", "submit" or "back"),
 * CURRENT_ITEM_POSITION, isDraft, CURRENT_AFO_ID, EXTRA_IS_FORM_OBJECT_CHANGED, IS_BARCODE_OR_QR and
 * ITEM_TYPE, and the widget list is handed back through the ActionRegistry.
 */
public class ActTraverseWidgets extends AppCompatActivity implements ReferenceHost, WidgetValueListener, FormCellListHandler, PanelView {

    /**
     * Compared with the intent's action, not an extra; when it matches, the widget list is the
     * sub-form's list rather than the whole form's.
     */
    public static final String ACTION_TRAVERSE_FOR_SUBFORM = "com.axonator.actions.TRAVERSE_FOR_SUBFORM";
    /**
     * Key of the extra holding the sub-form identifier used to look up its list in the manager's
     * sub-form map.
     */
    public static final String EXTRA_SUBFORM_IDENTIFIER = "com.axonator.actions.TRAVERSE_FOR_SUBFORM_IDENTIFIER";
    /**
     * Tag of the one fragment in the container; commitCurrentValue finds the shown fragment
     * through it.
     */
    private static final String FRAGMENT_TAG = "TRAVERSE_WIDGET";

    /**
     * Null when the registry held no manager; every use below is guarded, and the value and script
     * steps of onValueChanged are then skipped.
     */
    private WidgetListManagerImp widgetListManager;
    /**
     * Holds whatever list the manager returned, so values set here are set on those same widget
     * objects; stays empty when the manager or the list is missing.
     */
    private List<Widget> widgets = new ArrayList<>();
    /**
     * Index in widgets of the shown widget; showWidget changes it only after a fragment exists,
     * and it is kept across recreation.
     */
    private int position;
    private String action;
    private boolean draft;
    private boolean tracking;
    private long formId;
    private long currentTaskId;
    private long workflowInstanceId;
    private long currentAfoId;
    private boolean allowInlineEditing;
    private boolean showValidations;
    /**
     * Set once any reported value differs from the stored one and never reset; returned as
     * EXTRA_IS_FORM_OBJECT_CHANGED.
     */
    private boolean formObjectChanged = false;
    /**
     * Set through setEnabledFlag and cleared each time a widget is shown; with showValidations on
     * it disables the done button.
     */
    private boolean validationErrorShown = false;
    private FormRecord record;
    private AppSettings settings;
    private FormStyle style;

    private TextView titleView;
    private View navigationBar;
    private Button previousButton, nextButton, doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traverse_widgets);

        Intent intent = getIntent();
        position = intent.getIntExtra("com.axonator.extras.POSITION", 0);
        action = intent.getStringExtra("ACTION");
        // A missing action counts as display, so isModifyAction is false and commitCurrentValue
        // reports nothing.
        if (action == null) {
            action = "ACTION_DISPLAY";
        }
        draft = intent.getBooleanExtra("com.axonator.extras.isDraft", false);
        tracking = intent.getBooleanExtra("com.axonator.extras.IS_TRACKING", false);
        formId = readId(intent, "com.axonator.extras.FORM_ID");
        currentTaskId = readId(intent, "com.axonator.extras.CURRENT_TASK_ID");
        workflowInstanceId = readId(intent, "com.axonator.extras.CURRENT_WORK_FLOW_INSTANCE_ID");
        currentAfoId = readId(intent, "com.axonator.extras.CURRENT_AFO_ID");
        allowInlineEditing = intent.getBooleanExtra("com.axonator.extras.ALLOW_INLINE_EDITING", false);
        showValidations = intent.getBooleanExtra("com.axonator.extras.SHOW_VALIDATIONS", false);

        // The manager is also taken by reference and handed back in finishWith, so the caller sees
        // the widgets as they were edited here.
        widgetListManager = ActionRegistry.getInstance().getWidgetListManager();
        if (widgetListManager != null) {
            List<Widget> list = null;
            if (ACTION_TRAVERSE_FOR_SUBFORM.equals(intent.getAction())) {
                // An identifier missing from the map gives null, leaving widgets empty so the
                // check below ends the screen at once.
                list = widgetListManager.getSubformIdentifierWidgetMap().get(intent.getStringExtra(EXTRA_SUBFORM_IDENTIFIER));
            } else {
                list = widgetListManager.getWidgetArrayList();
            }
            if (list != null) {
                widgets = list;
            }
            // Registers this screen with the manager until finishWith removes it.
            widgetListManager.setWidgetUpcomingAction(this);
        }

        // Must run before showWidget, since fragments read the style and settings through
        // getCurrentStyle and getSettings.
        loadRecordAndSettings();

        titleView = findViewById(R.id.tvTitleActTraverseWidgets);
        navigationBar = findViewById(R.id.llNavigationActTraverseWidgets);
        previousButton = findViewById(R.id.btnPreviousActTraverseWidgets);
        nextButton = findViewById(R.id.btnNextActTraverseWidgets);
        doneButton = findViewById(R.id.btnDoneActTraverseWidgets);
        String formName = intent.getStringExtra("com.axonator.extras.FORM_NAME");
        titleView.setText(formName != null ? formName : "");

        previousButton.setOnClickListener(v -> moveToPrevious());
        nextButton.setOnClickListener(v -> moveToNext());
        doneButton.setOnClickListener(v -> onDone());

        // Nothing can be shown for an empty list or an out-of-range start: with 3 widgets a
        // position of 3 or -1 finishes with "back" straight away.
        if (widgets.isEmpty() || position < 0 || position >= widgets.size()) {
            finishWith("back");
            return;
        }
        // On recreation the fragment manager restores the tagged fragment itself, so only the
        // saved position is read back; calling showWidget here would replace the restored
        // fragment.
        if (savedInstanceState == null) {
            showWidget(position);
        } else {
            position = savedInstanceState.getInt("com.axonator.extras.POSITION", position);
            updateNavigation();
        }
    }

    /**
     * An id extra as a long; launchers put ids as int, long or double. 0 when absent.
     */
    private static long readId(Intent intent, String key) {
        // Bundle.get returns the boxed value as stored, so an Integer 7, a Long 7 or a Double 7.0
        // all give 7L; a String or any other non-number gives 0.
        Object value = intent.getExtras() != null ? intent.getExtras().get(key) : null;
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.axonator.extras.POSITION", position);
    }

    private void loadRecordAndSettings() {
        DataStore dataStore = new DataStore(this);
        dataStore.useHelper();
        // An id of 0 means no saved record, so record stays null and getReferenceCode returns "".
        if (currentAfoId != 0) {
            record = dataStore.findItem(currentAfoId);
        }
        FormField form = formId != 0 ? dataStore.findTaskByValue(formId) : null;
        // Called after both lookups, once the helper is no longer needed.
        dataStore.reset();
        if (form != null) {
            // Settings stay null without a form, which getSettings passes on and showHelp guards
            // against.
            settings = new AppSettings(form.getFormMarkup());
        }
        PromptFont promptFont = settings != null ? settings.getPromptFont() : null;
        if (promptFont != null) {
            // The prompt size is in sp and converted to pixels with the display's scaled density:
            // 16 sp at a scaled density of 2 gives 32 px.
            float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, promptFont.getSize(), getResources().getDisplayMetrics());
            style = new FormStyle(new FormStyle.TextStyle(sizePx, promptFont.getStyle()));
        } else {
            // A style with no text style lets fragments fall back to their own prompt font.
            style = new FormStyle(null);
        }
    }

    /**
     * The fragment that enters the given widget, or null for a widget that has no entry screen.
     */
    private Fragment createFragment(Widget widget) {
        // The first instanceof that matches decides, so if one widget class extends another,
        // reordering these tests changes which fragment a widget gets.
        if (widget instanceof TextFieldWidget) return new TextFieldFragment();
        if (widget instanceof LanguageWidget) return new ChoiceListFragment3();
        if (widget instanceof ChoiceListWidget) {
            // The sub-type picks the screen: "grid_list" gives ChoiceSearchFragment, while a null
            // or unlisted sub-type falls through to ChoiceListFragment.
            String subType = ((ChoiceListWidget) widget).getSubType();
            if ("reference_list".equals(subType)) return new ReferenceSelectionFragment();
            if ("api_list".equals(subType)) return new ReferenceListFragment();
            if ("img_fixed_list".equals(subType)) return new ChoiceListFragment2();
            if ("grid_list".equals(subType)) return new ChoiceSearchFragment();
            return new ChoiceListFragment();
        }
        if (widget instanceof DatePickerWidget) return new DateTimePickerFragment();
        if (widget instanceof DatePickerWidget2) return new GroupHeaderWidgetFragment();
        if (widget instanceof TimestampWidget) return new TimeStampWidget();
        if (widget instanceof CounterWidget2) return new CounterWidgetFragment();
        if (widget instanceof StopwatchElement) return new StopwatchWidgetFragment();
        if (widget instanceof app.form.UniqueIdWidget) return new UniqueIdWidget();
        if (widget instanceof GeofenceWidget2) return new UniqueIdWidgetFragment();
        if (widget instanceof GeofenceWidget) return new GeofenceWidgetFragment();
        if (widget instanceof AutoNumberWidget) return new AutonumberWidgetFragment();
        if (widget instanceof ComputedValueWidget) return new ComputedValueWidgetFragment();
        if (widget instanceof SwitchElement) return new SwitchWidgetFragment();
        if (widget instanceof UrlWidget) return new HyperlinkWidgetFragment();
        if (widget instanceof StaticMediaWidget) return new StaticMediaFragment();
        if (widget instanceof ChildFormWidget) return new ChildRecordFragment();
        if (widget instanceof SubformElement) return new SubFormFragment();
        if (widget instanceof BarcodeWidget2) return new BarcodeWidgetFragment();
        if (widget instanceof BarcodeWidget) return new QrCodeScannerWidget();
        if (widget instanceof GpsWidget) return new GpsCaptureWidget();
        if (widget instanceof app.form.AudioCaptureWidget) return new AudioCaptureWidget();
        if (widget instanceof app.form.ImageCaptureWidget) return new ImageCaptureWidget();
        if (widget instanceof VideoCaptureWidget) return new VideoCaptureWidgetFragment();
        if (widget instanceof app.form.SignatureWidget) return new SignatureWidget();
        if (widget instanceof FileUploadWidget) return new DocumentWidgetFragment();
        if (widget instanceof DataExchangeWidget) return new DataExchangeWidgetFragment();
        // Null marks a widget with no entry screen; findShownWidget skips such widgets and
        // showWidget ends the entry on one.
        return null;
    }

    private void showWidget(int index) {
        Fragment fragment = createFragment(widgets.get(index));
        // Reached when a caller names a widget with no screen directly (the start position,
        // refreshWidget, onPositionChanged); the entry then ends as if done.
        if (fragment == null) {
            finishWith("done");
            return;
        }
        position = index;
        Bundle args = new Bundle();
        // The fragment reads the action, validation mode, its own index and inline-editing flag
        // from these arguments; the index is what it passes back to onValueChanged.
        args.putString("ACTION", action);
        args.putBoolean("com.axonator.args.SHOW_VALIDATIONS", showValidations);
        args.putInt("com.axonator.args.CURRENT_WIDGET_INDEX", index);
        args.putBoolean("com.axonator.args.ALLOW_INLINE_EDITING", allowInlineEditing);
        fragment.setArguments(args);
        // Each widget starts without a shown error, so done is enabled again until the new
        // fragment reports one.
        validationErrorShown = false;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContainerActTraverseWidgets, fragment, FRAGMENT_TAG)
                .commit();
        // Runs after position is set, because both buttons are computed relative to it.
        updateNavigation();
    }

    /**
     * From start, in steps of direction, the first visible widget that has an entry screen; -1 if
     * there is none.
     */
    private int findShownWidget(int start, int direction) {
        // The bounds check ends the loop at either end of the list: from position 0 the backward
        // search starts at -1, never enters the loop and returns -1.
        for (int i = start; i >= 0 && i < widgets.size(); i += direction) {
            Widget widget = widgets.get(i);
            // Builds a throwaway fragment only to learn whether the widget has a screen; the
            // instance is discarded.
            if (widget.isVisible() && createFragment(widget) != null) {
                return i;
            }
        }
        return -1;
    }

    private void updateNavigation() {
        previousButton.setEnabled(findShownWidget(position - 1, -1) != -1);
        nextButton.setEnabled(findShownWidget(position + 1, 1) != -1);
        // Done is blocked only in validation mode with an error shown; otherwise it stays enabled
        // even on an invalid widget.
        doneButton.setEnabled(!(showValidations && validationErrorShown));
    }

    /** Has the shown fragment report its value before the screen leaves it. */
    private void commitCurrentValue() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Only in modify mode, and only once the fragment has its view, does the fragment report
        // its value; in display mode leaving a widget stores nothing.
        if (fragment instanceof BaseWidgetFragment && isModifyAction() && fragment.getView() != null) {
            ((BaseWidgetFragment<?>) fragment).onValueChanged();
        }
    }

    private void moveTo(int index) {
        // -1 from findShownWidget means there is nowhere to go, so the current widget stays and
        // nothing is committed.
        if (index < 0) {
            return;
        }
        // Committing before the replace lets the leaving fragment report while it still has its
        // view.
        commitCurrentValue();
        showWidget(index);
    }

    /** Shows the next shown widget, as the "next" button does (a nested sub-form asks for it). */
    public void moveToNext() {
        moveTo(findShownWidget(position + 1, 1));
    }

    /** Shows the previous shown widget, as the "previous" button does. */
    public void moveToPrevious() {
        moveTo(findShownWidget(position - 1, -1));
    }

    /** Ends the entry with the "done" button: values are kept and the form list is shown. */
    public void onDone() {
        commitCurrentValue();
        finishWith("done");
    }

    public List<Widget> getWidgetList() {
        return widgets;
    }

    private void finishWith(String button) {
        if (widgetListManager != null) {
            // Undoes the registration from onCreate before the manager is placed back in the
            // registry for the caller to pick up.
            widgetListManager.removeWidgetUpcomingAction();
            ActionRegistry.getInstance().setWidgetListManager(widgetListManager);
        }
        Intent data = new Intent();
        data.putExtra("com.axonator.extras.CLICKED_BUTTON", button);
        data.putExtra("com.axonator.extras.CURRENT_ITEM_POSITION", position);
        data.putExtra("com.axonator.extras.isDraft", draft);
        data.putExtra("com.axonator.extras.CURRENT_AFO_ID", currentAfoId);
        data.putExtra("com.axonator.extras.EXTRA_IS_FORM_OBJECT_CHANGED", formObjectChanged);
        // Guarded because finishWith also runs from onCreate when position is out of range.
        Widget current = position >= 0 && position < widgets.size() ? widgets.get(position) : null;
        data.putExtra("com.axonator.extras.IS_BARCODE_OR_QR", current instanceof BarcodeWidget || current instanceof BarcodeWidget2);
        // -1 tells the caller there was no current widget.
        data.putExtra("com.axonator.extras.ITEM_TYPE", current != null ? current.getTypeNameResourceId(false) : -1);
        // The result is always OK; the caller tells the exits apart by CLICKED_BUTTON.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back still stores the shown widget's value before returning.
        commitCurrentValue();
        finishWith("back");
    }

    // WidgetValueListener

    @Override
    public void onValueChanged(String value, int widgetIndex) {
        // A report from an index outside the list is ignored.
        if (widgetIndex < 0 || widgetIndex >= widgets.size()) {
            return;
        }
        Widget widget = widgets.get(widgetIndex);
        String old = widget.getValue();
        widget.setValue(value);
        // Null and null count as unchanged; a null old value with any non-null new value, or any
        // unequal pair, counts as changed.
        boolean changed = old == null ? value != null : !old.equals(value);
        if (changed) {
            formObjectChanged = true;
        }
        if (widgetListManager != null) {
            // Dependents are recomputed before the change event is raised, so the script sees the
            // updated values. The language screen raises its widget's event itself.
            WidgetUtils.updateDependentWidgets(getReferenceId(), getReferenceCode(), true, widget, widgets, widgetListManager, showValidations);
            // The change script runs only on a real change, never for the language widget, and
            // only when a script is set; a service failure goes to the manager's handler instead
            // of being thrown.
            if (changed && !(widget instanceof LanguageWidget) && !AppUtils2.isBlank(widget.getOnValueChange())) {
                try {
                    widgetListManager.raiseEvent(widget.getOnValueChange());
                } catch (WidgetServiceException e) {
                    widgetListManager.handleWidgetServiceException(e);
                }
            }
            // Validation runs on every report, changed or not, so a fragment can refresh its error
            // state by reporting the same value.
            widgetListManager.notifyValidate(widget);
        }
    }

    // ReferenceHost

    @Override
    public String getRecordKey() {
        return getReferenceCode();
    }

    @Override
    public long getParentRecordId() {
        // Falls back to the extra's record id when no record was loaded.
        return record != null ? record.getSavedId() : currentAfoId;
    }

    @Override
    public long getReferenceId() {
        return formId;
    }

    @Override
    public String getReferenceCode() {
        return record != null ? record.getUniqueId() : "";
    }

    @Override
    public String getReferenceValue() {
        return getReferenceCode();
    }

    @Override
    public boolean isDraft() {
        return draft;
    }

    @Override
    public boolean isTracking() {
        return tracking;
    }

    @Override
    public long getFormId() {
        return formId;
    }

    @Override
    public long getCurrentTaskId() {
        return currentTaskId;
    }

    @Override
    public long getWorkflowInstanceId() {
        return workflowInstanceId;
    }

    @Override
    public long getCurrentAfoId() {
        return currentAfoId;
    }

    // FormCellListHandler

    @Override
    public List<Widget> getWidgets() {
        return widgets;
    }

    @Override
    public FormStyle getCurrentStyle() {
        return style;
    }

    @Override
    public WidgetEventListener getWidgetService() {
        return widgetListManager;
    }

    @Override
    public WidgetManager getWidgetManager() {
        return widgetListManager;
    }

    @Override
    public AppSettings getSettings() {
        return settings;
    }

    @Override
    public boolean showHelp() {
        // Help shows only when settings carry a help setting with a positive height.
        return settings != null && settings.getHelpSetting() != null && settings.getHelpSetting().getHeight() > 0;
    }

    @Override
    public void setHeaderVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    @Override
    public void refreshWidget(int index) {
        // Refreshing any other index does nothing, since only the shown widget has a fragment.
        if (index == position) {
            showWidget(position);
        }
    }

    @Override
    public void onPositionChanged(int index) {
        // The current value is committed first; a negative index is ignored by moveTo.
        moveTo(index);
    }

    @Override
    public boolean isModifyAction() {
        return "ACTION_MODIFY".equals(action);
    }

    // PanelView: the screen's navigation as the widget fragments and form scripts drive it.

    /** Label of the step back, or null on the first shown widget. */
    @Override
    public String getPanelTitle() {
        // Null on the first shown widget tells the caller there is no step back.
        return findShownWidget(position - 1, -1) != -1 ? getString(R.string.traverse_widgets_previous) : null;
    }

    /** Label of the step forward: "Next" while a widget follows, "Submit" on the last one. */
    @Override
    public String getSubtitle() {
        // "Submit" when no shown widget follows the current one.
        return findShownWidget(position + 1, 1) != -1 ? "Next" : "Submit";
    }

    /** Closes the entry and returns to the form list. */
    @Override
    public void dismissDialog() {
        onDone();
    }

    @Override
    public void setEnabledFlag(boolean enabledFlag) {
        // True marks a validation error on the shown widget; the buttons are recomputed at once.
        validationErrorShown = enabledFlag;
        updateNavigation();
    }

    /** Shows the current widget again. */
    @Override
    public void showPanel() {
        // Rebuilding the fragment also clears the validation flag through showWidget.
        navigationBar.setVisibility(View.VISIBLE);
        showWidget(position);
    }

    /** Leaves the entry asking the form to submit. */
    @Override
    public void hidePanel() {
        commitCurrentValue();
        // Commits first so the submitting form sees the last value.
        finishWith("submit");
    }

    @Override
    public void clearState() {
        // Brings back the navigation bar and recomputes the buttons without rebuilding the
        // fragment.
        navigationBar.setVisibility(View.VISIBLE);
        updateNavigation();
    }

    @Override
    public void setVisibleFlag(boolean visibleFlag) {
        navigationBar.setVisibility(visibleFlag ? View.VISIBLE : View.GONE);
    }

    /** Moves on to the next widget, or ends the entry after the last one. */
    @Override
    public void refreshView() {
        // After the last shown widget the entry ends as done, with the current value committed.
        int next = findShownWidget(position + 1, 1);
        if (next != -1) {
            moveTo(next);
        } else {
            onDone();
        }
    }
}
