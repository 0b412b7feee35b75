/*
 * Function contract taking no arguments and returning a result.
 */
package functions;

import kotlin.Function;

public interface Producer<R> extends Function<R> {
  R get();
}
