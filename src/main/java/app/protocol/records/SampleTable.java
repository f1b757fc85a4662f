/*
 * Decodes and encodes a histogram whose entries each carry a maximum and a contiguous run of bin
 * values. The header gives the entry count, stored in histMaxValue, and valueCount, the bin array
 * length. Each entry then lists a start index and a count, followed by exactly that many bins.
 * writeTo repeats this layout from histValues, writing only the stored run of each entry.
 */
package app.protocol.records;

import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("LX")
public class SampleTable<DT, TI> extends Histogram<DT, TI> {
	
	/**
	 * Length of every entry's bin array; only the run from start to start+count is carried in the
	 * chunk.
	 */
	private int valueCount;
	
	public static class Entry extends HistogramEntry {
		private int start;
		private int count;

		protected Entry() { }
	}
	
	@Override
	public void	readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		histMaxValue = in.readUnsignedByte();
		valueCount = in.readUnsignedByte();
		// An entry count outside 1..10 ends decoding after the two header bytes and leaves
		// histValues as it was.
		if (histMaxValue < 1 || histMaxValue > 10) {
			return;
		}
		histValues = new HistogramEntry[histMaxValue];
		for (int i = 0; i < histMaxValue; i++) {
			Entry e = new Entry();
			e.histMax = in.readInt();
			e.start = in.readUnsignedByte();
			e.count = in.readUnsignedByte();
			// The run must fit the bin array: with valueCount 8, start 2 and count 3 reads bins 2
			// to 4, while start 6 and count 3 reaches 9 and throws.
			if (e.start + e.count > valueCount) {
				throw new IOException("Histogram entry range " + e.start + "+" + e.count
						+ " exceeds value count " + valueCount);
			}
			// Bins outside the run stay 0 because each array is freshly allocated at the full
			// valueCount.
			e.histBins = new int[valueCount];
			for (int j = e.start; j < e.start + e.count; j++) {
				e.histBins[j] = in.readUnsignedByte();
			}
			histValues[i] = e;
		}
	}
	
	@Override
	public void	writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		if (histValues == null) {
			return;
		}
		out.writeSignedByte(histValues.length);
		out.writeSignedByte(valueCount);
		for (int i = 0; i < histValues.length; i++) {
			// The cast requires every element of histValues to be an Entry, since only Entry
			// carries start and count.
			Entry e = (Entry)histValues[i];
			out.writeInt16(e.histMax);
			out.writeSignedByte(e.start);
			out.writeSignedByte(e.count);
			for (int j = e.start; j < e.start + e.count; j++) {
				out.writeSignedByte(e.histBins[j]);
			}
		}
	}

}
