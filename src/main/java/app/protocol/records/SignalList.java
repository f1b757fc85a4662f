/*
 * Decodes and encodes a list of four-byte signal entries, each holding a tag, a kind byte and a
 * raw byte that is turned into a pressure value. readFrom builds one SignalEntry per four bytes
 * straight from the stream, and writeTo asks each entry to write itself back in list order.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ChunkId("MV")
public class SignalList<DT, TI> extends Chunk<DT, TI> {

	public List<SignalEntry> entries = null;
	
	/**
	 * Inner class, so entries can only be created through an enclosing SignalList instance.
	 */
	public class SignalEntry {
		
		private int raw;
		public int pressure;
		public int tag;
		public byte	kind;
		
		public SignalEntry(ChunkDataInput in) throws IOException {
			tag = in.readInt();
			kind = (byte)in.readUnsignedByte();
			raw = in.readUnsignedByte();
			// Integer arithmetic maps raw 0..255 onto 2000..3530: raw 100 gives 153000/255 = 600,
			// then 2600.
			pressure = ((raw * 1530) / 255) + 2000;
		}	
		
		public void write(ChunkDataOutput out) throws IOException{
			out.writeInt16(tag);
			out.writeSignedByte((int)kind);
			// The raw byte is written rather than pressure, so editing pressure has no effect on
			// the encoded output.
			out.writeSignedByte(raw);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\t")
				.append(tag).append("\t").append(kind).append("\t")
				.append(pressure).append("\r\n");
			return sb.toString();
		}
	}
	
	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		// Integer division drops any partial trailing entry; a 10-byte chunk gives 2 entries.
		int count = in.getLength() / 4;
		entries = new ArrayList<SignalEntry>();
		for (int i = 0; i < count; i++) {
			entries.add(new SignalEntry(in));
		}
	}
	
	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa) throws IOException {
		if (entries == null) {
			return;
		}
		for (SignalEntry e: entries) {
			e.write(out);
		}
	}
}
