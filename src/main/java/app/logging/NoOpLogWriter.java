/*
 * Discards every log call and returns 0; Logger uses it for build types it does not treat as
 * debug.
 */
package app.logging;

public class NoOpLogWriter implements LogWriter {
    @Override
    public int error(String t, String msg) {
        return 0;
    }

    @Override
    public int errorWithThrowable(String tag, String msg, Throwable tr) {
        return 0;
    }

    @Override
    public int debug(String t, String msg) {
        return 0;
    }

    @Override
    public int info(String info, String compiling) {
        return 0;
    }
}
