/*
 * Function contract taking one argument and returning a result.
 */
package functions;

import kotlin.Function;

public interface UnaryFunction<P1, R> extends Function<R> {
  R apply(P1 value);
}
