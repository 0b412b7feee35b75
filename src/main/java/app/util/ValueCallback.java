/*
 * Single-method callback taking one value of type T, usable as a lambda.
 */
package app.util;

@FunctionalInterface
public interface ValueCallback<T> {

    void accept(T s);
}
