/*
 * Computes an MD5 digest incrementally. append encodes text as UTF-8 and feeds the bytes into a
 * 64-byte buffer, transform compresses each full buffer into the four state words, and finish pads
 * the message and prints the state. The buffer, the byte count and the state words live in the
 * shared DigestState, so every append must come before finish.
 */
package app.hash;

import java.nio.charset.StandardCharsets;

/**
 * MD5 (RFC 1321) of appended text, kept in a {@link DigestState}; {@link #finish()} gives the
 * digest as 32 lower-case hex digits.
 */
public class StringEncoder {

    /**
     * Per-round rotation amounts, four per round; step i uses entry (i/16)*4 + (i&3).
     */
    private static final int[] SHIFTS = {
            7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    /**
     * Per-step additive constants: the integer part of |sin(i+1)| times 2^32, built once when the
     * class loads. StrictMath keeps the values identical on every JVM.
     */
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Going through long keeps values up to 2^32 - 1 exact, and the narrowing to int then
            // keeps their low 32 bits. A direct double-to-int cast would clamp them at
            // Integer.MAX_VALUE.
            SINES[i] = (int) (long) StrictMath.floor(StrictMath.abs(StrictMath.sin(i + 1)) * 4294967296.0d);
        }
    }

    private final DigestState digestState = new DigestState();

    /** Adds the UTF-8 bytes of the text to the digest. */
    public void append(String text) {
        update(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pads the message, completes the digest and returns it in hex; the encoder is then used up. */
    public String finish() {
        // Message length in bits, taken before the padding is added, since update raises length.
        long bitLength = digestState.length << 3;
        int index = (int) (digestState.length & 0x3f);
        // Pads so the length reaches 56 mod 64 before the 8-byte length field. With 3 bytes
        // buffered, padLength is 53 and 3+53+8 = 64. With 60 bytes it is 60, giving 128 bytes, two
        // blocks.
        int padLength = index < 56 ? 56 - index : 120 - index;
        byte[] padding = new byte[padLength + 8];
        // The first padding byte is a single 1 bit followed by zeros; the array's other bytes are
        // already 0.
        padding[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The bit length is stored little-endian, lowest byte first.
            padding[padLength + i] = (byte) (bitLength >>> (8 * i));
        }
        // The padding always ends exactly on a block boundary, so this update triggers the last
        // transform and leaves nothing in the buffer.
        update(padding);
        StringBuilder hex = new StringBuilder(32);
        for (int word : digestState.state) {
            for (int i = 0; i < 4; i++) {
                // Each state word is printed lowest byte first, as two lower-case hex digits per
                // byte.
                hex.append(String.format("%02x", (word >>> (8 * i)) & 0xff));
            }
        }
        return hex.toString();
    }

    private void update(byte[] bytes) {
        for (byte b : bytes) {
            // The byte count mod 64 is the position in the current block; the buffer is reused,
            // each byte overwriting the one 64 positions earlier.
            int index = (int) (digestState.length & 0x3f);
            digestState.buffer[index] = b;
            digestState.length++;
            // When slot 63 is filled the block is complete and is compressed at once.
            if (index == 63) {
                transform(digestState.buffer);
            }
        }
    }

    private void transform(byte[] block) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // Reads the block as 16 little-endian 32-bit words.
            x[i] = (block[4 * i] & 0xff) | (block[4 * i + 1] & 0xff) << 8
                    | (block[4 * i + 2] & 0xff) << 16 | (block[4 * i + 3] & 0xff) << 24;
        }
        int a = digestState.state[0];
        int b = digestState.state[1];
        int c = digestState.state[2];
        int d = digestState.state[3];
        for (int i = 0; i < 64; i++) {
            int f;
            int g;
            // The four 16-step rounds differ in the mixing function f and in the order g in which
            // the message words are taken.
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            // Rotates the registers: d, c and b each move one place, and the new b is computed
            // from the old a. int arithmetic wraps mod 2^32, as the digest needs.
            int next = d;
            d = c;
            c = b;
            b = b + Integer.rotateLeft(a + f + SINES[i] + x[g], SHIFTS[(i / 16) * 4 + (i & 3)]);
            a = next;
        }
        // Adds the block's result into the running state, which carries over to the next block.
        digestState.state[0] += a;
        digestState.state[1] += b;
        digestState.state[2] += c;
        digestState.state[3] += d;
    }
}
