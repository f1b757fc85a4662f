/*
 * Wraps a slice of raw data as a 0x72 message whose payload is a 4-byte offset followed by the
 * copied bytes.
 */
package app.protocol;

import app.util.bytes.ByteUtils;

import java.io.Serializable;

public class ReadDataCommand implements Serializable {

	private byte[] payload;

	public ReadDataCommand() {
	}

	/**
	 * A null array or a slice that runs past its end leaves the previous payload unchanged. Offset
	 * 100 with length 20 gives a 24-byte payload with the data at bytes 4–23.
	 */
	public void setPayload(byte[] rawData, int offset, int length) {
		if (rawData == null)
			return;
		if (offset + length > rawData.length)
			return;
		this.payload = new byte[length + 4];// 4 bytes for offset

		System.arraycopy(rawData, offset, payload, 4, length);
		ByteUtils.writeInt(payload, 0, offset);
	}

	/**
	 * Requires a prior successful setPayload; until then payload is null.
	 */
	public int getLength() {
		return payload.length;
	}

	public byte[] getPayload() {
		return payload;
	}

	public Message2 toMessage() {
		return new Message2(0x72, getPayload(), getLength());
	}
}
