/*
 * Contract for log sinks: error, error with throwable, debug and info, each returning an int.
 */
package app.logging;

public interface LogWriter {

    public int error(String t, String msg);
    public int errorWithThrowable(String tag, String msg, Throwable tr);
    public int debug(String t, String msg);
    public int info(String info, String compiling);
}
