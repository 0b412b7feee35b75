/*
 * Opens forms in ActForm from definitions stored in the test database, fills or taps their
 * widgets, and checks what is stored, started or shown. Before each test, the database singleton
 * is reset and an app with one form holding a required Site textbox is stored. openNewForm stores
 * further forms with their own widgets and scripts, and opens them as a workflow would. open waits
 * until the form's list has loaded, then lays it out so rows can be read. Tests that reach a
 * server point the app at a MockWebServer.
 */
package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.afo.Seed;
import app.db2.DataStore;
import app.forms.CacheProvider;
import app.model.FormRecord;
import app.model.FormField;
import app.model.FormSummary;
import app.prefs.AppPrefs;
import app.ui2.ReferenceListAdapter;
import app.util.ReferenceManager;
import data.indexer.SearchableIndexer;
import data.searchable.SearchableWriterImpl;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import testsupport.AppTestSupport;

/** The form screen: a form opened from its stored JSON definition, filled and submitted. */
@RunWith(RobolectricTestRunner.class)
public class FormScreenTest {

    /**
     * Every stored form and record in these tests belongs to this app, and storedRecords reads
     * records back by this id.
     */
    private static final int APP_ID = 5;
    private static final int FORM_ID = 51;
    /**
     * A textbox definition that tests change by text replacement. Replacing "value" with
     * "required":"1","value" inserts a required flag just before the value key.
     */
    private static final String SITE = "{\"type\":\"textbox-widget\",\"identifier\":\"site\",\"prompt\":\"Site\",\"value\":\"\"}";
    /**
     * The rule starts this server before each test and shuts it down after. The image test uses a
     * separate server of its own.
     */
    @Rule public final MockWebServer server = new MockWebServer();
    private Context app;

