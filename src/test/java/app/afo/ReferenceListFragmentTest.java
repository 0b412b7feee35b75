/*
 * Robolectric test of ReferenceListFragment hosted in a plain AppCompatActivity. The fragment asks
 * getAxChoices for its choices, lists them in referenceRecyclerView and reports a tapped row
 * through the callback passed to newInstance. It also narrows the list when text is put in its
 * search view. A dispatcher that routes by path answers with two choices, or with one when the
 * body holds keyword=P-2.
 */
package app.afo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.input.FileItem;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ReferenceListFragmentTest {
    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Measured and laid out on each call, so view holders exist for the rows the adapter holds at
     * that moment.
     */
    private static RecyclerView rows(AppCompatActivity host) {
        RecyclerView rv = ((AxListWithEmptyView) host.findViewById(R.id.referenceRecyclerView)).getRecyclerView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    @Test
    public void picksAReferenceFromTheServersChoicesAndSearchesThem() throws Exception {
        Seed.pointAt(server);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path gets 404, so only the choices request can succeed.
                if (!request.getPath().startsWith("/api/v2/getAxChoices/")) return new MockResponse().setResponseCode(404);
                // Read from a clone because readUtf8 consumes the buffer, and takeRequest at 611
                // reads the same body again.
                String body = request.getBody().clone().readUtf8();
                String choices = body.contains("keyword=P-2")
                        ? "[{\"foid\":\"p-2\",\"fot\":\"Pump P-2\",\"fost\":\"Ok\"}]"
                        : "[{\"foid\":\"p-1\",\"fot\":\"Pump P-1\",\"fost\":\"Ok\"},{\"foid\":\"p-2\",\"fot\":\"Pump P-2\",\"fost\":\"Ok\"}]";
                return new MockResponse().setBody("{\"status\":\"success\",\"choices\":" + choices + "}");
            }
        });
        // Each choice the fragment reports through picked::add lands in this list.
        List<FileItem> picked = new ArrayList<>();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, before the await below.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ReferenceListFragment.newInstance(false, 88, "", picked::add,
                        false, "", "pump_ref", true, true, "[]"))
                .commitNow();

        // The await's result is not asserted; takeRequest then waits up to one more second before
        // the body is checked.
        Seed.await(() -> server.getRequestCount() > 0);
        RecordedRequest first = server.takeRequest(1, TimeUnit.SECONDS);
        String sent = URLDecoder.decode(first.getBody().readUtf8(), "UTF-8");
        // Expects the form fields fid=88 and field_id=pump_ref, matching the values passed to
        // newInstance, and limit=200.
        assertTrue(sent, sent.contains("fid=88") && sent.contains("field_id=pump_ref") && sent.contains("limit=200"));
        assertTrue(Seed.await(() -> rows(host).getAdapter().getItemCount() == 2));

        // Row 1 is Pump P-2 in the unfiltered reply; its foid must come back as the name and its
        // fot as the title.
        rows(host).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, picked.size());
        assertEquals("p-2", picked.get(0).getName());
        assertEquals("Pump P-2", picked.get(0).getTitle());

        ((SearchView) host.findViewById(R.id.sbSearchAssetObjectWidgetChoiceList)).setQuery("P-2", false);
        // setQuery with submit set to false only changes the query text, and the list must then
        // come down to one row.
        assertTrue(Seed.await(() -> rows(host).getAdapter().getItemCount() == 1));
    }
}
