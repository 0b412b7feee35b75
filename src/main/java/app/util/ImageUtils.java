package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.form.AnnotatedPhoto;

/**
 * Decoding, scaling and JPEG recompression of photos and signatures. Decoding is sampled down to
 * the size needed, and camera photos are turned upright from their EXIF orientation.
 */
public class ImageUtils {

    /** Largest edge, in pixels, a compressed photo keeps. */
    private static final int MAX_PHOTO_SIZE = 2048;

    /** JPEG quality used when a photo is recompressed in place. */
    private static final int IN_PLACE_QUALITY = 80;

    /** The image file decoded whole; null when it is missing or not an image. */
    public static Bitmap loadBitmap(Context context, String path) {
        if (path == null || !new File(path).exists()) return null;
        return BitmapFactory.decodeFile(path);
    }

    /** A copy of the bitmap scaled (with filtering) to width x height. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The photo decoded at the smallest power-of-two reduction that still covers reqWidth x
     * reqHeight, upright. The path falls back to the photo's image name in the storage directory
     * when it names no file. Null when neither file exists.
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight, AnnotatedPhoto photo) {
        File file = path == null ? null : new File(path);
        if ((file == null || !file.exists()) && photo != null && photo.getImageName() != null) {
            file = new File(Axonator.getStorageDirectory(), photo.getImageName());
        }
        if (file == null || !file.exists()) return null;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;
        Bitmap result = upright(bitmap, file.getPath());
        // Annotation points are kept in the photo's own (upright, full-size) pixel units, which
        // the drawing view reads from the photo's location.
        if (photo != null) photo.setLocation(result.getWidth() * sample, result.getHeight() * sample);
        return result;
    }

    /**
     * Writes the photo at sourcePath, upright and at most MAX_PHOTO_SIZE on its larger edge, as a
     * JPEG of the given quality (0-100) named fileName in the same folder. Returns false when the
     * source cannot be decoded or written.
     */
    public static boolean compressImage(String sourcePath, String fileName, int quality) {
        File source = new File(sourcePath);
        return compress(source, new File(source.getParentFile(), fileName), quality);
    }

    /**
     * Recompresses the photo file over itself, upright and at most MAX_PHOTO_SIZE on its larger
     * edge.
     */
    public static boolean compressInPlace(File file) {
        return compress(file, file, IN_PLACE_QUALITY);
    }

    private static boolean compress(File source, File target, int quality) {
        if (!source.exists()) return false;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_PHOTO_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) return false;
        bitmap = upright(bitmap, source.getPath());
        try (FileOutputStream out = new FileOutputStream(target)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The bitmap rotated by the EXIF orientation of the file it came from. */
    private static Bitmap upright(Bitmap bitmap, String path) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
            }
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
