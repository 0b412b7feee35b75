/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The loggers.
 */
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The loggers the library offers.
 */
public final class LoggersKt {

    private LoggersKt() {
    }

    /**
     * Passes every line to each of the given loggers.
     */
    public static Logger loggers(final Logger... loggers) {
        return message -> {
            for (Logger logger : loggers) {
                logger.log(message);
            }
        };
    }

    /**
     * Writes to logcat under the tag "Fotoapparat".
     */
    public static Logger logcat() {
        return message -> Log.d("Fotoapparat", message);
    }

    /**
     * Appends to fotoapparat.txt in the app's external files folder (or its files folder when
     * there is no external storage).
     */
    public static Logger fileLogger(Context context) {
        File dir = context.getExternalFilesDir(null);
        final File file = new File(dir != null ? dir : context.getFilesDir(), "fotoapparat.txt");
        return message -> {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(message);
                writer.write('\n');
            } catch (IOException e) {
                Log.w("Fotoapparat", "cannot write the camera log", e);
            }
        };
    }
}
