/*
 * Checks that processing a child-records widget runs the child form's on_submit script over the
 * records its value names. childRecords stores empty drafts of a child form and builds the widget
 * whose value lists their uids. Each test then stores a script for that form and reads the
 * ChildSubmitResult, which carries the script's reported error or is null when the script reports
 * nothing.
 */
package app.widget3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.DataStore;
import app.form.ChildFormWidget;
import app.model.FormRecord;
import app.util.WidgetFactory;
import app.widget.WidgetEntryTest;

/** The child-records submit hook: each child record's form script runs its on_submit. */
@RunWith(RobolectricTestRunner.class)
public class WidgetFormProcessorTest {

    /**
     * Saves each uid as an empty DRAFT record of childForm, then returns a childrecords-widget
     * whose value is a string holding a JSON array of those uids in the order given.
     */
    static ChildFormWidget childRecords(int childForm, String... uids) throws Exception {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        store.useHelper();
        StringBuilder ids = new StringBuilder();
        for (String uid : uids) {
            FormRecord record = new FormRecord();
            record.setUniqueId(uid);
            record.setFormId(childForm);
            record.setSaveState("DRAFT");
            record.setFieldsJson("[]");
            store.getItemId(record);
            // The backslashes stay in the JSON text, so the array's quotes remain escaped inside
            // the outer "value" string. For uids c-2 and c-1 the widget's value reads
            // ["c-2","c-1"].
            ids.append(ids.length() == 0 ? "" : ",").append("\\\"").append(uid).append("\\\"");
        }
        store.reset();
        return (ChildFormWidget) WidgetFactory.createWidget(new JSONObject("{\"type\":\"childrecords-widget\",\"identifier\":\"kids\","
                + "\"prompt\":\"Readings\",\"child_form\":" + childForm + ",\"value\":\"[" + ids + "]\"}"));
    }

    @Test
    public void childScriptErrorIsReportedWithItsRecordAndFormNamed() throws Exception {
        WidgetEntryTest.storeForm(11, "function on_submit(ws){ ws.setGeneralError("
                + "'{\"t\":\"Record @{index} of @{form_title} (@{widget_prompt}) @{other}\",\"m\":\"Reading missing\"}'); }");
        ChildSubmitResult result = new WidgetFormProcessor().processChildWidgets(childRecords(11, "c-2", "c-1"));
        assertNotNull(result);
        // The placeholders are expected to be filled in this way: @{index} as 1, @{form_title} as
        // the form's title, @{widget_prompt} as the widget's prompt, and the unrecognised @{other}
        // as the bare word other.
        assertEquals("Record 1 of Form 11 (Readings) other", result.getWidgets().get(0).getTitle());
    }

    @Test
    public void childScriptWithoutComplaintsGivesNoResult() throws Exception {
        WidgetEntryTest.storeForm(12, "function on_submit(ws){ }");
        // An on_submit that reports nothing makes processChildWidgets return null rather than an
        // empty result.
        assertNull(new WidgetFormProcessor().processChildWidgets(childRecords(12, "d-1")));
    }
}
