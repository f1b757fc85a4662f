/*
 * Passes one neighbour cell record to acceptLoggerEnd. With an empty output list, validate rejects
 * any non-null record checked against this step.
 */
package app.chunk.pipeline;

import app.protocol.records.NeighborCellChunk;
import chunk.error.UnexpectedChunkException;

class TrailingHandler<DT, TI>  extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { NeighborCellChunk.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener,
			ChunkQueue<DT, TI> queue) throws UnexpectedChunkException {
		listener.acceptLoggerEnd(queue.pollAs(chunk -> (NeighborCellChunk) chunk));		
	}


	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[0];
	}
}
