/*
 * Tests the task list screen, the notifications screen and the workflow screen under Robolectric
 * against a local MockWebServer. Setup gives each test a fresh started server, points the app at
 * it and marks the user logged in. Each test then either queues replies, which are served in
 * order, or installs a dispatcher that answers by path. Screens are built through Robolectric
 * activity controllers and laid out by hand so their lists bind rows. Tests search the views
 * recursively for text and read started intents from the activity shadow to check where a tap
 * leads.
 */
package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.afo.FormFragment;
import app.afo.Seed;
import app.db2.DataStore;
import app.model.FormRecord;
import app.model.Notification;
import app.model.WorkOrder;
import app.prefs.LocationPrefs;
import app.prefs.UserPrefs;

import testsupport.AppTestSupport;

/** My tasks (server task search, opening a task's workflow) and the notifications screen. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {

    /**
     * A new server per test, so replies queued in one test never answer another; it is shut down
     * in stopServer.
     */
    private MockWebServer server;
    private Context app;

    @Before
    public void loggedInAgainstLocalServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetSingleton(DataStore.DatabaseHelper.class);
        server = new MockWebServer();
        server.start();
        // Called after start() so the address handed to the app is the one the server is bound to.
        AppTestSupport.pointAt(server);
        // The user is marked logged in before any screen in the tests is built.
        new UserPrefs(app).setLoggedIn(true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Robolectric draws no frames, so a RecyclerView binds no rows until it is measured and laid
     * out; this forces an exact 1080 by 1920 pass, and getChildCount then counts only the rows
     * that fit in that height.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Depth-first search that returns on the first TextView whose text contains the given text, so
     * "Pick" also matches any longer label holding it; leaves that are not TextViews and empty
     * groups give false.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void serverTaskIsListedAndATapOpensItsWorkflow() throws Exception {
        // The list row is expected to show fot, and a tap is expected to pass on the wiid of the
        // enclosing object, as the asserts below check.
        JSONObject afo = new JSONObject().put("afid", 31).put("fot", "Pump check").put("fost", "Station 4")
                .put("tid", "task-uuid-1").put("tab", "Maintenance").put("tas", 3);
        JSONObject wfi = new JSONObject().put("wiid", "wi-77").put("fid", 51).put("afo", afo);
        // Only one reply is queued, so it answers the first request, which the asserts below
        // expect to be the task search.
        server.enqueue(new MockResponse().setBody(new JSONObject().put("wfis_resp", new JSONObject()
                .put("status", "success").put("wfis", new JSONObject().put("toc", new JSONArray())
                        .put("wfi", new JSONArray().put(wfi)))).toString()));

        MyTasks screen = Robolectric.buildActivity(MyTasks.class).setup().get();
        // takeRequest returns null after 10 seconds, which lets the assert tell "nothing sent"
        // apart from a wrong path.
        RecordedRequest search = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no task search sent", search);
        assertEquals("/api/v2/search/", search.getPath());
        RecyclerView list = ((AxListWithEmptyView) screen.findViewById(R.id.recycler_view)).getRecyclerView();
        // Layout is redone on every poll because rows appear only after the reply has been handled
        // off the test thread.
        waitFor(() -> { layOut(list); return showsText(list, "Pump check"); });
        assertTrue("task not listed", showsText(list, "Pump check"));

        RecyclerView.ViewHolder row = null;
        // Stops at the first child row holding the title and keeps its view holder for the click.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (showsText(list.getChildAt(i), "Pump check")) row = list.getChildViewHolder(list.getChildAt(i));
        }
        row.itemView.performClick();
        // getNextStartedActivity removes the recorded intent as it returns it.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActWorkflowInstance.class.getName(), open.getComponent().getClassName());
        assertEquals("wi-77", open.getStringExtra("com.axonator.extras.WIID"));
    }

    @Test
    public void pickedTaskComesBackFromTheDeviceWithItsReleaseButton() throws Exception {
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\",\"fm\":{}},"
                + "{\"fid\":72,\"fn\":\"Inspect\",\"ft\":\"T\",\"fta\":71,\"faid\":7,\"ff\":\"[]\"}]");
        // Answers by path: the assign call gets the picked task with its form and task objects,
        // and every other path, including the task search, gets a one-task list.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/api/v2/assignTaskToUser/")) {
                    return new MockResponse().setBody("{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"wiid\":\"wi-2\","
                            + "\"wis\":0,\"tafo\":{\"foid\":\"afo-2\",\"fot\":\"Pump P-41\",\"fost\":\"Inspect\",\"ff\":[],\"fid\":71},"
                            + "\"tt\":[],\"wict\":{\"tid\":\"task-2\",\"tn\":\"Inspect\",\"fid\":72,\"ud\":\"5\",\"tp\":\"fill_form\","
                            + "\"tas\":3,\"ts\":0,\"tab\":\"Sam Reid\",\"ttfo\":{\"foid\":\"rec-t2\",\"fot\":\"Inspection\",\"fost\":\"\",\"ff\":[]}}}}}");
                }
                return new MockResponse().setBody("{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"toc\":[],\"wfi\":["
                        + "{\"wiid\":\"wi-2\",\"fid\":71,\"afo\":{\"afid\":71,\"fot\":\"Pump P-41\",\"fost\":\"Inspect\","
                        + "\"tid\":\"task-2\",\"tab\":\"Ann\",\"tas\":2}}]}}}");
            }
        });
        // The controller is kept so the screen can be paused and resumed after the task opens.
        org.robolectric.android.controller.ActivityController<MyTasks> controller =
                Robolectric.buildActivity(MyTasks.class).setup();
        MyTasks screen = controller.get();
        RecyclerView list = ((AxListWithEmptyView) screen.findViewById(R.id.recycler_view)).getRecyclerView();
        waitFor(() -> { layOut(list); return showsText(list, "Pick"); });
        // The first row's assign button asks for confirmation, and the positive button of the
        // latest alert dialog confirms it.
        list.getChildAt(0).findViewById(R.id.assign_release_btn).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the started intent in place, so this only waits for the task screen to be
        // launched.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        // Back from the task, the list is rebuilt from the device, where the picked task now is.
        controller.pause().resume();
        waitFor(() -> { layOut(list); return showsText(list, "Release"); });
        assertTrue(showsText(list, "Pump P-41"));
        assertTrue(showsText(list, "Release"));
        // The assigner shown comes from the tab of the assign reply, not the search reply's tab,
        // so this shows the row was rebuilt from the stored task.
        assertTrue(showsText(list, "Assigned by Sam Reid"));
    }

    @Test
    public void deviceTasksAreListedNearestFirst() throws Exception {
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\",\"fm\":{}},"
                + "{\"fid\":72,\"fn\":\"Inspect\",\"ft\":\"T\",\"fta\":71,\"faid\":7,\"ff\":\"[]\"}]");
        // The current position the list measures distance from.
        LocationPrefs here = new LocationPrefs(app);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        // Stored farthest first: about 1.6 m, 0.9 m and 0.2 m north of here.
        String[] pumps = {"Pump far", "Pump mid", "Pump near"};
        // One ten-millionth of a degree of latitude is about 1.1 cm, so 144 of them is about 1.6
        // m, 81 about 0.9 m and 18 about 0.2 m.
        String[] north = {"18.5200144", "18.5200081", "18.5200018"};
        // Saved in array order through syncTask, so wi-0 is the farthest task and wi-2 the
        // nearest.
        for (int i = 0; i < 3; i++) {
            new WorkOrder(new JSONObject("{\"wiid\":\"wi-" + i + "\",\"wis\":0,\"tafo\":{\"foid\":\"afo-" + i
                    + "\",\"fot\":\"" + pumps[i] + "\",\"fost\":\"Inspect\",\"ff\":[],\"fid\":71,\"folat\":\"" + north[i] + "\",\"folnt\":\"73.85\"},"
                    + "\"tt\":[],\"wict\":{\"tid\":\"task-" + i + "\",\"tn\":\"Inspect\",\"fid\":72,\"ud\":\"5\",\"tas\":3,"
                    + "\"ts\":0,\"ttfo\":{\"foid\":\"rec-" + i + "\",\"fot\":\"Inspection\",\"ff\":[]}}}")).syncTask(app);
        }
        // An empty search result, so the list holds only the three device tasks.
        Seed.serve(server, "/api/v2/search/", "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"toc\":[],\"wfi\":[]}}}");

        MyTasks screen = Robolectric.buildActivity(MyTasks.class).setup().get();
        RecyclerView list = ((AxListWithEmptyView) screen.findViewById(R.id.recycler_view)).getRecyclerView();
        waitFor(() -> { layOut(list); return list.getChildCount() >= 3; });
        // Child index 0 is expected to be the top row after layout, so the expected order is the
        // reverse of the storage order.
        assertTrue(showsText(list.getChildAt(0), "Pump near"));
        assertTrue(showsText(list.getChildAt(1), "Pump mid"));
        assertTrue(showsText(list.getChildAt(2), "Pump far"));
    }

    @Test
    public void storedHostAppNotificationIsListed() throws Exception {
        // The notification is written straight to the store before the screen opens.
        Notification note = new Notification();
        note.setAppId(5);
        note.setTitle("Form updated");
        note.setDescription("Inspections has a new version");
        note.setType(Notification.NotificationType.NOTIFICATION_APP_UPDATED);
        DataStore store = new DataStore(app).useHelper();
        store.insertNotification(note);
        store.reset();

        ActNotifications screen = Robolectric.buildActivity(ActNotifications.class).setup().get();
        // Runs the work posted to the main looper so the list is filled before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        View container = screen.findViewById(R.id.containerActNotification);
        layOut(container);
        assertTrue(showsText(container, "Form updated"));
    }

    @Test
    public void workflowTheServerRefusesShowsItsReason() throws Exception {
        // A failed status carrying a reason; the screen is expected to show that reason as its
        // error text.
        server.enqueue(new MockResponse().setBody("{\"wfis_resp\":{\"status\":\"failed\",\"error_code\":\"DC_ERR_111\","
                + "\"reason\":\"Workflow was withdrawn\",\"wfis\":{}}}"));
        Intent open = new Intent(app, ActWorkflowInstance.class).putExtra("com.axonator.extras.WIID", "wi-77")
                .putExtra("com.axonator.extras.TASK_UUID", "task-uuid-1")
                .putExtra("com.axonator.extras.CURRENT_TASK_TITLE", "Pump check");
        ActWorkflowInstance screen = Robolectric.buildActivity(ActWorkflowInstance.class, open).setup().get();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("workflow not requested", request);
        // The workflow request carries the TASK_UUID extra as the form field tid.
        assertTrue(request.getBody().readUtf8().contains("tid=task-uuid-1"));

        TextView error = screen.findViewById(R.id.actWorkFlowInstanceNoNetwork);
        // The error view turns visible only once the reply has been handled, so the test waits for
        // it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Workflow was withdrawn", error.getText().toString());
    }

    @Test
    public void taskStartedFromADownloadedRecordsActionsOpensOnItsForm() throws Exception {
        Seed.pointAt(server);
        // Quotes are escaped twice because ff holds JSON inside a JSON string value.
        String widget = "[{\\\"type\\\":\\\"textbox-widget\\\",\\\"identifier\\\":\\\"note\\\"}]";
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"" + widget + "\",\"fm\":{}},"
                + "{\"fid\":72,\"fn\":\"Inspect\",\"ft\":\"T\",\"fta\":71,\"faid\":7,\"ff\":\"" + widget + "\",\"fm\":{}}]");
        // The server record as its download stored it.
        new FormRecord(new JSONObject("{\"foid\":\"srv-1\",\"fot\":\"Pump P-40\",\"ff\":"
                + "[{\"type\":\"textbox-widget\",\"identifier\":\"note\",\"value\":\"Ok\"}]}"), 71L).saveTree(app);
        // Opens the stored record srv-1 under form 71 as the latest copy.
        Intent open = new Intent(app, ActAdhocTask.class).putExtra("com.axonator.extras.ACTION_FORM_ID", 71L)
                .putExtra("com.axonator.extras.AFO_ID", "srv-1").putExtra("com.axonator.extras.IS_AFO_LATEST", true);
        ActAdhocTask record = Robolectric.buildActivity(ActAdhocTask.class, open).setup().get();
        // The title is set from the record's fot once loading finishes.
        waitFor(() -> "Pump P-40".equals(String.valueOf(record.getTitle())));

        shadowOf(record).clickMenuItem(R.id.menuActions);
        // Opens the actions menu, then clicks position 0 of the popup's list with a null view,
        // choosing the first action.
        findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, 0, 0);
        Intent task = shadowOf(record).getNextStartedActivity();
        assertEquals(ActWorkflowInstance.class.getName(), task.getComponent().getClassName());
        ActWorkflowInstance screen = Robolectric.buildActivity(ActWorkflowInstance.class, task).setup().get();
        // The task screen is expected to host a FormFragment under the FRAG_FORM tag once it has
        // loaded.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("FRAG_FORM") instanceof FormFragment);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("FRAG_FORM") instanceof FormFragment);
    }

    /**
     * Depth-first search for the first ListView; the loop condition checks for a ViewGroup, so a
     * leaf that is not a ListView gives null.
     */
    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void toolbarDrawerButtonOpensTheStepsDrawer() throws Exception {
        // A failed reply, so the workflow screen settles without loading a workflow before the
        // drawer is opened.
        server.enqueue(new MockResponse().setBody("{\"wfis_resp\":{\"status\":\"failed\",\"reason\":\"Gone\",\"wfis\":{}}}"));
        Intent open = new Intent(app, ActWorkflowInstance.class).putExtra("com.axonator.extras.WIID", "wi-77")
                .putExtra("com.axonator.extras.TASK_UUID", "task-uuid-1");
        ActWorkflowInstance screen = Robolectric.buildActivity(ActWorkflowInstance.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup toolbar = screen.findViewById(R.id.toolBarActWorkFlowInstance);
        // Clicks every ImageButton directly under the toolbar, which includes its navigation
        // button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The drawer slides in over a second; with no frames drawn here, its scroll is advanced by hand.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        androidx.drawerlayout.widget.DrawerLayout drawer = screen.findViewById(R.id.DrawerLayoutActWorkFlowInstance);
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer counts as open only after computeScroll has moved it and the looper has run
        // the callbacks that follow.
        assertTrue(drawer.isDrawerOpen(screen.findViewById(R.id.RecyclerViewDrawerActWorkFlowInstance)));
    }
}
