/*
 * Wraps an IOException in an unchecked exception, keeping it as the cause.
 */
package errors;

import java.io.IOException;

public class IoWrapperException extends RuntimeException {
    public IoWrapperException(IOException cause) {
    super(cause);
  }
}
