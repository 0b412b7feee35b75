package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.DataStore;
import app.model.FormRecord;
import app.model.FormField;
import app.model.FormSummary;

import testsupport.AppTestSupport;

/** The form screen: a form opened from its stored JSON definition, filled and submitted. */
@RunWith(RobolectricTestRunner.class)
public class FormScreenTest {

    private static final int APP_ID = 5;
    private static final int FORM_ID = 51;
    private Context app;

    @Before
    public void storeAppWithOneForm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database helper is a process-wide singleton: each test gets one on its own file.
        AppTestSupport.resetSingleton(DataStore.DatabaseHelper.class);
        JSONArray widgets = new JSONArray()
                .put(new JSONObject().put("type", "textbox-widget").put("identifier", "site")
                        .put("prompt", "Site name").put("required", "1").put("value", ""));
        FormSummary summary = new FormSummary(new JSONObject().put("a", APP_ID).put("n", "Inspections")
                .put("v", "1.0").put("desc", "d").put("i", "").put("o", "me").put("vu", ""));
        FormField form = new FormField(new JSONObject().put("fid", FORM_ID).put("fn", "Site check")
                .put("ft", "A").put("faid", APP_ID).put("fi", "site_check").put("ff", widgets.toString()));
        DataStore store = new DataStore(app).useHelper();
        store.insertApp(summary);
        store.getTaskId(form);
        store.reset();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<FormRecord> storedRecords() {
        DataStore store = new DataStore(app).useHelper();
        List<FormRecord> records = store.getItems(APP_ID);
        store.reset();
        return records;
    }

    private ActForm openForm() throws InterruptedException {
        Intent open = new Intent(app, ActForm.class).putExtra("com.axonator.extras.FORM_ID", (long) FORM_ID);
        ActForm form = Robolectric.buildActivity(ActForm.class, open).setup().get();
        RecyclerView list = form.findViewById(R.id.RecyclerActForm);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return form;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void openingAFormKeepsADraftAndFilledSubmitSavesTheRecordAsDone() throws Exception {
        ActForm form = openForm();
        List<FormRecord> records = storedRecords();
        assertEquals(1, records.size());
        assertEquals("DRAFT", records.get(0).getSaveState());

        RecyclerView list = form.findViewById(R.id.RecyclerActForm);
        EditText field = findEditText(list.findViewHolderForAdapterPosition(0).itemView);
        assertNotNull("no text input for the textbox widget", field);
        field.requestFocus();
        field.setText("North yard");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        waitFor(form::isFinishing);

        assertTrue(form.isFinishing());
        assertEquals(2, shadowOf(form).getResultCode());
        records = storedRecords();
        assertEquals(1, records.size());
        assertEquals("DONE", records.get(0).getSaveState());
        assertTrue(records.get(0).getFieldsJson(), records.get(0).getFieldsJson().contains("North yard"));
    }

    @Test
    public void submitWithRequiredFieldEmptyIsRefused() throws Exception {
        ActForm form = openForm();
        shadowOf(form).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(form.isFinishing());
        assertEquals("DRAFT", storedRecords().get(0).getSaveState());
    }
}
