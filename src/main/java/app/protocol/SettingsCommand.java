/*
 * Encodes a 50-byte settings payload for a 0x7C message and parses incoming 0x7B messages into the
 * same fields. Time zone offset and minute of day are 16-bit values at 0 and 2, mode and channel
 * are single bytes at 4 and 5, the interval is a 32-bit value at 6, up to 16 extra bytes start at
 * 10, and three enable flags are packed into byte 27.
 */
package app.protocol;

import app.log.parse.ByteCodec;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SettingsCommand implements Serializable {
	public int tzOffset;
	public int minuteOfDay;
	public int intervalSeconds = 0;
	private byte mode = 0;
	private short channel = 0;
	public byte[] extraData;
	public boolean enableMeasurement = false;
	public boolean enableSync = false;
	public boolean enableLogging = false;

	public SettingsCommand() {
	}

	public Message2 toMessage() {
		byte[] data = new byte[50];
		ByteCodec.writeInt16(data, 0, (short) tzOffset);
		ByteCodec.writeInt16(data, 2, (short) minuteOfDay);

		data[4] = mode;
		data[5] = (byte) (channel & 0xFF);
		ByteCodec.writeInt32(data, 6, intervalSeconds);

		if (extraData != null && extraData.length > 0) {
			// Extra data longer than 16 bytes is cut, so it never reaches byte 26 or the flags.
			System.arraycopy(extraData, 0, data, 10, Math.min(extraData.length, 16));
		}
		// Measurement, sync and logging use bits 0, 1 and 2: measurement plus logging gives 0x05.
		data[27] = (byte) (enableMeasurement ? 0x01 : 0x00);
		data[27] |= (byte) (enableSync ? 0x02 : 0x00);
		data[27] |= (byte) (enableLogging ? 0x04 : 0x00);

		return new Message2(0x7C, data, data.length);
	}

	@Override
	public String toString() {
		return "tzOffset=" + tzOffset + ", readSettings_minuteOfDay=" + minuteOfDay;
	}

	public SettingsCommand(Message2 m) {

		if ((m.type & 0x7F) != 0x7B)
			return;

		if (m.length >= 10 && m.payload != null && m.payload.length >= 10) {
			// at least 10 bytes; flags follow at byte 27 in longer payloads
			ByteBuffer settings = ByteBuffer.wrap(m.payload);
			settings.order(ByteOrder.LITTLE_ENDIAN);
			tzOffset = settings.getShort(0);
			minuteOfDay = settings.getShort(2);

			mode = settings.get(4);
			// Channel is masked, so 0xFF reads as 255, while time zone offset and minute of day
			// are read as signed shorts. extraData is not parsed.
			channel = (short) (settings.get(5) & 0xFF);

			intervalSeconds = settings.getInt(6);

			if (m.length > 27 && m.payload.length > 27) {
				byte flags = settings.get(27);
				enableMeasurement = (flags & 0x01) == 0x01;
				enableSync = (flags & 0x02) == 0x02;
				enableLogging = (flags & 0x04) == 0x04;
			}
		}
	}

}
