/*
 * Classifies a version's release stage. Each stage carries a one-letter code and a readable label
 * that toString returns.
 */
package app.device.version;

public enum ReleaseType {

    RELEASED('R'),
    RELEASE_CANDIDATE('C'),
    DEBUG('D'),
    OBSOLETE('O'),
    UNKNOWN('U'),
    NOT_RELEVANT('X');

    private char code;

    ReleaseType(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    @Override
    public String toString() {
        // UNKNOWN and NOT_RELEVANT share the default text, so only getCode tells them apart.
        switch (this) {
            case RELEASED:
                return "Released";
            case RELEASE_CANDIDATE:
                return "Release candidate";
            case DEBUG:
                return "Debug";
            case OBSOLETE:
                return "Obsolete";
            default:
                return "Unknown or not relevant";
        }
    }

}
