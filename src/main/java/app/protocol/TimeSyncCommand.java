/*
 * Builds a 0x73 time sync message: a 16-bit time zone offset at byte 0, a 32-bit epoch time at
 * byte 2, and a seventh byte set to 1 only when DST is enabled.
 */
package app.protocol;

import app.util.bytes.ByteUtils;

import java.io.Serializable;

public class TimeSyncCommand implements Serializable {
	private short tzOffset;

	private int epochTime;
	private boolean dstEnabled = false;

	public TimeSyncCommand(int epochTime, int tzOffset) {
		this.tzOffset = (short) tzOffset;
		this.epochTime = epochTime;
	}

	public Message2 toMessage() {
		byte[] payload = new byte[6 + (dstEnabled ? 1 : 0)];
		ByteUtils.writeShort(payload, 0, tzOffset);
		ByteUtils.writeInt(payload, 2, epochTime);

		if (dstEnabled) {
			payload[6] = 1;
		}
		return new Message2(0x73, payload, payload.length);
	}

}
