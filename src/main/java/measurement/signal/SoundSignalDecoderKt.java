/*
 * Decodes the raw bytes of a SignalBlock into int samples. The sample count comes from
 * AudioEncoding.calculateValueCount on the byte length. decodeSamples allocates an array of that
 * size and switches on the encoding to one unpack routine that fills it. Each routine depends on
 * that count matching its own stride: two bytes per 16-bit PCM sample, three per 24-bit PCM
 * sample, two samples per byte for 4-bit ADPCM, four samples per three bytes for 6-bit ADPCM, and
 * eight per byte for HIGH_COMPR.
 */
package measurement.signal;

import androidx.annotation.NonNull;

import app.sound2.AudioEncoding;
import app.audio.adpcm.AdpcmPredictor;
import app.audio.adpcm.ImaAdpcmPredictor;
import app.audio.adpcm.WideAdpcmPredictor;

public final class SoundSignalDecoderKt {

	public static int getSampleCount(final SignalBlock self) {
		// Only the byte length and encoding are used; no decoding happens here.
		final int count = calcSampleCount(self.getSoundSignalType(), self.getData());
		return count;
	}

	/**
	 * Get the decoded sound samples of this signal block. The returned
	 * array length is given by {@link #getSampleCount(SignalBlock)}.
	 * @return the sample array of the sound signal
	 */
	@NonNull
	public static int[] getSampleArray(final SignalBlock self) {
		final byte[] data = self.getData();
		return decodeSamples(self.getSoundSignalType(), data);
	}

	public static int calcSampleCount(final AudioEncoding encoding, final byte[] data) {
		return encoding.calculateValueCount(data.length);
	}

	@NonNull
	public static int[] decodeSamples(final AudioEncoding encoding, final byte... data) {
		// The array is allocated before the switch, so calculateValueCount runs even for an
		// encoding that then throws.
		final int[] samples = new int[calcSampleCount(encoding, data)];
		switch (encoding) {

		case PCM_16BIT: {
			unpackPcm16Bit(data, samples);
		} break;

		case PCM_24BIT: {
			unpackPcm24Bit(data, samples);
		} break;

		case ADPCM_4BIT: {
			unpackAdpcm4Bit(data, samples);
		} break;

		case ADPCM_6BIT: {
			unpackAdpcm6Bit(data, samples);
		} break;

		case HIGH_COMPR: {
			unpackHighCompr(data, samples);
		} break;

		// Any encoding without a case above ends here, so adding an AudioEncoding constant needs a
		// new case.
		default: {
			throw new IllegalStateException("Unsupported sound signal type: " + encoding.name());
		}
		}
		return samples;
	}

	public static void unpackAdpcm4Bit(final byte[] data, final int[] samples) {
		// A fresh predictor is made for each call, so every data array decodes from the
		// predictor's initial state, and codes must be fed in order.
		final AdpcmPredictor p = new ImaAdpcmPredictor();
		for (int i = 0; i < data.length; i ++) {
			// Low nibble first, then high: byte 0x3A gives code 0xA, then 0x3. The mask also
			// strips sign extension from negative bytes.
			samples[i * 2 + 0] = p.decodeNibble((data[i] >> 0) & 0xF);
			samples[i * 2 + 1] = p.decodeNibble((data[i] >> 4) & 0xF);
		}
	}

	public static void unpackAdpcm6Bit(final byte[] data, final int[] samples) {
		final AdpcmPredictor p = new WideAdpcmPredictor();
		// four 6-bit codes are packed into three bytes
		for (int i = 0, j = 0; i < samples.length && j < data.length; i ++) {
			byte sample;
			// i % 4 gives the code's position within a 3-byte group; j advances at positions 1, 2
			// and 3, so it moves by three per four codes.
			switch (i % 4) {
			// Position 0 takes the top six bits of byte j and leaves j in place, because position
			// 1 still needs that byte's low two bits.
			case 0: sample = (byte) (data[j] >> 2); break;
			// The low two bits of byte j become the code's high bits and the top four bits of byte
			// j+1 its low bits; for example, bytes 0x03 and 0xF0 give 0x3F.
			case 1: sample = (byte) (((data[j] << 4) & 0x30) | (byte) ((data[j + 1] >> 4) & 0x0F)); j++; break;
			// The low four bits of byte j, shifted up by two, are joined with the top two bits of
			// byte j+1.
			case 2: sample = (byte) (((data[j] << 2) & 0x3C) | (byte) ((data[j + 1] >> 6) & 0x03)); j++; break;
			// Takes the low six bits of byte j, and j then moves to the first byte of the next
			// group.
			case 3: sample = (byte) ((data[j] >> 0) & 0x3F); j++; break;
			default: sample = 0; break; // Never happens
			}
			samples[i] = p.decodeNibble(sample);
		}
	}

	public static void unpackHighCompr(final byte[] data, final int[] samples) {
		// i counts samples independently of j at eight per byte, so samples must hold at least 8 ×
		// data.length entries.
		int i = 0;
		for (int j = 0; j < data.length; j ++) {
			// Most significant bit first: a set bit gives +10 and a clear bit -10, so byte 0x80
			// yields 10 followed by seven -10 values.
			samples[i++] = ((data[j] >>> 7) & 0x1) * 20 - 10; //  7
			samples[i++] = ((data[j] >>> 6) & 0x1) * 20 - 10; //  6
			samples[i++] = ((data[j] >>> 5) & 0x1) * 20 - 10; //  5
			samples[i++] = ((data[j] >>> 4) & 0x1) * 20 - 10; //  4
			samples[i++] = ((data[j] >>> 3) & 0x1) * 20 - 10; //  3
			samples[i++] = ((data[j] >>> 2) & 0x1) * 20 - 10; //  2
			samples[i++] = ((data[j] >>> 1) & 0x1) * 20 - 10; //  1
			samples[i++] = ((data[j] >>> 0) & 0x1) * 20 - 10; //  0
		}
	}

	public static void unpackPcm16Bit(final byte[] data, final int[] samples) {
		// The loop is bounded by samples, so data must hold at least 2 × samples.length bytes.
		for (int i = 0; i < samples.length; i++) {
			// Little-endian, with the low byte masked to 0..255 while the high byte keeps its
			// sign: bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1.
			samples[i] = (data[2 * i] & 0xFF) + (data[2 * i + 1] * 256);
		}
	}

	public static void unpackPcm24Bit(final byte[] data, final int[] samples) {
		for (int i = 0; i < samples.length; i++) {
			// Little-endian, with only the top byte signed: bytes 0x01, 0x00, 0x00 give 1, and
			// 0x00, 0x00, 0x80 give -8388608.
			samples[i] = (data[3 * i] & 0xFF) + (data[3 * i + 1] & 0xFF) * 256 + (data[3 * i + 2] * 65536);
		}
	}
}
