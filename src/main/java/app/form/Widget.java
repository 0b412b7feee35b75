/*
 * Models one form element: it is built from a JSON definition, holds its display settings and
 * several dependency sets, and runs form scripts through the shared FormScriptEvaluator. The
 * scripts read from the form metadata cache and the form value store that CacheProvider supplies.
 * evaluateResult checks validity, evaluateConditions and computeValue decide visibility, and
 * updateDependents pushes a change on to computed fields and to visibility-linked fields, writing
 * results into the shared ElementState. widgetId and formId should be set with setWidgetId and
 * setFormId before any evaluation, because they key every cache lookup and every value-store read
 * and write. Several resource and representation getters throw in this base class.
 */
package app.form;

import android.content.Context;

import app.forms.CacheProvider;
import app.forms.FormScriptEvaluator;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.locale.LocalizedSetting;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation.StatusResult;
import app.validation2.RequiredValidator;
import app.widget3.WidgetValidationListener;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Serializable, but localizedSetting is transient and so is not carried through serialization.
 * After deserialization, getPromptText falls back to the raw prompt until initPromptText runs
 * again.
 */
public class Widget implements Serializable, LocalizedSetting.LocaleView {
    /**
     * Entity id passed to the script evaluator and used as the first key of every PropertyCache
     * lookup. It stays 0 until setWidgetId is called.
     */
    protected long widgetId;

    /**
     * Record id handed to the evaluator, and the first key of every ElementState visibility and
     * value read or write.
     */
    protected String formId;

    /**
     * Event script strings taken from the JSON "on_*" keys. Each is an empty string when its key
     * is absent.
     */
    private String onValueChange;
    private String onApiSuccess;
    private String onApiError;

    public void setLayout(CounterHolder layout) {
        this.layout = layout;
    }

    public float getPromptTextSize() {
        return promptTextSize;
    }

    /**
     * Built by initPromptText and null until then. getPromptText checks for null before using it.
     */
    protected transient LocalizedSetting localizedSetting;
    private CounterHolder layout;
    /**
     * Normalised to "medium" when blank. The three float sizes below are resolved from it in
     * setFontSize.
     */
    private String fontSize;
    private float promptTextSize;
    private float valueTextSize;
    private float unitTextSize;

    private String type;
    private String guid;
    private String identifier;
    private String parentGuid;
    private String customId;
    private String datetime;
    private String subType;
    private String mainType;
    private String prompt;
    private String placeHolder;
    private String placeHolderReadonly;
    private String helpText;
    private String required;
    private boolean searchable;
    private String encrypt;
    private String value;
    private String conditionsJs;
    private String conditions;
    protected String validityConditionsJs;
    protected String invalidityMsg;
    private String markup;
    private String mode;
    private String displayMode;
    private String unique;
    private boolean hidden = false;
    private int indent = 0;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean repopulate = false;
    private boolean expandHelp = false;
    private boolean saveable = true;
    private boolean autoAdvance = false;

