package app.logging;

public class LoggerFactory {

    // 0 selects the Android log writer, 1 the no-op writer
    public static LogWriter create(int type) {
        switch (type) {
            case 0:
                return new AndroidLogWriter();
            case 1:
                return new NoOpLogWriter();
        }
        // Any other type falls back to the Android writer, not the no-op one.
        return new AndroidLogWriter();
    }
}
