package app.chunk.pipeline;

import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.NeighborCellChunk;
import app.protocol.records.TimeRecord;

/**
 * A step that queues no records and does nothing when processed, so accept returns false for every
 * record. Validate still admits status, cell info, neighbour cell and time records after it.
 */
class NoOpHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}
	
	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) {
	}

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[0] ;
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { AlphaStatusRecord.class, CellInfoChunk.class, NeighborCellChunk.class, TimeRecord.class  };
	}

}
