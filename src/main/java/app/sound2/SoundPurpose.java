/*
 * Pairs each sound purpose with an integer code.
 */
package app.sound2;

public enum SoundPurpose {
    CORRELATION(0x0, "ssPurposeCorrelation"),
    MICROPHONE(0x1, "ssPurposeMicrophone");

    private int code;

    private SoundPurpose(int code, String key) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code other than 1 falls back to CORRELATION, so an unknown value such as 5 is not
     * rejected.
     */
    public static SoundPurpose fromCode(int code) {
        switch (code) {
            case 0x0:
                return CORRELATION;
            case 1:
                return MICROPHONE;
            default:
                return CORRELATION;
        }
    }
}
