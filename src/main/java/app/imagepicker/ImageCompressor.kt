package app.imagepicker

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

// Compresses an image file in place, overwriting the same file.
object ImageCompressor {

    // JPEG quality 0–100.  Lower = smaller file but more artifacts.
    private const val QUALITY = 30

    /**
     * The first pass with inJustDecodeBounds only reads dimensions. With inSampleSize 1, the
     * second pass decodes at full resolution.
     */
    private fun decodeBitmap(originalImageFile: File): Bitmap = BitmapFactory.Options().run {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(originalImageFile.absolutePath, this)

        // How much to reduce the image size by.
        // 1 means no reduction and 10 means scale the image down by 10.
        inSampleSize = 1
        inJustDecodeBounds = false

        // Decode bitmap with inSampleSize set
        BitmapFactory.decodeFile(originalImageFile.absolutePath, this)
    }

    /**
     * Always rewrites the file as JPEG at quality 30, whatever its original format. Opening the
     * output stream truncates the file, so the bitmap must be fully decoded first.
     */
    @Throws(IOException::class)
    fun compressInPlace(originalImageFile: File) {
        val bitmap: Bitmap = decodeBitmap(originalImageFile)

        // Write back to the same file
        val stream = FileOutputStream(originalImageFile)
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)
        stream.flush()
        stream.close()
        bitmap.recycle()
    }


}
