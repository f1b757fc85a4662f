package chunk.formatter;

import app.functional.Function;

/**
 * Presently the same thing as a {@link ObjectStringMapper}.
 */
public abstract class ObjectStringConverter implements Function<Object, String> {

}
