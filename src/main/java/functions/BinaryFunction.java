/*
 * Function contract taking two arguments and returning a result.
 */
package functions;

import kotlin.Function;

public interface BinaryFunction<P1, P2, R> extends Function<R> {
  R apply(P1 first, P2 second);
}
