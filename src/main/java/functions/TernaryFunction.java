/*
 * Type for three-argument functions; it declares no method itself.
 */
package functions;

import kotlin.Function;

public interface TernaryFunction<P1, P2, P3, R> extends Function<R> {}
