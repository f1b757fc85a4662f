package app.hash;

/**
 * Mutable working state for a block digest: partial block buffer, processed byte count and four
 * state words.
 */
class DigestState {

    // buffer of 64 bytes = 512 bits
    byte[] buffer = new byte[64];

    // processed length counter
    long length = 0L;

    // size 4 integers == 128 bits vector, initialized to "magic numbers" at start of processing
    int[] state = new int[4];

    /**
     * Construct a new digest state and initialize the state integers to their magic values.
     */
    public DigestState() {
        // Fixed starting words; the copy constructor overwrites them with the source's values.
        state[0] = 1732584193;
        state[1] = (int) -271733879L;
        state[2] = (int) -1732584194L;
        state[3] = (int) 271733878L;
    }

    /**
     * Construct a new digest state as a copy of an existing state.
     *
     * @param digestState the state to copy
     */
    public DigestState(DigestState digestState) {
        // this() allocates fresh arrays; the loops copy element by element, so the copy shares no
        // array with the source.
        this();
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = digestState.buffer[i];
        }
        for (int i = 0; i < this.state.length; i++) {
            this.state[i] = digestState.state[i];
        }
        this.length = digestState.length;
    }
}
