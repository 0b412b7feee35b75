/*
 * Robolectric tests that open the widget traversal screen through the launcher used by the form
 * screen, then check what each widget kind stores and what is returned. Helpers build a widget
 * list manager from widget JSON and let ReferenceManager.openWidget start an intent from a plain
 * host activity. They then build ActTraverseWidgets from that recorded intent and drive the shown
 * fragment's views. After each UI step the paused main looper is idled so posted work runs before
 * assertions. Reference-list tests point the app at a MockWebServer, seed forms in the database
 * and poll until background responses reach the UI.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.form.Widget;
import app.util.ActionRegistry;
import app.util.ReferenceManager;
import app.util.WidgetFactory;

import testsupport.AppTestSupport;

/** Typed, choice, date/time, counter, stopwatch, unique-id, switch and reference fields. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEntryTest {

    /** The form's widget list as the form screen keeps it in its manager. */
    static WidgetListManagerImp manager(String... widgetJson) throws Exception {
        // Every widget built here reports validation to this manager. Each one is added both to
        // the ordered list, which the position argument of open indexes, and to the identifier
        // map.
        WidgetListManagerImp manager = new WidgetListManagerImp(7, "rec-1", 7);
        for (String json : widgetJson) {
            // Each JSON string becomes one widget in argument order, so position 0 is the first
            // string passed.
            Widget w = WidgetFactory.createWidget(new JSONObject(json));
            w.setValidationListener(manager);
            manager.getWidgetArrayList().add(w);
            manager.getWidgetIdentifierMap().put(w.getIdentifier(), w);
        }
        return manager;
    }

    /** The form screen's launcher opens the traversal screen on one widget of the given list. */
    static ActTraverseWidgets open(int position, String action, String... widgetJson) throws Exception {
        // A fresh manager is built on each call, so tests never share widget lists.
        return open(manager(widgetJson), position, action);
    }

    static ActTraverseWidgets open(WidgetListManagerImp manager, int position, String action) {
        return open(manager, position, action, false);
    }

    static ActTraverseWidgets open(WidgetListManagerImp manager, int position, String action, boolean inline) {
        // A plain activity, set up to the resumed state, acts as the launcher so Robolectric
        // records the intent that openWidget starts.
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        // The same action string is passed in both action positions of openWidget, and inline is
        // passed last.
        ReferenceManager.getInstance().openWidget(form, manager, 0, position, action, "Form", false, 7, 0L,
                false, action, inline);
        // Building the traversal screen from the recorded intent means it receives exactly the
        // extras that openWidget put there, as a real launch would.
        Intent started = shadowOf(form).getNextStartedActivity();
        ActTraverseWidgets screen = Robolectric.buildActivity(ActTraverseWidgets.class, started).setup().get();
        // Idling runs posted work such as the fragment transaction, so shown() finds a widget
        // fragment right after open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A synced form (and its app 7) in the database, as the form screen finds it. */
    static void storeForm(int formId) {
        // Delegates with a null script.
        storeForm(formId, null);
    }

    /** The same, with the form's script. */
    public static void storeForm(int formId, String script) {
        app.db2.DataStore store = new app.db2.DataStore(RuntimeEnvironment.getApplication());
        store.useHelper();
        // If a task for this form id already exists, nothing is inserted. This lets openReference
        // store forms 7 and 9 in any order without duplicate rows. reset runs on both paths before
        // returning.
        if (store.findTaskByValue(formId) != null) {
            store.reset();
            return;
        }
        app.model.FormSummary app = new app.model.FormSummary();
        // The form below links to this app through setFormAppId(7).
        app.setId(7);
        app.setName("Plant");
        app.setVersion("1");
        store.insertApp(app);
        app.model.FormField form = new app.model.FormField();
        form.setFieldId(formId);
        form.setFormAppId(7);
        form.setFieldName("Form " + formId);
        form.setFieldType("asset");
        form.setFieldFormat("[]");
        form.setFormScript(script);
        // The form is passed to getTaskId only after every field, including the script, has been
        // set.
        store.getTaskId(form);
        store.reset();
    }

    static Widget widget(ActTraverseWidgets screen, int index) {
        // Reads from the screen's own list. The counter test uses assertSame to show that this
        // list holds the same objects that ActionRegistry keeps.
        return screen.getWidgetList().get(index);
    }

    static Fragment shown(ActTraverseWidgets screen) {
        // Only the fragment in the traversal container counts as the shown widget. The assertion
        // fails the test early instead of causing a later null dereference.
        Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.flContainerActTraverseWidgets);
        assertNotNull("no widget fragment shown", f);
        return f;
    }

    static void click(ActTraverseWidgets screen, int id) {
        View v = shown(screen).getView().findViewById(id);
        assertNotNull(v);
        // The looper is idled after the click so value updates posted by click listeners land
        // before the caller asserts.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent done(ActTraverseWidgets screen) {
        // Done must finish the screen with RESULT_OK. The returned intent carries the extras that
        // the form screen reads.
        screen.findViewById(R.id.btnDoneActTraverseWidgets).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity s = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        return s.getResultIntent();
    }

    @Test
    public void counterCountIsStoredOnTheWidgetAndReturnedToTheForm() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"counter-widget\",\"identifier\":\"cnt\",\"prompt\":\"Count\",\"value\":\"\"}");
        assertTrue(shown(screen) instanceof CounterWidgetFragment);
        // Starting from an empty value, three increments and one decrement give 0 + 3 - 1 = 2,
        // stored as the string "2".
        click(screen, R.id.btnIncrementWidgetCounterFrag);
        click(screen, R.id.btnIncrementWidgetCounterFrag);
        click(screen, R.id.btnIncrementWidgetCounterFrag);
        click(screen, R.id.btnDecrementWidgetCounterFrag);
        Intent result = done(screen);
        assertEquals("2", widget(screen, 0).getValue());
        assertEquals("done", result.getStringExtra("com.axonator.extras.CLICKED_BUTTON"));
        assertTrue(result.getBooleanExtra("com.axonator.extras.EXTRA_IS_FORM_OBJECT_CHANGED", false));
        // The registry's manager holds the identical widget instance, so the form sees the new
        // value without any copy.
        assertSame(widget(screen, 0), ActionRegistry.getInstance().getWidgetListManager().getWidgetArrayList().get(0));
    }

    @Test
    public void switchStoresOneOrZeroAtOnce() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"yes_no-widget\",\"identifier\":\"sw\",\"prompt\":\"OK?\",\"value\":\"0\"}");
        // The switch writes its value on each click, with no Done needed: "0" becomes "1" and then
        // "0" again.
        click(screen, R.id.toggleSwitchWidgetSwitchFrag);
        assertEquals("1", widget(screen, 0).getValue());
        click(screen, R.id.toggleSwitchWidgetSwitchFrag);
        assertEquals("0", widget(screen, 0).getValue());
    }
    @Test
    public void typedTextIsStoredAndNextShowsTheFollowingWidget() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"textbox-widget\",\"identifier\":\"name\",\"prompt\":\"Name\",\"input_type\":\"text\",\"value\":\"\"}",
                "{\"type\":\"counter-widget\",\"identifier\":\"cnt\",\"prompt\":\"Count\",\"value\":\"4\"}");
        assertTrue(shown(screen) instanceof TextFieldFragment);
        android.widget.EditText edit = shown(screen).getView().findViewById(R.id.edtWidgetTextFieldFrag);
        // The text reaches the widget as it is typed, so it is checked before any navigation.
        edit.setText("Pump 7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pump 7", widget(screen, 0).getValue());
        // Next moves to position 1, the counter whose stored value "4" becomes "5" after one
        // increment.
        screen.findViewById(R.id.btnNextActTraverseWidgets).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(screen) instanceof CounterWidgetFragment);
        click(screen, R.id.btnIncrementWidgetCounterFrag);
        Intent result = done(screen);
        assertEquals("5", widget(screen, 1).getValue());
        assertEquals("Pump 7", widget(screen, 0).getValue());
        // The position reported back is the widget shown when Done was pressed, not the one that
        // was opened.
        assertEquals(1, result.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", -1));
    }

    @Test
    public void displayModeLeavesTheStoredValueAlone() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_DISPLAY",
                "{\"type\":\"counter-widget\",\"identifier\":\"cnt\",\"prompt\":\"Count\",\"value\":\"4\"}");
        // In display mode the increment click must leave both the stored "4" and the changed flag
        // untouched.
        click(screen, R.id.btnIncrementWidgetCounterFrag);
        Intent result = done(screen);
        assertEquals("4", widget(screen, 0).getValue());
        // The default here is true, so a missing extra would also fail the check.
        assertTrue(!result.getBooleanExtra("com.axonator.extras.EXTRA_IS_FORM_OBJECT_CHANGED", true));
    }

    @Test
    public void singleChoiceIsStoredAsJsonArray() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"choicelist-widget\",\"identifier\":\"col\",\"prompt\":\"Colour\",\"sub_type\":\"fixed_list\",\"choices\":\"Red\\nGreen\\nBlue\",\"multi_select\":\"0\",\"value\":\"\"}");
        // laidOut is needed because a RecyclerView has no view holders until it is measured and
        // laid out.
        androidx.recyclerview.widget.RecyclerView list = laidOut(shown(screen).getView().findViewById(R.id.choice_list));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checked_text_item).performClick();
        // Advancing the clock by a second also runs delayed callbacks, not just work due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Even a single selection is stored as a JSON array of the chosen texts.
        assertEquals("[\"Green\"]", widget(screen, 0).getValue());
    }

    @Test
    public void pickedDateIsStoredAsIsoDate() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"datepicker-widget\",\"identifier\":\"d\",\"prompt\":\"Day\",\"date_picker_type\":\"date\",\"from_date_label\":\"\",\"to_date_label\":\"\",\"value\":\"\"}");
        android.widget.DatePicker picker = shown(screen).getView().findViewById(R.id.dpDate);
        // DatePicker months are zero-based, so month 1 is February. The 29th is valid because 2024
        // is a leap year, and the value is stored as yyyy-MM-dd.
        picker.updateDate(2024, 1, 29);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-02-29", widget(screen, 0).getValue());
    }

    @Test
    public void pickedTimeIsStoredIn24HourForm() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"datepicker-widget\",\"identifier\":\"t\",\"prompt\":\"At\",\"date_picker_type\":\"time\",\"from_date_label\":\"\",\"to_date_label\":\"\",\"value\":\"\"}");
        android.widget.TimePicker picker = shown(screen).getView().findViewById(R.id.tpTime);
        // 15:07 checks both the 24-hour hour and the zero-padded minute in the stored text.
        picker.setHour(15);
        picker.setMinute(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15:07", widget(screen, 0).getValue());
    }

    @Test
    public void stopwatchStoresTheElapsedTimeWhenLeft() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"stopwatch-widget\",\"identifier\":\"sw\",\"prompt\":\"Run\",\"value\":\"\"}");
        click(screen, R.id.btnStartWidgetStopwatchFrag);
        // Idling for 2500 ms advances the paused looper's clock, so the stopwatch measures 2.5 s.
        // The value stored on Done has four colon-separated fields and a whole-second field of 02.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        done(screen);
        assertTrue(widget(screen, 0).getValue(), widget(screen, 0).getValue().startsWith("00:00:02:"));
    }

    @Test
    public void uniqueIdAndTimestampAreGeneratedAndStored() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"uniqueid-widget\",\"identifier\":\"u\",\"prompt\":\"Id\",\"url\":\"AB\",\"value\":\"\"}",
                "{\"type\":\"timestamp-widget\",\"identifier\":\"t\",\"prompt\":\"When\",\"value\":\"\"}");
        click(screen, R.id.btnGetUniqueIdWidgetUniqueIDFrag);
        screen.findViewById(R.id.btnNextActTraverseWidgets).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The generated id is the widget's url value "AB", an underscore and 32 lowercase hex
        // digits. Next stores it before the timestamp widget is shown.
        assertTrue(widget(screen, 0).getValue(), widget(screen, 0).getValue().matches("AB_[0-9a-f]{32}"));
        click(screen, R.id.btnTakeWidgetTimeStampFrag);
        done(screen);
        // The timestamp is stored as a date, a space and a 24-hour time with seconds.
        assertTrue(widget(screen, 1).getValue(), widget(screen, 1).getValue().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
    static androidx.recyclerview.widget.RecyclerView laidOut(View list) {
        // The view may be an AxListWithEmptyView wrapper, whose inner RecyclerView is the one that
        // binds rows.
        androidx.recyclerview.widget.RecyclerView rv = list instanceof com.zalretix.custom.AxListWithEmptyView
                ? ((com.zalretix.custom.AxListWithEmptyView) list).getRecyclerView() : (androidx.recyclerview.widget.RecyclerView) list;
        // A fixed 480x800 exact size is large enough here for every row in these tests to get a
        // bound view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    @Test
    public void gridRowIsStoredAndTheSearchBoxFiltersRows() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"choicelist-widget\",\"identifier\":\"g\",\"prompt\":\"Part\",\"sub_type\":\"grid_list\",\"choices\":\"\","
                        + "\"choices_grid\":\"[[\\\"Bolt\\\",\\\"M8\\\"],[\\\"Nut\\\",\\\"M6\\\"]]\",\"bar_qr_search\":\"1\",\"multi_select\":\"0\",\"value\":\"\"}");
        View root = shown(screen).getView();
        androidx.recyclerview.widget.RecyclerView rows = laidOut(root.findViewById(R.id.recycler_view_frag_grid_choice_list));
        androidx.recyclerview.widget.RecyclerView cells = laidOut(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recycler_view_choice_list_grid));
        // Clicking any cell of a row selects the whole row, which is stored as a nested JSON
        // array.
        cells.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[[\"Nut\",\"M6\"]]", widget(screen, 0).getValue());

        androidx.appcompat.widget.SearchView search = root.findViewById(R.id.action_search);
        // The lowercase query "bolt" leaves only the "Bolt" row, so one of the two rows remains.
        search.setQuery("bolt", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, laidOut(root.findViewById(R.id.recycler_view_frag_grid_choice_list)).getAdapter().getItemCount());
    }
    @Test
    public void imageChoiceIsStoredByItsValue() throws Exception {
        // Image choices are objects with val, txt and img fields, and the stored selection uses
        // val rather than txt.
        String choices = "[{\"val\":\"ok\",\"txt\":\"Good\",\"img\":\"\"},{\"val\":\"bad\",\"txt\":\"Damaged\",\"img\":\"\"}]";
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"choicelist-widget\",\"identifier\":\"st\",\"prompt\":\"State\",\"sub_type\":\"img_fixed_list\",\"choices\":\""
                        + choices.replace("\"", "\\\"") + "\",\"multi_select\":\"0\",\"value\":\"\"}");
        assertTrue(shown(screen) instanceof ChoiceListFragment2);
        androidx.recyclerview.widget.RecyclerView list = laidOut(shown(screen).getView().findViewById(R.id.choice_list));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checked_text_with_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[\"bad\"]", widget(screen, 0).getValue());
    }

    @Test
    public void choiceListShowsTheItemsSetOnIt() {
        // The adapter is tested on its own, without any screen around it.
        app.ui2.CheckableListAdapter adapter = new app.ui2.CheckableListAdapter(item -> { }, new java.util.ArrayList<>(), false, true);
        adapter.setItems(java.util.Arrays.asList(new app.model.ListItem("ok", true), new app.model.ListItem("bad", false)));
        assertEquals(2, adapter.getItemCount());
        // The selected item is the one created with true, and its toString gives its text.
        assertEquals("ok", adapter.getSelectedItem().toString());
    }

    /**
     * Server reply listing the records: each object under fo_resp.fo has a foid and a fot.
     */
    static final String REFERENCE_LIST = "{\"fo_resp\":{\"fo\":[{\"foid\":\"R-1\",\"fot\":\"Pump A\"},{\"foid\":\"R-2\",\"fot\":\"Pump B\"}]}}";

    /** Opens a reference field of form 9 whose records come from the server. */
    static ActTraverseWidgets openReference(okhttp3.mockwebserver.MockWebServer server, String unique) throws Exception {
        // The app is pointed at the mock server before the screen opens, so the first record fetch
        // goes there.
        AppTestSupport.pointAt(server);
        storeForm(7);
        // Both the widget's own form 7 and form 9, named by reference_form, must be in the
        // database first.
        storeForm(9);
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"choicelist-widget\",\"identifier\":\"ref\",\"prompt\":\"Asset\",\"sub_type\":\"reference_list\",\"unique\":\"" + unique + "\","
                        + "\"choices\":\"\",\"reference_form\":9,\"multi_select\":\"0\",\"value\":\"\"}");
        assertTrue(shown(screen) instanceof ReferenceSelectionFragment);
        return screen;
    }

    /** The embedded record list once the server's two records are shown. */
    static androidx.recyclerview.widget.RecyclerView referenceRows(ActTraverseWidgets screen) throws Exception {
        Fragment list = shown(screen).getChildFragmentManager().findFragmentByTag("FRAG_REFERENCE_SELECTION");
        androidx.recyclerview.widget.RecyclerView rows = null;
        // Polls for up to 100 passes of 50 ms, about 5 s. Sleeping lets the network thread finish,
        // idling delivers its main-thread callbacks, and the list is laid out again on each pass
        // so new rows get view holders.
        for (int i = 0; i < 100 && (rows == null || rows.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            rows = laidOut(list.getView().findViewById(R.id.referenceRecyclerView));
        }
        assertEquals(2, rows.getAdapter().getItemCount());
        return rows;
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls in the same way as referenceRows but returns quietly on timeout, leaving the check
        // to the caller's assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void referenceRecordPickedFromTheServerListIsStored() throws Exception {
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        // Only one response is queued, so the pick must be stored without any further request.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(REFERENCE_LIST));
        server.start();
        try {
            ActTraverseWidgets screen = openReference(server, "");
            androidx.recyclerview.widget.RecyclerView rows = referenceRows(screen);
            rows.findViewHolderForAdapterPosition(1).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The stored value is a JSON array whose first object copies the picked row's foid and
            // fot.
            org.json.JSONObject picked = new org.json.JSONArray(widget(screen, 0).getValue()).getJSONObject(0);
            assertEquals("R-2", picked.getString("foid"));
            assertEquals("Pump B", picked.getString("fot"));
            okhttp3.mockwebserver.RecordedRequest request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(request.getPath(), request.getPath().contains("getFormObjects"));
            // The fetch goes to getFormObjects with the referenced form id 9 in the request body.
            assertTrue(request.getBody().readUtf8().contains("fid=9"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void uniqueReferenceIsStoredOnlyWhenTheServerFindsItUnused() throws Exception {
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(REFERENCE_LIST));
        // The responses are served in order: the record list, then a check answer with iu false
        // and a message, then one with iu true.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("{\"status\":\"success\",\"iu\":false,\"msg\":\"Pump B is in use\"}"));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("{\"status\":\"success\",\"iu\":true}"));
        server.start();
        try {
            ActTraverseWidgets screen = openReference(server, "1");
            androidx.recyclerview.widget.RecyclerView rows = referenceRows(screen);
            // Removes the list request from the queue, so the next takeRequest returns the check
            // sent by the click.
            server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
            rows.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertNotNull(server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS));
            // With the iu false answer, an alert dialog is shown and R-2 must not be stored.
            waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
            assertTrue(widget(screen, 0).getValue(), !widget(screen, 0).getValue().contains("R-2"));

            // The second click of the same row gets the iu true answer, and only then is R-2
            // stored.
            rows.findViewHolderForAdapterPosition(1).itemView.performClick();
            waitFor(() -> widget(screen, 0).getValue().contains("R-2"));
            assertTrue(widget(screen, 0).getValue(), widget(screen, 0).getValue().contains("R-2"));
        } finally {
            server.shutdown();
        }
    }
}
