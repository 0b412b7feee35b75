/*
 * Checks that exporting saved records writes a CSV file into the CSV storage directory and opens a
 * share chooser for it, and that an empty list only shows a toast. A helper first stores the app
 * summary and the form markup. The expected header row is built from that markup's prompts. The
 * record's answers are saved and then parsed before the export call.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.db2.DataStore;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;

/** Export of saved records to a CSV file that is then offered to other apps. */
@RunWith(RobolectricTestRunner.class)
public class CsvExporterTest {

    /**
     * Differs from the ids 501 to 504 used in FormEngineTest, whose stored forms stay in the same
     * database helper across tests.
     */
    static final int FORM_ID = 701;
    /**
     * Two text fields whose prompts, in markup order, make the expected header row "Name,Note".
     */
    static final String MARKUP = "["
            + "{\"type\":\"textbox-widget\",\"identifier\":\"name\",\"prompt\":\"Name\",\"input_type\":\"text\"},"
            + "{\"type\":\"textbox-widget\",\"identifier\":\"note\",\"prompt\":\"Note\",\"input_type\":\"text\"}"
            + "]";

    /**
     * The lookup runs once while the helper is open, and both inserts are skipped when the form is
     * already stored, so a second call adds no duplicates. The summary is inserted through the
     * DataStore before reset, while the field is saved afterwards through its own save(app).
     */
    private static void storeForm(Application app) throws Exception {
        DataStore ds = new DataStore(app);
        ds.useHelper();
        boolean stored = ds.findTaskByValue(FORM_ID) != null;
        if (!stored) {
            ds.insertApp(new FormSummary(new JSONObject("{\"a\":79,\"n\":\"Log\",\"v\":\"1\",\"desc\":\"\","
                    + "\"i\":\"\",\"o\":\"me\",\"vu\":\"\"}")));
        }
        ds.reset();
        if (!stored) {
            new FormField(new JSONObject().put("fid", FORM_ID).put("fn", "Entry").put("ft", "A").put("faid", 79)
                    .put("ff", MARKUP)).save(app);
        }
    }

    @Test
    public void recordAnswersAreWrittenToCsvAndShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storeForm(app);
        FormRecord record = new FormRecord();
        record.setFormId(FORM_ID);
        record.setUniqueId("r-701");
        // The note value contains a comma, so the CSV has to quote it.
        record.setFieldsJson("[{\"identifier\":\"name\",\"value\":\"Ann\"},{\"identifier\":\"note\",\"value\":\"a, b\"}]");
        // Stored as a fetched record is: the row, then its answers into the form value store.
        record.saveTree(app);
        record.parseFields();

        CsvExporter.getInstance().exportRecords(app, new ArrayList<>(Collections.singletonList(record)));

        // Only files with the export prefix are counted, so exactly one must exist after a single
        // export.
        File[] files = new File(Axonator.getCSVStorageDirectory()).listFiles((d, n) -> n.startsWith("dcl_export_"));
        assertNotNull(files);
        assertEquals(1, files.length);
        String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The values follow the header in field order. "a, b" is wrapped in double quotes because
        // of its comma, and every line, the last included, ends in a bare \n.
        assertEquals("Name,Note\nAnn,\"a, b\"\n", csv);

        // Even a single file is sent as ACTION_SEND_MULTIPLE, wrapped in a chooser intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The file goes out as a content URI under the app's file provider authority, not as a
        // file path.
        assertTrue(streams.get(0).toString().startsWith("content://com.zalretix.digitalclipboard.fileprovider/"));
        // The file count goes into the format string as the text "1".
        assertEquals(String.format(app.getString(R.string.toast_message_exported_n_files), "1"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingToExportOnlyTellsTheUser() {
        Application app = RuntimeEnvironment.getApplication();
        CsvExporter.getInstance().exportRecords(app, new ArrayList<>());
        assertEquals(app.getString(R.string.toast_message_no_data_to_export), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
