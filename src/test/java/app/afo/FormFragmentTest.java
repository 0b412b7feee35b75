package app.afo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.ActWorkflowInstance;
import com.zalretix.digitalclipboard.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.DataStore;
import app.model.FormRecord;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FormFragmentTest {
    @Rule public final MockWebServer server = new MockWebServer();

    private static final String TASK = "{\"tid\":\"task-1\",\"tn\":\"Inspect\",\"fid\":72,\"ud\":\"5\",\"tav\":\"Inspect\","
            + "\"tp\":\"fill_form\",\"ts\":0,\"itr\":true,"
            + "\"ttfo\":{\"foid\":\"rec-t1\",\"fot\":\"Inspection\",\"fost\":\"\",\"ff\":[{\"identifier\":\"reading\",\"value\":\"42\"}]}}";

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

        RecyclerView[] rows = new RecyclerView[1];
        assertTrue(Seed.await(() -> (rows[0] = screen.findViewById(R.id.task_form_recycler_view)) != null
                && rows[0].getAdapter() != null));
        rows[0].measure(0, 0);
        rows[0].layout(0, 0, 1000, 2000);
        assertEquals(1, rows[0].getAdapter().getItemCount());
        assertTrue(containsText(rows[0], "Reading"));

        screen.findViewById(R.id.task_form_draft).performClick();

        assertTrue(screen.isFinishing());
        DataStore store = new DataStore(screen);
        store.useHelper();
        FormRecord saved = store.findTaskByKey("rec-t1");
        store.reset();
        assertNotNull(saved);
        assertTrue(saved.getFieldsJson(), saved.getFieldsJson().contains("42"));
    }
}
