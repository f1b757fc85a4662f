package chunk.formatter;

import app.functional.Function;

/**
 * Presently the same thing as a {@link ObjectStringFormatter}.
 */
public abstract class ObjectStringMapper implements Function<Object, String> {

}
