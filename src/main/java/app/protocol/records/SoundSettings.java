/*
 * Decodes and encodes a sound settings record: four packed channel references, sample mode,
 * interval, a gain code, a unit code, sound enable and duration, a scale value and an optional
 * list of sound codes. readFrom also decodes the gain code through gainFromCode. The optional list
 * is read only when the chunk is longer than 35 bytes, and written only when a count and codes are
 * set.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import chunk.annotation.FieldFormat;
import chunk.formatter.ObjectStringMapper;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

@ChunkId("LS")
public class SoundSettings<DT, TI> extends Chunk<DT, TI> {

	private final static Logger	logger = LoggerFactory.getLogger(SoundSettings.class);

	public DT		channelA;
	public DT		channelB;
	public int		sampleMode;
	public DT		channelC;
	public DT		channelD;
	public int		interval;
	public double	scale;
	private byte gainCode;
	@FieldFormat(ObjectStringMapper.class)
	public int		unitCode;
	public int		soundEnabled;
	public int		soundDuration;
	public int		soundCount;
    public int[]	soundCodes = null;
	
	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		channelA = tsa.unpack(in.readIntField());
		channelB = tsa.unpack(in.readIntField());
		sampleMode = in.readIntField();
		channelC = tsa.unpack(in.readIntField());;
		channelD = tsa.unpack(in.readIntField());;
		interval = in.readIntField();
		gainCode = (byte)in.readUnsignedByte();
		// Gives scale a value derived from the gain code, which the later scale field replaces
		// before readFrom returns.
		scale = gainFromCode(gainCode);
		unitCode = in.readInt();
		int en = in.readInt();
		int du = in.readInt();
		// Enable and duration are kept only when the enable word is 1; otherwise both fields keep
		// their existing values.
		if (en == 1) {
			soundEnabled = en;
			soundDuration = du;
		}
		// Replaces the gain-derived scale, so after reading scale is this field divided by 1000,
		// e.g. 2500 gives 2.5; writeTo multiplies by 1000 and truncates.
		scale = (double)in.readIntField() / 1000d;
		if (in.getLength() > 35) {
			soundCount = in.readUnsignedByte();
            // Counts outside 1..128 are logged at debug level and leave soundCodes unchanged, null
            // for a new record.
            if (soundCount >= 1 && soundCount <= 128) {
                soundCodes = new int[soundCount];
                for (int i = 0; i < soundCount; i++) {
                    soundCodes[i] = in.readInt();
                }
            } else {
                logger.debug("Inappropriate sound block count");
            }
		}
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		out.writeIntField(tsa.pack(channelA));
		out.writeIntField(tsa.pack(channelB));
		out.writeIntField(sampleMode);
		out.writeIntField(tsa.pack(channelC));
        out.writeIntField(tsa.pack(channelD));
		out.writeIntField(interval);
		out.writeSignedByte(gainCode);
		out.writeInt16(unitCode);
		if (soundEnabled == 1) {
			out.writeInt16(1);
        	out.writeInt16(soundDuration);
		} else {
		    out.writeInt16(0);
		    out.writeInt16(0);
		}
		out.writeIntField((int)(scale * 1000d));
		// The loop runs soundCount times, so soundCodes must hold at least that many elements when
		// both are set.
		if (soundCount > 0 && soundCodes != null) {
		    out.writeSignedByte(soundCount);
		    for (int i = 0; i < soundCount; i++) {
		        out.writeInt16(soundCodes[i]);
		    }
		}

	}
	
	/**
	 * Maps a gain code to a scale value. Code 0x11 is tested first and gives 1953 rather than the
	 * 1928 that the general rule, 32768/17 rounded, would produce. Other codes 1..32 use
	 * 32768/code rounded, so 4 gives 8192. Letters 'A' to 'G' lie above 32 and reach the switch.
	 * Zero, negative and unlisted codes give 0.
	 */
	public double gainFromCode(byte code) {
		if (code == 0x11) {
			return 1953;
		}
		if (code > 0 && code <= 32) {
			return (int)(32768d / (double)code + 0.5);
		}
		switch (code) {
		case 'A':
			return 1000d;
		case 'B':
			return 2000d;
		case 'C':
			return 4000;
		case 'D':
			return 8000;
		case 'E':
			return 7813;
		case 'F':
			return 3906;
		case 'G':
			return 977;
		default:
			return 0d;
		}
	}
}
