package chunk.error;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import java.util.List;

/**
 * An exception to indicate that an unexpected chunk was found while reading.
 */
public class UnexpectedChunkException extends Exception {
	private static String describeExpected(List<Class<?>> expectedChunks) {
		StringBuilder forPrint = new StringBuilder();
		if(expectedChunks != null) {
			for(Class<?> next : expectedChunks) {
				if (forPrint.length() > 0) forPrint.append(", ");
				ChunkId chunkId = next.getAnnotation(ChunkId.class);
				if(chunkId == null) forPrint.append(next.getSimpleName());
				else forPrint.append(chunkId.value());
			}
		}
		// Brackets are added last so the comma check above only sees entries.
		return forPrint.insert(0, "[").append("]").toString();
	}

	/**
	 * Creates an exception whose message names the unexpected chunk, the expected chunks and the current state.
	 * @param currentChunk the chunk being read; cannot be null.
	 * @param expectedChunks the expected chunk classes, or null for none.
	 * @param currentState the current state of the reader; cannot be null.
	 */
	public UnexpectedChunkException(Chunk<?, ?> currentChunk, List<Class<?>> expectedChunks, Object currentState) {
		// Both currentChunk and currentState are dereferenced, so null throws
		// NullPointerException. Only the state's class name appears, not its contents.
		super(
				"Unexpected chunk found: " + currentChunk.getChunkId() +
						". Expected either of " + describeExpected(expectedChunks) +
						". Current state is " + currentState.getClass().getSimpleName()
		);
	}

	public UnexpectedChunkException(Chunk<?, ?> currentChunk) {
		super("Unexpected chunk found: " + currentChunk.getChunkId());
	}

}
