/*
 * Single-method transformation from one input value to a result.
 */
package app.functional;

public interface Function<T,R> {
    R apply(T t);
}
