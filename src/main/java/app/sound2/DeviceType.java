/*
 * Maps integer device codes, including the negative UNDEFINED and NBIOT codes, to device kinds.
 */
package app.sound2;

public enum DeviceType {
    UNDEFINED(-1),

    LAPTOP(0),

    PDA(1),

    ALPHA(2),

    AMI(3),

    NBIOT(-2);

    final int code;

    private DeviceType(int code) {
        this.code = code;
    }


    /**
     * Searches linearly; fromCode(-2) gives NBIOT, while an unknown code such as 7 gives null
     * rather than UNDEFINED.
     */
    public static DeviceType fromCode(int code) {
        DeviceType[] types = values();
        int count = types.length;
        for (int index = 0; index < count; ++index) {
            DeviceType e = types[index];
            if (e.code == code) {
                return e;
            }
        }

        return null;
    }

    public int getCode() {
        return code;
    }
}
