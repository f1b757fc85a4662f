/*
 * Converts a chunk of fixed five-byte day samples to scaled values and back. readFrom divides the
 * chunk length by five and decodes each group into a Sample. writeTo applies the inverse scaling
 * and rounding to every sample in array order.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("LE")
public class DayValues<DT, TI> extends Chunk<DT, TI> {
	
	/**
	 * Holds one decoded day sample; the public constructor lets callers build samples for writing,
	 * while the protected one is used during decoding.
	 */
	public static class Sample {
		
		protected Sample() { }

		public Sample(double ampLevel, double battVoltage, double minTemperature, double maxTemperature, double bandWidth) {
			this.ampLevel = ampLevel;
			this.battVoltage = battVoltage;
			this.minTemperature = minTemperature;
			this.maxTemperature = maxTemperature;
			this.bandWidth = bandWidth;
		}

		@Override
		public String toString() {
			return "LoggerDayValues [ampLevel=" + ampLevel + ", battVoltage=" + battVoltage + ", minTemperature=" + minTemperature
					+ ", maxTemperature=" + maxTemperature + ", bandWidth=" + bandWidth + "]";
		}

		public double ampLevel;
		public double battVoltage;
		public double minTemperature;
		public double maxTemperature;
		public double bandWidth;
	}

	public Sample[]	samples;

	@Override
	public void	readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		// Integer division drops any partial group, so a 12-byte chunk gives 2 samples and leaves
		// 2 bytes unread.
		int count = in.getLength() / 5;
		samples = new Sample[count];
		for (int i = 0; i < count; i++) {
			Sample s = new Sample();
			// Each field is one unsigned byte scaled differently: byte 7 gives ampLevel 3.5, byte
			// 100 gives battVoltage (2730+1000)*3/4095 ≈ 2.73, and byte 100 gives a temperature of
			// 50-30 = 20.
			s.ampLevel = in.readUnsignedByte() / 2d;
			s.battVoltage = (2730d + in.readUnsignedByte() * 10d) * 3d / 4095d;
			s.minTemperature = in.readUnsignedByte() / 2d - 30d;
			s.maxTemperature = in.readUnsignedByte() / 2d - 30d;
			s.bandWidth = in.readUnsignedByte();
			samples[i] = s;
		}
	}
	
	@Override
	public void	writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {	
		if (samples == null) {
			return;
		}
		for (int i = 0; i < samples.length; i++) {
			Sample s = samples[i];
			out.writeSignedByte((int)(s.ampLevel * 2d));
			// Inverts the battery formula: 2.7326*4095/3 = 3730, minus 2730, times 0.1 gives back
			// byte 100; rounding absorbs the loss from the division on read.
			out.writeSignedByte((int)Math.round((s.battVoltage * 4095d / 3d - 2730d) * 0.1d));
			out.writeSignedByte((int)Math.round((s.minTemperature + 30d) * 2d));
			out.writeSignedByte((int)Math.round((s.maxTemperature + 30d) * 2d));
			out.writeSignedByte((int)s.bandWidth);
		}
	}
}
