package chunk.error;

/**
 * This error is thrown when a newly defined chunk is used, but incorrectly implemented.
 * The message should always be a full description of the issue.
 */
public class ChunkDefinitionError extends Error {

	/**
	 * Creates an error related to a chunk.
	 * @param msg The error message.
	 */
	public ChunkDefinitionError(String msg) {
		// Extends Error, so catch (Exception) blocks such as the one in describeFields do not
		// catch it.
		super(msg);
	}
}
