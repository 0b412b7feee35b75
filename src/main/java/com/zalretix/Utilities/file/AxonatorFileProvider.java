/*
 * Builds shareable content URIs for files through the app's FileProvider, using the authority
 * formed from the package name plus ".fileprovider"; both methods compute the URI the same way.
 */
package com.zalretix.Utilities.file;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;

public class AxonatorFileProvider extends FileProvider {
    /**
     * The authority must match the provider declared in the manifest, and FileProvider throws
     * IllegalArgumentException for a file outside its configured paths.
     */
    public static Uri getUriForFile(File file) {
        String authority = Axonator.getContext().getPackageName()
                + ".fileprovider";

        return FileProvider.getUriForFile(Axonator.getContext(), authority, file);
    }

    public static Uri getUriForCache(File file) {
        String authority = Axonator.getContext().getPackageName()
                + ".fileprovider";

        return FileProvider.getUriForFile(Axonator.getContext(), authority, file);
    }
}
