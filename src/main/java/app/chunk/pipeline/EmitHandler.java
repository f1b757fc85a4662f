/*
 * Queues one repeater daily record and passes it to acceptSoundInfo when accept meets a record
 * this step does not take. Its output list names the header, logger, unit, raw-byte, sound
 * preparation and resolution record classes that validate lets through.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterDailyRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;

class EmitHandler<DT, TI>  extends PipelineStep<DT, TI>{

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { RepeaterDailyRecord.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) {
		// The cast matches the only input class, so whatever accept queued is a
		// RepeaterDailyRecord.
		listener.acceptSoundInfo((RepeaterDailyRecord) queue.remove());		
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class, LoggerInfo.class, RawBytes.class, UnitRecord.class, SoundPreparation.class, ResolutionInfo.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}
}
