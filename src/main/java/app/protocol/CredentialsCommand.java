/*
 * Converts login credentials to and from a fixed 124-byte message payload: user at bytes 0–29,
 * password at 30–59 and gateway at 60–123, each UTF-8 and zero-padded. The Message2 constructor
 * parses an incoming type-72 frame, while toMessage builds an outgoing 0x49 frame from the public
 * fields.
 */
package app.protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class CredentialsCommand implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(CredentialsCommand.class);

	public String user = "";
	public String password = "";
	public String gateway = "";

	/**
	 * The fields keep their empty-string defaults unless the type (bit 7 ignored) is 72 and both
	 * the declared and the actual payload length cover 124 bytes; trim drops the zero padding.
	 */
	public CredentialsCommand(Message2 m) {
		if ((m.type & 0x7F) == 72 && m.length == 124 && m.payload != null && m.payload.length >= 124) {
			try {
				user = new String(m.payload, 0, 30, "UTF-8").trim();
				password = new String(m.payload, 30, 30, "UTF-8").trim();
				gateway = new String(m.payload, 60, 64, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				logger.error("Error converting from command " + e.getMessage());
			}
		}

	}

	/**
	 * Writes each non-null field at its fixed offset into a zeroed array, so unused bytes stay
	 * zero.
	 */
	private byte[] encode(int length) {
		byte[] result = new byte[length];
		try {
			if (user != null) {
				byte[] bytes = user.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 0, bytes.length);
			}
			if (password != null) {
				byte[] bytes = password.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 30, bytes.length);
			}
			if (gateway != null) {
				byte[] bytes = gateway.getBytes("UTF-8");
				System.arraycopy(bytes, 0, result, 60, bytes.length);
			}

		} catch (UnsupportedEncodingException e) {
			logger.error("Error converting to command " + e.getMessage());
		}
		return result;
	}

	public CredentialsCommand() {
	}

	public Message2 toMessage() {
		byte[] data = encode(124);
		return new Message2(0x49, data, data.length);
	}

	@Override
	public String toString() {
		return "user=" + user + ", password=" + password + ", gateway=" + gateway;
	}
}
