/*
 * Drives the tasks tab of the workflow screen against a MockWebServer. A fake server answers task
 * searches and task assignment, and the device is seeded with app 7 through the app-sync parser.
 * The tests then tap rows and check which activity is started and what lands in the local store.
 * serveTasks is installed after Seed.pointAt because pointAt sets a dispatcher that answers 404 to
 * everything, and the later dispatcher replaces it. Each test waits with Seed.await, which idles
 * the main looper so the search reply, handled off the main thread, can reach the list's adapter.
 */
package app.afo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalretix.Acts.ActWorkflowInstance;
import com.zalretix.Acts.FinalAFOTabActivity;
import com.zalretix.digitalclipboard.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.image.ImageLoader;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TaskListFragmentTest {
    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Search reply with two open tasks of workflow 71, which the tests expect in this order:
     * task-1 at position 0, whose lvpt is null, and task-2 at position 1, which has no lvpt key at
     * all.
     */
    private static final String TASKS = "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"toc\":[],\"wfi\":["
            + "{\"wiid\":\"wi-1\",\"fid\":71,\"afo\":{\"afid\":71,\"fot\":\"Pump P-40\",\"fost\":\"Inspect\",\"tid\":\"task-1\",\"tab\":\"Ann\",\"tas\":1,\"lvpt\":null}},"
            + "{\"wiid\":\"wi-2\",\"fid\":71,\"afo\":{\"afid\":71,\"fot\":\"Pump P-41\",\"fost\":\"Inspect\",\"tid\":\"task-2\",\"tab\":\"Ann\",\"tas\":2}}]}}}";

    /** The work order the server hands over when task-2 is picked. */
    private static final String PICKED = "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"wiid\":\"wi-2\",\"wis\":0,"
            + "\"tafo\":{\"foid\":\"afo-2\",\"fot\":\"Pump P-41\",\"fost\":\"Inspect\",\"ff\":[],\"fid\":71},\"tt\":[],"
            + "\"wict\":{\"tid\":\"task-2\",\"tn\":\"Inspect\",\"fid\":72,\"ud\":\"5\",\"tp\":\"fill_form\",\"ts\":0,"
            + "\"ttfo\":{\"foid\":\"rec-t2\",\"fot\":\"Inspection\",\"fost\":\"\",\"ff\":[]}}}}}";

    /**
     * Routes by path. assignTaskToUser gets PICKED only when the form body names task-2, and an
     * empty object otherwise. A search gets the empty record-list reply or TASKS, and any other
     * path gets 404.
     */
    private void serveTasks() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The recorded body is cloned before reading so the request keeps its own
                    // buffer. It is URL-decoded so that tid=task-2 and the quoted srct key can be
                    // matched as plain text.
                    String body = URLDecoder.decode(request.getBody().clone().readUtf8(), "UTF-8");
                    if (request.getPath().startsWith("/api/v2/assignTaskToUser/")) {
                        return new MockResponse().setBody(body.contains("tid=task-2") ? PICKED : "{}");
                    }
                    if (!request.getPath().startsWith("/api/v2/search/")) return new MockResponse().setResponseCode(404);
                    // The record list asks with srct=A; the task list without it.
                    return new MockResponse().setBody(body.contains("\"srct\"")
                            ? "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"form_objects\":[]}}}" : TASKS);
                } catch (Exception e) {
                    // Any failure while reading or decoding the body is answered with 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    /**
     * Seeds app 7 with asset workflow 71 and task form 72, whose fta is 71, then opens workflow
     * 71. It switches the pager to its second page without smooth scrolling and waits until the
     * task list shows both tasks from TASKS. The calling test fails if they have not arrived
     * within Seed.await's 5 seconds.
     */
    private FinalAFOTabActivity openTasksTab() {
        Seed.pointAt(server);
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\",\"fm\":{}},"
                + "{\"fid\":72,\"fn\":\"Inspect\",\"ft\":\"T\",\"fta\":71,\"faid\":7,\"ff\":\"[]\"}]");
        serveTasks();
        FinalAFOTabActivity screen = AssetListFragmentTest.openWorkflow71();
        ((ViewPager) screen.findViewById(R.id.pager_final_afo_tab)).setCurrentItem(1, false);
        assertTrue(Seed.await(() -> AssetListFragmentTest.list(screen, R.id.task_recycler_view).getAdapter().getItemCount() == 2));
        return screen;
    }

    @Test
    public void pickingAnOpenTaskAssignsItOnTheServerThenOpensIt() throws Exception {
        FinalAFOTabActivity screen = openTasksTab();
        // Position 1 is task-2. The tap brings up an alert dialog, and only pressing its positive
        // button sends the assignTaskToUser request, whose PICKED reply names task-2.
        AssetListFragmentTest.list(screen, R.id.task_recycler_view).findViewHolderForAdapterPosition(1).itemView.performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda hand the started intent back out. The wait ends once
        // the screen for task-2 has been started, which happens after the server's reply.
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        assertTrue(Seed.await(() -> (opened[0] = shadowOf(screen).getNextStartedActivityForResult()) != null));
        assertEquals("task-2", opened[0].intent.getStringExtra("com.axonator.extras.TASK_UUID"));
        // The picked task is now on the device.
        app.db2.DataStore store = new app.db2.DataStore(screen);
        store.useHelper();
        // rec-t2 is the foid of the task record (ttfo) in PICKED, so finding it shows the
        // assignment reply was stored.
        assertNotNull(store.findTaskByKey("rec-t2"));
        store.reset();
    }

    @Test
    public void tasksTabListsTheServersTasksAndOpensOneWhenTapped() throws Exception {
        Seed.pointAt(server);
        // PUMPS is a different workflow seed; the task rows still come from serveTasks.
        Seed.app7(AssetListFragmentTest.PUMPS);
        serveTasks();

        FinalAFOTabActivity screen = AssetListFragmentTest.openWorkflow71();
        ((ViewPager) screen.findViewById(R.id.pager_final_afo_tab)).setCurrentItem(1, false);

        assertTrue(Seed.await(() -> AssetListFragmentTest.list(screen, R.id.task_recycler_view).getAdapter().getItemCount() == 2));
        RecyclerView rv = AssetListFragmentTest.list(screen, R.id.task_recycler_view);
        // Position 0 is task-1. There is no dialog step and no wait: the started activity is read
        // straight after the tap.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActWorkflowInstance.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("task-1", opened.intent.getStringExtra("com.axonator.extras.TASK_UUID"));
        // 127 is the request code the tab uses when it starts the workflow-instance screen for a
        // task.
        assertEquals(127, opened.requestCode);
    }

    @Test
    public void taskRowsWithoutAnIconLeaveTheImageLoaderRunning() throws Exception {
        // Collects any exception thrown on a thread that has no handler of its own, such as a
        // failed icon load on the image loader's threads.
        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        try {
            // task-1 has no icon ("lvpt" null): its row asks for the server address followed by "null".
            openTasksTab();
            // The loader's executor is read through reflection. Shutting it down and waiting up to
            // 10 s lets every queued icon load finish, so a failure of the null-icon load would
            // reach the handler before the check below.
            java.lang.reflect.Field executor = ImageLoader.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ExecutorService loads = (ExecutorService) executor.get(ImageLoader.getInstance());
            loads.shutdown();
            assertTrue(loads.awaitTermination(10, TimeUnit.SECONDS));
        } finally {
            // Both are restored before the assertion, so a failing test leaves neither the handler
            // nor a shut-down loader behind. The loader singleton is dropped because its executor
            // can no longer take work.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            AppTestSupport.resetSingleton(ImageLoader.class);
        }
        assertNull(uncaught[0]);
    }
}
