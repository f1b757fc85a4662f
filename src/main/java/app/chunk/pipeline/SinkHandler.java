/*
 * Buffers one area record and reports it through acceptLogger when processing is triggered. Its
 * output list adds RepeaterHeaderRecord to the project-record step's list, so either header kind
 * may follow.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;

class SinkHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { AreaRecord.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) {
		listener.acceptLogger((AreaRecord) queue.remove());
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class,
				RepeaterHeaderRecord.class, LoggerInfo.class, UnitRecord.class, SoundPreparation.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}
}
