/*
 * Single-method source that produces a value on demand, taking no input.
 */
package app.functional;

public interface Supplier<T> {
    T get();
}
