/*
 * Decodes and encodes a logger information record: serial number, flags, channel reference, scaled
 * voltage, temperature and position, start and end time tags, a station reference and a name.
 * Fields are read and written in the same fixed order, with the packed references and times
 * converted through the PackedDateTimeAdapter. The trailing counter and checksum are optional, so
 * shorter chunks still decode.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.EOFException;
import java.io.IOException;

@ChunkId("LH")
public class LoggerInfo<DT, TI> extends Chunk<DT, TI>{

	public int loggerNumber;
	public int timeValue;
	public int flags;
	public DT channelRef;
	
	public double voltage;
	public double temperature;
	public double latitude;
	public double longitude;
	public int	elevation;
	
	public TI startTag;
	public TI endTag;
	
	public DT stationRef;
	public String name;
	
	public Integer counter;
	public Integer checksum;
		
	@Override
	public void	readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException{
		
		// The 24-bit high part is read before the byte held in timeValue; encodeSerial combines
		// the two into loggerNumber, and writeTo splits it back with decodeSerial.
		int high = in.readInt24();
		timeValue = in.readUnsignedByte();
		loggerNumber = Chunk.encodeSerial(timeValue, high);
		
		flags = in.readUnsignedByte();
		channelRef = tsa.unpack(in.readIntField());
		
		voltage = (2730d + in.readUnsignedByte() * 10d) * 3d / 4095d;
		// Temperature is stored in tenths, so a raw 235 becomes 23.5; writeTo multiplies by 10 and
		// rounds.
		temperature = in.readShort() / 10d;
		// Coordinates are stored as fixed-point values in units of 1e-7, so a raw 473000000
		// becomes 47.3; writeTo adds 0.5 before truncating.
		latitude = in.readIntField() / 10000000d;
		longitude = in.readIntField() / 10000000d;
		elevation = in.readUnsignedByte();
		
		startTag = tsa.timeFromMinutes(in.readInt());
		endTag = tsa.timeFromMinutes(in.readInt());
		stationRef = tsa.unpack(in.readIntField());
		
		name = in.readString();
		
		// The defaults hold when the chunk ends after the name: the EOFException is swallowed,
		// leaving counter 0 and checksum null, or a read counter with a null checksum if only the
		// checksum is absent.
		counter = 0;
		checksum = null;
		try {
			counter = in.readUnsignedByte();
			checksum = (int)in.readShort();
		} catch (EOFException e) {
		}
	}
	
	@Override
	public void	writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		out.writeInt24(Chunk.decodeSerial(timeValue, loggerNumber));
		out.writeSignedByte(timeValue);
		out.writeSignedByte(flags);
		out.writeIntField(tsa.pack(channelRef));
		out.writeSignedByte((int)Math.round((voltage * 4095d / 3d - 2730d) * 0.1d));
		out.writeShort((short)Math.round(temperature * 10));
		out.writeIntField((int)(latitude * 10000000.0d + 0.5d));
		out.writeIntField((int)(longitude * 10000000.0d + 0.5d));
		out.writeSignedByte(elevation);
		out.writeInt16(tsa.toMinutes(startTag));
		out.writeInt16(tsa.toMinutes(endTag));
		out.writeIntField(tsa.pack(stationRef));
		out.writeString(name);
		// A null counter is stored back into the field as 0 before writing, and the checksum is
		// emitted only when present, so a record decoded without one re-encodes without one.
		if (counter == null) {
			counter = 0;
		}
		out.writeSignedByte(counter);
		if (checksum != null) {
			out.writeShort(checksum.shortValue());
		}
	}
	
	public DT getChannelRef() {
		return channelRef;
	}

	@Override
	public String	toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString())
			.append(" loggerNo: ").append(loggerNumber);
		return sb.toString();
	}
}
