/*
 * Turns daily and summary records from the queue into listener calls: a summary goes to
 * acceptSummary, and a lone daily record goes to acceptHistogramGroup. A daily record followed by
 * a summary yields only the summary. Any other record type at the head of the queue raises
 * UnexpectedChunkException.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaDailyRecord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaSummaryRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;
import chunk.Chunk;
import chunk.error.UnexpectedChunkException;

class ChunkHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		// Daily and summary records are the only classes accept queues here, and each class is
		// taken at most once per instance because accept removes it from the accepted set.
		return new Class[] { AlphaDailyRecord.class, AlphaSummaryRecord.class };
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) throws UnexpectedChunkException {
		// A daily record is grouped with the record that follows it, so up to
		// two records are taken from the queue
		Chunk<DT, TI> recordType = queue.poll();
		// A null head means process ran with nothing queued, which is treated as a hard failure
		// rather than a silent no-op.
		if (recordType == null) {
			throw new RuntimeException("Chunk queue was empty");
		}
		if (recordType instanceof AlphaSummaryRecord) {
			listener.acceptSummary((AlphaSummaryRecord) recordType);
		} else if (recordType instanceof AlphaDailyRecord) {
			// With only the daily record queued, it forms a group on its own.
			if (queue.isEmpty()) {
				listener.acceptHistogramGroup((AlphaDailyRecord) recordType);
			} else {
				Chunk<DT, TI> secondRecordType = queue.poll();
				if (secondRecordType instanceof AlphaSummaryRecord) {
					// a trailing summary record replaces the daily record
					listener.acceptSummary((AlphaSummaryRecord) secondRecordType);
				} else {
					// When the second record is anything but a summary, the daily record is
					// reported and the already polled second record is not passed to the listener.
					listener.acceptHistogramGroup((AlphaDailyRecord) recordType);
				}
			}
		} else {
			throw new UnexpectedChunkException(recordType);
		}
	}

	@Override
	protected Class<?>[] outputTypes() {
		// These are the record classes validate admits for this step; any other class raises
		// UnexpectedChunkException there.
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class, LoggerInfo.class, RawBytes.class, UnitRecord.class, ResolutionInfo.class, SoundPreparation.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}
}
