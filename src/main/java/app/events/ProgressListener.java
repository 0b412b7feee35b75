/*
 * Per-id events: start, fractional progress, finish, a file update with a long and a text, and
 * messages.
 */
package app.events;

public interface ProgressListener {
    void onStarted(int id);
    void onProgress(int id, float progress);
    void onFinished(int id);
    void onFileUpdate(int id, long value, String text);
    void onMessage(int id, String message);
}
