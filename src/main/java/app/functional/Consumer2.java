/*
 * Single-method callback that receives one value and returns nothing.
 */
package app.functional;

public interface Consumer2<T> {
    void accept(T t);
}
