/*
 * Decodes and encodes a list of twelve-byte device status entries, each made of a time in epoch
 * seconds and five one-byte counters. A spare byte and a short complete each entry; they are
 * skipped on read and written as zeros. readFrom builds one StatusEntry per twelve bytes, passing
 * the adapter for the time conversion, and writeTo writes each entry back in list order.
 */
package app.protocol.records;

import androidx.annotation.NonNull;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ChunkId("PL")
public class StatusList<DT, TI> extends Chunk<DT, TI> {

	public List<StatusEntry> statuses;
	
	/**
	 * Inner class, so entries can only be created through an enclosing StatusList; device is
	 * converted from and to epoch seconds through the adapter.
	 */
	public class StatusEntry {		
		@NonNull
		public DT device;
		public int pss;
		public int porCounts;
		public int restarts;
		public int modemFailures;
		public int	vDetectInts;
		
		public StatusEntry(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa) throws IOException {
			device = tsa.fromEpochSeconds(in .readInt32());
			pss = in.readUnsignedByte();
			porCounts = in.readUnsignedByte();
			restarts = in.readUnsignedByte();
			modemFailures = in.readUnsignedByte();
			vDetectInts = in.readUnsignedByte();
			// Consumes the remaining three bytes of the twelve-byte entry so the next entry starts
			// aligned; their values are discarded.
			in.readByte();
			in.readShort();
		}
		
		public void write(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa) throws IOException {
			out.writeLong(tsa.toEpochSeconds(device));
			out.writeSignedByte(pss);
			out.writeSignedByte(porCounts);
			out.writeSignedByte(restarts);
			out.writeSignedByte(modemFailures);
			out.writeSignedByte(vDetectInts);
			// The skipped bytes are written as zeros, so their original values do not survive a
			// read and write.
			out.writeSignedByte(0);
            out.writeShort((short)0);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// device must be non-null here, since toString is called on it.
			sb.append(device.toString()).append(" pss:")
				.append(pss).append(" POR counts: ").append(porCounts)
				.append(" System Restarts: ").append(restarts).append(" modemFailures:")
				.append(modemFailures).append(" VDetect Ints:").append(vDetectInts).append("\r\n");
			return sb.toString();
		}		
	}
	
	@Override
	public void	readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		// Integer division drops a partial trailing entry; a 30-byte chunk gives 2 entries.
		int count = in.getLength() / 12;
		statuses = new ArrayList<StatusEntry>();
		for (int i = 0; i < count; i++) {
			statuses.add(new StatusEntry(in, tsa));
		}
	}
	
	@Override
	public void	writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		if (statuses == null) {
			return;
		}
		for (StatusEntry e: statuses) {
			e.write(out, tsa);
		}
	}	
}
