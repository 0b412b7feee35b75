/*
 * Follows a form from stored markup through to widgets, script results and RecyclerView rows.
 * storeForm writes the app summary and the form markup to the DataStore once per process and
 * caches the form on every call. open seeds w and h in the shared ElementState before
 * WidgetFactory builds a WidgetListManagerImp, so compute and visibility scripts read those values
 * during the build. Values are keyed by record id and field identifier, and each test that stores
 * its own form id also uses its own record id. showRows lays out a FormAdapter so that rows bind;
 * several tests then drive inline rows, form scripts, subform validation, export text and media
 * downloads.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.DataStore;
import app.forms.CacheProvider;
import app.forms.FormCacher;
import app.jobs.ElementState;
import app.model.FormField;
import app.model.FormSummary;
import app.ui2.FormAdapter;
import app.util.WidgetFactory;
import app.widget3.WidgetServiceException;

/** Opening a form: markup → cached metadata → typed widgets with scripts run → RecyclerView rows. */
@RunWith(RobolectricTestRunner.class)
public class FormEngineTest {

    /**
     * Used together with RECORD. The other tests use form ids 502 to 504, each with a matching
     * "rec-" id.
     */
    static final int FORM_ID = 501;
    static final String RECORD = "rec-501";
    static final String MARKUP = "["
            + "{\"type\":\"textbox-widget\",\"identifier\":\"w\",\"prompt\":\"Width\",\"input_type\":\"numeric\",\"required\":\"1\","
            + "\"widget_layout\":\"one_line\",\"onValueEdit\":\"on_w_edit\",\"text_field_script\":\"on_w_edit\"},"
            + "{\"type\":\"textbox-widget\",\"identifier\":\"h\",\"prompt\":\"Height\",\"input_type\":\"numeric\"},"
            + "{\"type\":\"computedvalue-widget\",\"identifier\":\"area\",\"prompt\":\"Area\",\"output_type\":\"numeric\","
            + "\"computation\":\"function compute(){ return w * h; }\"},"
            + "{\"type\":\"textbox-widget\",\"identifier\":\"big\",\"prompt\":\"Why so big\",\"input_type\":\"text\","
            + "\"conditions_js\":\"w > 10\"},"
            + "{\"type\":\"yes_no-widget\",\"identifier\":\"ok\",\"prompt\":\"Done\"},"
            + "{\"type\":\"choicelist-widget\",\"identifier\":\"pick\",\"prompt\":\"Pick\",\"sub_type\":\"fixed_list\","
            + "\"choices\":\"[]\"}"
            + "]";

    static FormField storeForm() throws Exception {
        return storeForm(FORM_ID, MARKUP);
    }

    /**
     * Each DataStore use is bracketed by useHelper and reset. The summary for app 77 is inserted
     * only if it is absent, and the form is saved only if formId is not found.
     * FormCacher.cacheForm runs on every call, so the cache is filled even when the database
     * already holds the form. The returned FormField is always built from the markup passed in.
     */
    static FormField storeForm(int formId, String markup) throws Exception {
        FormSummary app = new FormSummary(new JSONObject("{\"a\":77,\"n\":\"Inspections\",\"v\":\"1\","
                + "\"desc\":\"\",\"i\":\"\",\"o\":\"me\",\"vu\":\"\",\"mv\":\"{}\"}"));
        JSONObject form = new JSONObject().put("fid", formId).put("fn", "Box").put("ft", "A").put("faid", 77)
                .put("ff", markup);
        FormField field = new FormField(form);
        DataStore ds = new DataStore(RuntimeEnvironment.getApplication());
        ds.useHelper();
        boolean stored = ds.findTaskByValue(formId) != null; // the database helper outlives one test
        ds.reset();
        if (!stored) {
            ds.useHelper();
            if (!ds.isFormPresent(77)) ds.insertApp(app);
            ds.reset();
            field.save(RuntimeEnvironment.getApplication());
        }
        FormCacher.cacheForm(field);
        return field;
    }

