package chunk.error;

import java.io.IOException;

/**
 * This kind of exception indicates that writing a chunk completely failed.
 */
public class ChunkWriteException extends IOException {
    /**
     * An IOException, so existing IOException handlers also catch it.
     */
    public ChunkWriteException(String message) {
        super(message);
    }
}
