/*
 * Takes a photo through ActCameraFoto, which writes to a fixed temporary file in storageDir. On
 * success it recompresses that file into a newly named file, with a JPEG quality picked from the
 * temporary file's size. It warns when the result is over the size limit from AppPrefs, then
 * passes it to savePicture either way. A second result while requestState is 2 is the annotation
 * screen's result and goes to handleResult.
 */
package app.imagepicker;

import android.app.Activity;
import android.content.Intent;

import app.prefs.AppPrefs;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.ImageUtils;

import com.zalretix.ActCameraFoto;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraImagePicker extends BaseImagePicker {

    public CameraImagePicker(PickerConfig config){
        super(config);
    }

    /**
     * Quality falls as the temporary file grows: under 100 KB gives 85, under 250 gives 80, under
     * 500 gives 70, under 750 gives 60, and anything larger gives 30, so 300 KB gives 70. A
     * missing file has length 0 and gets 85, and an exception falls back to the config's quality,
     * 90 by default.
     */
    private int compressionQuality() {
        int quality;

        try {
            File sourceFile = new File(storageDir, captureFileName);
            long sizeKB = sourceFile.length() / 1024;
            System.out.println("*** Quality: " + sizeKB + " Source file: " + sourceFile.length());
            if (sizeKB < 100) {
                quality = 85;
            } else if (sizeKB < 250) {
                quality = 80;
            } else if (sizeKB < 500) {
                quality = 70;
            } else if (sizeKB < 750) {
                quality = 60;
            } else {
                quality = 30;
            }
        } catch (Exception ex)   {
            quality = config.getQuality();
        }
        return quality;
    }

    /**
     * Static, so every camera picker shares one temporary file that each capture reuses.
     */
    public static String captureFileName = "temp_file_for_capture.jpeg";
    @Override
    protected Intent createIntent() {
        Intent intent = new Intent(context, ActCameraFoto.class);
        intent.putExtra("temp_file", captureFileName);
        intent.putExtra("source_path", storageDir);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 111 is handled the same way as RESULT_OK.
        if(resultCode == Activity.RESULT_OK || resultCode == 111)  {
            if (requestState == 2) {
                handleResult(data);
            } else {
                String fileName = AppUtils.buildFileName("PICTURE");
                // The two string parts join into the pattern dd-MM-yyyyHH:mm:ss.
                String dateTakenStr = new SimpleDateFormat("dd-MM-yyyy" +
                        "HH:mm:ss").format(new Date().getTime()).toString();

                // compressionQuality runs before compressImage, so it measures the temporary file,
                // not the output.
                ImageUtils.compressImage(storageDir + "/" + captureFileName, fileName, compressionQuality());
                File taken = new File(storageDir, fileName);
                long sizeKB = 0;
                // If the compressed file was not written, the size stays 0 and no warning is
                // shown.
                if(taken.exists()) {
                    sizeKB = taken.length() / 1024;
                }
                AppPrefs prefs = new AppPrefs(context);
                int imgSize = prefs.getImageSize();
                // The limit is imgSize times 1000 KB, so a setting of 5 warns above 5000 KB; the
                // photo is still saved afterwards.
                if(sizeKB > imgSize*1000) {
                    // Size exceeded
                    DialogUtils.showMessage(context, context.getString(R.string.title_exceed_size),
                            context.getString(R.string.msg_image_file_size, imgSize),
                            context.getString(R.string.ok), false);
                }

                savePicture(fileName, dateTakenStr);
            }
        }
    }
}
