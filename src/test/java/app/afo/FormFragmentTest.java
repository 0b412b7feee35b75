/*
 * Robolectric tests of ActWorkflowInstance showing one step of a workflow instance. A
 * MockWebServer reply to getSelectedWorkflowInstanceUsingTask supplies the instance and its
 * current step. The screen then lists the step form's fields in task_form_recycler_view, and tests
 * press draft, submit or accept and check the stored record and status through DataStore. openStep
 * builds a richer set-up from a JSON file that carries a form script, while openInstance returns a
 * bare one before setup. Two tests close the screen while a load is still running and check that
 * nothing is shown afterwards.
 */
package app.afo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Acts.ActWorkflowInstance;
import com.zalretix.digitalclipboard.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.db2.DataStore;
import app.forms.FormCacher;
import app.model.FormRecord;
import app.model.TaskItem;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FormFragmentTest {
    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Step JSON used as the instance's current step. Its nested record rec-t1 carries the value 42
     * for identifier reading, which the draft test finds in storage; the assignee test derives its
     * step by replacing fill_form with assign_task.
     */
    private static final String TASK = "{\"tid\":\"task-1\",\"tn\":\"Inspect\",\"fid\":72,\"ud\":\"5\",\"tav\":\"Inspect\","
            + "\"tp\":\"fill_form\",\"ts\":0,\"itr\":false,"
            + "\"ttfo\":{\"foid\":\"rec-t1\",\"fot\":\"Inspection\",\"fost\":\"\",\"ff\":[{\"identifier\":\"reading\",\"value\":\"42\"}]}}";

    /**
     * Depth-first walk of the view tree looking for a TextView whose whole text equals text.
     * EditTexts count too, since they are TextViews, and the first match ends the walk.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void taskStepShowsTheFormWithItsAnswersAndSavesADraft() throws Exception {
        Seed.pointAt(server);
        // Entry 72 names 71 under fta and carries one textbox field with the prompt Reading, whose
        // value the step's record fills with 42.
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"},"
                + "{\"fid\":72,\"fn\":\"Inspect\",\"ft\":\"T\",\"fta\":71,\"faid\":7,"
                + "\"ff\":\"[{\\\"type\\\":\\\"textbox-widget\\\",\\\"identifier\\\":\\\"reading\\\",\\\"prompt\\\":\\\"Reading\\\",\\\"value\\\":\\\"\\\"}]\"}]");
        Seed.serve(server, "/api/v2/getSelectedWorkflowInstanceUsingTask/", "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{"
                + "\"wiid\":\"wi-1\",\"wis\":0,"
                + "\"tafo\":{\"foid\":\"afo-1\",\"fot\":\"Pump P-40\",\"fost\":\"Inspect\",\"ff\":[],\"fid\":71},"
                + "\"tt\":[],\"wict\":" + TASK + "}}}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActWorkflowInstance.class)
                .putExtra("com.axonator.extras.TASK_UUID", "task-1")
                .putExtra("com.axonator.extras.WIID", "wi-1");
        ActWorkflowInstance screen = Robolectric.buildActivity(ActWorkflowInstance.class, intent).setup().get();

        // A one-element array, because the lambda below may assign to a slot of a captured array
        // but not to a local variable.
        RecyclerView[] rows = new RecyclerView[1];
        assertTrue(Seed.await(() -> (rows[0] = screen.findViewById(R.id.task_form_recycler_view)) != null
                && rows[0].getAdapter() != null));
        rows[0].measure(0, 0);
        rows[0].layout(0, 0, 1000, 2000);
        // One row for the single textbox field, whose prompt must be on screen.
        assertEquals(1, rows[0].getAdapter().getItemCount());
        assertTrue(containsText(rows[0], "Reading"));

        // Saving a draft must close the screen and store the step's record under its own key,
        // rec-t1.
        screen.findViewById(R.id.task_form_draft).performClick();

        assertTrue(screen.isFinishing());
        DataStore store = new DataStore(screen);
        store.useHelper();
        FormRecord saved = store.findTaskByKey("rec-t1");
        store.reset();
        assertNotNull(saved);
        assertTrue(saved.getFieldsJson(), saved.getFieldsJson().contains("42"));
    }

    /**
     * The stand-in's "Site Inspections" on the device, its Inspection given a form script that a
     * change of Width runs, and a step of its form stepForm open on the workflow screen as My Tasks
     * opens it: after another step (afterAnother) it shows Accept/Reject.
     */
    private ActWorkflowInstance openStep(long stepForm, boolean afterAnother) throws Exception {
        Seed.pointAt(server);
        // The path is resolved against the working directory the tests run in.
        JSONObject app = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/apps/101-site-inspections.json"))));
        // The forms are taken out of the app object and sent as a separate array beside it in the
        // sync.
        JSONArray forms = (JSONArray) app.remove("af");
        JSONObject inspection = forms.getJSONObject(1);
        JSONArray fields = new JSONArray(inspection.getString("ff"));
        // The third field of the second form gets the change handler, and the script sets the
        // prompt of defects from width_m; entering 3 later therefore shows "Defects over 3 m".
        fields.getJSONObject(2).put("on_value_change", "on_width");
        inspection.put("ff", fields.toString()).put("form_script",
                "function on_width(ws){ ws.setWidgetPrompt('defects', 'Defects over ' + ws.getWidgetValue('width_m') + ' m'); }");
        // Clears earlier data, so only this app is on the device before the sync.
        Seed.clear();
        Seed.appSync(new JSONObject().put("a", new JSONArray().put(app)).put("f", forms).toString());
        // as the caching service that a sync starts does
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        store.useHelper();
        // Each synced form is looked up by its fid value and the stored result is handed to
        // FormCacher before the screen opens.
        for (int i = 0; i < forms.length(); i++) {
            FormCacher.cacheForm(store.findTaskByValue(forms.getJSONObject(i).getLong("fid")));
        }
        store.reset();
        // stepForm chooses which form the step shows, and afterAnother fills itr, which the tests
        // tie to whether Accept/Reject is shown.
        Seed.serve(server, "/api/v2/getSelectedWorkflowInstanceUsingTask/", "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{"
                + "\"wiid\":\"wi-9\",\"wis\":0,\"tafo\":{\"foid\":\"site-1\",\"fot\":\"North yard\",\"fost\":\"N-01\",\"ff\":[],\"fid\":1011},"
                + "\"tt\":[],\"wict\":{\"tid\":\"task-9\",\"tn\":\"Step\",\"fid\":" + stepForm + ",\"ud\":\"5\",\"tp\":\"fill_form\","
                + "\"ts\":0,\"itr\":" + afterAnother + ",\"ttfo\":{\"foid\":\"rec-9\",\"fot\":\"North yard\",\"ff\":[]}}}}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActWorkflowInstance.class)
                .putExtra("com.axonator.extras.TASK_UUID", "task-9").putExtra("com.axonator.extras.WIID", "wi-9");
        ActWorkflowInstance screen = Robolectric.buildActivity(ActWorkflowInstance.class, intent).setup().get();
        assertTrue(Seed.await(() -> rows(screen) != null && rows(screen).getAdapter() != null));
        return screen;
    }

    private static RecyclerView rows(ActWorkflowInstance screen) {
        RecyclerView rows = screen.findViewById(R.id.task_form_recycler_view);
        if (rows != null) {
            // Exact measure specs give the list a real size, so that rows read below by position
            // get view holders. The method returns null while the list is not inflated, which the
            // await in openStep allows for.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 2400);
        }
        return rows;
    }

    /**
     * Reads back the stored status of task-9, first turning its key into an id.
     */
    private static String storedStatus() {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        store.useHelper();
        TaskItem task = store.findTask(TaskItem.findIdByKey("task-9"));
        store.reset();
        return task.getStatus();
    }

    @Test
    public void stepShowingAcceptRejectShowsNoDraftSubmitUntilAccepted() throws Exception {
        // Form 1013 with afterAnother set: the Accept/Reject bar replaces the draft and submit
        // bar.
        ActWorkflowInstance screen = openStep(1013, true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actWorkFlowInstanceAcceptRejectContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.task_form_bottom_bar).getVisibility());

        screen.findViewById(R.id.actWorkFlowInstanceTaskAccept).performClick();
        // Awaited rather than checked once, and null-checked because the bar may not exist
        // straight after the click.
        assertTrue(Seed.await(() -> screen.findViewById(R.id.task_form_bottom_bar) != null
                && screen.findViewById(R.id.task_form_bottom_bar).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, screen.findViewById(R.id.actWorkFlowInstanceAcceptRejectContainer).getVisibility());
    }

    @Test
    public void submitWithARequiredFieldEmptyKeepsTheStepOpenAndMarksTheField() throws Exception {
        ActWorkflowInstance screen = openStep(1012, false);
        // Form 1012 leaves a required field empty, so submit must neither close the screen nor
        // store DONE.
        screen.findViewById(R.id.task_form_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.isFinishing());
        assertFalse("DONE".equals(storedStatus()));
        // Row 1 holds Condition; its validation label must be visible and carry a message.
        View condition = rows(screen).findViewHolderForAdapterPosition(1).itemView;
        assertTrue(containsText(condition, "Condition"));
        TextView mark = condition.findViewById(R.id.adapterWidgetValidation);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertFalse(mark.getText().toString().isEmpty());
    }

    @Test
    public void stepComputesItsAreaRunsItsFormScriptAndSubmitSavesItDoneAndSyncsIt() throws Exception {
        ActWorkflowInstance screen = openStep(1012, false);

        // Condition (row 1), then Width and Length through the field screen.
        rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The row click starts the field screen for a result; the test builds that activity itself
        // from the same intent and drives it.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActTraverseWidgets entry = Robolectric.buildActivity(ActTraverseWidgets.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView choices = ((com.zalretix.custom.AxListWithEmptyView) entry.findViewById(R.id.choice_list)).getRecyclerView();
        choices.measure(0, 0);
        choices.layout(0, 0, 480, 800);
        // Picks the first choice offered for Condition.
        choices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checked_text_item).performClick();
        // Each pass moves to the next field and types a size: 3 into Width, then 4 into Length.
        for (String size : new String[]{"3", "4"}) {
            entry.findViewById(R.id.btnNextActTraverseWidgets).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) entry.findViewById(R.id.edtWidgetTextFieldFrag)).setText(size);
            shadowOf(Looper.getMainLooper()).idle();
        }
        entry.findViewById(R.id.btnDoneActTraverseWidgets).performClick();
        // Hands the field screen's result code and data back to the workflow screen, as returning
        // from it would.
        shadowOf(screen).receiveResult(open, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // 3 × 4 = 12.0, shown with the unit m2 in row 4; row 5 shows the prompt that the script
        // built from the Width of 3.
        assertTrue(containsText(rows(screen).findViewHolderForAdapterPosition(4).itemView, "12.0 m2"));
        assertTrue(containsText(rows(screen).findViewHolderForAdapterPosition(5).itemView, "Defects over 3 m"));

        // Submit closes the screen, stores DONE for task-9 and starts SyncService with the
        // sync-data extra set.
        screen.findViewById(R.id.task_form_submit).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("DONE", storedStatus());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(com.zalretix.Sync.SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_DATA", false));
        DataStore store = new DataStore(screen);
        store.useHelper();
        String sent = store.findTaskByKey("rec-9").getFieldsJson();
        store.reset();
        // The stored record holds the computed area as a computedvalue-widget with the value 12.0.
        assertTrue(sent, sent.contains("\"identifier\":\"area_m2\",\"type\":\"computedvalue-widget\",\"value\":\"12.0\""));
    }

    /** App 7's workflow on the device, and the screen of its instance wi-1 (record afo-1) at step task. */
    private ActivityController<ActWorkflowInstance> openInstance(String task) {
        Seed.pointAt(server);
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"},"
                + "{\"fid\":72,\"fn\":\"Inspect\",\"ft\":\"T\",\"fta\":71,\"faid\":7,\"ff\":\"[]\"}]");
        Seed.serve(server, "/api/v2/getSelectedWorkflowInstanceUsingTask/", "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{"
                + "\"wiid\":\"wi-1\",\"wis\":0,\"tafo\":{\"foid\":\"afo-1\",\"fot\":\"Pump P-40\",\"fost\":\"Inspect\",\"ff\":[],\"fid\":71},"
                + "\"tt\":[],\"wict\":" + task + "}}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActWorkflowInstance.class)
                .putExtra("com.axonator.extras.TASK_UUID", "task-1").putExtra("com.axonator.extras.WIID", "wi-1");
        // Returned before setup, so a test can change the server's dispatcher before the screen
        // makes its first request.
        return Robolectric.buildActivity(ActWorkflowInstance.class, intent);
    }

    @Test
    public void assetRecordLoadEndingAfterTheScreenClosedShowsNothing() throws Exception {
        // No assertion follows the close: the test passes as long as nothing throws while the
        // queued callbacks run at 523.
        ActivityController<ActWorkflowInstance> screen = openInstance(TASK).setup();
        assertTrue(Seed.await(() -> screen.get().findViewById(R.id.task_form_recycler_view) != null));
        // The record's step from the drawer; the screen goes (a rotation) while the record loads,
        // and the load ends in its not-available error, as afo-1 holds no answers.
        screen.get().showStep(0);
        // Runs the fragment change that showStep queued at once, so the record load starts before
        // the pause below.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // Gives the record load time to get under way before the screen is destroyed.
        Thread.sleep(300);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assigneeLoadFailingAfterTheScreenClosedShowsNothing() throws Exception {
        // Holds back the getUsersByRole reply until the screen is destroyed, so its 500 failure
        // arrives afterwards.
        CountDownLatch answer = new CountDownLatch(1);
        ActivityController<ActWorkflowInstance> screen = openInstance(TASK.replace("fill_form", "assign_task"));
        // The dispatcher in place after openInstance is kept, and every other path is passed on to
        // it.
        Dispatcher workflow = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (!request.getPath().startsWith("/api/v2/getUsersByRole/")) return workflow.dispatch(request);
                // Blocks the server's thread, not the test's, until countDown at 544.
                answer.await();
                return new MockResponse().setResponseCode(500);
            }
        });
        screen.setup();
        assertTrue(Seed.await(() -> screen.get().findViewById(R.id.assignTaskFragmentUserList) != null));
        // The dialog shown while assignees load; it must be dismissed even though the screen is
        // gone when the failure arrives.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();

        screen.pause().stop().destroy();
        // The order matters: the screen is destroyed first, and only then is the reply released.
        answer.countDown();
        assertTrue(Seed.await(() -> !loading.isShowing()));
    }
}
