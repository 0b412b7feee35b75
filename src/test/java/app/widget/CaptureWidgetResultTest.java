/*
 * Drives capture-field fragments inside ActTraverseWidgets through the WidgetEntryTest helpers and
 * checks the value left on the widget. Each screen the fragment starts for a result is answered
 * with what that screen would send back. answer pops the next started-for-result intent, delivers
 * the result and idles the main looper, so it has to follow the click that started the screen.
 * Media arrive as real files in the cache directory or as streams registered on the shadow content
 * resolver. Stored copies are then looked up in the storage directory by the name recorded in the
 * value.
 */
package app.widget;

import static app.widget.WidgetEntryTest.click;
import static app.widget.WidgetEntryTest.done;
import static app.widget.WidgetEntryTest.open;
import static app.widget.WidgetEntryTest.shown;
import static app.widget.WidgetEntryTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.digitalclipboard.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import app.prefs.LocationPrefs;

/**
 * Capture fields. Devices are not run; each test hands the fragment what the device
 * screen returns (scan text, a picked file, a gage reading, a location) and checks the stored value.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureWidgetResultTest {

    @Before
    public void grant() {
        // Grants camera, location, storage, audio and media permissions before each test, so the
        // fragments' permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    /** The screen the fragment started, answered with data as that screen would. */
    static Intent answer(ActTraverseWidgets screen, int resultCode, Intent data) {
        ShadowActivity s = shadowOf(screen);
        // Taking the entry removes it, so each call answers the next screen in start order;
        // answering twice without a new start fails the not-null check.
        ShadowActivity.IntentForResult started = s.getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        // Delivers the result to the activity's onActivityResult for that intent. Idling then runs
        // any work the fragment posted.
        s.receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    @Test
    public void qrScanTextIsStored() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"qrcodescanner-widget\",\"identifier\":\"qr\",\"prompt\":\"Tag\",\"value\":\"\"}");
        // The scanner screen sends its text back under resultString.
        click(screen, R.id.btnScanWidgetQRcodeScannerFrag);
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("resultString", "SN-0042"));
        assertEquals("SN-0042", widget(screen, 0).getValue());
        // The returned result intent marks the edit as a barcode or QR capture.
        Intent result = done(screen);
        assertTrue(result.getBooleanExtra("com.axonator.extras.IS_BARCODE_OR_QR", false));
    }

    @Test
    public void cancelledScanKeepsTheStoredValue() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"qrcodescanner-widget\",\"identifier\":\"qr\",\"prompt\":\"Tag\",\"value\":\"OLD\"}");
        click(screen, R.id.btnScanWidgetQRcodeScannerFrag);
        // A cancel with no data leaves the stored OLD value unchanged after done.
        answer(screen, Activity.RESULT_CANCELED, null);
        done(screen);
        assertEquals("OLD", widget(screen, 0).getValue());
    }

    @Test
    public void gpsOnTapStoresTheLastKnownLocation() throws Exception {
        // On-tap capture is expected to store these preference coordinates when the prompt is
        // tapped.
        LocationPrefs prefs = new LocationPrefs(RuntimeEnvironment.getApplication());
        prefs.setLatitude(18.52);
        prefs.setLongitude(73.85);
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"capturegpslocation-widget\",\"identifier\":\"loc\",\"prompt\":\"Where\",\"capture_type\":\"ontap\",\"value\":\"\"}");
        click(screen, R.id.tvPromptMainCaptureGPSWidgetFrag);
        // The value is a JSON array whose first item is a marker holding a list of points; each
        // point's lat and long are compared as doubles within 1e-9.
        JSONObject marker = new JSONArray(widget(screen, 0).getValue()).getJSONObject(0);
        assertEquals("marker", marker.getString("type"));
        JSONObject point = marker.getJSONArray("value").getJSONObject(0);
        assertEquals(18.52, point.getDouble("lat"), 1e-9);
        assertEquals(73.85, point.getDouble("long"), 1e-9);
    }

    @Test
    public void gageReadingIsStoredAsJson() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"gageapplication-widget\",\"identifier\":\"gage\",\"prompt\":\"Bore\",\"value\":\"\"}");
        click(screen, R.id.button_collect_gage);
        // The gage screen returns a Bundle under data. Its keys reappear in the stored JSON
        // renamed, as error_code, meas_value and inSpec_flag.
        Bundle reading = new Bundle();
        reading.putInt("ErrorCode", 0);
        reading.putString("MeasValue", "12.004");
        reading.putBoolean("InSpecFlag", true);
        reading.putString("ErrorDesc", "");
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("data", reading));
        JSONObject value = new JSONObject(widget(screen, 0).getValue());
        assertEquals(0, value.getInt("error_code"));
        assertEquals("12.004", value.getString("meas_value"));
        assertTrue(value.getBoolean("inSpec_flag"));
    }

    @Test
    public void pickedDocumentIsCopiedAndNamedInTheValue() throws Exception {
        // A real file handed back as a file uri. The fragment copies it into storage under a new
        // name ending in .pdf, and the copy's bytes must match.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("%PDF-1.4 test".getBytes());
        }
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"fileupload-widget\",\"identifier\":\"doc\",\"prompt\":\"Report\",\"value\":\"\"}");
        click(screen, R.id.btnSelectImageFromGallery);
        answer(screen, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONArray value = new JSONArray(widget(screen, 0).getValue());
        String name = value.getJSONObject(0).getString("name");
        assertTrue(name, name.endsWith(".pdf"));
        File copy = new File(com.zalretix.Utilities.audiorecorder.Axonator.getStorageDirectory(), name);
        assertEquals("%PDF-1.4 test", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
    }
    @Test
    public void drawnSignatureIsSavedAsAFile() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"wetsignaturecapture-widget\",\"identifier\":\"sig\",\"prompt\":\"Sign\",\"value\":\"\"}");
        android.view.View pad = shown(screen).getView().findViewById(R.id.signatureViewWidgetSignatureFrag);
        // Down, move and up draw one stroke from (5,5) to (40,30); after done, the value names a
        // non-empty file in storage.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 40, 30, 0));
        done(screen);
        String name = widget(screen, 0).getValue();
        assertTrue(name, name != null && !name.isEmpty());
        assertTrue(new File(com.zalretix.Utilities.audiorecorder.Axonator.getStorageDirectory(), name).length() > 0);
    }
    @Test
    public void subFormOpensItsFieldsAndKeepsWhatWasEnteredThere() throws Exception {
        // Builds a subform by hand. A counter child is added to its elements and registered in the
        // manager's subform, invalid-set, parent and identifier maps, with the manager as its
        // validation listener.
        com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp m = WidgetEntryTest.manager(
                "{\"type\":\"subform-widget\",\"identifier\":\"sub\",\"prompt\":\"Checks\",\"entry_mode\":\"wizard\"}");
        app.form.SubformElement sub = (app.form.SubformElement) m.getWidgetArrayList().get(0);
        app.form.Widget child = app.util.WidgetFactory.createWidget(new JSONObject(
                "{\"type\":\"counter-widget\",\"identifier\":\"cnt\",\"prompt\":\"Count\",\"value\":\"\"}"));
        child.setValidationListener(m);
        sub.getElements().add(child);
        m.getSubformIdentifierWidgetMap().put("sub", sub.getElements());
        m.getInvalidSubformIWidgetIdentifierMap().put("sub", new java.util.HashSet<>());
        m.getParentWidgetIdentiferMap().put("cnt", "sub");
        m.getWidgetIdentifierMap().put("cnt", child);

        WidgetEntryTest.storeForm(7);

        // Opening the subform shows SubFormFragment, which starts a nested ActTraverseWidgets with
        // the subform action for a result.
        ActTraverseWidgets outer = open(m, 0, "ACTION_MODIFY");
        assertTrue(shown(outer) instanceof SubFormFragment);
        ShadowActivity.IntentForResult nested = shadowOf(outer).getNextStartedActivityForResult();
        assertEquals(ActTraverseWidgets.ACTION_TRAVERSE_FOR_SUBFORM, nested.intent.getAction());
        // The nested screen is built from the started intent itself, as the system would launch
        // it.
        ActTraverseWidgets inner = org.robolectric.Robolectric.buildActivity(ActTraverseWidgets.class, nested.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(inner) instanceof CounterWidgetFragment);
        // Two increments make 2 on the child widget before anything is returned to the outer
        // screen.
        click(inner, R.id.btnIncrementWidgetCounterFrag);
        click(inner, R.id.btnIncrementWidgetCounterFrag);
        Intent back = done(inner);
        assertEquals("2", child.getValue());

        // The inner result goes back to the outer screen; after done, the subform's value is a
        // JSON array of identifier and value rows.
        shadowOf(outer).receiveResult(nested.intent, Activity.RESULT_OK, back);
        shadowOf(Looper.getMainLooper()).idle();
        done(outer);
        JSONObject row = new JSONArray(sub.getValue()).getJSONObject(0);
        assertEquals("cnt", row.getString("identifier"));
        assertEquals("2", row.getString("value"));
    }
    /** A small PNG that the gallery picker serves under the given uri. */
    static Uri galleryPhoto(String name, String uri) throws Exception {
        // Writes an 8x8 PNG to the cache directory and registers a stream on it for the uri, so
        // the content uri has bytes but no file path.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri pickedUri = Uri.parse(uri);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(pickedUri, new java.io.FileInputStream(picked));
        return pickedUri;
    }

    @Test
    public void galleryPhotoIsCopiedAndListedInTheValue() throws Exception {
        // The copy found in storage under the value's name must not be empty.
        Uri pickedUri = galleryPhoto("pump.png", "content://media/picker/0/1");
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"imagecapture-widget\",\"identifier\":\"pic\",\"prompt\":\"Photo\",\"value\":\"\"}");
        click(screen, R.id.btnSelectImageFromGallery);
        answer(screen, Activity.RESULT_OK, new Intent().setData(pickedUri));
        done(screen);
        JSONObject photo = new JSONArray(widget(screen, 0).getValue()).getJSONObject(0);
        File copy = new File(com.zalretix.Utilities.audiorecorder.Axonator.getStorageDirectory(), photo.getString("name"));
        assertTrue(copy.getPath(), copy.length() > 0);
    }
    @Test
    public void addingAPhotoKeepsTheDateOfTheStoredOne() throws Exception {
        Uri pickedUri = galleryPhoto("valve.png", "content://media/picker/0/2");
        // One stored photo with its own date. After a picked photo is added, the list holds two
        // and the first keeps that date.
        String first = "[{\"name\":\"a.jpg\",\"image\":\"a.jpg\",\"date\":\"2024-05-01 10:00\",\"annotations\":[],\"lat\":0,\"long\":0}]";
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"imagecapture-widget\",\"identifier\":\"pic\",\"prompt\":\"Photo\",\"value\":" + JSONObject.quote(first) + "}");
        click(screen, R.id.btnSelectImageFromGallery);
        answer(screen, Activity.RESULT_OK, new Intent().setData(pickedUri));
        done(screen);
        JSONArray photos = new JSONArray(widget(screen, 0).getValue());
        assertEquals(2, photos.length());
        assertEquals("2024-05-01 10:00", photos.getJSONObject(0).optString("date"));
    }
    @Test
    public void refusedPickKeepsTheStoredDocument() throws Exception {
        // A text file is picked for a document field that holds old.pdf. The value keeps old.pdf
        // and the old file stays on disk.
        File old = new File(com.zalretix.Utilities.audiorecorder.Axonator.getStorageDirectory(), "old.pdf");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write("%PDF-1.4 old".getBytes());
        }
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("text".getBytes());
        }
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"fileupload-widget\",\"identifier\":\"doc\",\"prompt\":\"Report\",\"value\":" + JSONObject.quote("[{\"name\":\"old.pdf\"}]") + "}");
        click(screen, R.id.btnSelectImageFromGallery);
        answer(screen, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("old.pdf", new JSONArray(widget(screen, 0).getValue()).getJSONObject(0).getString("name"));
        assertTrue(old.getPath(), old.exists());
    }
    @Test
    public void recordedVideoIsStoredUnderTheNameGivenToTheCamera() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"videocapture-widget\",\"identifier\":\"vid\",\"prompt\":\"Clip\",\"value\":\"\"}");
        click(screen, R.id.btnWidgetCaptureVideoFrag);
        // The capture button opens a chooser dialog; the action check below shows that item 0
        // leads to the camera.
        android.app.AlertDialog chooser = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking leaves the entry in place, so answer can pop it after the output stream is
        // registered.
        ShadowActivity.IntentForResult camera = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The camera is told where to write through EXTRA_OUTPUT, and that uri's last segment is
        // the name expected in the value.
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        String name = output.getLastPathSegment();
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // Bytes registered at the output uri give the stored copy a known length to compare.
        shadowOf(screen.getContentResolver()).registerInputStream(output, new java.io.ByteArrayInputStream(clip));
        answer(screen, Activity.RESULT_OK, new Intent());
        // The value appears asynchronously, so the loop sleeps and idles up to 100 times, about 5
        // s, until the value equals the name.
        for (int i = 0; i < 100 && !name.equals(widget(screen, 0).getValue()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(name, widget(screen, 0).getValue());
        assertEquals(clip.length, new File(com.zalretix.Utilities.audiorecorder.Axonator.getStorageDirectory(), name).length());
    }
    @Test
    public void inlineBarcodeScanOpensAtOnceAndReturnsToTheForm() throws Exception {
        // The extra true argument opens the scanner at once without a click. Answering it stores
        // the code and finishes the screen with done as the clicked button.
        ActTraverseWidgets screen = WidgetEntryTest.open(WidgetEntryTest.manager(
                "{\"type\":\"barcodescanner-widget\",\"identifier\":\"bc\",\"prompt\":\"Code\",\"value\":\"\"}"), 0, "ACTION_MODIFY", true);
        assertTrue(shown(screen) instanceof BarcodeWidgetFragment);
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("resultString", "4006381333931"));
        assertEquals("4006381333931", widget(screen, 0).getValue());
        assertTrue(screen.isFinishing());
        assertEquals("done", shadowOf(screen).getResultIntent().getStringExtra("com.axonator.extras.CLICKED_BUTTON"));
    }

    @Test
    public void recordedAudioIsStoredByFileName() throws Exception {
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"audiocapture-widget\",\"identifier\":\"aud\",\"prompt\":\"Note\",\"value\":\"\"}");
        // Records for 2 s of looper time before stopping. The value must be a bare file name
        // containing audio, with no path separator.
        click(screen, R.id.btnRecordWidgetCaptureAudio);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        click(screen, R.id.btnStopWidgetCaptureAudio);
        done(screen);
        String name = widget(screen, 0).getValue();
        assertTrue(name, name != null && name.toLowerCase().contains("audio") && !name.contains("/"));
    }
    @Test
    public void geofenceResultShownIsKeptWhenLeft() throws Exception {
        // The value is embedded in the field JSON with its quotes escaped; leaving the fragment
        // must not overwrite it.
        String inside = "[{\"name\":\"Yard\",\"inside\":true}]";
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"applygeofence-widget\",\"identifier\":\"geo\",\"prompt\":\"Zone\",\"value\":\"" + inside.replace("\"", "\\\"") + "\"}");
        assertTrue(shown(screen) instanceof GeofenceWidgetFragment);
        done(screen);
        assertEquals(inside, widget(screen, 0).getValue());
    }

    @Test
    public void barcodeWithChoicesOpensWhileNothingIsStoredForIt() throws Exception {
        com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp manager = WidgetEntryTest.manager(
                "{\"type\":\"barcodescanner-widget\",\"identifier\":\"bc\",\"prompt\":\"Code\",\"choices\":\"A-1\\nB-2\"}");
        manager.getWidgetArrayList().get(0).setValue(null); // as read from a value store that holds none yet
        ActTraverseWidgets screen = WidgetEntryTest.open(manager, 0, "ACTION_MODIFY");
        // With no stored value the choice list is shown.
        assertTrue(shown(screen) instanceof BarcodeWidgetFragment);
        assertEquals(android.view.View.VISIBLE, shown(screen).getView().findViewById(R.id.choice_list).getVisibility());
    }

    /** The photo picker's media: a type and the bytes, but no file path. */
    public static class PickerMedia extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Reports video/mp4 for any uri registered under this provider.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * One row holding id 1001 and the mime type, with no file path column, so the content can
         * only be read as a stream.
         */
        @Override public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            android.database.MatrixCursor row = new android.database.MatrixCursor(new String[] {"_id", "mime_type"});
            row.addRow(new Object[] {1001, "video/mp4"});
            return row;
        }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void videoPickedInThePhotoPickerIsCopiedAndStored() throws Exception {
        // Installs PickerMedia under the media authority before the screen opens, so picker uris
        // resolve to it.
        org.robolectric.Robolectric.setupContentProvider(PickerMedia.class, "media");
        ActTraverseWidgets screen = open(0, "ACTION_MODIFY",
                "{\"type\":\"videocapture-widget\",\"identifier\":\"vid\",\"prompt\":\"Clip\",\"value\":\"\"}");
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1001");
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // A supplier yields a fresh stream on every open, so the bytes can be read more than once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(clip));
        click(screen, R.id.btnWidgetCaptureVideoFrag);
        // Item 1 of the chooser picks existing media instead of recording.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        answer(screen, Activity.RESULT_OK, new Intent().setData(picked));
        // Polls until the value is non-empty, up to about 5 s.
        for (int i = 0; i < 100 && widget(screen, 0).getValue().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String name = widget(screen, 0).getValue();
        // The copy in storage must hold every registered byte.
        assertEquals(clip.length, new File(com.zalretix.Utilities.audiorecorder.Axonator.getStorageDirectory(), name).length());
    }
}
