package testsupport;

import android.os.Looper;

import java.lang.reflect.Field;

import app.prefs.ApiPrefs;
import app.util.AppUtils;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Set-up the tests share: the app's process-wide singletons, its server setting, waiting on the main looper. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Drops a class's process-wide "instance", so the next use builds it on this test's
     * Application (the database helper then opens a new file).
     */
    public static void resetSingleton(Class<?> type) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Points the app at a local test server through its own setting, as after a server change. */
    public static void pointAt(MockWebServer server) {
        String url = server.url("").toString();
        url = url.substring(0, url.length() - 1);
        new ApiPrefs(RuntimeEnvironment.getApplication()).setApiBaseUrl(url);
        AppUtils.updateBaseUrl(url);
    }

    /** Idles the main looper until the condition holds or 10 s pass; background work runs meanwhile. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
