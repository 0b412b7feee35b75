/*
 * Builds the real widget list for a seven-field form through the app's own storage and form cache,
 * then sets values and reads the ElementInfo from validate(). In the assertions, kind 0 is an
 * error, 1 a pass and 2 out of spec. height gives a numeric breach's direction: 1 above, -1 below,
 * and 2 past the hard maximum. width holds -1 for too many children and otherwise the list
 * position of the failing entry. A few standalone widgets cover date ranges, a lone maximum and a
 * reference to an absent form.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.DataStore;
import app.form.TextFieldWidget;
import app.form.Widget;
import app.forms.CacheProvider;
import app.forms.FormCacher;
import app.jobs.ElementState;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.util.WidgetFactory;

/** Widget.validate() through the converters each widget type installs, on a form built as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class FieldValidationTest {

    /**
     * Serves both as the form id and as the ref field's reference_form, so the reference list
     * points back at this same form.
     */
    static final int FORM_ID = 601;
    static final String RECORD = "rec-601";
    /**
     * Seven fields: required text; numeric temp with a hard range of 0..100 and spec limits of
     * 20..80; decimal ratio 0..1; depth checked by a script against temp; a required fixed choice
     * list; a reference list to this form; and child records of form 602 limited to 1..2.
     */
    static final String MARKUP = "["
            + "{\"type\":\"textbox-widget\",\"identifier\":\"name\",\"prompt\":\"Name\",\"input_type\":\"text\",\"required\":\"1\"},"
            + "{\"type\":\"textbox-widget\",\"identifier\":\"temp\",\"prompt\":\"Temp\",\"input_type\":\"numeric\","
            + "\"min_number\":\"0\",\"max_number\":\"100\",\"low_limit\":\"20\",\"high_limit\":\"80\"},"
            + "{\"type\":\"textbox-widget\",\"identifier\":\"ratio\",\"prompt\":\"Ratio\",\"input_type\":\"decimal\","
            + "\"min_number\":\"0\",\"max_number\":\"1\"},"
            + "{\"type\":\"textbox-widget\",\"identifier\":\"depth\",\"prompt\":\"Depth\",\"input_type\":\"numeric\","
            + "\"validity_conditions_js\":\"depth < temp\",\"invalidity_msg\":\"Deeper than temp\"},"
            + "{\"type\":\"choicelist-widget\",\"identifier\":\"pick\",\"prompt\":\"Pick\",\"sub_type\":\"fixed_list\",\"required\":\"1\"},"
            + "{\"type\":\"choicelist-widget\",\"identifier\":\"ref\",\"prompt\":\"Linked\",\"sub_type\":\"reference_list\","
            + "\"reference_form\":" + FORM_ID + "},"
            + "{\"type\":\"childrecords-widget\",\"identifier\":\"kids\",\"prompt\":\"Items\",\"child_form\":602,"
            + "\"minimum\":1,\"maximum\":2}"
            + "]";

    /**
     * Child form 602 has one required serial field, so a child whose serial is empty is
     * incomplete.
     */
    static final String CHILD_MARKUP = "[{\"type\":\"textbox-widget\",\"identifier\":\"serial\",\"prompt\":\"Serial\","
            + "\"input_type\":\"text\",\"required\":\"1\"}]";

    /**
     * The stored check guards insertApp and both form saves, so a database that already holds form
     * 601 gets nothing inserted twice. ds.reset() runs either way, between the app insert and the
     * form saves.
     */
    private static WidgetListManagerImp open() throws Throwable {
        JSONObject form = new JSONObject().put("fid", FORM_ID).put("fn", "Check").put("ft", "A").put("faid", 78)
                .put("ff", MARKUP);
        FormField field = new FormField(form);
        DataStore ds = new DataStore(RuntimeEnvironment.getApplication());
        ds.useHelper();
        boolean stored = ds.findTaskByValue(FORM_ID) != null;
        if (!stored) {
            ds.insertApp(new FormSummary(new JSONObject("{\"a\":78,\"n\":\"Checks\",\"v\":\"1\",\"desc\":\"\","
                    + "\"i\":\"\",\"o\":\"me\",\"vu\":\"\"}")));
        }
        ds.reset();
        if (!stored) {
            field.save(RuntimeEnvironment.getApplication());
            new FormField(new JSONObject().put("fid", 602).put("fn", "Item").put("ft", "A").put("faid", 78)
                    .put("ff", CHILD_MARKUP)).save(RuntimeEnvironment.getApplication());
        }
        // The parsed form is cached before the manager is built for record rec-601 with no parent.
        FormCacher.cacheForm(field);
        return WidgetFactory.buildWidgetListManager(new JSONArray(MARKUP), FORM_ID, RECORD, false, null);
    }

    /**
     * Writes the value to the widget and to the form object cache for the record, then validates.
     * The depth test seeds temp only in that cache, so the script's other values are expected to
     * come from there.
     */
    private static ElementInfo validate(WidgetListManagerImp m, String id, String value) {
        Widget w = m.getWidgetIdentifierMap().get(id);
        w.setValue(value);
        CacheProvider.getFormObjectCache().setValue(RECORD, id, value);
        return w.validate();
    }

    @Test
    public void requiredFieldFailsWhenBlankAndManagerTracksIt() throws Throwable {
        WidgetListManagerImp m = open();

        // A blank required field gives kind 0 with the required-text message, and the manager adds
        // its identifier to the invalid set. Validating Ann then empties that set.
        ElementInfo blank = validate(m, "name", "");
        assertEquals(0, blank.kind);
        assertEquals(RuntimeEnvironment.getApplication().getString(
                com.zalretix.digitalclipboard.R.string.this_field_is_required_text), blank.name);
        assertTrue(m.getInvalidWidgetIdentifierMap().contains("name"));

        assertEquals(1, validate(m, "name", "Ann").kind);
        assertTrue(m.getInvalidWidgetIdentifierMap().isEmpty());

        // A choice list uses the text-required converter: no selected entry fails.
        assertEquals(0, validate(m, "pick", "").kind);
    }

    @Test
    public void numericLimitsGiveErrorOrOutOfSpecWithDirection() throws Throwable {
        WidgetListManagerImp m = open();
        TextFieldWidget temp = (TextFieldWidget) m.getWidgetIdentifierMap().get("temp");

        // 150 is beyond max_number 100, so it is an error with height 2.
        ElementInfo tooHigh = validate(m, "temp", "150");
        assertEquals(0, tooHigh.kind);
        assertEquals(2, tooHigh.height);

        // 90 is inside 0..100 but over high_limit 80: out of spec with height 1, flag fail and
        // type above.
        ElementInfo above = validate(m, "temp", "90");
        assertEquals(2, above.kind);
        assertEquals(1, above.height);
        assertEquals("fail", temp.getFailureFlag());
        assertEquals("above", temp.getFailureType());

        // 10 is under low_limit 20: out of spec with height -1 and type below.
        ElementInfo below = validate(m, "temp", "10");
        assertEquals(2, below.kind);
        assertEquals(-1, below.height);
        assertEquals("below", temp.getFailureType());

        // 50 lies within 20..80: a pass with flag pass and type within.
        assertEquals(1, validate(m, "temp", "50").kind);
        assertEquals("pass", temp.getFailureFlag());
        assertEquals("within", temp.getFailureType());

        // A fraction in a numeric field is an error.
        assertEquals(0, validate(m, "temp", "3.5").kind);
    }

    @Test
    public void decimalFieldRejectsTrailingDotAndOutOfRange() throws Throwable {
        WidgetListManagerImp m = open();
        // 0. fails on its trailing dot, 1.5 exceeds max 1, and 0.25 passes.
        assertEquals(0, validate(m, "ratio", "0.").kind);
        assertEquals(0, validate(m, "ratio", "1.5").kind);
        assertEquals(1, validate(m, "ratio", "0.25").kind);
    }

    @Test
    public void validityScriptFailureCarriesInvalidityMessage() throws Throwable {
        WidgetListManagerImp m = open();
        // temp is set in the cache only, so depth's script compares against 50. 60 fails with the
        // invalidity message and 40 passes.
        CacheProvider.getFormObjectCache().setValue(RECORD, "temp", "50");

        ElementInfo bad = validate(m, "depth", "60");
        assertEquals(0, bad.kind);
        assertEquals("Deeper than temp", bad.name);

        assertEquals(1, validate(m, "depth", "40").kind);
    }

    @Test
    public void referenceToARecordStillInDraftIsRejectedWithItsIndex() throws Throwable {
        WidgetListManagerImp m = open();
        // Saves a DRAFT record d-601 of this form; s-601 is not saved anywhere in the test.
        FormRecord draft = new FormRecord();
        draft.setFormId(FORM_ID);
        draft.setUniqueId("d-601");
        draft.setSaveState("DRAFT");
        draft.saveTree(RuntimeEnvironment.getApplication());

        // d-601 is the second entry, so width 1 is its index. The list holding only s-601 passes.
        ElementInfo onDraft = validate(m, "ref", "[{\"foid\":\"s-601\"},{\"foid\":\"d-601\"}]");
        assertEquals(0, onDraft.kind);
        assertEquals(1, onDraft.width);

        assertEquals(1, validate(m, "ref", "[{\"foid\":\"s-601\"}]").kind);
    }

    /**
     * Saves a DRAFT child of form 602 holding one serial value, then parses its fields.
     */
    private static void childDraft(String uid, String serial) {
        FormRecord child = new FormRecord();
        child.setFormId(602);
        child.setUniqueId(uid);
        child.setSaveState("DRAFT");
        child.setFieldsJson("[{\"identifier\":\"serial\",\"type\":\"textbox-widget\",\"value\":\"" + serial + "\"}]");
        child.saveTree(RuntimeEnvironment.getApplication());
        child.parseFields();
    }

    @Test
    public void childRecordsAreCountedAndEachDraftChildIsValidated() throws Throwable {
        WidgetListManagerImp m = open();
        childDraft("c-1", "A1");
        childDraft("c-2", "");
        childDraft("c-3", "A3");

        // Three children exceed the maximum of 2, giving an error with width -1.
        ElementInfo tooMany = validate(m, "kids", "[\"c-1\",\"c-2\",\"c-3\"]");
        assertEquals(0, tooMany.kind);
        assertEquals(-1, tooMany.width);

        // Two children are allowed, but c-2 at index 1 has an empty serial, so width is 1 and the
        // incomplete-child message is returned.
        ElementInfo incomplete = validate(m, "kids", "[\"c-1\",\"c-2\"]");
        assertEquals(0, incomplete.kind);
        assertEquals(1, incomplete.width);
        assertEquals("Child record has incomplete data", incomplete.name);

        // Both children have serials, and listing them in a different order still passes.
        assertEquals(1, validate(m, "kids", "[\"c-3\",\"c-1\"]").kind);
    }

    @Test
    public void dateRangeMustNotEndBeforeItStarts() throws Exception {
        // Built alone with createWidget, outside any manager or stored form.
        Widget range = WidgetFactory.createWidget(new JSONObject().put("type", "datepicker-widget")
                .put("identifier", "period").put("prompt", "Period").put("date_picker_type", "date_range")
                .put("from_date_label", "From").put("to_date_label", "To"));

        // The value is start and end joined by a comma; an end before the start fails, and the
        // reverse passes.
        range.setValue("2024-05-10,2024-05-01");
        assertEquals(0, range.validate().kind);

        range.setValue("2024-05-01,2024-05-10");
        assertEquals(1, range.validate().kind);
    }

    @Test
    public void numericFieldWithOnlyAMaxRejectsValuesOverIt() throws Exception {
        // Only max_number is set, with no minimum or spec limits.
        Widget cap = WidgetFactory.createWidget(new JSONObject().put("type", "textbox-widget")
                .put("identifier", "cap").put("prompt", "Cap").put("input_type", "numeric").put("max_number", "10"));

        cap.setValue("50");
        ElementInfo over = cap.validate();
        assertEquals(0, over.kind);
        assertEquals("Number must be less than or equal to 10", over.name);
    }

    @Test
    public void referenceListToAFormNotOnTheDevicePasses() throws Exception {
        // Form 999 is never stored, yet a reference into it passes.
        Widget ref = WidgetFactory.createWidget(new JSONObject().put("type", "choicelist-widget")
                .put("identifier", "ref2").put("prompt", "Linked").put("sub_type", "reference_list")
                .put("reference_form", 999));

        ref.setValue("[{\"foid\":\"s-999\"}]");
        assertEquals(1, ref.validate().kind);
    }
}
