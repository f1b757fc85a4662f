package bits;

public abstract class BitRows<S> {
	/**
	 * Packs a byte array into 64 rows of bitfields.
	 * <p>Row 0 holds the bytes big-endian, 8 to a long. Each further row is the previous one shifted left by one bit
	 * across word boundaries, so row k is row 0 shifted left by k bits.</p>
	 * @param data the bytes to convert to a row bitfield
	 * @return 64 rows of (data.length + 7) / 8 longs each
	 */
	public static long[][] bytesToRows(byte[] data) {
		long[][] rows = new long[64][];
		// Rounds up to whole longs, so 9 bytes need 2 words; the unused low bytes of the last word
		// stay zero.
		int rmod = (data.length + 7) >> 3;
		rows[0] = new long[rmod];
		// The 0xff mask stops sign extension; byte i lands in word i/8, with byte 0 in the top
		// eight bits.
		for(int i = 0; i < data.length; ++i) rows[0][i/8] |= ((long)data[i]&0xff) << 8*(7 - i%8);

		for(int i = 1; i < 64; ++i) {
			rows[i] = new long[rmod];
			int rx = rows[i].length - 1; boolean trail = false;
			while(rx >= 0) {
				// carry the MSB of the higher-indexed word into the lowest bit of this one
				rows[i][rx] = rows[i-1][rx] << 1;
				if(trail) rows[i][rx] |= 1;
				// The top bit of word rx becomes bit 0 of word rx-1 on the next pass. The top bit
				// of word 0 is dropped, and zeros shift in at the end.
				trail = (rows[i-1][rx] & 0x8000000000000000L) == 0x8000000000000000L;
				--rx;
			}
		}
		return rows;
	}
}
