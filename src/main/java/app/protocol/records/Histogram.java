/*
 * Decodes and encodes a histogram chunk. The chunk holds one byte giving the bin count, then as
 * many entries as fit in the chunk length. Each entry is a histMax value followed by that many
 * one-byte bins. readFrom derives the entry count from the length, and writeTo emits the same
 * layout from the public fields.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;
import java.util.Arrays;

@ChunkId("LA")
public class Histogram<DT, TI> extends Chunk<DT, TI> {

  /**
   * One histogram row, whose histBins hold per-bin values read as unsigned bytes.
   */
  public static class HistogramEntry {
    public int   histMax;
    public int[] histBins;

    @Override
    public String toString() {
      return "LoggerHistogram [histMaxValue=" + histMax + ", histValues=" + Arrays.toString(histBins) + "]";
    }

    protected HistogramEntry() {
    }

    public HistogramEntry(final int histMax, final int[] histBins) {
      this.histMax = histMax;
      this.histBins = histBins;
    }
  }
  public int histMaxValue;
  public HistogramEntry[] histValues;

  @Override
  public void readFrom(ChunkDataInput data, @SuppressWarnings("unused") PackedDateTimeAdapter<?, DT, TI> calendar)
                                                                                                                  throws IOException {
    histMaxValue = data.readUnsignedByte();
    int length = data.getLength();
    // Each entry is sized as histMaxValue + 2 bytes after the leading count byte. For example, a
    // length of 21 with 8 bins gives (21 - 1) / 10 = 2 entries, and leftover bytes are not read.
    int entryCount = (length - 1) / (histMaxValue + 2);
    this.histValues = new HistogramEntry[entryCount];
    for (int i = 0; i < entryCount; i++) {
      HistogramEntry entry = new HistogramEntry();
      entry.histMax = data.readInt();
      // Every entry gets the same number of bins, taken from the shared header byte.
      entry.histBins = new int[histMaxValue];

      for (int j = 0; j < histMaxValue; j++) {
        entry.histBins[j] = data.readUnsignedByte();
      }
      this.histValues[i] = entry;
    }
  }

  @Override
  public void writeTo(ChunkDataOutput data, @SuppressWarnings("unused") PackedDateTimeAdapter<?, DT, TI> calendar)
  throws IOException {
    data.writeSignedByte(histMaxValue);
    // With no entries, only the bin-count byte is written.
    if (this.histValues != null) {
      for (int i = 0; i < histValues.length; i++) {
        HistogramEntry entry = histValues[i];
        data.writeInt16(entry.histMax);
        for (int j = 0; j < entry.histBins.length; j++) {
          data.writeSignedByte(entry.histBins[j]);
        }
      }
    }
  }

}