    /**
     * Every key is read with opt* calls, so a missing key gives a default instead of throwing.
     * Flag keys compare against "1" or 1 with a fallback of "2" or 2, so an absent flag reads as
     * false. For example, "searchable":"1" gives true, and a missing "searchable" falls back to
     * "2" and gives false.
     */
    public Widget(JSONObject obj) {
        try {
            // setValue runs first and already passes this partly built widget to
            // AppUtils.setWidgetLastUpdated.
            setValue(obj.optString("value"));
            setType(obj.optString("type"));
            setIdentifier(obj.optString("identifier"));
            setCustomId(obj.optString("custom_id", ""));
            setSubType(obj.optString("sub_type"));
            setMainType(obj.optString("main_type"));
            setPrompt(obj.optString("prompt"));
            setHelpText(obj.optString("help_text"));
            setRequired(obj.optString("required"));
            setSearchable(obj.optString("searchable", "2").equals("1"));
            setEncrypt(obj.optString("encrypt"));
            setConditionsJs(obj.optString("conditions_js"));
            setConditions(obj.optString("conditions"));
            setValidityConditionsJs(obj.optString("validity_conditions_js"));
            setInvalidityMsg(obj.optString("invalidity_msg"));
            setVisible(obj.optBoolean("visible", true));
            setMarkup(obj.optString("markup", ""));
            setMode(obj.optString("mode", ""));
            // The fallback "editable" is anything other than "readonly", so isEditable returns
            // true for it.
            setDisplayMode(obj.optString("display_mode", "editable"));
            setUnique(obj.optString("unique", ""));
            setHidden(obj.optString("hidden", "2").equals("1"));
            setOnValueChange(obj.optString("on_value_change", ""));
            setOnApiSuccess(obj.optString("on_api_success", ""));
            setOnApiError(obj.optString("on_api_error", ""));
            setExpandHelp(obj.optInt("expand_help", 2) == 1);
            setIndent(obj.optInt("indent", 0));

            setRepopulate(obj.optInt("repopulate", 2) == 1);
            setPlaceHolder(obj.optString("place_holder", ""));
            setPlaceHolderReadonly(obj.optString("place_holder_readonly", ""));
            // setFontSize looks up dimension resources through the context returned by
            // Axonator.getContext().
            setFontSize(obj.optString("font_size", ""));
            setGuid(obj.optString("guid", ""));
            setParentGuid(obj.optString("parent_guid", ""));
            setDatetime(obj.optString("datetime", ""));
            setAutoAdvance(obj.optBoolean("auto_advance", false));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the cached type and subtype of the given element. It returns true only for type
     * "textbox-widget" combined with subtype "numeric" or "decimal".
     */
    private boolean isNumericTextBox(PropertyCache metaSource, String identifier) {
        String type = metaSource.getType(widgetId, identifier);
        String subtype = metaSource.getSubtype(widgetId, identifier);
        switch (type) {
            case "textbox-widget":
                if (isNumericType(subtype)) {
                    return true;
                }

                break;
        }

        return false;
    }

    /**
     * Runs the converter (RequiredValidator by default) on this widget. The result is stored
     * before the listener is notified, so the listener can read it through getValidationResult.
     */
    public ElementInfo validate() {
        setValidationResult(converter.convert(this));

        if (validationListener != null) {
            validationListener.notifyValidate(this);
        }

        return validationResult;
    }

    /**
     * Every value assignment, including the one in the constructor, also records a last-updated
     * mark through AppUtils.
     */
    public void setValue(String value) {
        this.value = value;

        AppUtils.setWidgetLastUpdated(this);
    }

    private ElementInfo validationResult;
    private WidgetValidationListener validationListener;
    /**
     * The visibility selections are the element ids that updateDependents re-evaluates, and its
     * options are the dependency set that computeValue passes to the evaluator.
     */
    protected OptionSelection visibilityDependents = new OptionSelection();
    protected OptionSelection computeDependents = new OptionSelection();
    protected OptionSelection validityDependents = new OptionSelection();
    /**
     * addGroupMember adds to its selections and addGroupExclusion adds to its options.
     */
    protected OptionSelection groupMembers = new OptionSelection();
    /**
     * Collects the ids that updateDependents forced hidden, until clearHiddenDependents empties
     * it.
     */
    protected OptionSelection hiddenDependents = new OptionSelection();

    protected Converter converter = new RequiredValidator();

    /**
     * The raw string is stored, then replaced by "medium" if blank, so the switch below always
     * runs. "large" and "small" pick their own dimension triples, and any other string, such as
     * "huge", takes the medium default branch. getDimension returns pixel values.
     */
    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;

        float textSizePrompt;
        float textSizeValue;
        float textSizeUnit;

        if (AppUtils2.isBlank(fontSize)) {
            this.fontSize = "medium";
        }

        if (!AppUtils2.isBlank(this.fontSize)) {
            Context context = Axonator.getContext();

            switch (this.fontSize) {
                case "large": {
                    textSizePrompt = context.getResources().getDimension(R.dimen.text_size_large_prompt);
                    textSizeValue = context.getResources().getDimension(R.dimen.text_size_large_value);
                    textSizeUnit = context.getResources().getDimension(R.dimen.text_size_large_unit);
                    break;
                }

                case "medium":
                default: {
                    textSizePrompt = context.getResources().getDimension(R.dimen.text_size_medium_prompt);
                    textSizeValue = context.getResources().getDimension(R.dimen.text_size_medium_value);
                    textSizeUnit = context.getResources().getDimension(R.dimen.text_size_medium_unit);
                    break;
                }

                case "small": {
                    textSizePrompt = context.getResources().getDimension(R.dimen.text_size_small_prompt);
                    textSizeValue = context.getResources().getDimension(R.dimen.text_size_small_value);
                    textSizeUnit = context.getResources().getDimension(R.dimen.text_size_small_unit);
                    break;
                }
            }

            setPromptTextSize(textSizePrompt);
            setValueTextSize(textSizeValue);
            setUnitTextSize(textSizeUnit);
        }
    }

    /**
     * Reads the validity script from the form metadata cache, not from the validityConditionsJs
     * field. A blank script means valid (status 1). Otherwise the script runs as "var value =
     * <script>" with validityDependents' options as dependencies. A null or false result gives
     * status 0 and attaches invalidityMsg. The cache is freed on both return paths once it is no
     * longer needed.
     */
    public StatusResult evaluateResult() {
        StatusResult statusResult = new StatusResult();

        // query validity js for current widget and compose validity js with value
        PropertyCache metaSource = CacheProvider.getFormCache();
        String validityJs = metaSource.getValidityJs(widgetId, getIdentifier());

        if (AppUtils2.isBlank(validityJs)) {
            metaSource.free();
            statusResult.status = 1;
            return statusResult;
        }

        Set<String> deps = validityDependents.getOptions();

        // The evaluator is a shared instance, so every context setter is applied again here before
        // evaluate rather than relying on an earlier caller's settings.
        FormScriptEvaluator fse = FormScriptEvaluator.getInstance();
        fse.setEntityId(widgetId);
        fse.setFormId(getIdentifier());
        fse.setFieldMetaSource(metaSource);
        fse.setRecordId(formId);
        fse.setValueStore(CacheProvider.getFormObjectCache());

        final String js = "var value = " + validityJs;

        final Object result = fse.evaluate(js, deps);
        metaSource.free();

        statusResult.status = 1;

        // A null result counts as invalid, the same as false.
        if (result == null || !(boolean) result) {
            statusResult.status = 0;
            statusResult.message = getInvalidityMsg();
        }

        return statusResult;
    }

    /**
     * Evaluates the visibility script stored for the element identifier, with the dependencies
     * listed for it in the cache. The evaluator's form id is set to that target element, not to
     * this widget. A null result returns invert. updateDependents passes false for direct
     * dependents and true for group members, so a group member whose script yields nothing stays
     * visible.
     */
    public boolean evaluateConditions(PropertyCache metaSource, ElementState valueStore, String identifier, boolean invert) {
        String js = metaSource.getVisibilityJs(widgetId, identifier);

        FormScriptEvaluator fse = FormScriptEvaluator.getInstance();
        fse.setEntityId(widgetId);
        fse.setRecordId(formId);
        fse.setFormId(identifier);
        fse.setValueStore(valueStore);
        fse.setFieldMetaSource(metaSource);

        final String fullJS = "var value = " + js;

        Set<String> deps = new HashSet<>(Arrays.asList(metaSource.getVisibilityDeps(widgetId, identifier)));

        final Object result = fse.evaluate(fullJS, deps);

        final boolean visible;
        if (result == null) {
            visible = invert;
        } else {
            visible = (boolean) result;
        }

        return visible;
    }

    /**
     * Equality is by identifier alone, which matches hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Widget) {
            Widget w = (Widget) o;
            return identifier.equals(w.getIdentifier());
        }

        return false;
    }

    /**
     * Uses the localized title when there is one and it is non-empty. Otherwise it uses the plain
     * prompt.
     */
    public String getPromptText() {
        String localized = localizedSetting == null ? "" : localizedSetting.getLocalizedTitle();
        return localized.equals("") ? prompt : localized;
    }

    /**
     * Only the exact string "1" makes the widget required. A null value or any other value does
     * not.
     */
    public boolean isRequired() {
        return "1".equals(required);
    }

    /**
     * Builds the localisation helper from the plain and multilingual prompt and help text, with
     * this widget as its LocaleView. setTitle and setDescription route into prompt and help text.
     */
    public void initPromptText(JSONObject obj) {
        localizedSetting = new LocalizedSetting<>(
                obj.optString("prompt"),
                obj.optJSONObject("prompt_ml"),
                obj.optString("help_text"),
                obj.optJSONObject("help_text_ml"),
                this);
    }

    /**
     * Works in two phases in this order: first it recomputes computed-value fields, then it
     * re-evaluates visibility. Visibility scripts can therefore see the values just computed.
     */
    public void updateDependents() {
        // evaluate values of all compute dependents
        if (computeDependents.getSelections().size() > 0) {
            final PropertyCache metaSource = CacheProvider.getFormCache();
            final ElementState valueStore = CacheProvider.getFormObjectCache();

            Iterator<String> iterator = computeDependents.getSelections().iterator();
            while (iterator.hasNext()) {
                String elementId = iterator.next();
                // Only dependents whose cached type is "computedvalue-widget" are evaluated. A
                // non-null result is stored as its toString() in the value store. A null result
                // leaves the old value.
                if ("computedvalue-widget".equals(metaSource.getType(widgetId, elementId))) {
                    final String js = metaSource.getComputeJs(widgetId, elementId);

                    FormScriptEvaluator fse = FormScriptEvaluator.getInstance();
                    fse.setEntityId(widgetId);
                    fse.setFormId(elementId);
                    fse.setRecordId(formId);
                    fse.setFieldMetaSource(metaSource);
                    fse.setValueStore(valueStore);

                    Set<String> deps = new HashSet<>(Arrays.asList(metaSource.getComputeDeps(widgetId, elementId)));
                    final Object result = fse.evaluateWithDateFormat(js, deps);
                    if (result != null) {
                        valueStore.setValue(formId, elementId, result.toString());
                    }
                }
            }
        } else {
            // With no compute dependents, the widget recomputes itself, but only if its own cached
            // type is "computedvalue-widget".
            System.out.println("No compute js found: " + getIdentifier());
            PropertyCache metaSource = CacheProvider.getFormCache();
            ElementState valueStore = CacheProvider.getFormObjectCache();

            computeDependents.getSelections();
            String elementId = getIdentifier();
            if ("computedvalue-widget".equals(metaSource.getType(widgetId, elementId))) {
                String js = metaSource.getComputeJs(widgetId, elementId);

                FormScriptEvaluator fse = FormScriptEvaluator.getInstance();
                fse.setEntityId(widgetId);
                fse.setFormId(elementId);
                fse.setRecordId(formId);
                fse.setFieldMetaSource(metaSource);
                fse.setValueStore(valueStore);

                Set<String> deps = new HashSet<>(Arrays.asList(metaSource.getComputeDeps(widgetId, elementId)));
                Object result = fse.evaluateWithDateFormat(js, deps);
                if (result != null) {
                    valueStore.setValue(formId, elementId, result.toString());
                }
            }
        }

        System.out.println("VisibilityDependentSet found: " + getIdentifier() + " " + visibilityDependents.getSelections().size());
        // evaluate visibility of all visibility dependents
        if (visibilityDependents.getSelections().size() > 0) {
            PropertyCache metaSource = CacheProvider.getFormCache();

            ElementState valueStore = CacheProvider.getFormObjectCache();

            Set<String> selection = visibilityDependents.getSelections();
            if (selection != null) {
                final Iterator<String> iterator = selection.iterator();

                while (iterator.hasNext()) {
                    String elementId = iterator.next();
                    // Read before setVisible below so that a change from visible to hidden can be
                    // detected afterwards.
                    boolean lastVisible = valueStore.isVisible(formId, elementId);
                    boolean selfVisible = valueStore.isVisible(formId, getIdentifier());

                    //evaluate widget's visibility according to dependant field.
                    Boolean visible;

                    // A dependent is forced hidden without running its script only when this
                    // widget is itself hidden and is a numeric or decimal textbox. If this widget
                    // is hidden but is, say, a plain text textbox, the dependent's script still
                    // runs.
                    if (selfVisible || !isNumericTextBox(metaSource, getIdentifier())) {
                        visible = evaluateConditions(metaSource, valueStore, elementId, false);
                    } else {
                        visible = false;
                    }

                    valueStore.setVisible(formId, elementId, visible);

                    String type = metaSource.getType(widgetId, elementId);
                    System.out.println("VisibilityDependentSet found indent: " + elementId + " " + visible + " " + lastVisible + " " + selfVisible);

                    // A hidden dependent loses its value. A textbox falls back to its non-blank
                    // default, or to "", and every other type is set to "". The id is also
                    // recorded in hiddenDependents.
                    if (!visible) {
                        // textbox gets its default value, other widgets are cleared.
                        if ("textbox-widget".equals(type)) {
                            String defaultValue = metaSource.getDefaultValue(widgetId, elementId);
                            if (!AppUtils2.isBlank(defaultValue)) {
                                valueStore.setValue(formId, elementId, defaultValue);
                            } else {
                                valueStore.setValue(formId, elementId, "");
                            }
                        } else {
                            valueStore.setValue(formId, elementId, "");
                        }

                        System.out.println("VisibilityDependentSet found: value " + valueStore.getValue(formId, elementId));

                        // remember as hidden dependent
                        addHiddenDependent(elementId);

                        // Only on a change from visible to hidden, the dependent's own visibility
                        // dependents are hidden and reset in the same way. This goes one level
                        // down and does not recurse further.
                        if (lastVisible != visible) {
                            // hide and clear the visibility dependents of this dependent.
                            OptionSelection visDependentOfDependent = metaSource.getVisibilityDepsBundle(widgetId, elementId);
                            Set<String> sub = visDependentOfDependent.getSelections();

                            System.out.println("VisibilityDependentSetOfDependent found: " + sub.size());

                            for (String s : sub) {
                                valueStore.setVisible(formId, s, visible);

                                // textbox gets its default value, other widgets are cleared.
                                if ("textbox-widget".equals(metaSource.getType(widgetId, s))) {
                                    String defaultValue = metaSource.getDefaultValue(widgetId, s);
                                    if (!AppUtils2.isBlank(defaultValue)) {
                                        valueStore.setValue(formId, s, defaultValue);
                                    } else {
                                        valueStore.setValue(formId, s, "");
                                    }
                                } else {
                                    valueStore.setValue(formId, s, "");
                                }


                                System.out.println("VisibilityDependentSetOfDependent found: " + s + " " + valueStore.isVisible(formId, s));

                                // remember as hidden dependent
                                addHiddenDependent(s);
                            }
                        }
                    }

                    //evaluate the visibility of widget in group accordingly.
                    if ("groupheader-widget".equals(type)) {
                        // For a group header dependent, each member can be visible only if the
                        // header is visible. Its own conditions must then also hold, where a null
                        // script result counts as true because invert is passed. Nested headers
                        // and ordinary members follow the same rule.
                        String[] members = metaSource.getHeaderElements(widgetId, elementId);

                        for (String m : members) {
                            if ("groupheader-widget".equals(metaSource.getType(widgetId, m))) {
                                valueStore.setVisible(formId, m, visible && evaluateConditions(metaSource, valueStore, m, true));
                            } else {
                                // This only unboxes the Boolean visible, so that the member check
                                // can be short-circuited when the header is hidden.
                                boolean containerVisible = Boolean.parseBoolean(visible.toString());
                                if (containerVisible) {
                                    containerVisible = evaluateConditions(metaSource, valueStore, m, true);
                                }

                                valueStore.setVisible(formId, m, containerVisible);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets this widget's own visibility from the conditionsJs field. A blank script returns
     * without changes. A null result leaves the stored visibility as it was. The dependencies come
     * from visibilityDependents' options. The value store is freed at the end.
     */
    public void computeValue() {

        if (AppUtils2.isBlank(getConditionsJs())) {
            return;
        }

        Set<String> deps = visibilityDependents.getOptions();

        ElementState valueStore = CacheProvider.getFormObjectCache();

        FormScriptEvaluator fse = FormScriptEvaluator.getInstance();
        fse.setEntityId(widgetId);
        fse.setRecordId(formId);
        fse.setFieldMetaSource(CacheProvider.getFormCache());
        fse.setValueStore(valueStore);
        fse.setFormId(getIdentifier());

        final String js = "var value = " + getConditionsJs();
        final Object result = fse.evaluate(js, deps);

        if (result != null) {
            valueStore.setVisible(formId, getIdentifier(), (Boolean)result);
        }

        valueStore.free();
    }

    public Widget() {}

    /**
     * True only for "numeric" and "decimal".
     */
    private boolean isNumericType(String type) {
        switch (type) {
            case "numeric":
            case "decimal":
                return true;
        }

        return false;
    }

    /**
     * The base implementation throws IllegalArgumentException, so calling this on a plain Widget
     * fails.
     */
    public int getPromptResourceId() {
        throw new IllegalArgumentException("String resource of prompt Widget must be specified if widget value can be modified");
    }

    public void setVisibilityDependents(OptionSelection visibilityDependents) {
        this.visibilityDependents = visibilityDependents;
    }

    public int getIndent() {
        return indent;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void setVisible(boolean enabled) {
        this.enabled = enabled;
    }

    public String getInvalidityMsg() {
        return invalidityMsg;
    }

    public void setSaveable(boolean savable) {
        this.saveable = savable;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setValidationListener(WidgetValidationListener lsnr) {
        validationListener = lsnr;
    }

    public String getMainType() {
        return mainType;
    }

    public void setComputeDependents(OptionSelection computeDependents) {
        this.computeDependents = computeDependents;
    }

    /**
     * The base implementation throws IllegalArgumentException for a plain Widget.
     */
    public int getTypeNameResourceId(boolean isInsert) {
        throw new IllegalArgumentException("Type of Widget must be specified");
    }

    public String getMarkup() {
        return markup;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getMode() {
        return mode;
    }

    public void setConditionsJs(String conditionsJs) {
        this.conditionsJs = conditionsJs;
    }

    public String getOnValueChange() {
        return onValueChange;
    }

    public OptionSelection getGroupMembers() {
        return groupMembers;
    }

    /**
     * Returns the parent guid read from "parent_guid" in the JSON.
     */
    public String onAddNewReference() {
        return parentGuid;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public String getPlaceHolderReadonly() {
        return placeHolderReadonly;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * Writes the visible flag, which isVisible returns.
     */
    public void setShown(boolean shown) {
        this.visible = shown;
    }

    /**
     * LocaleView callback. A localized title replaces the prompt.
     */
    @Override
    public void setTitle(String title) {
        setPrompt(title);
    }

    public String getRequired() {
        return required;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setUnitTextSize(float unitTextSize) {
        this.unitTextSize = unitTextSize;
    }

    public String getSubType() {
        return subType;
    }

    public void setPromptTextSize(float promptTextSize) {
        this.promptTextSize = promptTextSize;
    }

    public String getType() {
        return type;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public String getUnique() {
        return unique;
    }

    public void setExpandHelp(boolean expandHelp) {
        this.expandHelp = expandHelp;
    }

    public ElementInfo getValidationResult() {
        return validationResult;
    }

    public boolean isAutoAdvance() {
        return autoAdvance;
    }

    public void setWidgetId(long widgetId) {
        this.widgetId = widgetId;
    }

    public OptionSelection getValidityDependents() {
        return validityDependents;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OptionSelection getHiddenDependents() {
        return hiddenDependents;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Adds to the selections of groupMembers. addGroupExclusion adds to its options instead.
     */
    public void addGroupMember(String member) {
        groupMembers.getSelections().add(member);
    }

    public OptionSelection getVisibilityDependents() {
        return visibilityDependents;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void addGroupExclusion(String exclode) {
        groupMembers.getOptions().add(exclode);
    }

    public boolean isSaveable() {
        return saveable;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * hiddenDependents' selections are a Set, so adding the same id twice keeps one entry.
     */
    public void addHiddenDependent(String identifier) {
        hiddenDependents.getSelections().add(identifier);
    }

    public CounterHolder getLayout() {
        return this.layout;
    }


    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The base implementation throws IllegalArgumentException for a plain Widget.
     */
    public int getIconResourceId() {
        throw new IllegalArgumentException("Icon of Widget must be specified");
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setInvalidityMsg(String invalidityMsg) {
        this.invalidityMsg = invalidityMsg;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    /**
     * Empties the ids collected by updateDependents so that the next pass starts fresh.
     */
    public void clearHiddenDependents() {
        hiddenDependents.getSelections().clear();
    }

    /**
     * Emptiness is judged by AppUtils.isEmptyString on the current value.
     */
    public boolean isValueEmpty() {
        if (AppUtils.isEmptyString(getValue())) {
            return true;
        }

        return false;
    }

    public void setMainType(String mainType) {
        this.mainType = mainType;
    }

    public OptionSelection getComputeDependents() {
        return computeDependents;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    @Override
    public int hashCode() {
        // Hashes the identifier alone, consistent with equals.
        return identifier.hashCode();
    }

    public String getConditionsJs() {
        return conditionsJs;
    }

    public boolean isExpandHelp() {
        return expandHelp;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getValue() {
        return value;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setOnApiError(String onApiError) {
        this.onApiError = onApiError;
    }

    public String getCustomId() {
        return customId;
    }

    public void setOnApiSuccess(String onApiSuccess) {
        this.onApiSuccess = onApiSuccess;
    }

    public void setOnValueChange(String onValueChange) {
        this.onValueChange = onValueChange;
    }

    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    /**
     * The base version ignores isNewRecord and returns the stored value.
     */
    public String getValueOrDefault(boolean isNewRecord) {
        return this.value;
    }

    @Override
    public String getLanguageCode() {
        return formId;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    /**
     * LocaleView callback. A localized description replaces the help text.
     */
    @Override
    public void setDescription(String description) {
        setHelpText(description);
    }

    /**
     * The only resource getter here that returns a value instead of throwing.
     */
    public int getNoDataTextResourceId() {
        return R.string.widget_no_data_available_text;
    }

    public boolean isRepopulate() {
        return repopulate;
    }

    public void setPlaceHolderReadonly(String placeHolderReadonly) {
        this.placeHolderReadonly = placeHolderReadonly;
    }

    public String getConditions() {
        return displayMode;
    }

    /**
     * False only in the "readonly" display mode; a missing mode reads as "editable".
     */
    public boolean isEditable() {
        return !"readonly".equals(displayMode);
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setRepopulate(boolean repopulate) {
        this.repopulate = repopulate;
    }

    public float getUnitTextSize() {
        return unitTextSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /**
     * Empty hook in the base class. It receives the value store and metadata cache.
     */
    public void onPrepare(ElementState elementState, PropertyCache cache) {
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public long getWidgetId() {
        return widgetId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getForm() {
        return formId;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    public String getGuid() {
        return guid;
    }

    public void setValidationResult(ElementInfo validationResult) {
        this.validationResult = validationResult;
    }

    /**
     * The base implementation throws IllegalArgumentException for a plain Widget.
     */
    public String getSavedIds() {
        throw new IllegalArgumentException("HTML string representation must be specified");
    }

    public void setValidityDependents(OptionSelection validityDependents) {
        this.validityDependents = validityDependents;
    }

    public String getHelpText() {
        return helpText;
    }

    /**
     * Needs initPromptText to have run first, because it calls localizedSetting directly without a
     * null check.
     */
    public void refreshText() {
        localizedSetting.apply();
    }

    public void setValidityConditionsJs(String validityConditionsJs) {
        this.validityConditionsJs = validityConditionsJs;
    }

    public String getIdentifier() {
        return identifier;
    }

}
