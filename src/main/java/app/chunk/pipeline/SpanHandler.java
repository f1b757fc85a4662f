/*
 * Gathers a cell info header with its log message records, sample table and CRC records and
 * reports them. Log message records go one by one to acceptSoundSignalPayload. The sample table
 * and the CRC records after it go together to acceptSoundSignals, unless the record after the
 * messages is a schedule record.
 */
package app.chunk.pipeline;

import app.protocol.records.CellInfoChunk;
import app.protocol.records.CrcRecord;
import app.protocol.records.Histogram;
import app.protocol.records.SampleTable;
import app.protocol.records.ScheduleRecords;
import app.protocol.records.StatusList;
import app.protocol.records.SysLogMessages;
import chunk.error.UnexpectedChunkException;

import java.util.ArrayList;
import java.util.List;

class SpanHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] bypassTypes() {
		// CRC records bypass the one-per-class rule, so any number of them can be queued.
		return new Class[] { CrcRecord.class };
	}

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { CellInfoChunk.class, SampleTable.class, ScheduleRecords.class, SysLogMessages.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) throws UnexpectedChunkException {

		// The cell info record must head the queue; its fields describe every payload reported
		// below.
		CellInfoChunk header = queue.pollAs(chunk -> (CellInfoChunk) chunk);
		// Each queued log message record is passed with a ChunkType built from the header:
		// headerSize and the two firmware numbers as decimal strings, so major 2 and minor 15 give
		// "2" and "15".
		queue.drainInstancesOf(SysLogMessages.class, t -> listener.acceptSoundSignalPayload(t,
				new ChunkType(header.headerSize,
						Short.toString(header.firmwareMajor),
						Short.toString(header.firmwareMinor))));

		// When a schedule record is next, nothing more is reported and the records after it are
		// left in the queue.
		if (!(queue.peek() instanceof ScheduleRecords)) {
			Histogram soundSignalHeader = queue.pollAs(chunk -> (SampleTable) chunk);
			List<CrcRecord<DT, TI>> crcRecords = new ArrayList<>();
			while (!queue.isEmpty()) {
				// Every record after the sample table is expected to be a CRC record; the lambda
				// casts each one.
				crcRecords.add(queue.pollAs(chunk -> (CrcRecord<DT, TI>) chunk));
			}
			listener.acceptSoundSignals(header, soundSignalHeader, crcRecords);
		}
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { StatusList.class };
	}
}
