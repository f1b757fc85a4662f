/*
 * Collects a single resolution record and reports it to the listener as the end of a histogram via
 * acceptHistogramEnd. The record is queued by accept and handed over once a record of another type
 * reaches accept.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;

class ClosePartHandler<DT, TI>   extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { ResolutionInfo.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener,
			ChunkQueue<DT, TI> queue) {
		// ResolutionInfo is the only input class and accept takes at most one per instance, so the
		// cast matches what is queued.
		listener.acceptHistogramEnd((ResolutionInfo) queue.remove());
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class, LoggerInfo.class, UnitRecord.class, SoundPreparation.class, ResolutionInfo.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}

}
