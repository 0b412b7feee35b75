package app.input;

/**
 * An id (kept as a timestamp-sized long) with its display text, e.g. a user a task can be assigned
 * to.
 */
public class TimedNote {

    private long timestamp;
    private String text;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
