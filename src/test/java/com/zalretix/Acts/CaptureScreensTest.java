/*
 * Exercises the capture screens through Robolectric: the camera screen writing a photo to the file
 * its caller names, the annotation screen returning a photo that was drawn on, and the scanner
 * screen passing a scanned text back to login. Each test builds the screen from the intent a
 * caller would send. It drives the screen with clicks, synthetic touches or faked results, then
 * reads the result code and intent from the activity's shadow. TemporaryFolder gives each test its
 * own files.
 */
package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;
import com.zalretix.ActCameraFoto;
import app.form.AnnotatedPhoto;
import app.scanner.ScannerLauncher;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Camera photo (through the camera stand-in), photo annotation and the code scanner screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreensTest {

    /**
     * Gives each test fresh directories and files, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cameraSavesTakenPhotoToRequestedFileAndReturns111() throws Exception {
        File dir = folder.newFolder("photos");
        // The camera screen is told the file name in temp_file and the directory in source_path.
        // The photo is expected at their join, photos/shot.jpg.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ActCameraFoto.class)
                .putExtra("temp_file", "shot.jpg").putExtra("source_path", dir.getAbsolutePath());
        ActCameraFoto camera = Robolectric.buildActivity(ActCameraFoto.class, request).setup().get();
        // Lets the camera screen finish its set-up work, posted up to 300 ms ahead, before the
        // capture button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        camera.findViewById(R.id.capture).performClick();
        // Runs the work the capture click queued, before the half-second display delay below is
        // let pass.
        shadowOf(Looper.getMainLooper()).idle();
        // The taken photo shows for half a second before the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        File shot = new File(dir, "shot.jpg");
        assertTrue("photo not written", shot.length() > 0);
        // 111 is the result code the caller is expected to receive after a saved photo.
        assertEquals(111, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraWithoutTargetFileCloses() {
        // Built with no extras, so there is no target file, and the screen is expected to close
        // during set-up.
        assertTrue(Robolectric.buildActivity(ActCameraFoto.class).setup().get().isFinishing());
    }

    /**
     * Sends one synthetic touch at (x, y) with the same down and event time and no meta state. The
     * event is recycled back to MotionEvent's pool once the view has handled it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Robolectric's default (legacy) graphics computes no path regions, so whether the loop becomes
     * an annotation is not seen here; drawing on the photo and getting it back is.
     */
    @Test
    public void photoDrawnOnComesBackToTheCaller() throws Exception {
        File jpeg = folder.newFile("site.jpg");
        // A blank 300 by 200 bitmap, saved as a real JPEG at quality 90, so the annotation screen
        // has a readable image file to load.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Made as the image pickers make it for annotation.
        AnnotatedPhoto photo = new AnnotatedPhoto();
        photo.setName(jpeg.getName());
        photo.setFilePath(jpeg.getAbsolutePath());
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ActImageAnnotate.class)
                .putExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT, photo)
                .putExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT_INDEX, 2)
                .putExtra(ActImageAnnotate.EXTRA_ALLOW_INCLUDE_NOTE, "1");
        ActImageAnnotate annotate = Robolectric.buildActivity(ActImageAnnotate.class, request).setup().get();

        View canvas = annotate.findViewById(R.id.ivImage);
        // Sizes, lays out and draws the view once at 600 by 400, so it has dimensions and has
        // drawn before touches arrive.
        canvas.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 600, 400);
        canvas.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        // A loop drawn round the spot to mark.
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
        touch(canvas, MotionEvent.ACTION_MOVE, 300, 100);
        touch(canvas, MotionEvent.ACTION_MOVE, 300, 300);
        touch(canvas, MotionEvent.ACTION_MOVE, 100, 300);
        touch(canvas, MotionEvent.ACTION_MOVE, 100, 110);
        touch(canvas, MotionEvent.ACTION_UP, 100, 110);
        annotate.findViewById(R.id.ivDoneActImageTraverser).performClick();

        ShadowActivity shadow = shadowOf(annotate);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The default of -1 makes a missing index fail the comparison instead of passing by
        // chance.
        assertEquals(2, result.getIntExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT_INDEX, -1));
        AnnotatedPhoto back = (AnnotatedPhoto) result.getSerializableExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT);
        assertEquals(jpeg.getAbsolutePath(), back.getFilePath());
        // Only that annotations come back non-null is checked; what they hold is not.
        assertNotNull(back.getAnnotations());
    }

    /** Login's scan icon opens the scanner, whose scanned text fills the email field. */
    @Test
    public void scannedQrCodeFillsTheLoginEmail() {
        // With the camera permission granted, the scan icon opens the scanner directly rather than
        // asking for permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        login.findViewById(R.id.imgScannerEmail).performClick();
        // Login is expected to start the scanner for a result, which is later fed back through
        // receiveResult.
        ShadowActivity.IntentForResult toScanner = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), toScanner.intent.getComponent().getClassName());

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, toScanner.intent).setup().get();
        ShadowActivity shadow = shadowOf(scanner);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CustomScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is expected to hand its scan screen a formats list that includes QR codes.
        assertTrue(scan.intent.getStringExtra(Intents.Scan.FORMATS).contains("QR_CODE"));
        // Fakes a successful scan by delivering the scanned text in the result extra, as the scan
        // screen would return it.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "ann@example.com"));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(scanner.isFinishing());

        // Hands the scanner's own result code and intent back to login, as Android would on
        // return.
        shadowOf(login).receiveResult(toScanner.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.edtUsernameActLogin)).getText().toString());
    }

    @Test
    public void scannerClosedWithoutScanReturnsCancelled() {
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        // Starts the scanner for a barcode widget from any activity, with login used only as the
        // caller.
        ScannerLauncher.startScanner(login, "barcodescanner-widget");
        Intent toScanner = shadowOf(login).getNextStartedActivity();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, toScanner).setup().get();
        ShadowActivity shadow = shadowOf(scanner);
        // A cancelled scan comes back with no data intent, and the scanner is expected to pass the
        // cancellation on and close.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(scanner.isFinishing());
    }
}
