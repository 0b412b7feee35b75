/*
 * Stands in for LightCompressor (com.github.AbedElazizShe:LightCompressor), which is served only
 * from JitPack and transcodes through the device's MediaCodec, so it cannot be had or run here.
 * VideoCompressor: processes each video in turn on a worker thread and reports through the
 * listener as the library does, but writes the video unchanged (no re-encoding) to the output
 * named by the app-specific storage configuration: <external files dir>/<sub-folder>/<name>.mp4.
 */
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.abedelazizshe.lightcompressorlibrary.config.AppSpecificStorageConfiguration;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.SharedStorageConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class VideoCompressor {

    private VideoCompressor() {
    }

    /**
     * isStreamable, sharedStorageConfiguration and configureWith are ignored in this stub, whereas
     * LightCompressor uses them for a streamable output layout, a shared-storage destination and
     * the compression settings.
     */
    public static void start(final Context context, final List<Uri> uris, final boolean isStreamable,
                             final SharedStorageConfiguration sharedStorageConfiguration,
                             final AppSpecificStorageConfiguration appSpecificStorageConfiguration,
                             final Configuration configureWith, final CompressionListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final List<Uri> sources = new ArrayList<>(uris);
        new Thread(() -> {
            for (int index = 0; index < sources.size(); index++) {
                final int position = index;
                main.post(() -> listener.onStart(position));
                try {
                    final File output = outputFile(context, appSpecificStorageConfiguration, position, sources.size());
                    copy(context, sources.get(position), output, position, listener);
                    main.post(() -> listener.onSuccess(position, output.length(), output.getPath()));
                } catch (IOException | RuntimeException e) {
                    final String message = e.getMessage() != null ? e.getMessage() : "An error has occurred!";
                    main.post(() -> listener.onFailure(position, message));
                }
            }
        }, "VideoCompressor").start();
    }

    private static File outputFile(Context context, AppSpecificStorageConfiguration storage, int index, int count)
            throws IOException {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        String name = "compressed_" + System.currentTimeMillis();
        if (storage != null) {
            if (storage.getSubFolderName() != null) {
                folder = new File(folder, storage.getSubFolderName());
            }
            if (storage.getVideoName() != null) {
                name = storage.getVideoName();
            }
        }
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        if (count > 1) {
            name = name + "_" + index;
        }
        return new File(folder, name.endsWith(".mp4") ? name : name + ".mp4");
    }

    private static void copy(Context context, Uri source, File output, int index, CompressionListener listener)
            throws IOException {
        long total = -1;
        if ("file".equals(source.getScheme()) && source.getPath() != null) {
            total = new File(source.getPath()).length();
        }
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(output)) {
            if (in == null) {
                throw new IOException("Cannot read " + source);
            }
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Progress below 100 is reported here only for file: URIs, whose size is read from
                // the path, so a content URI gets only the final 100. LightCompressor instead
                // reports progress as it transcodes.
                if (total > 0) {
                    listener.onProgress(index, Math.min(100f, done * 100f / total));
                }
            }
            listener.onProgress(index, 100f);
        }
    }
}
