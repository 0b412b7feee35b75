/*
 * Robolectric tests of the record list that FinalAFOTabActivity shows for workflow 71 of app 7.
 * openWorkflow71 launches the screen with app and record extras, and list() re-measures and
 * re-lays out the list on each call so its view holders match the adapter's current rows. Tests
 * seed app 7 with PUMPS, save local drafts with FormRecord.saveTree and serve search replies from
 * the MockWebServer. They then check the search request, the row count, the download of a server
 * record, the empty state and deletion through the action mode.
 */
package app.afo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import app.model.FormRecord;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AssetListFragmentTest {
    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Workflow list with a single entry, shared by every test here; its entry 71 is the one that
     * openWorkflow71 opens.
     */
    static final String PUMPS = "[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\",\"fm\":{}}]";

    static FinalAFOTabActivity openWorkflow71() {
        // Opens the screen for app 7 and entry 71; setup drives the activity through create, start
        // and resume before returning it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinalAFOTabActivity.class)
                .putExtra(FinalAFOTabActivity.EXTRA_APP_ID, 7)
                .putExtra(FinalAFOTabActivity.EXTRA_AFO_ID, 71);
        return Robolectric.buildActivity(FinalAFOTabActivity.class, intent).setup().get();
    }

    /**
     * Measures and lays out on every call, so view holders exist for the rows the adapter holds at
     * that moment. The tall 4000 px layout keeps every row of these small lists inside the view.
     */
    static RecyclerView list(FinalAFOTabActivity screen, int id) {
        AxListWithEmptyView list = screen.findViewById(id);
        RecyclerView rv = list.getRecyclerView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    @Test
    public void showsLocalDraftsThenTheServersPageOfRecords() throws Exception {
        Seed.pointAt(server);
        Seed.app7(PUMPS);
        // One local draft plus the two server records gives the three rows awaited at 197.
        FormRecord draft = new FormRecord(new JSONObject("{\"foid\":\"draft-1\",\"fot\":\"Pump P-12\",\"fost\":\"Leaking\"}"), 71L);
        draft.setSaveState("DRAFT");
        draft.saveTree(RuntimeEnvironment.getApplication());
        Seed.serve(server, "/api/v2/search/", "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"form_objects\":["
                + "{\"id\":\"srv-1\",\"title\":\"Pump P-40\",\"subtitle\":\"Ok\",\"location\":\"{}\",\"form_id\":71},"
                + "{\"id\":\"srv-2\",\"title\":\"Pump P-41\",\"subtitle\":\"Ok\",\"location\":\"{}\",\"form_id\":71}]}}}");

        FinalAFOTabActivity screen = openWorkflow71();

        RecordedRequest search = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(search.getPath().startsWith("/api/v2/search/"));
        // The body is form-encoded as search= followed by JSON; after decoding, the prefix is cut
        // off and the rest is parsed as an object.
        JSONObject query = new JSONObject(URLDecoder.decode(search.getBody().readUtf8(), "UTF-8").substring("search=".length()));
        assertEquals(71, query.getInt("afid"));
        // A limit of 10 with offset 0 is the first page.
        assertEquals(10, query.getInt("limit"));
        assertEquals(0, query.getInt("offset"));

        assertTrue(Seed.await(() -> list(screen, R.id.asset_object_recycler_view).getAdapter().getItemCount() == 3));
    }

    @Test
    public void downloadButtonOfAServerRecordFetchesStoresAndShowsItOffline() throws Exception {
        Seed.pointAt(server);
        Seed.app7(PUMPS);
        // One dispatcher answers both endpoints: search requests get a one-record page, and every
        // other path gets the record body that the download asks for.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(RecordedRequest request) {
                return new okhttp3.mockwebserver.MockResponse().setBody(request.getPath().startsWith("/api/v2/search/")
                        ? "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"form_objects\":["
                                + "{\"id\":\"srv-1\",\"title\":\"Pump P-40\",\"subtitle\":\"Ok\",\"location\":\"{}\",\"form_id\":71}]}}}"
                        : "{\"ao_resp\":{\"status\":\"success\",\"afo\":{\"foid\":\"srv-1\",\"fot\":\"Pump P-40\",\"fost\":\"Ok\",\"fid\":71,\"ff\":[]}}}");
            }
        });
        FinalAFOTabActivity screen = openWorkflow71();
        // Until the server's page arrives, the list's one row is the loading row.
        assertTrue(Seed.await(() -> list(screen, R.id.asset_object_recycler_view).getAdapter().getItemCount() == 1
                && list(screen, R.id.asset_object_recycler_view).getAdapter().getItemViewType(0) == 1));
        // The row is kept from this moment; the check at 228 reads its offline label after the
        // download.
        View row = list(screen, R.id.asset_object_recycler_view).findViewHolderForAdapterPosition(0).itemView;

        // The row's download icon, not the row itself, starts the fetch.
        row.findViewById(R.id.startDownloadImageView).performClick();

        RecordedRequest download;
        // Requests are taken in arrival order and skipped until the getSelectedAssetObject one; a
        // five-second timeout yields null, which ends the loop and fails at 225.
        do {
            download = server.takeRequest(5, TimeUnit.SECONDS);
        } while (download != null && !download.getPath().startsWith("/api/v2/getSelectedAssetObject/"));
        assertNotNull("record not asked for", download);
        // The download body names only the record, as a single plain form field.
        assertEquals("afoid=srv-1", download.getBody().readUtf8());
        // The downloaded record must be stored as a saved draft under the server's id, srv-1.
        assertTrue(Seed.await(() -> FormRecord.isDraftSaved("srv-1")));
        // list() runs first so the row is re-laid out; isShown is true only if the offline label
        // and all its parents are visible.
        assertTrue(Seed.await(() -> { list(screen, R.id.asset_object_recycler_view);
            return row.findViewById(R.id.offlineText).isShown(); }));
    }

    @Test
    public void emptyRecordListShowsItsEmptyStateAndItsButtonAsksTheServerAgain() throws Exception {
        Seed.pointAt(server);
        Seed.app7(PUMPS);
        Seed.serve(server, "/api/v2/search/", "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"form_objects\":[]}}}");

        FinalAFOTabActivity screen = openWorkflow71();
        // The empty state is checked only after the first search has reached the server.
        assertTrue(Seed.await(() -> server.getRequestCount() >= 1));
        AxListWithEmptyView list = screen.findViewById(R.id.asset_object_recycler_view);
        assertTrue(Seed.await(() -> list.getEmptyView().getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list.getRecyclerView().getVisibility());
        // The count is taken before the click, so the await below can see a request beyond it.
        int asked = server.getRequestCount();

        // The empty view's floating button must send the search again.
        list.getEmptyView().getFabButton().performClick();
        assertTrue(Seed.await(() -> server.getRequestCount() > asked));
    }

    /**
     * Stores a record built from json under entry 71 with save state DRAFT, the state that
     * findItems is queried with at 278.
     */
    private static void saveDraft(String json) throws Exception {
        FormRecord draft = new FormRecord(new JSONObject(json), 71L);
        draft.setSaveState("DRAFT");
        draft.saveTree(RuntimeEnvironment.getApplication());
    }

    @Test
    public void longPressSelectsRecordsAndDeleteRemovesThemFromListAndDevice() throws Exception {
        Seed.pointAt(server);
        Seed.app7(PUMPS);
        saveDraft("{\"foid\":\"draft-1\",\"fot\":\"Pump P-12\",\"fost\":\"Leaking\"}");
        saveDraft("{\"foid\":\"draft-2\",\"fot\":\"Pump P-13\",\"fost\":\"Ok\"}");
        Seed.serve(server, "/api/v2/search/", "{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"form_objects\":[]}}}");
        FinalAFOTabActivity screen = openWorkflow71();
        // Two drafts and an empty server page give two rows.
        assertTrue(Seed.await(() -> list(screen, R.id.asset_object_recycler_view).getAdapter().getItemCount() == 2));
        AssetListFragment fragment = null;
        // The fragment is looked up among the activity's fragments so its actionMode field can be
        // driven directly; it stays null if none is an AssetListFragment.
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssetListFragment) fragment = (AssetListFragment) f;
        }

        // performLongClick returns true only if the row handled the press; that press is what
        // starts the action mode.
        assertTrue(list(screen, R.id.asset_object_recycler_view).findViewHolderForAdapterPosition(0).itemView.performLongClick());
        assertTrue(fragment.actionMode.isActive());
        // The delete item goes straight to the action mode's callback with a null mode, without
        // passing through a toolbar menu.
        assertTrue(fragment.actionMode.onActionItemClicked(null, new RoboMenuItem(R.id.item_delete)));
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Seed.await(() -> list(screen, R.id.asset_object_recycler_view).getAdapter().getItemCount() == 1));
        app.db2.DataStore store = new app.db2.DataStore(screen);
        store.useHelper();
        // Row 0 was draft-1, so only draft-2 may remain stored as a DRAFT of entry 71.
        java.util.List<FormRecord> left = store.findItems(7, "DRAFT", 71, "");
        store.reset();
        assertEquals(1, left.size());
        assertEquals("draft-2", left.get(0).getUniqueId());
    }
}