    @Before
    public void storeAppWithOneForm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database helper is a process-wide singleton: each test gets one on its own file.
        AppTestSupport.resetSingleton(DataStore.DatabaseHelper.class);
        JSONArray widgets = new JSONArray()
                .put(new JSONObject().put("type", "textbox-widget").put("identifier", "site")
                        .put("prompt", "Site name").put("required", "1").put("value", ""));
        FormSummary summary = new FormSummary(new JSONObject().put("a", APP_ID).put("n", "Inspections")
                .put("v", "1.0").put("desc", "d").put("i", "").put("o", "me").put("vu", ""));
        FormField form = new FormField(new JSONObject().put("fid", FORM_ID).put("fn", "Site check")
                .put("ft", "A").put("faid", APP_ID).put("fi", "site_check").put("ff", widgets.toString()));
        // Each DataStore use below runs useHelper, does its work, then reset; the other helpers
        // here follow the same order.
        DataStore store = new DataStore(app).useHelper();
        store.insertApp(summary);
        store.getTaskId(form);
        store.reset();
    }

    private List<FormRecord> storedRecords() {
        DataStore store = new DataStore(app).useHelper();
        List<FormRecord> records = store.getItems(APP_ID);
        store.reset();
        return records;
    }

    /**
     * The form id goes in as a long; ActForm is expected to read that extra as a long.
     */
    private ActForm openForm() throws InterruptedException {
        return open(new Intent(app, ActForm.class).putExtra("com.axonator.extras.FORM_ID", (long) FORM_ID));
    }

    /** Stores a form of these widgets and script, and opens it as a workflow's + button does. */
    private ActForm openNewForm(int formId, String script, String... widgets) throws Exception {
        // The widget JSON strings are joined with commas inside brackets, so the "ff" definition
        // is a JSON array of them in the order given.
        FormField form = new FormField(new JSONObject().put("fid", formId).put("fn", "Form " + formId).put("ft", "A")
                .put("faid", APP_ID).put("fi", "form_" + formId).put("ff", "[" + String.join(",", widgets) + "]")
                .put("form_script", script));
        DataStore store = new DataStore(app).useHelper();
        store.getTaskId(form);
        store.reset();
        // A bare activity acts as the caller, so the intent openTask starts can be taken from its
        // shadow and opened as the form screen.
        Activity records = Robolectric.buildActivity(Activity.class).setup().get();
        ReferenceManager.getInstance().openTask(records, null, form);
        ActForm opened = open(shadowOf(records).getNextStartedActivity());
        // Drains every activity the form screen started on its own. This leaves its queue empty,
        // so a test's later getNextStartedActivity sees only what its own tap started.
        while (shadowOf(opened).getNextStartedActivity() != null) {
            // the first field opened by itself is left aside
        }
        return opened;
    }

    /** Taps the form's row and opens the entry screen it asks for, as Android would. */
    private ActTraverseWidgets openRow(ActForm form, int row) {
        RecyclerView list = form.findViewById(R.id.RecyclerActForm);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return Robolectric.buildActivity(ActTraverseWidgets.class, shadowOf(form).getNextStartedActivity()).setup().get();
    }

    /**
     * Measures and lays the list out at 1080 by 1920 so it binds view holders for its visible
     * rows. Without this, findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private ActForm open(Intent open) throws InterruptedException {
        ActForm form = Robolectric.buildActivity(ActForm.class, open).setup().get();
        RecyclerView list = form.findViewById(R.id.RecyclerActForm);
        // The list is filled asynchronously, so the wait needs it visible, with an adapter and at
        // least one row, before its rows can be used.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getItemCount() > 0);
        laidOut(list);
        return form;
    }

    /**
     * Searches depth first and returns the first EditText met, or null if the view holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void openingAFormKeepsADraftAndFilledSubmitSavesTheRecordAsDone() throws Exception {
        ActForm form = openForm();
        // Opening the form alone is expected to store one record in DRAFT state.
        List<FormRecord> records = storedRecords();
        assertEquals(1, records.size());
        assertEquals("DRAFT", records.get(0).getSaveState());

        RecyclerView list = form.findViewById(R.id.RecyclerActForm);
        EditText field = findEditText(list.findViewHolderForAdapterPosition(0).itemView);
        assertNotNull("no text input for the textbox widget", field);
        // Focus is requested before the text is set, as when a user types into the field.
        field.requestFocus();
        field.setText("North yard");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        waitFor(form::isFinishing);

        assertTrue(form.isFinishing());
        // 2 is the result code the form screen is expected to set after a successful submit.
        assertEquals(2, shadowOf(form).getResultCode());
        records = storedRecords();
        // Still one record after submit, so the draft is expected to be updated in place rather
        // than a second record added.
        assertEquals(1, records.size());
        assertEquals("DONE", records.get(0).getSaveState());
        // The stored fields JSON serves as the failure message, so a failed check shows what was
        // saved.
        assertTrue(records.get(0).getFieldsJson(), records.get(0).getFieldsJson().contains("North yard"));
    }

    @Test
    public void submitWithRequiredFieldEmptyIsRefused() throws Exception {
        ActForm form = openForm();
        shadowOf(form).clickMenuItem(R.id.menu_save);
        // Runs whatever the refused submit queued, so a finish it might trigger would have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(form.isFinishing());
        assertEquals("DRAFT", storedRecords().get(0).getSaveState());
    }

    @Test
    public void zoomedImageChoiceShowsTheServerImageItsThumbnailShows() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A tiny real PNG, so the app receives image bytes it can decode into a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the choice's image path gets the picture; any other request gets 404.
                return request.getPath().equals("/media/pump.png")
                        ? new MockResponse().setBody(new Buffer().write(png.toByteArray())) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        AppTestSupport.pointAt(server);
        // Settings' full image view is on; the choice's image is a server-relative path.
        new AppPrefs(app).setFullImage(true);
        // An image choice list with a single choice, whose image is given as a path on the server
        // rather than a full URL.
        JSONArray widgets = new JSONArray().put(new JSONObject().put("type", "choicelist-widget")
                .put("sub_type", "img_fixed_list").put("identifier", "kind").put("prompt", "Kind")
                .put("choices", "[{\"txt\":\"Pump\",\"img\":\"/media/pump.png\",\"val\":\"p\"}]"));
        DataStore store = new DataStore(app).useHelper();
        store.getTaskId(new FormField(new JSONObject().put("fid", 52).put("fn", "Kinds").put("ft", "A")
                .put("faid", APP_ID).put("fi", "kinds").put("ff", widgets.toString())));
        store.reset();

        ActForm form = Robolectric.buildActivity(ActForm.class,
                new Intent(app, ActForm.class).putExtra("com.axonator.extras.FORM_ID", 52L)).setup().get();
        RecyclerView list = form.findViewById(R.id.RecyclerActForm);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Taps the image in the only row. With the full-image setting on, this is expected to open
        // the full-screen viewer.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();

        Intent zoom = shadowOf(form).getNextStartedActivity();
        // The viewer receives the choice's path as given, still server-relative.
        assertEquals("/media/pump.png", zoom.getStringExtra("uri"));
        FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, zoom).setup().get();
        ImageView image = full.findViewById(R.id.full_screen_image);
        // The drawable becomes a BitmapDrawable only once the image has been fetched from the
        // server and decoded.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        server.shutdown();
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void formScriptSetsAValueWhileARequiredFieldIsEmpty() throws Exception {
        // The site field is made required and left empty, while the on_load script fills the note
        // field in row 1.
        ActForm form = openNewForm(52, "function on_load(ws){ ws.setWidgetValue('note', 'From script'); }",
                SITE.replace("\"value\"", "\"required\":\"1\",\"value\""),
                "{\"type\":\"textbox-widget\",\"identifier\":\"note\",\"prompt\":\"Note\",\"value\":\"\"}");
        RecyclerView list = form.findViewById(R.id.RecyclerActForm);
        // The script's value is expected to appear even though a required field is still empty.
        assertEquals("From script", findEditText(list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
    }

    @Test
    public void childRecordsRowOpensOnItsRowEditableWithItsRecord() throws Exception {
        // Form 53 holds the Site textbox in row 0 and a child-records widget for form 51 in row 1,
        // with an empty value.
        ActForm form = openNewForm(53, "", SITE,
                "{\"type\":\"childrecords-widget\",\"identifier\":\"kids\",\"prompt\":\"Items\",\"child_form\":51,\"value\":\"\"}");
        ((RecyclerView) form.findViewById(R.id.RecyclerActForm)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Lets work posted up to half a second after the tap run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent opened = shadowOf(form).getNextStartedActivity();
        assertEquals(1, opened.getIntExtra("com.axonator.extras.POSITION", -1));
        assertEquals("ACTION_MODIFY", opened.getStringExtra("ACTION"));
        // The opened record is expected to be the first record stored for the app, passed by its
        // saved id; the default of 0 makes a missing extra fail.
        assertEquals(storedRecords().get(0).getSavedId(), opened.getLongExtra("com.axonator.extras.CURRENT_AFO_ID", 0));
    }

    @Test
    public void childRecordsDeleteInObjectFormKeepsTheOtherRecord() throws Exception {
        // Two empty child drafts of form 51, saved with saveTree, are the records the parent's
        // kids value will name.
        for (String uid : new String[]{"c-1", "c-2"}) {
            FormRecord child = new FormRecord();
            child.setFormId(FORM_ID);
            child.setUniqueId(uid);
            child.setSaveState("DRAFT");
            child.setFieldsJson("[]");
            child.saveTree(app);
        }
        DataStore store = new DataStore(app).useHelper();
        // child_show_inline makes the child records appear as a list inside the row rather than on
        // a screen of their own.
        store.getTaskId(new FormField(new JSONObject().put("fid", 58).put("fn", "Form 58").put("ft", "A").put("faid", APP_ID)
                .put("fi", "form_58").put("ff", "[" + SITE + ",{\"type\":\"childrecords-widget\",\"identifier\":\"kids\","
                        + "\"prompt\":\"Items\",\"child_form\":51,\"child_show_inline\":\"1\"}]")));
        store.reset();
        // A draft whose child records are stored in object form.
        FormRecord draft = new FormRecord();
        draft.setFormId(58);
        draft.setUniqueId("p-1");
        draft.setSaveState("DRAFT");
        draft.setFieldsJson("[]");
        // Puts the kids value into the object cache for draft p-1 as objects with id keys, rather
        // than as plain uids.
        CacheProvider.getFormObjectCache().setValue("p-1", "kids", "[{\"id\":\"c-1\"},{\"id\":\"c-2\"}]");
        Activity records = Robolectric.buildActivity(Activity.class).setup().get();
        ReferenceManager.getInstance().openDraft(records, draft.saveTree(app));
        ActForm form = open(shadowOf(records).getNextStartedActivity());

        View row = ((RecyclerView) form.findViewById(R.id.RecyclerActForm)).findViewHolderForAdapterPosition(1).itemView;
        RecyclerView rows = laidOut(((AxListWithEmptyView) row.findViewById(R.id.rvChildRecordList)).getRecyclerView());
        // Deletes the first inline row, c-1, and confirms the dialog that asks, so only c-2 is
        // expected to remain.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteChildRecord).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The widget value keeps the object form, now holding only the remaining record.
        assertEquals("[{\"id\":\"c-2\"}]", form.widgetListManager.getWidgetArrayList().get(1).getValue());
    }

    @Test
    public void apiListFieldPagesItsChoicesFromTheServerAndStoresThePick() throws Exception {
        // Seed.serve answers this path with a single choice whose id is p-1.
        Seed.serve(server, "/api/v2/getAxChoices/", "{\"status\":\"success\",\"choices\":[{\"foid\":\"p-1\",\"fot\":\"Pump P-1\",\"fost\":\"Ok\"}]}");
        AppTestSupport.pointAt(server);
        ActForm form = openNewForm(54, "", SITE, "{\"type\":\"choicelist-widget\",\"sub_type\":\"api_list\",\"identifier\":\"pump\","
                + "\"prompt\":\"Pump\",\"choices\":\"\",\"is_pagination_support\":true,\"value\":\"\"}");
        ActTraverseWidgets entry = openRow(form, 1);

        // The request body is form-encoded, so it is decoded before its fields are checked.
        // takeRequest waits up to 5 seconds and returns null if nothing arrives.
        String sent = URLDecoder.decode(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8(), "UTF-8");
        // The first page is expected to ask for field pump with an empty keyword, a limit of 200
        // and an offset of 0.
        assertTrue(sent, sent.contains("field_id=pump") && sent.contains("keyword=") && sent.contains("limit=200") && sent.contains("offset=0"));
        RecyclerView choices = ((AxListWithEmptyView) entry.findViewById(R.id.referenceRecyclerView)).getRecyclerView();
        // the list shows a load-more row until the page arrives
        assertTrue(Seed.await(() -> laidOut(choices).getAdapter().getItemCount() == 1
                && ((ReferenceListAdapter) choices.getAdapter()).getItems().get(0) != null));
        choices.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the choice is expected to store a value that includes the chosen id, p-1.
        assertTrue(entry.getWidgetList().get(1).getValue(), entry.getWidgetList().get(1).getValue().contains("p-1"));
    }

    @Test
    public void childRecordsAddInsideASubFormOpensTheChildWithItsParentRecord() throws Exception {
        // The child-records widget sits inside a sub-form. JSONObject.quote turns its array into a
        // string, because markup holds the sub-form's widgets as text.
        String kids = "[{\"type\":\"childrecords-widget\",\"identifier\":\"kids\",\"prompt\":\"Items\",\"child_form\":51,\"child_show_inline\":\"1\",\"value\":\"\"}]";
        ActForm form = openNewForm(55, "", SITE, "{\"type\":\"subform-widget\",\"identifier\":\"sub\",\"prompt\":\"Checks\",\"markup\":"
                + JSONObject.quote(kids) + "}");
        ActTraverseWidgets entry = openRow(form, 1);
        while (shadowOf(entry).getNextStartedActivity() != null) {
            // what the sub-form opened by itself is left aside
        }
        RecyclerView rows = laidOut(entry.findViewById(R.id.rvSubFormRecyclerView));
        // The add button sits on the child-records row inside the sub-form's own list, not on the
        // form's list.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAddChildRecord).performClick();
        Intent child = shadowOf(entry).getNextStartedActivity();
        // The child screen is expected to get the uid of the outer form's stored record as its
        // parent.
        assertEquals(storedRecords().get(0).getUniqueId(), child.getStringExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID"));
    }

    @Test
    public void subFormRowCountsTheFieldsOfItsForm() throws Exception {
        // A sub-form of two fields, both empty, is expected to make its row hint read 0 of 2.
        String parts = "[{\"type\":\"textbox-widget\",\"identifier\":\"part_name\",\"prompt\":\"Part\"},"
                + "{\"type\":\"textbox-widget\",\"identifier\":\"part_qty\",\"prompt\":\"Quantity\"}]";
        ActForm form = openNewForm(56, "", SITE, "{\"type\":\"subform-widget\",\"identifier\":\"parts\",\"prompt\":\"Parts used\",\"markup\":"
                + JSONObject.quote(parts) + "}");
        View row = ((RecyclerView) form.findViewById(R.id.RecyclerActForm)).findViewHolderForAdapterPosition(1).itemView;
        // Shown as the row's hint while its text is empty.
        assertEquals("0 fields filled out of 2", ((TextView) row.findViewById(R.id.textValueWidgetValue)).getHint().toString());
    }

    @Test
    public void searchableFieldIsWrittenToTheFormsSearchableTable() throws Exception {
        // Both searchable singletons are reset so they work against this test's database rather
        // than one kept from an earlier test.
        AppTestSupport.resetSingleton(SearchableIndexer.class);
        AppTestSupport.resetSingleton(SearchableWriterImpl.class);
        // Marks the Site field searchable by inserting "searchable":"1" before its value key.
        ActForm form = openNewForm(56, "", SITE.replace("\"value\"", "\"searchable\":\"1\",\"value\""));
        EditText field = findEditText(((RecyclerView) form.findViewById(R.id.RecyclerActForm)).findViewHolderForAdapterPosition(0).itemView);
        field.requestFocus();
        field.setText("North yard");
        // The Done action commits the typed text, and the idle that follows runs the write it
        // queues.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        // The table name ends in the form id, 56, and the column is named after the field
        // identifier, site. The row is found by the record's uid.
        Cursor row = DataStore.DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT site FROM tbl_searchable_56 WHERE ASSET_FORM_OBJECT_UID = ?", new String[]{storedRecords().get(0).getUniqueId()});
        assertTrue(row.moveToFirst());
        assertEquals("North yard", row.getString(0));
        // The cursor is closed by hand because it is not opened in a try-with-resources block.
        row.close();
    }

    @Test
    public void numberFieldWithoutMaxKeepsTheFieldsAfterIt() throws Exception {
        // The last widget replaces "site" with "after". Only the identifier changes, because the
        // prompt is the capitalised "Site".
        ActForm form = openNewForm(57, "", SITE, "{\"type\":\"textbox-widget\",\"identifier\":\"depth\",\"prompt\":\"Depth\","
                + "\"input_type\":\"number\",\"value\":\"12\"}", SITE.replace("site", "after"));
        // Three rows means the number field with no max did not drop the field after it.
        assertEquals(3, ((RecyclerView) form.findViewById(R.id.RecyclerActForm)).getAdapter().getItemCount());
    }

    @Test
    public void gaugeFormLeavesThePairingOfAnotherDeviceToTheUser() throws Exception {
        // A textbox of sub type sylvac is a gauge field. The form is opened only so its screen is
        // running when the broadcast arrives.
        openNewForm(58, "", "{\"type\":\"textbox-widget\",\"identifier\":\"gauge\",\"prompt\":\"Gauge\",\"sub_type\":\"sylvac\",\"value\":\"\"}");
        android.bluetooth.BluetoothDevice other = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        // A pairing request for a device the form did not ask for, using the passkey-confirmation
        // variant.
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_PAIRING_VARIANT, android.bluetooth.BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION));
        shadowOf(Looper.getMainLooper()).idle();
        // A null pairing confirmation shows that the app neither accepted nor refused the pairing,
        // leaving the choice to the user.
        assertNull(shadowOf(other).getPairingConfirmation());
    }
}
