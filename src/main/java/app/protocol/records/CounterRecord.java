/*
 * Reads and writes the "OT" chunk as a list of fixed-size counters, each a count and a failed-day
 * tally, taken from all bytes still available.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import org.slf4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ChunkId("OT")
public class CounterRecord<DT, TI> extends Chunk<DT, TI> {

	private static Logger log = org.slf4j.LoggerFactory.getLogger(CounterRecord.class);

	/**
	 * This class is non-static, so each Counter needs an enclosing CounterRecord. A read error is
	 * logged and leaves the fields filled only as far as they were read, so the outer loop still
	 * continues.
	 */
	public class Counter {

		public int count;
		public short failedDays;

		public Counter(ChunkDataInput in) {
			try {
				count = in.readInt24();
				failedDays = (short) in.readUnsignedByte();
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}

		public void write(ChunkDataOutput out) {

			try {
				out.writeInt24(count);
				out.writeSignedByte(failedDays);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			return String.format("counter: %d \tfailed days %d%n", count, failedDays);
		}
	}

	public List<Counter> counters;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {

		int total = in.available();
		// With three or fewer bytes, counters stays null and writeTo writes nothing; 10 bytes give
		// 2 counters with 2 bytes left unread.
		if (total > 3) {
			// 4 bytes per counter: 3 bytes count, 1 byte failed days
			int nb = total / 4;
			counters = new ArrayList<Counter>();
			for (int i = 0; i < nb; i++) {
				counters.add (new Counter(in));
			}
		}
	}

	@Override
	public void writeTo(ChunkDataOutput out,	PackedDateTimeAdapter<?, DT, TI> dataFactory) {

		if (counters != null)
			counters.forEach(counter -> counter.write(out));

	}

}
