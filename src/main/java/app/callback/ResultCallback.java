package app.callback;

/**
 * Receives the result of a load or a filter run.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
