/*
 * Reports one status list record through acceptDeploymentData. Its output list is empty, so
 * validate rejects any non-null record checked against this step.
 */
package app.chunk.pipeline;

import app.protocol.records.StatusList;
import chunk.error.UnexpectedChunkException;

class WindowHandler<DT, TI> extends PipelineStep<DT, TI>{

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] {StatusList.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) throws UnexpectedChunkException {
		listener.acceptDeploymentData(queue.pollAs(chunk -> (StatusList) chunk));
		
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0] ;
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[0] ;
	}

}
