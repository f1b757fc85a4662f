/*
 * Lists device kinds, each with a code equal to its declaration position, 0 to 3.
 */
package app.operating;

public enum DeviceKind {
    LAPTOP(0), PDA(1), ALPHA(2), AMI(3);

    int code;

    DeviceKind(int kind) {
        this.code = kind;
    }

    public int getCode() {
        return code;
    }
}
