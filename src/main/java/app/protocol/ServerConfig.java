/*
 * Converts server and network settings to and from a fixed 124-byte UTF-8 payload. Fields sit at
 * fixed offsets: two 16-byte addresses at 0 and 16, two 6-byte ports at 32 and 38, bands at 44,
 * operator at 70, PDP context at 80 and carrier ID at 114. The Message2 constructor parses
 * type-104 frames, while toMessage emits 0x67 frames; unset or unparsed fields are empty strings.
 */
package app.protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class ServerConfig implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(ServerConfig.class);

	public String serverAddress1 = "";
	public String serverAddress2 = "";
	public String serverPort1 = "";
	public String serverPort2 = "";
	public String networkOperator = "";
	public String pdpContext = "";
	public String usedBands = "";
	public String carrierId = "";

	public ServerConfig() {
	}

	private byte[] encode(int length) {
		// Only 124 and 44 are accepted, and any other size returns null. toMessage is the only
		// caller and always asks for 124.
		if (length != 124 && length != 44) {
			logger.error("invalid size request {}", length);
			return null;
		}
		byte[] result = new byte[length];
		try {
			if (serverAddress1 != null) {
				byte[] bytes = serverAddress1.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 0, bytes.length);
			}
			if (serverAddress2 != null) {
				byte[] bytes = serverAddress2.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 16, bytes.length);
			}

			if (serverPort1 != null) {
				byte[] bytes = serverPort1.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 32, bytes.length);
			}

			if (serverPort2 != null) {
				byte[] bytes = serverPort2.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 38, bytes.length);
			}

			// A 44-byte request ends after the two addresses and two ports, which fill exactly
			// bytes 0–43.
			if (44 == length)
				return result;

			if (usedBands != null) {
				byte[] bytes = usedBands.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 44, bytes.length);
			}

			if (networkOperator != null) {
				byte[] bytes = networkOperator.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 70, bytes.length);
			}

			if (pdpContext != null) {
				byte[] bytes = pdpContext.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 80, bytes.length);
			}

			if (carrierId != null) {
				byte[] bytes = carrierId.getBytes("UTF-8");
				// The carrier ID is written only when it is 1 to 9 bytes long, which leaves at
				// least one zero byte in its 10-byte slot.
				if (bytes.length > 0 && bytes.length < 10)
					System.arraycopy(bytes, 0, result, 114, bytes.length);
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("Error converting to command " + e.getMessage());
		}
		return result;
	}

	public Message2 toMessage() {
		byte[] data = encode(124);
		return new Message2(0x67, data, data.length);
	}

	@Override
	public String toString() {
		return "serverAddress1=" + serverAddress1 + ", serverAddress2=" + serverAddress2 + ", serverPort1="
				+ serverPort1 + ", serverPort2=" + serverPort2 //
				+ ", pdpContext=" + pdpContext + ", networkOperator=" + networkOperator + ", usedBands=" + usedBands;
	}

	public ServerConfig(Message2 m) {
		// Parsing needs type 104, with bit 7 ignored, and exactly 124 declared bytes. Bands are
		// read from 16 bytes at 44, so bytes 60–69 are skipped; trim strips the zero padding.
		if ((m.type & 0x7F) == 104 && m.length == 124 && m.payload != null && m.payload.length >= 124) {
			try {
				serverAddress1 = new String(m.payload, 0, 16, "UTF-8").trim();
				serverAddress2 = new String(m.payload, 16, 16, "UTF-8").trim();
				serverPort1 = new String(m.payload, 32, 6, "UTF-8").trim();
				serverPort2 = new String(m.payload, 38, 6, "UTF-8").trim();
				usedBands = new String(m.payload, 44, 16, "UTF-8").trim();
				networkOperator = new String(m.payload, 70, 10, "UTF-8").trim();
				pdpContext = new String(m.payload, 80, 34, "UTF-8").trim();
				carrierId = new String(m.payload, 114, 10, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				logger.error("Error converting from command " + e.getMessage());
			}
		}
	}

}
