package chunk.formatter;

import app.functional.Function;

/**
 * Presently the same thing as a {@link Function}.
 */
public abstract class ObjectStringFormatter implements Function<Object, String> {

}
