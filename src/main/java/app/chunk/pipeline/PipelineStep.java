/*
 * Base for pipeline steps that buffer records of chosen classes and hand them to a listener.
 * accept queues a record whose class is an unused input type or any bypass type. Otherwise it
 * calls process on the buffered records and returns false, so the caller can pass the record
 * elsewhere. validate checks a record against the step's output classes.
 */
package app.chunk.pipeline;

import chunk.Chunk;
import chunk.error.UnexpectedChunkException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class PipelineStep<DT, TI> {

	/**
	 * Input classes not yet taken: filled once from inputTypes and shrunk by accept, so each input
	 * class is queued at most once per instance. Bypass classes are never in it, so they can
	 * repeat.
	 */
	private Set<Class<?>> acceptedTypes = new HashSet<>();
	/**
	 * Buffer shared by accept and process; each step instance owns its own.
	 */
	private ChunkQueue<DT, TI> queue = new ChunkQueue<>();

	PipelineStep() {
		acceptedTypes.addAll(Arrays.asList(inputTypes()));
	}

	/**
	 * Queues the record and returns true if this step takes it; otherwise
	 * processes the queued records and returns false.
	 */
	boolean accept(Chunk<DT, TI> record, ChunkListener<DT, TI> transfer) throws UnexpectedChunkException {
		// The match is on the exact class via getClass, so subclasses of a listed type are not
		// taken. A null record goes straight to process.
		if (record != null && (acceptedTypes.contains(record.getClass())
				|| Arrays.asList(bypassTypes()).contains(record.getClass()))) {
			acceptedTypes.remove((record).getClass());
			queue.offer(record);
			return true;
		} else {
			process(transfer, queue);
			return false;
		}
	}

	/**
	 * Check if this is one of the output types
	 */
	@SuppressWarnings("unchecked")
	void validate(Chunk<?, ?> result) throws UnexpectedChunkException {
		// A null result passes without any check.
		if (result != null) {
			List<Class<?>> output = Arrays.asList(outputTypes());
			if (!output.contains(result.getClass())) {
				throw new UnexpectedChunkException((Chunk<DT, TI>) result, output, this);
			}
		}
	}

	protected abstract Class<?>[] bypassTypes();

	protected abstract Class<?>[] inputTypes();

	protected abstract void process(ChunkListener<DT, TI> transfer, ChunkQueue<DT, TI> queue)
			throws UnexpectedChunkException;

	protected abstract Class<?>[] outputTypes();
}
