/*
 * Wraps any Throwable in an unchecked exception, keeping it as the cause.
 */
package errors;

public final class WrapperException extends RuntimeException {
    public WrapperException(Throwable cause) {
        super(cause);
    }
}
