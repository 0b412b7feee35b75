/*
 * Every caller of getLogger shares one instance with the tag "FirebaseCrashlytics". Each level has
 * two methods. The one-argument form passes a null throwable to the two-argument form. That form
 * asks isLoggable first and only then calls the matching android.util.Log method with the tag.
 */
package app.crashlytics;

import android.util.Log;

/**
 * Writes log messages to the Android log. Messages below the INFO level are only printed
 * if the tag is marked as loggable.
 */
public class CrashlyticsLogger {

    public void debug(String msg, Throwable throwable) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg, throwable);
        }
    }

    public void debug(String msg) {
        debug(msg, null);
    }

    public void error(String msg, Throwable throwable) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg, throwable);
        }
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void info(String msg, Throwable throwable) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg, throwable);
        }
    }

    public void info(String msg) {
        info(msg, null);
    }

    public void verbose(String msg, Throwable throwable) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg, throwable);
        }
    }

    public void verbose(String msg) {
        verbose(msg, null);
    }

    public void warn(String msg, Throwable throwable) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg, throwable);
        }
    }


    public void warn(String msg) {
        warn(msg, null);
    }

    private boolean isLoggable(final int i) {
        // The constructor sets level to INFO and nothing in this class changes it. So INFO, WARN
        // and ERROR pass here without a tag check. DEBUG and VERBOSE fall through to
        // Log.isLoggable with the tag.
        if (level <= i) {
            return true;
        }
        return Log.isLoggable(tag, i);
    }

    private int level;
    private final String tag;

    public CrashlyticsLogger(final String logTag) {
        super();

        tag = logTag;
        level = android.util.Log.INFO;
    }

    /**
     * Built when the class loads, so all logging through getLogger uses this one tag and the INFO
     * threshold.
     */
    static final CrashlyticsLogger logger = new CrashlyticsLogger("FirebaseCrashlytics");

    public static CrashlyticsLogger getLogger() {
        return logger;
    }
}
