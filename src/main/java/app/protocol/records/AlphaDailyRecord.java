/*
 * Reads and writes an "AD" chunk: a packed start time followed by fixed-size groups, each holding
 * battery voltage and minimum and maximum temperature.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

/**
 * Corresponds to loggerrecord "AD", whole day of readings for alpha.
 */
@ChunkId("AD")
public class AlphaDailyRecord<DT, TI> extends Chunk<DT, TI> {

	public static class AlphaDayValues {
		public double battVoltage;
		public double minTemperature;
		public double maxTemperature;

		protected AlphaDayValues() {
		}

		public AlphaDayValues(double battVoltage, double minTemperature, double maxTemperature) {
			super();
			this.battVoltage = battVoltage;
			this.minTemperature = minTemperature;
			this.maxTemperature = maxTemperature;
		}

		@Override
		public String toString() {
			return "AlphaDayValues [battVoltage=" + battVoltage
					+ ", minTemperature=" + minTemperature
					+ ", maxTemperature=" + maxTemperature + "]";
		}
	}

	public DT time;
	public AlphaDayValues[] dayValues;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		this.time = dataFactory.unpack(in.readIntField());
		// Trailing bytes that do not fill a group are left unread; e.g. length 22 gives (22-4)/6 =
		// 3 values, and length 25 also gives 3.
		int numValues = (in.getLength() - 4) / 6; // value bytes without time prefix, 6 bytes for every value
		this.dayValues = new AlphaDayValues[numValues];
		for (int i = 0; i < numValues; i++) {
			AlphaDayValues v = new AlphaDayValues();
			// Voltage arrives in millivolts and temperatures in tenths of a degree: raw 3600 gives
			// 3.6 V, and raw -55 gives -5.5 °C.
			v.battVoltage    = ((double)in.readInt()/1000); // [V]
			v.minTemperature = ((double)in.readShort()/10);   // [°C]
			v.maxTemperature = ((double)in.readShort()/10);
			dayValues[i] = v;
		}
	}

	@Override
	public void writeTo(ChunkDataOutput out,	PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeIntField(dataFactory.pack(time));
		// A null array writes only the time. The scaled values are cast, so fractions are
		// truncated toward zero instead of rounded.
		if (dayValues != null) {
			for (int i = 0; i < dayValues.length; i++) { // 6 bytes per reading
				AlphaDayValues v = dayValues[i];
				out.writeInt16((int)(v.battVoltage    * 1000)); // [mV]
				out.writeShort((short)(v.minTemperature * 10));
				out.writeShort((short)(v.maxTemperature * 10));
			}
		}
	}

}
