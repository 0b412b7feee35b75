/*
 * Robolectric tests that build an image picker from a PickerConfig, start it from a host activity
 * and feed it fake activity results. A gallery pick returns a content Uri whose bytes are
 * registered on the shadow content resolver, and the picker copies them into the storage directory
 * before calling the host back. A camera shot is written to the folder and file name carried in
 * the camera intent's extras, and is then sent to the annotation screen. Only the annotation
 * result reaches the host. Each step is checked by reading the next started intent from the shadow
 * activity's queue.
 */
package app.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalretix.Acts.ActImageAnnotate;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.ActCameraFoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.form.AnnotatedPhoto;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** A screen that asks for a photo, as the form screens do. */
    public static class PickHost extends Activity implements ImagePickListener {
        /**
         * Last photo and config passed to onImagePicked; both stay null until the picker calls
         * back, which the camera test relies on.
         */
        AnnotatedPhoto picked;
        PickerConfig pickedWith;

        @Override
        public void onImagePicked(AnnotatedPhoto photo, PickerConfig config) {
            picked = photo;
            pickedWith = config;
        }

        @Override
        public void onConfigReady(PickerConfig config) {
        }
    }

    /**
     * Real JPEG bytes from a 40x30 bitmap at quality 90, so a copied or written file has a
     * non-zero length.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void galleryPickFromThePhotoPickerIsCopiedIntoStorage() {
        PickHost host = Robolectric.buildActivity(PickHost.class).setup().get();
        // The mode value 3 given here is what getMode must return on the config handed back with
        // the photo.
        PickerConfig config = new PickerConfig(3, false, "B");
        BaseImagePicker picker = new PickerConfig.PickerFactory(config).create();
        picker.startFromActivity(host);
        // A gallery start must launch the system photo picker action rather than a camera screen.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(host).getNextStartedActivity().getAction());

        // The Android 13+ photo picker hands back a content Uri with no file path.
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        byte[] image = jpeg();
        // Without a registered stream the shadow resolver has nothing to return for this Uri, and
        // the copy would be empty.
        shadowOf(host.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // Request code 1 is used for every result in these tests; the picker is given the Uri as
        // the intent's data.
        picker.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));

        assertNotNull(host.picked);
        assertEquals(3, host.pickedWith.getMode());
        File copy = new File(host.picked.getFilePath());
        // The copy sits directly in the storage directory, not in a subfolder.
        assertEquals(new File(Axonator.getStorageDirectory()), copy.getParentFile());
        assertTrue(copy.length() > 0);
    }

    @Test
    public void cameraShotGoesThroughAnnotationBeforeItIsHandedBack() throws Exception {
        PickHost host = Robolectric.buildActivity(PickHost.class).setup().get();
        BaseImagePicker picker = new PickerConfig.PickerFactory(new PickerConfig(0, true, "C")).create();
        picker.startFromActivity(host);
        Intent camera = shadowOf(host).getNextStartedActivity();
        assertEquals(ActCameraFoto.class.getName(), camera.getComponent().getClassName());

        // The camera screen writes its shot to the file it was given.
        File shot = new File(camera.getStringExtra("source_path"), camera.getStringExtra("temp_file"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(jpeg());
        }
        // The camera result carries no data intent, so the picker must read the shot from the file
        // it named.
        picker.onActivityResult(1, Activity.RESULT_OK, null);
        // The camera shot alone does not finish the pick; the host is only called after
        // annotation.
        assertEquals(null, host.picked);
        Intent annotate = shadowOf(host).getNextStartedActivity();
        assertEquals(ActImageAnnotate.class.getName(), annotate.getComponent().getClassName());
        // The annotation screen receives the photo as a serializable extra whose path points at
        // the written shot.
        AnnotatedPhoto photo = (AnnotatedPhoto) annotate.getSerializableExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT);
        assertTrue(new File(photo.getFilePath()).length() > 0);

        // The annotation result returns the photo under the same extra key, and that is what the
        // host gets.
        picker.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(ActImageAnnotate.EXTRA_IMAGE_OBJECT, photo));
        assertEquals(photo.getFilePath(), host.picked.getFilePath());
    }
}
