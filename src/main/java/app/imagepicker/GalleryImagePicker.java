/*
 * Lets the user pick one image from the device, copies its content into a newly named file in
 * storageDir, and recompresses that file in place. If the copy succeeds and the file is within the
 * size limit from AppPrefs, savePicture builds the photo. An oversized file gets a dialog and is
 * not saved, and any other failure gets a toast. As in the camera picker, a result while
 * requestState is 2 goes to handleResult.
 */
package app.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.prefs.AppPrefs;

import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GalleryImagePicker extends BaseImagePicker {

    public GalleryImagePicker(PickerConfig config){
        super(config);
    }

    @Override
    protected Intent createIntent() {
        // From API 33 the system photo picker is used; without EXTRA_PICK_IMAGES_MAX it picks one
        // image (a maximum of 1 is refused with a cancelled result). Older versions fall back to
        // ACTION_PICK on the external images collection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            return intent;
        } else {
            return new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // error covers read and compression failures, while sizeExceeded records a file over the
        // limit; the two decide the message shown at the end.
        boolean error = false;
        boolean sizeExceeded = false;
        String fileName;
        // Only RESULT_OK is handled, so a cancelled pick does nothing.
        if(resultCode == Activity.RESULT_OK) {
            if (requestState == 2) {
                handleResult(data);
            } else {
                fileName = AppUtils.buildFileName("PICTURE");

                try {
                    Uri uri = data.getData();
                    // The picked image is read through the content resolver: the photo picker's
                    // Uris (API 33+) have no file path (DATA column), gallery Uris work the same.
                    InputStream source = context.getContentResolver().openInputStream(uri);
                    File dest = new File(storageDir, fileName);

                    // openInputStream can return null for a provider, and that case counts as a
                    // failed pick.
                    if (source == null) {
                        error = true;
                    } else {
                        // try-with-resources closes both streams even when the copy throws midway.
                        try (InputStream src = source; OutputStream dst = new FileOutputStream(dest)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            // Copies in 8 KB chunks until read returns -1 at the end of the
                            // stream.
                            while ((read = src.read(buffer)) != -1) {
                                dst.write(buffer, 0, read);
                            }
                        }

                        // Overwrites the copied file with a JPEG at ImageCompressor's fixed
                        // quality of 30, so the size check below measures the recompressed file.
                        ImageCompressor.INSTANCE.compressInPlace(dest);
                        long sizeKB = dest.length() / 1024;
                        int imgSize = new AppPrefs(context).getImageSize();
                        // The limit is imgSize times 1000 KB, the same rule the camera picker
                        // uses.
                        if (sizeKB > imgSize * 1000) {
                            sizeExceeded = true;
                            DialogUtils.showMessage(context, context.getString(R.string.title_exceed_size),
                                    context.getString(R.string.msg_image_file_size, imgSize),
                                    context.getString(R.string.ok), false);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }

                // Only an error-free pick within the limit is saved; an oversized one already got
                // its dialog, so only the error case falls through to the toast.
                if(!error && !sizeExceeded){
                    String dateTakenStr = new SimpleDateFormat("dd-MM-yyyy" +
                            "HH:mm:ss").format(new Date().getTime()).toString();
                    savePicture(fileName, dateTakenStr);
                } else if (!sizeExceeded){
                    Toast.makeText(context, "Error while picking image", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