    /**
     * The values must be in the store before buildWidgetListManager, because building runs the
     * compute and visibility scripts. For example, open("3", "4") leaves area at 3 * 4 = 12 and
     * big hidden.
     */
    static WidgetListManagerImp open(String w, String h) throws Throwable {
        storeForm();
        ElementState state = CacheProvider.getFormObjectCache();
        state.setValue(RECORD, "w", w);
        state.setValue(RECORD, "h", h);
        return WidgetFactory.buildWidgetListManager(new JSONArray(MARKUP), FORM_ID, RECORD, false, null);
    }

    @Test
    public void openingFormBuildsTypedWidgetsAndRunsComputeAndVisibilityScripts() throws Throwable {
        WidgetListManagerImp manager = open("3", "4");

        // big is hidden, yet it still counts, so visibility does not drop a widget from the list.
        assertEquals(6, manager.getWidgetArrayList().size());
        assertTrue(manager.getWidgetIdentifierMap().get("w") instanceof TextFieldWidget);
        assertTrue(manager.getWidgetIdentifierMap().get("area") instanceof ComputedValueWidget);
        assertTrue(manager.getWidgetIdentifierMap().get("ok") instanceof SwitchElement);
        assertTrue(manager.getWidgetIdentifierMap().get("pick") instanceof ChoiceListWidget);

        ElementState state = CacheProvider.getFormObjectCache();
        // area is stored as numeric text, possibly with a fraction, so it is parsed as a Double
        // before comparing with 12.
        assertEquals(12, Double.valueOf(state.getValue(RECORD, "area")).intValue());
        assertFalse("w=3 fails 'w > 10'", state.isVisible(RECORD, "big"));

        // The user changes Width: the value store gets it and the widget re-runs its dependents.
        Widget width = manager.getWidgetIdentifierMap().get("w");
        // The store is updated first and the widget second, and then updateDependents re-runs area
        // and big's condition: 20 * 4 = 80, and 20 > 10 makes big visible.
        state.setValue(RECORD, "w", "20");
        width.setValue("20");
        width.updateDependents();
        assertEquals(80, Double.valueOf(state.getValue(RECORD, "area")).intValue());
        assertTrue(state.isVisible(RECORD, "big"));
    }

