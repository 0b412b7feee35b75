/*
 * Robolectric tests of the app home screen and the records screen it leads to. Each test prepares
 * data through Seed, with the MockWebServer rule passed to Seed.pointAt, launches ActAppHome or
 * FinalAFOTabActivity for app 7, drives the views and checks the Intents the shadow activity
 * recorded. openHome, list and scan hold the shared steps: launching and idling the main looper,
 * laying out the list so rows exist, and tapping the scanner button to get the fragment that
 * receives the scan result.
 */
package app.afo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActForm;
import com.zalretix.Acts.ScannerActivity;
import com.zalretix.Acts.FinalAFOTabActivity;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.model.FormRecord;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AppHomeFragmentTest {
    /**
     * As a JUnit rule the server is started before each test and shut down after it.
     */
    @Rule public final MockWebServer server = new MockWebServer();

    private ActAppHome openHome(String forms) {
        Seed.pointAt(server);
        Seed.app7(forms);
        Intent intent = new Intent().putExtra("com.axonator.extras.APP_ID", 7);
        ActAppHome home = Robolectric.buildActivity(ActAppHome.class, intent).setup().get();
        // Runs the work posted to the main looper so the list is filled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static RecyclerView list(ActAppHome home) {
        AxListWithEmptyView list = home.findViewById(R.id.recyclerViewAssetsActAppHome);
        RecyclerView rv = list.getRecyclerView();
        // A RecyclerView only creates rows after measure and layout; without this,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    @Test
    public void listsWorkflowsFiltersBySearchAndOpensTheTappedOne() {
        ActAppHome home = openHome("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"},"
                + "{\"fid\":72,\"fn\":\"Valve service\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        RecyclerView rv = list(home);
        // Two forms were seeded, so two rows.
        assertEquals(2, rv.getAdapter().getItemCount());

        SearchView search = home.findViewById(R.id.searchBox);
        // submit is false, so only the query text changes; the test expects "valve" to leave just
        // "Valve service".
        search.setQuery("valve", false);
        // The lambda needs an effectively final variable, and rv is reassigned below.
        RecyclerView shown = rv;
        // The filter result may arrive later, so the count is polled rather than read once.
        Seed.await(() -> shown.getAdapter().getItemCount() == 1);
        assertEquals(1, rv.getAdapter().getItemCount());

        // Laid out again so position 0 has a view holder for the row that remains after filtering.
        rv = list(home);
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        row.itemView.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FinalAFOTabActivity.class.getName(), next.getComponent().getClassName());
        // 72 is the fid of "Valve service", which proves the filtered row opened and not the first
        // seeded one.
        assertEquals(72, next.getIntExtra(FinalAFOTabActivity.EXTRA_AFO_ID, 0));
        assertEquals(7, next.getIntExtra(FinalAFOTabActivity.EXTRA_APP_ID, 0));
        // Its records screen offers a new record.
        FinalAFOTabActivity records = Robolectric.buildActivity(FinalAFOTabActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, records.findViewById(R.id.fab_new_afo).getVisibility());
    }

    @Test
    public void recordsScreenOpenedFromANotificationForOneRecordAddsNone() throws Exception {
        Seed.pointAt(server);
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        // The record is stored under workflow 71, so the records screen can only learn the
        // workflow from the record id in the intent.
        new FormRecord(new JSONObject("{\"foid\":\"rec-1\",\"fot\":\"Pump P-12\"}"), 71L)
                .saveTree(RuntimeEnvironment.getApplication());
        // As the task and record notifications build it.
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), FinalAFOTabActivity.class)
                .putExtra("PUSH_NOTIFICATION_TrackingFOID", "rec-1").putExtra("currentAppID", 7)
                .putExtra("canCreateNewAFO", false);
        FinalAFOTabActivity records = Robolectric.buildActivity(FinalAFOTabActivity.class, fromNotification).setup().get();

        // The workflow comes from the stored record, as the intent carries no workflow id.
        assertEquals(71, records.getWorkflow().getFieldId());
        // canCreateNewAFO false must hide the button, whether as GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, records.findViewById(R.id.fab_new_afo).getVisibility());
    }

    @Test
    public void scannedCodeOpensTheWorkflowOrFallsBackToSearch() {
        // Granted beforehand, so the QR tap is expected to start ScannerActivity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActAppHome home = openHome("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"},"
                + "{\"fid\":72,\"fn\":\"Valve service\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");

        // A code naming the workflow opens its form.
        scan(home).onActivityResult(111, Activity.RESULT_OK,
                new Intent().putExtra("resultString", "{\"workflowId\":72}"));
        // A scan result holding JSON with workflowId opens ActForm for that workflow.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActForm.class.getName(), next.getComponent().getClassName());
        // The form id travels as a double; delta 0 demands the exact value.
        assertEquals(72.0, next.getDoubleExtra("com.axonator.extras.FORM_ID", 0), 0);

        // Plain text goes into the search; the single match opens.
        scan(home).onActivityResult(111, Activity.RESULT_OK, new Intent().putExtra("resultString", "Pump"));
        assertEquals("Pump", ((SearchView) home.findViewById(R.id.searchBox)).getQuery().toString());
        // getNextStartedActivity removes the intent it returns, so the lambda keeps the polled
        // intent in this array.
        Intent[] opened = new Intent[1];
        Seed.await(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
        next = opened[0];
        assertEquals(FinalAFOTabActivity.class.getName(), next.getComponent().getClassName());
        // Only "Pump inspection" (fid 71) matches "Pump", so the single match opens its records
        // screen.
        assertEquals(71, next.getIntExtra(FinalAFOTabActivity.EXTRA_AFO_ID, 0));
    }

    /** Taps the QR button; returns the fragment that awaits the scanner's result (request 111). */
    private static AppHomeFragment scan(ActAppHome home) {
        home.findViewById(R.id.ib_qrCodeScan).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Fragments launched for a result get extra bits in the upper half of the request code;
        // the low 16 bits hold the fragment's own code.
        assertEquals(111, scanner.requestCode & 0xffff);
        // Cleared so the following asserts see only intents started by handling the scan result.
        shadowOf(home).clearNextStartedActivities();
        return (AppHomeFragment) home.getSupportFragmentManager().findFragmentByTag("APP_ASSETS_TAG");
    }

    @Test
    public void openingTheAppAppliesAPendingUpdateNotice() throws Exception {
        Seed.pointAt(server);
        Seed.serve(server, "/api/v2/getUpdatedApp/", "{\"app_resp\":{\"status\":\"success\",\"app\":"
                + "{\"a\":7,\"n\":\"Site checks\",\"v\":\"2\",\"desc\":\"\",\"i\":\"\",\"o\":\"\",\"vu\":\"\",\"avs\":\"P\",\"af\":["
                + "{\"fid\":73,\"fn\":\"Meter reading\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"},"
                + "{\"fid\":74,\"fn\":\"Leak report\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]}}}");
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        Seed.appSync("{\"u\":[{\"a\":7,\"n\":\"Site checks\",\"v\":\"2\",\"avs\":\"P\"}]}");

        ActAppHome home = Robolectric.buildActivity(ActAppHome.class,
                new Intent().putExtra("com.axonator.extras.APP_ID", 7)).setup().get();

        // takeRequest returns null after 5 seconds with no request, so this proves the server was
        // asked for the updated app.
        assertNotNull(server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS));
        // Two rows mean the served forms 73 and 74 replaced the single seeded form.
        assertTrue(Seed.await(() -> list(home).getAdapter().getItemCount() == 2));
    }

    @Test
    public void deleteNoticeBlocksTheAppHomeUntilItIsClosed() {
        Seed.pointAt(server);
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        // A later sync reports the app as deleted on the server.
        Seed.appSync("{\"d\":[7]}");
        ActAppHome home = Robolectric.buildActivity(ActAppHome.class,
                new Intent().putExtra("com.axonator.extras.APP_ID", 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The delete notice is expected as the most recent AlertDialog.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the notice with its positive button finishes the home screen.
        assertTrue(home.isFinishing());
    }
}
