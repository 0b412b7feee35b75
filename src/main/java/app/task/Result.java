/*
 * Wraps a task outcome as a value or an error. The constructor is private, so success and failure
 * are the only ways to build one, and each leaves the other field null.
 */
package app.task;

public class Result<T> {

    private final T value;

    private final Throwable error;

    private Result(T  value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> failure(Throwable error) {
        return new Result<>(null, error);
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(value, null);
    }
}
