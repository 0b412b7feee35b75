package attachments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Tells where a picked document comes from and reads what can be known of it through its URI.
 */
public final class UriResolver {

    /** Returned by resolveSource for a Google Drive document that is not on the device. */
    public static final String FROM_GOOGLE_DRIVE = "fromGoogleDrive";
    /** Returned by resolveSource for a content URI to be read through the content resolver. */
    public static final String FROM_RECENT_PROVIDER = "fromRecentProvider";

    private UriResolver() {
    }

    /** Extension (lower case, without the dot, "" when unknown) and size in bytes of a document. */
    public static final class ResolvedUri {
        private final String extension;
        private final long size;

        ResolvedUri(String extension, long size) {
            this.extension = extension;
            this.size = size;
        }

        public String getExtension() {
            return extension;
        }

        public long getSize() {
            return size;
        }
    }

    /**
     * The file path of a file URI; {@link #FROM_GOOGLE_DRIVE} for a Google Drive document;
     * otherwise {@link #FROM_RECENT_PROVIDER}, meaning the document is read through the URI.
     */
    public static String resolveSource(Context context, Uri uri) {
        if (uri == null) {
            return FROM_RECENT_PROVIDER;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return uri.getPath();
        }
        String authority = uri.getAuthority();
        if (authority != null && authority.startsWith("com.google.android.apps.docs")) {
            return FROM_GOOGLE_DRIVE;
        }
        return FROM_RECENT_PROVIDER;
    }

    /** Reads the document's name and size from its provider, falling back to its MIME type. */
    public static ResolvedUri resolve(Context context, Uri uri) {
        String name = null;
        long size = -1;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            name = file.getName();
            size = file.length();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        name = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex);
                    }
                }
            } catch (RuntimeException e) {
                // Providers may refuse the query; what is known comes from the MIME type below.
            }
        }
        String extension = "";
        if (name != null && name.lastIndexOf('.') >= 0 && name.lastIndexOf('.') < name.length() - 1) {
            extension = name.substring(name.lastIndexOf('.') + 1);
        } else {
            String type = context.getContentResolver().getType(uri);
            String fromType = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
            if (fromType != null) {
                extension = fromType;
            }
        }
        return new ResolvedUri(extension.toLowerCase(Locale.ROOT), Math.max(size, 0));
    }
}
