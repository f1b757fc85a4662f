package chunk.error;

import java.io.IOException;

/**
 * This kind of exception indicates that reading a chunk completely failed.
 */
public class ChunkReadException extends IOException {

	/**
	 * An IOException, so existing IOException handlers also catch it.
	 */
	public ChunkReadException (String message) {
		super(message);
	}

}
