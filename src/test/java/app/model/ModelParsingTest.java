/*
 * Tests that turn compact server JSON into FormSummary, FormField, TaskItem, WorkOrder, FormRecord
 * and AppSettings, through both Jackson and org.json constructors, and check the defaults each
 * path fills in. Before each test the DataStore helper singleton is reset and a new DataStore is
 * opened on it, so rows from one test never reach the next. Tests that store forms or child
 * records first insert app 3, and then read rows back through DataStore finders to check what was
 * kept. Parsing failures are checked both as thrown JSONException and as entries being skipped or
 * left unread.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.DataStore;

import testsupport.AppTestSupport;

/** Server JSON to models, the way sync and the app screens parse it, and on into the database. */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    private Context context;
    private DataStore store;

    @Before
    public void setUp() throws Exception {
        // The reset must come before the DataStore is built, or useHelper would get the helper
        // left over from a previous test.
        AppTestSupport.resetSingleton(DataStore.DatabaseHelper.class);
        context = RuntimeEnvironment.getApplication();
        store = new DataStore(context).useHelper();
    }

    @Test
    public void syncedAppKeepsRawThemeJsonAndIsStoredWithItsStyle() throws Exception {
        // The keys are the server's short names; mv and ham hold an object and an array that the
        // model keeps as raw JSON text.
        String json = "{\"a\":3,\"n\":\"Pumps\",\"v\":\"2\",\"desc\":\"d\",\"i\":\"ic\",\"o\":\"Ann\",\"vu\":\"\","
                + "\"iac\":true,\"avs\":\"P\",\"ptc\":2,\"ath\":{\"color1\":\"#111111\",\"background_type\":\"I\"},"
                + "\"mv\":{\"view\":\"list\"},\"ham\":[1,2],\"account_name\":\"Acme\",\"new_server_key\":1}";

        FormSummary app = new ObjectMapper().readValue(json, FormSummary.class);

        assertEquals(3, app.getId());
        assertEquals("{\"view\":\"list\"}", app.getMainView());
        assertEquals("[1,2]", app.getHam());
        // Jackson leaves the form count at -1, while the JSONObject constructor gives 0 for the
        // same field.
        assertEquals(-1, app.getTotalFormCount());
        assertEquals("not_downloaded", app.getStatus());

        // Stores the app together with its theme, so findForm can rebuild the style from the saved
        // row.
        store.insertApp(app);
        FormSummary stored = store.findForm(3);
        assertEquals("Acme", stored.getAccountName());
        // The boolean iac true is stored and read back as the int 1.
        assertEquals(1, stored.getActive());
        assertEquals("#111111", stored.getStyle().getPrimaryColor());
        assertEquals("I", stored.getStyle().getBackgroundType());
        // ath has no secondary colour, so the stored style falls back to this default value.
        assertEquals("#20278f", stored.getStyle().getSecondaryColor());
    }

    @Test
    public void appFromUpdateResponseNeedsItsCoreKeys() throws Exception {
        FormSummary app = new FormSummary(new JSONObject(
                "{\"a\":3,\"n\":\"Pumps\",\"v\":\"2\",\"desc\":\"\",\"i\":\"\",\"o\":\"\",\"vu\":\"\"}"));
        assertEquals("Pumps", app.getName());
        assertEquals(0, app.getTotalFormCount());
        try {
            // This JSON lacks v and the rest of the core keys, so the constructor throws; the
            // empty catch is the passing path.
            new FormSummary(new JSONObject("{\"a\":3,\"n\":\"Pumps\"}"));
            fail("an app without a version was accepted");
        } catch (JSONException expected) {
        }
    }

    /**
     * With type T the form takes fta 10 as its target id and prefixes its title with tav; other
     * types get target id 0 and a Select prefix.
     */
    private static JSONObject formJson(String type) throws JSONException {
        return new JSONObject("{\"fid\":21,\"fn\":\"Inspection\",\"ft\":\"" + type + "\",\"fta\":10,\"tav\":\"Inspect\","
                + "\"faid\":3,\"fi\":\"icon\",\"ff\":\"[]\",\"hf\":true,\"fclt\":\"\",\"fm\":\"{}\"}");
    }

    @Test
    public void formsFromUpdateResponseKeepTheirTypeAndAreStored() throws Exception {
        FormSummary app = new FormSummary();
        app.setId(3);
        app.setName("Pumps");
        app.setVersion("2");
        store.insertApp(app);

        // Inspect Inspection is the tav text, a space, then the fn name.
        FormField tracking = new FormField(formJson("T"));
        assertEquals(10, tracking.getTargetId());
        assertEquals("Inspect Inspection", tracking.getDisplayTitle());
        assertEquals(0, new FormField(formJson("A")).getTargetId());
        assertEquals("Select Inspection", new FormField(formJson("A")).getDisplayTitle());

        // Sub-forms (child records) come in the same list and must be storable like the others.
        for (String type : new String[]{"A", "T", "S", "SF"}) {
            FormField form = new FormField(formJson(type));
            assertEquals(type, form.getFieldType());
            // Its return value is not checked; only the stored row read back below is.
            store.countTasksByCode(3);
            // getTaskId stores the form, which findTaskByValue then reads back under its fid 21.
            store.getTaskId(form);
            FormField stored = store.findTaskByValue(21);
            assertEquals(type, stored.getFieldType());
            // hf true in the JSON is kept as the hidden flag through storage.
            assertTrue(stored.isHidden());
        }
    }

    /**
     * Builds a task with the keys it needs; extra is spliced inside the closing brace, so it must
     * begin with a comma.
     */
    private static TaskItem task(String extra) throws JSONException {
        return new TaskItem(new JSONObject("{\"tid\":\"t-1\",\"tn\":\"Inspect\",\"fid\":20,\"ud\":\"7\","
                + "\"ttfo\":{\"foid\":\"afo-2\",\"folat\":\"18.5\",\"ff\":[]}" + extra + "}"));
    }

    @Test
    public void taskStatusCodesAndDefaults() throws Exception {
        assertEquals("TODO", task(",\"ts\":0").getStatus());
        assertEquals("DONE", task(",\"ts\":2").getStatus());
        assertEquals("REJECT", task(",\"ts\":3").getStatus());
        assertEquals("MISSED", task(",\"ts\":6").getStatus());
        assertEquals("CANCEL", task(",\"ts\":7").getStatus());
        assertEquals("TODO", task(",\"ts\":42").getStatus());

        // The literal string null in rst is read as an empty result.
        TaskItem task = task(",\"rst\":\"null\"");
        assertEquals("", task.getResult());
        // No assignment type or task type is given, so the defaults 1 and none are used.
        assertEquals(1, task.getAssignmentType());
        assertEquals("none", task.getType());
        // The form key comes from the nested ttfo.foid, the record's form id from the outer fid
        // 20, and the latitude is parsed from the string 18.5.
        assertEquals("afo-2", task.getFormKey());
        assertEquals(20, task.getFormRecord().getFormId());
        assertEquals(18.5, task.getFormRecord().getLatitude(), 0);

        // Without the required user key nothing after it is read.
        TaskItem partial = new TaskItem(new JSONObject("{\"tid\":\"t-2\",\"fid\":20,\"ttfo\":{},\"ts\":2}"));
        // ts is 2 here, yet the status stays null because parsing stopped at the missing key.
        assertNull(partial.getStatus());
    }

    @Test
    public void workOrderChildRecordsAreParsedAndLinkedToTheirParentWhenSynced() throws Exception {
        FormSummary app = new FormSummary();
        app.setId(3);
        app.setName("Pumps");
        app.setVersion("2");
        store.insertApp(app);
        // Form 10 must be stored under app 3 before syncing, since the child records refer to fid
        // 10.
        FormField form = new FormField(formJson("A"));
        form.setFieldId(10);
        store.getTaskId(form);
        JSONObject json = new JSONObject("{\"wiid\":\"wi-9\",\"wis\":1,\"wict\":{},\"tt\":[],"
                + "\"tafo\":{\"foid\":\"afo-1\",\"fot\":\"Pump\",\"fost\":\"\",\"fid\":10,\"ff\":[]},"
                + "\"fod\":[{\"foid\":\"c-1\",\"title\":\"Valve\",\"fid\":10,\"location\":{\"lat\":\"12.5\"}}],"
                + "\"for\":[{\"to\":\"c-1\",\"from\":\"afo-1\"}]}");

        WorkOrder order = new WorkOrder(json);

        // wis 1 is read as DONE, while an empty tt list leaves no primary task.
        assertEquals("DONE", order.getStatus());
        assertNull(order.getPrimaryTask());
        FormRecord child = order.getChildRecords().get(0);
        // Children from fod are marked as temporary; lat is parsed from the location object and
        // the missing longitude becomes 0.0.
        assertEquals("TEMP_CHILD_RECORD", child.getSaveState());
        assertEquals(12.5, child.getLatitude(), 0);
        assertEquals(0.0, child.getLongitude(), 0);

        // Syncing stores the records and uses each for entry, from parent to child, to set the
        // child's parent id.
        order.syncTask(context);

        assertEquals("afo-1", store.findItemByName("c-1").getParentId());
        // The child's title is stored as its form type.
        assertEquals("Valve", store.findItemByName("c-1").getFormType());
    }

    @Test
    public void childWithAnUnparsableLatitudeIsSkippedAndTheParentKept() throws Exception {
        FormRecord parent = new FormRecord(new JSONObject("{\"foid\":\"afo-1\",\"fot\":\"Pump\",\"fost\":\"\","
                + "\"fid\":10,\"ff\":[],\"children\":[{\"fid\":10,\"foid\":\"c-1\",\"folat\":\"n/a\"},"
                + "{\"fid\":10,\"foid\":\"c-2\"}]}"));

        // c-1 is dropped because n/a is not a number, while c-2 has no latitude at all and is
        // kept, with the parent's foid as its parent id.
        assertEquals(1, parent.getChildren().size());
        assertEquals("c-2", parent.getChildren().get(0).getUniqueId());
        assertEquals("afo-1", parent.getChildren().get(0).getParentId());
    }

    @Test
    public void formSettingsFallBackToDefaults() {
        // behaviors is a comma list: kiosk turns on kiosk mode, and landscape becomes the
        // orientation.
        AppSettings settings = new AppSettings("{\"behaviors\":\"kiosk,landscape\",\"adhoc_enable\":false,"
                + "\"android_prompt_font\":{\"style\":\"b\",\"size\":18}}");
        assertTrue(settings.isKioskMode());
        assertFalse(settings.isFeedbackEnabled());
        assertEquals("landscape", settings.getOrientation());
        assertEquals(18, settings.getPromptFont().getSize());

        // Text that is not JSON still builds settings, with every value at its default.
        AppSettings defaults = new AppSettings("not json");
        assertTrue(defaults.isAskConfirmation());
        assertEquals(-1, defaults.getNewAfoLimit());
        assertEquals("n", defaults.getPromptFont().getStyle());
    }
}
