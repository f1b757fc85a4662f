package app.functional;

/**
 * Static helpers; suppliers are called lazily, only while every earlier value is still null.
 */
public class Values {
    // returns t, else the first non-null value of the suppliers (the second may still yield null)
    public static <T> T coalesce(T t, Supplier<T> supplier1, Supplier<T> supplier2) {
        if (null == t) {
            t = supplier1.get();
            if (null == t) {
                t = supplier2.get();
            }
        }
        return t;
    }

}
