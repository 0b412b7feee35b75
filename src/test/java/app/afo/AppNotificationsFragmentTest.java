/*
 * Robolectric tests of the notifications screen, which a sync fills with update and delete notices
 * for app 7. Each test seeds app 7 and a sync through Seed, then opens ActNotifications and lays
 * out its list. It clicks the single notice row and confirms the dialog. It then checks the
 * request that reached the MockWebServer, the workflows stored through DataStore, a toast, and
 * that the list empties. confirmNoticeAfterSync holds the shared steps; the first test repeats
 * them inline so that it can also read the getUpdatedApp request.
 */
package app.afo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.ActNotifications;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.db2.DataStore;
import app.model.FormField;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsFragmentTest {
    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, so every test
     * begins with no queued requests.
     */
    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Opens a fresh DataStore on each call and brackets findTasksByCode(7) between useHelper and
     * reset, as every DataStore read in these tests does. The check at 78 calls it twice, once for
     * the size and once for the first name.
     */
    private static List<FormField> workflowsOfApp7() {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        store.useHelper();
        List<FormField> forms = store.findTasksByCode(7);
        store.reset();
        return forms;
    }

    @Test
    public void updateNoticeFetchesTheNewVersionAndReplacesTheWorkflows() throws Exception {
        Seed.pointAt(server);
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        // A later sync reports version 2 of the app: that leaves an update notice.
        Seed.appSync("{\"u\":[{\"a\":7,\"n\":\"Site checks\",\"v\":\"2\",\"avs\":\"P\"}]}");
        // The served app holds one entry, 73 "Meter reading", in place of the seeded 71 "Pump
        // inspection", so the check at 78 can tell the new version from the old.
        Seed.serve(server, "/api/v2/getUpdatedApp/", "{\"app_resp\":{\"status\":\"success\",\"app\":"
                + "{\"a\":7,\"n\":\"Site checks\",\"v\":\"2\",\"desc\":\"\",\"i\":\"\",\"o\":\"\",\"vu\":\"\",\"avs\":\"P\","
                + "\"af\":[{\"fid\":73,\"fn\":\"Meter reading\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]}}}");

        // The notices of all apps (the drawer's screen), where nothing updates on its own.
        ActNotifications home = Robolectric.buildActivity(ActNotifications.class).setup().get();
        // Runs the work queued on the main looper during setup, so the notice rows are in the
        // adapter before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        AxListWithEmptyView list = home.findViewById(R.id.RecyclerViewFragNotification);
        RecyclerView rv = list.getRecyclerView();
        // A RecyclerView creates view holders only after measure and layout; without these,
        // findViewHolderForAdapterPosition(0) below returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        assertEquals(1, rv.getAdapter().getItemCount());

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog is what sends the request; the idle afterwards runs whatever the
        // click posted.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // takeRequest waits up to five seconds and returns null if nothing arrived.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(request.getPath().startsWith("/api/v2/getUpdatedApp/"));
        // The body is form-encoded, so it is decoded before its JSON fragments are searched; the
        // check expects "2.0" for the version although the sync reported "2".
        String sent = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertTrue(sent, sent.contains("\"a\":\"7\"") && sent.contains("\"v\":\"2.0\""));

        // The stored workflows are replaced, not merged: exactly one must remain, and it must be
        // the served "Meter reading".
        assertTrue(Seed.await(() -> workflowsOfApp7().size() == 1
                && "Meter reading".equals(workflowsOfApp7().get(0).getFieldName())));
        // A handled notice leaves the list, so the count goes from one to zero.
        assertTrue(Seed.await(() -> rv.getAdapter().getItemCount() == 0));
    }

    /** App 7 on the device, a sync that leaves the given notice, and that notice confirmed on the notifications screen. */
    private RecyclerView confirmNoticeAfterSync(String appSync) {
        Seed.pointAt(server);
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        Seed.appSync(appSync);

        ActNotifications screen = Robolectric.buildActivity(ActNotifications.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = ((AxListWithEmptyView) screen.findViewById(R.id.RecyclerViewFragNotification)).getRecyclerView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Exactly one notice is expected whatever sync JSON is passed, so callers must pass a sync
        // that leaves one notice.
        assertEquals(1, rv.getAdapter().getItemCount());

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    @Test
    public void deleteNoticeRemovesTheAppFromTheDevice() {
        // A later sync reports the app as deleted on the server: that leaves a delete notice.
        RecyclerView rv = confirmNoticeAfterSync("{\"d\":[7]}");

        // The row's context is the activity; here it serves only to open a DataStore.
        DataStore store = new DataStore(rv.getContext());
        store.useHelper();
        // Both the app entry and its workflows must be gone: findForm(7) is null and no tasks with
        // code 7 are left.
        assertNull(store.findForm(7));
        assertEquals(0, store.findTasksByCode(7).size());
        store.reset();
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void updateNoticeOfAnAppNotOnTheDeviceSaysSo() {
        // A sync reports an update of app 8, which this device does not hold.
        confirmNoticeAfterSync("{\"u\":[{\"a\":8,\"n\":\"Meter log\",\"v\":\"2\",\"avs\":\"P\"}]}");

        // The update cannot apply, so the only feedback checked is the exact text of the latest
        // toast.
        assertEquals("The app was not found on this device", ShadowToast.getTextOfLatestToast());
    }
}
