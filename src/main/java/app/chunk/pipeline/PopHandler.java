/*
 * Reports the single Alpha status record it buffers to acceptHeader; ProjectRecord is the only
 * class validate admits after it.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.ProjectRecord;

class PopHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { AlphaStatusRecord.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) {
		// The queue holds only this one status record, because the class leaves the accepted set
		// after first use.
		listener.acceptHeader((AlphaStatusRecord)queue.remove());	
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { ProjectRecord.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}
}
