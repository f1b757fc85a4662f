/*
 * Holds one protocol frame: a type byte, a declared payload length and the payload bytes. toBytes
 * serialises it as type, then length, then payload. isDataType classifies type codes, and equals
 * and hashCode compare type, length and payload contents.
 */
package app.protocol;

import java.io.Serializable;
import java.util.Arrays;

public class Message2 implements Serializable {
	public int type;
	public int length;
	public byte[] payload;

	public Message2() {
	}

	public Message2(int type, byte[] payload, int length) {
		this.type = type & 0xFF;
		this.payload = payload;
		this.length = length;
	}

	/**
	 * Clamps length to the payload size (0 when the payload is null) and stores the clamped value
	 * back in the field before framing; only the low byte of the length is written.
	 */
	public byte[] toBytes() {
		if (payload == null)
			length = 0;
		else if (length > payload.length)
			length = payload.length;
		int payloadLength = length;
		byte[] result = new byte[payloadLength + 2];
		result[0] = (byte) (type & 0xFF);
		result[1] = (byte) (payloadLength & 0xFF);
		if (payloadLength > 0)
			System.arraycopy(payload, 0, result, 2, payloadLength);
		return result;
	}

	public static boolean isDataType(int type) {
		if (type == 0)
			return false;
		// Bit 7 is ignored, so 0xC8 tests as 72; types 41–89 and 99–125 count as data.
		int t = type & 0x7f;

		return (t > 40 && t < 90) || (t > 98 && t < 126);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Message2))
			return false;
		Message2 other = (Message2) obj;
		if (other.type != type)
			return false;
		if (other.length != length)
			return false;
		return Arrays.equals(other.payload, this.payload);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + type;
		result = prime * result + length;
		result = prime * result + Arrays.hashCode(payload);
		return result;
	}
}
