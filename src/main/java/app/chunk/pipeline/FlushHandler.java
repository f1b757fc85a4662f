/*
 * Holds one unit record and reports it as the end of a sound signal through acceptSoundSignalEnd.
 * As with the sibling steps, the record is released only when accept sees a record it does not
 * take and calls process.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;

class FlushHandler<DT, TI> extends PipelineStep<DT, TI>{

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { UnitRecord.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) {
		// Unit records are the single input class, so the queued head is of that type.
		listener.acceptSoundSignalEnd((UnitRecord)queue.remove());
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class, LoggerInfo.class, RawBytes.class, UnitRecord.class, SoundPreparation.class, ResolutionInfo.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0] ;
	}
}
