/*
 * Forwards each log call to android.util.Log at the matching level (e, d, i) with the same tag,
 * message and throwable, and returns Log's result.
 */
package app.logging;

import android.util.Log;

public class AndroidLogWriter implements LogWriter {

    @Override
    public int error(String t, String msg) {
        return Log.e(t, msg);
    }

    @Override
    public int errorWithThrowable(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    @Override
    public int debug(String t, String msg) {
        return Log.d(t, msg);
    }

    @Override
    public int info(String info, String compiling) {
        return Log.i(info, compiling);
    }
}
