package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.api.AuthHeaderInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads images from the server, from files and from resources. Requests carry the session cookies
 * through AuthHeaderInterceptor, as the API calls do. loadBitmap(url, placeholder, width, height)
 * downloads blocking, so callers run it off the main thread; the other loads show the placeholder
 * at once, decode on a background thread, keep the result in a memory cache (keyed by url or file
 * path) and hand it to the view or target on the main thread. A view that was given another image
 * in the meantime (a recycled list row) keeps the newer one.
 */
public class ImageLoader {

    /** Receives a loaded bitmap on the main thread. */
    public interface ImageTarget {
        void onBitmapReady(Bitmap bitmap);
    }

    /** Largest edge, in pixels, a file or download is decoded to. */
    private static final int MAX_DECODE_SIZE = 1024;

    private static ImageLoader instance;

    private final OkHttpClient client;

    private final LruCache<String, Bitmap> memoryCache;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new AuthHeaderInterceptor())
                .build();
        // An eighth of the heap, counted in kilobytes.
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Creates the shared loader at application start.
     */
    public static void initialize(Context context) {
        getInstance();
    }

    /**
     * Drops every cached image, e.g. after logout, so images of the previous session are fetched
     * again with the new session's cookies.
     */
    public void reinitialize(Context context) {
        memoryCache.evictAll();
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Downloads the image at url and scales it to width x height pixels. A url without a file
     * (blank, or ending in "/" as when the payload had no icon path) or a body that is not an
     * image gives the placeholder drawable at that size instead. A failed download or an HTTP
     * error throws IOException.
     */
    public Bitmap loadBitmap(String url, int placeholderResId, int width, int height) throws IOException {
        if (url == null || url.trim().isEmpty() || url.endsWith("/")) {
            return renderPlaceholder(placeholderResId, width, height);
        }
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Image request failed with HTTP " + response.code() + ": " + url);
            }
            byte[] bytes = body.bytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return renderPlaceholder(placeholderResId, width, height);
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
    }

    /**
     * Draws the placeholder (a bitmap or any other drawable, such as a shape) onto a bitmap of the
     * given size; null when the resource does not exist.
     */
    private Bitmap renderPlaceholder(int resId, int width, int height) {
        Context context = Axonator.getContext();
        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(context, resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Shows the image at url in view, the placeholder until it is loaded or when it fails. */
    public void loadUrl(String url, int placeholderResId, ImageView view) {
        load(url, false, placeholderResId, view, 0);
    }

    /** As loadUrl, with the corners rounded by cornerRadius pixels. */
    public void loadUrlRounded(String url, int placeholderResId, ImageView view, int cornerRadius) {
        load(url, false, placeholderResId, view, cornerRadius);
    }

    /** Shows the image file in view, the placeholder until it is decoded or when it fails. */
    public void loadFile(File file, int placeholderResId, ImageView view) {
        load(file == null ? null : file.getAbsolutePath(), true, placeholderResId, view, 0);
    }

    /** As loadFile, with the corners rounded by cornerRadius pixels. */
    public void loadFileRounded(File file, int placeholderResId, ImageView view, int cornerRadius) {
        load(file == null ? null : file.getAbsolutePath(), true, placeholderResId, view, cornerRadius);
    }

    /**
     * Hands the image at url to target; the placeholder drawable goes there instead when the
     * image cannot be loaded.
     */
    public void loadBitmap(final String url, final int placeholderResId, final ImageTarget target) {
        Bitmap cached = url == null ? null : memoryCache.get(url);
        if (cached != null) {
            target.onBitmapReady(cached);
            return;
        }
        executor.execute(() -> {
            Bitmap bitmap = fetch(url, false);
            final Bitmap result = bitmap != null ? bitmap : renderPlaceholder(placeholderResId);
            if (result != null) {
                mainHandler.post(() -> target.onBitmapReady(result));
            }
        });
    }

    /**
     * Hands the drawable resource to target as a bitmap, or the fallback resource when the first
     * cannot be drawn.
     */
    public void loadResource(final int resId, final int fallbackResId, final ImageTarget target) {
        executor.execute(() -> {
            Bitmap bitmap = renderPlaceholder(resId);
            final Bitmap result = bitmap != null ? bitmap : renderPlaceholder(fallbackResId);
            if (result != null) {
                mainHandler.post(() -> target.onBitmapReady(result));
            }
        });
    }

    private void load(final String source, final boolean isFile, final int placeholderResId,
                      final ImageView view, final int cornerRadius) {
        if (view == null) return;
        view.setTag(source);
        Bitmap cached = source == null ? null : memoryCache.get(source);
        if (cached != null) {
            show(view, cached, cornerRadius);
            return;
        }
        view.setImageResource(placeholderResId);
        if (source == null) return;
        executor.execute(() -> {
            final Bitmap bitmap = fetch(source, isFile);
            if (bitmap == null) return;
            mainHandler.post(() -> {
                if (source.equals(view.getTag())) {
                    show(view, bitmap, cornerRadius);
                }
            });
        });
    }

    private void show(ImageView view, Bitmap bitmap, int cornerRadius) {
        if (cornerRadius > 0) {
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
            rounded.setCornerRadius(cornerRadius);
            view.setImageDrawable(rounded);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Decodes the file or downloads the url, caching the result; null when there is nothing to
     * load or it fails.
     */
    private Bitmap fetch(String source, boolean isFile) {
        if (source == null || source.trim().isEmpty() || source.endsWith("/")) return null;
        Bitmap bitmap;
        if (isFile) {
            if (!new File(source).exists()) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            bitmap = BitmapFactory.decodeFile(source, options);
        } else {
            try (Response response = client.newCall(new Request.Builder().url(source).get().build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) return null;
                byte[] bytes = body.bytes();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (bitmap != null) {
            memoryCache.put(source, bitmap);
        }
        return bitmap;
    }

    /** The power-of-two reduction that brings the larger edge to at most MAX_DECODE_SIZE. */
    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (Math.max(width, height) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        return sample;
    }

    /** The drawable resource drawn at its own size (or 100 x 100 when it has none). */
    private Bitmap renderPlaceholder(int resId) {
        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(Axonator.getContext(), resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
        if (drawable == null) return null;
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 100;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 100;
        return renderPlaceholder(resId, width, height);
    }
}
