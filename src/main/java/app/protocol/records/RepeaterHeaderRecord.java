/*
 * Reads and writes the "RH" header chunk of a repeater: number, status, serial number, deployment
 * time, battery voltage, temperature, position and RSSI. It also holds two times of day given in
 * minutes, a further packed date-time, a label, and an optional trailing count and level.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.EOFException;
import java.io.IOException;

@ChunkId("RH")
public class RepeaterHeaderRecord<DT, TI> extends Chunk<DT, TI> {

	public int		repeaterNo;
	public int		status;

	public int				serialNo;
	public DT		deployTime;
	public double	battVoltage;
	public double	temperature;
	public double	latitude;
	public double	longitude;

	public int		rssi;

	public TI firstTime;
	public TI secondTime;
	public DT extraDateTime;

	public String label;

	public Integer optionalCount;
	public Integer optionalLevel;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		this.repeaterNo = in.readInt24();
		this.status		= in.readUnsignedByte();

		this.serialNo	= in.readUnsignedByte();
		this.deployTime	= dataFactory.unpack(in.readIntField());
		// Uses the same battery code as the daily record, (raw*10 + 2730)*3/4095 volts, so raw 100
		// gives about 2.733 V. Temperature is in tenths, so 235 gives 23.5 °C.
		this.battVoltage    = (in.readUnsignedByte() * 10d + 2730d) * 3d / 4095d; // [V]
		this.temperature    = (double)in.readShort()/10;
		this.latitude    = (double)in.readIntField()/10000000;
		this.longitude   = (double)in.readIntField()/10000000;
		this.rssi = in.readUnsignedByte();

		this.firstTime = dataFactory.timeFromMinutes(in.readInt());
		this.secondTime = dataFactory.timeFromMinutes(in.readInt());
		this.extraDateTime = dataFactory.unpack(in.readIntField());

		this.label = in.readString();

		// These are the defaults for chunks that end after the label: count 0 and no level. If the
		// EOFException comes after the count, the count that was read is kept and the level stays
		// null.
		this.optionalCount = 0;
		this.optionalLevel = null;
		try {
			optionalCount = in.readUnsignedByte();
			optionalLevel = (int)in.readShort();
		} catch (EOFException eof) {
			// ignore
		}
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeInt24    (this.repeaterNo);
		out.writeSignedByte(this.status);
		out.writeSignedByte(this.serialNo);
		out.writeIntField (dataFactory.pack(this.deployTime));
		out.writeSignedByte((int)Math.round(((this.battVoltage * 4095 /3) - 2730) * 0.1));
		out.writeShort    ((short)Math.round(this.temperature * 10));
		out.writeIntField ((int)(this.latitude * 10000000));
		out.writeIntField ((int)(this.longitude * 10000000));
		out.writeSignedByte(this.rssi);
		out.writeInt16(dataFactory.toMinutes(firstTime));
		out.writeInt16(dataFactory.toMinutes(secondTime));
		out.writeIntField(dataFactory.pack(extraDateTime));
		out.writeString(label);

		// optionals
		if (optionalCount == null)
			optionalCount = 0;
		out.writeSignedByte(optionalCount);
		if (optionalLevel != null)
			out.writeShort(optionalLevel.shortValue());

	}

	public DT getDeployTime() {
		return deployTime;
	}

	public String toString() {
		return super.toString() + " repeaterNo: " + repeaterNo;
	}

}
