/*
 * Maps the numeric codes 0 to 5 to audio sample encodings. It converts a count of encoded bytes
 * into a count of sample values and gives each encoding a readable name. The code passed to
 * fromVersion equals the code stored on the constant it returns.
 */
package app.sound2;

public enum AudioEncoding {
    HIGH_COMPR(0x0, 0),
    ADPCM_4BIT(0x1, 2),
    PCM_16BIT(0x2, 4),
    PCM_24BIT(0x3, 3),
    RUN_LEN_HUFFMAN(0x4, -1),
    ADPCM_6BIT(0x5, 5);

    private int code;

    private AudioEncoding(int code, int numSourceBytesPerFrame) {
        this.code = code;
    }

    public static AudioEncoding fromVersion(int vdrVersion) {
        switch (vdrVersion) {
            case 0x0:
                return HIGH_COMPR;
            case 0x1:
                return ADPCM_4BIT;
            case 0x2:
                return PCM_16BIT;
            case 0x3:
                return PCM_24BIT;
            case 0x4:
                return RUN_LEN_HUFFMAN;
            case 0x5:
                return ADPCM_6BIT;
            default:
                // Codes outside 0 to 5 are rejected rather than mapped to a default.
                throw new UnsupportedOperationException("Chunk version " + vdrVersion + " is not supported!");
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * Examples: 100 bytes of ADPCM_4BIT give 200 values, 101 bytes of PCM_16BIT give 50, and 100
     * bytes of ADPCM_6BIT give 800 / 6 = 133 after integer truncation. RUN_LEN_HUFFMAN always
     * throws, so callers must handle that encoding separately. The multiplying cases overflow int
     * for very large inputs, for example HIGH_COMPR above about 268 million bytes.
     */
    public int calculateValueCount(int sourceByteCount) {
        switch (this) {
            case ADPCM_4BIT:
                return sourceByteCount * 2;
            case ADPCM_6BIT:
                return sourceByteCount * 8 / 6;
            case RUN_LEN_HUFFMAN:
                throw new IllegalStateException("Unable to calculate number of values for sound signal type [RUN_LEN_HUFFMAN]");
            case PCM_16BIT:
                return sourceByteCount / 2;
            case PCM_24BIT:
                return sourceByteCount / 3;
            case HIGH_COMPR:
                return sourceByteCount * 8;
            default:
                throw new IllegalStateException("Invalid sound signal type " + "[" + this + "]");
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case ADPCM_4BIT:
                return "4bit ADPCM";
            case PCM_16BIT:
                return "16bit PCM";
            case ADPCM_6BIT:
                return "6bit ADPCM";
            case PCM_24BIT:
                return "24bit PCM";
            case RUN_LEN_HUFFMAN:
                return "Run-Length Based Huffman";
            case HIGH_COMPR:
                return "High Compression";
            default:
                return super.toString();
        }
    }
}
