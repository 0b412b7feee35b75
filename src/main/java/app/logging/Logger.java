/*
 * Static logging front end: initLogger picks the writer once from the build type and every log
 * call delegates to it. initLogger must run before any error, debug or info call, or the null
 * delegate throws.
 */
package app.logging;

import app.util.AppEnvironment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {
    private static LogWriter delegate;
    public static void initLogger() {
        if (isDebugBuild()) {
            delegate = LoggerFactory.create(0);
        } else {
            delegate = LoggerFactory.create(1);
        }
    }

    public static int error(String t, String msg) {
        return delegate.error(t, msg);
    }
    public static int errorWithThrowable(String tag, String msg, Throwable tr) {
        return delegate.errorWithThrowable(tag, msg, tr);
    }
    public static int debug(String t, String msg) {
        return delegate.debug(t, msg);
    }

    public static int info(String info, String compiling) {
        return delegate.info(info, compiling);
    }

    /**
     * Goes straight to Firebase Crashlytics, whichever writer was chosen.
     */
    public static void recordException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    private static boolean isDebugBuild() {
        // Build types local, debug, feature and staging log to Android; any other name gets the
        // no-op writer.
        switch (AppEnvironment.getBuildType()) {
            case "local":
                return true;
            case "debug":
                return true;
            case "feature":
                return true;
            case "staging":
                return true;
            default:
                return false;
        }
    }
}