    /**
     * A set-up activity gives the views a theme to inflate with. The exact 1080 by 5000 measure
     * and layout make the RecyclerView bind rows without a frame being drawn. Idling the main
     * looper runs any work posted while binding.
     */
    private static RecyclerView showRows(FormAdapter adapter) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list, new FrameLayout.LayoutParams(1080, 5000));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void formAdapterShowsRowsAndInlineEditCommitsOnFocusLoss() throws Throwable {
        WidgetListManagerImp manager = open("3", "4");
        FormAdapter adapter = new FormAdapter(manager.getWidgetArrayList(), "ACTION_MODIFY");
        adapter.setFormData(manager);
        List<Integer> selected = new ArrayList<>();
        // The listener receives adapter positions, so the list collects the positions that were
        // reported.
        adapter.setSelectionListener(selected::add);
        RecyclerView list = showRows(adapter);

        assertEquals(manager.getWidgetArrayList().size(), adapter.getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertNotNull("row 0 bound", first);
        TextView prompt = first.itemView.findViewById(R.id.adapterWidgetPrompt);
        assertTrue(prompt.getText().toString().contains("Width"));

        EditText input = first.itemView.findViewById(R.id.inlineEditText);
        assertEquals("3", input.getText().toString());
        input.requestFocus();
        input.setText("9");
        input.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("9", manager.getWidgetIdentifierMap().get("w").getValue());
        assertEquals(Collections.singletonList(0), selected);
    }

    @Test
    public void typedWidgetsGiveDisplayAndExportTextAndUnknownTypesAreReported() throws Throwable {
        storeForm();
        // The storage directory is used to build the absolute paths expected in the export text.
        String dir = com.zalretix.Utilities.audiorecorder.Axonator.getStorageDirectory();
        // Three known widget types followed by one unknown type, "teleport-widget".
        JSONArray markup = new JSONArray("["
                + "{\"type\":\"wetsignaturecapture-widget\",\"identifier\":\"sig\",\"prompt\":\"Sign\",\"value\":\"s.png\"},"
                + "{\"type\":\"imagecapture-widget\",\"identifier\":\"pic\",\"prompt\":\"Photo\",\"value\":"
                + "\"[{\\\"name\\\":\\\"p.jpg\\\",\\\"annotations\\\":[],\\\"lat\\\":1,\\\"long\\\":2}]\"},"
                + "{\"type\":\"yes_no-widget\",\"identifier\":\"yn\",\"prompt\":\"Ok\",\"default_value\":1},"
                + "{\"type\":\"teleport-widget\",\"identifier\":\"odd\"}]");
        // loadWidgets throws WidgetBuildException at the unknown type, but the exception still
        // carries the three widgets built before it.
        try {
            WidgetFactory.loadWidgets(markup, FORM_ID, "rec-text", true);
            fail("an unknown widget type must be reported");
        } catch (WidgetFactory.WidgetBuildException e) {
            assertEquals(3, e.getWidgetArrayList().size());
        }
        List<Widget> built = new ArrayList<>();
        // Only the first three entries are built one by one, since the fourth cannot be built.
        for (int i = 0; i < 3; i++) built.add(WidgetFactory.createWidget(markup.getJSONObject(i)));
        assertTrue(built.get(0) instanceof SignatureWidget);
        // Each message argument prints the actual export text if the check fails. The signature's
        // text is an img src made of the storage directory plus the stored file name.
        assertTrue(built.get(0).getSavedIds(), built.get(0).getSavedIds().contains("src=\"" + dir + "/s.png\""));
        assertTrue(built.get(1).getSavedIds(), built.get(1).getSavedIds().startsWith("<img"));
        assertTrue(built.get(1).getSavedIds(), built.get(1).getSavedIds().contains(dir + "/p.jpg"));
        // A default_value of 1 shows as "Yes".
        assertEquals("Yes", built.get(2).getValueOrDefault(false));
    }

    @Test
    public void textValuesReachScriptsAsQuotedStringsAndBlankNumbersAsZero() throws Throwable {
        String markup = "["
                + "{\"type\":\"textbox-widget\",\"identifier\":\"last\",\"prompt\":\"Last\",\"input_type\":\"text\"},"
                + "{\"type\":\"textbox-widget\",\"identifier\":\"n\",\"prompt\":\"N\",\"input_type\":\"numeric\"},"
                + "{\"type\":\"computedvalue-widget\",\"identifier\":\"label\",\"prompt\":\"Label\",\"output_type\":\"text\","
                + "\"computation\":\"function compute(){ return last + ' #' + (n + 1); }\"}]";
        storeForm(503, markup);
        ElementState state = CacheProvider.getFormObjectCache();
        // The value contains both an apostrophe and double quotes, so it reaches the script
        // unchanged only if it is escaped when quoted. The blank numeric n counts as 0, which
        // gives "O'Brien \"Jr\" #" + (0 + 1).
        state.setValue("rec-503", "last", "O'Brien \"Jr\"");
        state.setValue("rec-503", "n", "");

        WidgetFactory.buildWidgetListManager(new JSONArray(markup), 503, "rec-503", false, null);

        assertEquals("O'Brien \"Jr\" #1", state.getValue("rec-503", "label"));
    }

    @Test
    public void subformChildrenAreBuiltUnderTheirSubformAndValidatedWithIt() throws Throwable {
        // One subform whose nested markup holds a single required text field.
        String markup = "[{\"type\":\"subform-widget\",\"identifier\":\"parts\",\"prompt\":\"Parts\","
                + "\"markup\":[{\"type\":\"textbox-widget\",\"identifier\":\"part\",\"prompt\":\"Part\","
                + "\"input_type\":\"text\",\"required\":\"1\"}]}]";
        storeForm(502, markup);
        CacheProvider.getFormObjectCache().setValue("rec-502", "part", "Gear");

        WidgetListManagerImp m = WidgetFactory.buildWidgetListManager(new JSONArray(markup), 502, "rec-502", false, null);

        // The child is not a top-level widget. It lives in the subform's elements, and the parent
        // map links "part" to "parts".
        assertEquals(1, m.getWidgetArrayList().size());
        SubformElement parts = (SubformElement) m.getWidgetArrayList().get(0);
        assertEquals(1, parts.getElements().size());
        Widget part = parts.getElements().get(0);
        assertEquals("Gear", part.getValue());
        assertEquals("parts", m.getParentWidgetIdentiferMap().get("part"));
        assertTrue(parts.getValue().contains("Gear"));
        // kind is 1 while the required child has a value and 0 once it is blanked. The invalid
        // child is then listed under its subform's identifier, and not in the top-level invalid
        // map.
        assertEquals(1, parts.validate().kind);

        part.setValue("");
        assertEquals(0, parts.validate().kind);
        assertTrue(m.getInvalidSubformIWidgetIdentifierMap().get("parts").contains("part"));
        assertFalse(m.getInvalidWidgetIdentifierMap().contains("part"));
    }

    /** A holder is bound to one widget, then recycled for another, as RecyclerView does while scrolling. */
    @Test
    public void recycledInlineCounterAndSwitchRowsWorkOnTheNewWidgetOnly() throws Exception {
        // Two counters, one at 5 and one blank, and two yes/no fields, one at "1" and one blank.
        ArrayList<Widget> widgets = new ArrayList<>();
        for (String json : new String[] {
                "{\"type\":\"counter-widget\",\"identifier\":\"c1\",\"prompt\":\"Bolts\",\"value\":\"5\"}",
                "{\"type\":\"counter-widget\",\"identifier\":\"c2\",\"prompt\":\"Nuts\",\"value\":\"\"}",
                "{\"type\":\"yes_no-widget\",\"identifier\":\"s1\",\"prompt\":\"Clean\",\"value\":\"1\"}",
                "{\"type\":\"yes_no-widget\",\"identifier\":\"s2\",\"prompt\":\"Dry\",\"value\":\"\"}"}) {
            widgets.add(WidgetFactory.createWidget(new JSONObject(json)));
        }
        FormAdapter adapter = new FormAdapter(widgets, "ACTION_MODIFY");
        adapter.setSortable(true); // inline mode, as ActForm sets it
        RecyclerView list = showRows(adapter);

        // The holder is created and bound by hand so that the same holder can be rebound to a
        // second widget.
        RecyclerView.ViewHolder counter = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder((app.form.ui.WidgetViewHolder) counter, 0);
        // The first click raises c1 from 5 to 6.
        counter.itemView.findViewById(R.id.btnIncrementWidgetCounterInline).performClick();
        assertEquals("6", widgets.get(0).getValue());
        // After rebinding, the click raises c2 from blank to 1 and leaves c1 at 6, so the handler
        // acts on the widget bound last.
        adapter.onBindViewHolder((app.form.ui.WidgetViewHolder) counter, 1);
        counter.itemView.findViewById(R.id.btnIncrementWidgetCounterInline).performClick();
        assertEquals("1", widgets.get(1).getValue());
        assertEquals("6", widgets.get(0).getValue());

        // Showing a row is no change: ActForm answers a change with the form's on-value-change
        // script and a draft save.
        List<Integer> changed = new ArrayList<>();
        adapter.setSelectionListener(changed::add);
        // The same holder is bound to s1 and then to s2, and neither bind may report a change.
        RecyclerView.ViewHolder yesNo = adapter.onCreateViewHolder(list, adapter.getItemViewType(2));
        adapter.onBindViewHolder((app.form.ui.WidgetViewHolder) yesNo, 2);
        adapter.onBindViewHolder((app.form.ui.WidgetViewHolder) yesNo, 3);
        assertEquals("0", widgets.get(3).getValue()); // the default of a yes/no field
        assertTrue("no change reported while binding", changed.isEmpty());
        // The click toggles s2 from 0 to 1, leaves s1 at "1", and reports exactly one change.
        yesNo.itemView.findViewById(R.id.inlineSwitch).performClick();
        assertEquals("1", widgets.get(3).getValue());
        assertEquals("1", widgets.get(2).getValue());
        assertEquals(1, changed.size());
    }

    @Test
    public void typingInAFieldRunsItsOnValueEditScript() throws Throwable {
        WidgetListManagerImp manager = open("3", "4");
        // This defines the on_w_edit function that w's markup names. It receives the manager as ws
        // and the typed text, and puts that text into h's prompt.
        manager.evaluateScript("function on_w_edit(field, ws, text){ ws.setWidgetPrompt('h', 'Typed ' + text); }");
        FormAdapter adapter = new FormAdapter(manager.getWidgetArrayList(), "ACTION_MODIFY");
        // ActForm's handleScriptEvent hands row script events to the manager in this one call.
        adapter.setValueListener((field, event, text) -> manager.raiseEventOnJSServiceWithData(field, event, text));
        RecyclerView list = showRows(adapter);

        EditText width = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inlineEditText);
        // Setting the text with no focus change is enough to run the script, which turns h's
        // prompt into "Typed 12".
        width.setText("12");

        assertEquals("Typed 12", manager.getWidgetIdentifierMap().get("h").getPrompt());
        manager.free();
    }

    @Test
    public void formScriptOnLoadDrivesWidgetsThroughTheManager() throws Throwable {
        WidgetListManagerImp manager = open("3", "4");
        // on_load renames h, makes big visible even though w = 3 fails w > 10, and puts w in
        // readonly mode. raiseOnLoadEvent runs it.
        manager.evaluateScript("function on_load(ws){ ws.setWidgetPrompt('h', 'Depth');"
                + " ws.setWidgetVisibility('big', true); ws.setWidgetDisplayMode('w', 'readonly'); }");
        manager.raiseOnLoadEvent();

        assertEquals("Depth", manager.getWidgetIdentifierMap().get("h").getPrompt());
        assertTrue(CacheProvider.getFormObjectCache().isVisible(RECORD, "big"));
        // The adapter is built after on_load, so it picks up w's read-only mode and disables the
        // inline editor.
        RecyclerView list = showRows(new FormAdapter(manager.getWidgetArrayList(), "ACTION_MODIFY"));
        EditText width = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inlineEditText);
        assertFalse("a read-only field takes no input", width.isEnabled());
        manager.free();

        // open runs storeForm again, which is harmless because the form is already stored and is
        // only re-cached.
        WidgetListManagerImp newer = open("3", "4");
        // With fsVersion 7, raiseOnLoadEvent throws error code 2 before on_load changes anything,
        // so h keeps its markup prompt "Height".
        newer.evaluateScript("var fsVersion = 7; function on_load(ws){ ws.setWidgetPrompt('h', 'Depth'); }");
        try {
            newer.raiseOnLoadEvent();
            fail("a newer form script version must be refused");
        } catch (WidgetServiceException e) {
            assertEquals(2, e.getErrorCode());
        }
        assertEquals("Height", newer.getWidgetIdentifierMap().get("h").getPrompt());
        newer.free();
    }

    @Test
    public void aTextboxWithoutInputTypeDoesNotStopLaterScriptsBeingCached() throws Throwable {
        // The first textbox has no input_type. The computation of the later area field must still
        // be cached, and it gives 3 * 4 = 12.
        String markup = "[{\"type\":\"textbox-widget\",\"identifier\":\"note\",\"prompt\":\"Note\"},"
                + "{\"type\":\"textbox-widget\",\"identifier\":\"w\",\"prompt\":\"Width\",\"input_type\":\"numeric\"},"
                + "{\"type\":\"textbox-widget\",\"identifier\":\"h\",\"prompt\":\"Height\",\"input_type\":\"numeric\"},"
                + "{\"type\":\"computedvalue-widget\",\"identifier\":\"area\",\"prompt\":\"Area\",\"output_type\":\"numeric\","
                + "\"computation\":\"function compute(){ return w * h; }\"}]";
        storeForm(504, markup);
        ElementState state = CacheProvider.getFormObjectCache();
        state.setValue("rec-504", "w", "3");
        state.setValue("rec-504", "h", "4");

        WidgetFactory.buildWidgetListManager(new JSONArray(markup), 504, "rec-504", false, null);

        assertEquals(12, Double.valueOf(state.getValue("rec-504", "area")).intValue());
    }

    @Test
    public void choiceListWithoutChoicesShowsItsRow() throws Throwable {
        // Unlike pick in MARKUP, which has an empty "[]", this choice list has no choices key at
        // all.
        ArrayList<Widget> widgets = new ArrayList<>(Collections.singletonList(WidgetFactory.createWidget(new JSONObject(
                "{\"type\":\"choicelist-widget\",\"identifier\":\"c\",\"prompt\":\"Colour\",\"sub_type\":\"fixed_list\"}"))));

        RecyclerView list = showRows(new FormAdapter(widgets, "ACTION_MODIFY"));

        TextView prompt = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.adapterWidgetPrompt);
        assertTrue(prompt.getText().toString().contains("Colour"));
    }

    @Test
    public void removingAPhotoFromAnInlineCaptureRowTakesItOutOfTheValue() throws Exception {
        // Two photos, a.jpg and b.jpg. The remove button and then the dialog's positive button
        // must leave only b.jpg.
        Widget photos = WidgetFactory.createWidget(new JSONObject("{\"type\":\"imagecapture-widget\","
                + "\"identifier\":\"pic\",\"prompt\":\"Photo\",\"value\":\"["
                + "{\\\"name\\\":\\\"a.jpg\\\",\\\"annotations\\\":[],\\\"lat\\\":1,\\\"long\\\":2},"
                + "{\\\"name\\\":\\\"b.jpg\\\",\\\"annotations\\\":[],\\\"lat\\\":3,\\\"long\\\":4}]\"}"));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        app.form.ui.CaptureImageHolder row = new app.form.ui.CaptureImageHolder(android.view.LayoutInflater.from(activity)
                .inflate(R.layout.row_form_adapter_inline_capture_image, null), true);
        row.bind(photos);

        row.itemView.findViewById(R.id.btnRemoveWidgetCaptureImageFrag).performClick();
        // The value changes only after the confirmation dialog is accepted and the main looper has
        // run.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray left = new JSONArray(photos.getValue());
        assertEquals(1, left.length());
        assertEquals("b.jpg", left.getJSONObject(0).getString("name"));
    }

    @Test
    public void mediaRowsWhoseUrlsEndInTheSameNameEachDownloadTheirOwnFile() throws Exception {
        // Both content URLs end in guide.html but sit under different folders. Binding both rows
        // must queue two separate download requests, not one request shared by file name.
        ArrayList<Widget> widgets = new ArrayList<>();
        for (String folder : new String[] {"pumps", "valves"}) {
            widgets.add(WidgetFactory.createWidget(new JSONObject("{\"type\":\"staticmedia-widget\",\"identifier\":\""
                    + folder + "\",\"prompt\":\"Guide\",\"staticmedia\":\"1\",\"content_url\":\"" + folder + "/guide.html\"}")));
        }

        showRows(new FormAdapter(widgets, "ACTION_MODIFY"));

        android.app.DownloadManager downloads = (android.app.DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals("one download per page", 2, shadowOf(downloads).getRequestCount());
    }
}
