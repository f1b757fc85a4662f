/*
 * Each value group is three unsigned bytes, a battery code and two temperature codes. They are
 * converted to volts and degrees on read and converted back with rounding on write.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

/**
 * Corresponds to loggerrecord "RD", whole day of readings for repeater.
 */
@ChunkId("RD")
public class RepeaterDailyRecord<DT, TI> extends Chunk<DT, TI> {

	public static class RepeaterDayValues {
		public double battVoltage;
		public double minTemperature;
		public double maxTemperature;

		protected RepeaterDayValues() {
		}

		public RepeaterDayValues(double battVoltage, double minTemperature, double maxTemperature) {
			super();
			this.battVoltage = battVoltage;
			this.minTemperature = minTemperature;
			this.maxTemperature = maxTemperature;
		}

		@Override
		public String toString() {
			return "RepeaterDayValues [battVoltage=" + battVoltage
					+ ", minTemperature=" + minTemperature
					+ ", maxTemperature=" + maxTemperature + "]";
		}
	}

	public DT time;
	public RepeaterDayValues[] dayValues;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		this.time = dataFactory.unpack(in.readIntField());
		int numValues = (in.getLength() - 4) / 3; // value bytes without time prefix, 3 bytes for every value
		this.dayValues = new RepeaterDayValues[numValues];
		for (int i = 0; i < numValues; i++) {
			RepeaterDayValues v = new RepeaterDayValues();
			// Battery is (raw*10 + 2730)*3/4095 volts, so raw 0 gives 2.0 V, raw 100 gives
			// 3730*3/4095 ≈ 2.733 V and raw 255 gives about 3.868 V, in steps of about 7.3 mV.
			v.battVoltage    = ((double)in.readUnsignedByte() * 10d + 2730d) * 3d / 4095d; // [V]
			// Temperature codes are half-degrees offset by 30, so 0..255 covers -30 to 97.5 °C,
			// and raw 100 gives 20 °C.
			v.minTemperature = ((double)in.readUnsignedByte()      / 2d) - 30;    // [°C]
			v.maxTemperature = ((double)in.readUnsignedByte()      / 2d) - 30;
			dayValues[i] = v;
		}
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeIntField(dataFactory.pack(time));
		if (dayValues != null) {
			for (int i = 0; i < dayValues.length; i++) { // 3 bytes per reading
				RepeaterDayValues v = dayValues[i];
				// This is the inverse of the read formulas, rounded to the nearest code: 2.733 V
				// gives ((2.733*4095/3) - 2730)*0.1 ≈ 100.
				out.writeSignedByte((int)Math.round(((v.battVoltage * 4095 /3) - 2730) * 0.1));
				out.writeSignedByte((int)Math.round((v.minTemperature + 30) * 2));
				out.writeSignedByte((int)Math.round((v.maxTemperature + 30) * 2));
			}
		}
	}

}
