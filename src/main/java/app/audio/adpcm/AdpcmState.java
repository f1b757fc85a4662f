/*
 * Holds one channel's ADPCM decoder state, the last sample and the step index, next to the step
 * and index tables its predictors read. The two wide tables are filled once, when the class is
 * loaded, from the 4-bit tables.
 */
package app.audio.adpcm;

/**
 * Decoder state (last sample and step index) and the step tables of the ADPCM predictors.
 * STEP_TABLE and INDEX_TABLE are the IMA tables for 4-bit codes. The 6-bit codes carry a
 * 24-bit signal: WIDE_STEP_TABLE continues the IMA steps for indexes 89 to 146 with the same
 * growth of about 10% per step, up to about 2^23, and WIDE_INDEX_TABLE gives each 5-bit
 * magnitude the IMA adjustment of the 3-bit magnitude with the same weight (magnitude / 4).
 */
public class AdpcmState {

    protected static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    protected static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    protected static final int[] WIDE_STEP_TABLE = new int[58];

    protected static final int[] WIDE_INDEX_TABLE = new int[32];

    static {
        // The wide steps grow from the last IMA step, 32767, and are kept in a double so that
        // rounding errors do not add up. The first entry is round(32767 × 1.1) = 36044, and the
        // 58th comes to about 8.2 million.
        double step = STEP_TABLE[88];
        for (int i = 0; i < WIDE_STEP_TABLE.length; i++) {
            step *= 1.1;
            WIDE_STEP_TABLE[i] = (int) Math.round(step);
        }
        for (int i = 0; i < WIDE_INDEX_TABLE.length; i++) {
            // i >> 2 maps each 5-bit magnitude to its 3-bit weight and reads only the first eight
            // entries. For example, magnitude 17 takes entry 4, which is +2, and magnitudes 0 to
            // 15 all take -1.
            WIDE_INDEX_TABLE[i] = INDEX_TABLE[i >> 2];
        }
    }

    /** Last decoded sample. */
    protected int sample;

    /** Step table index for the next code. */
    protected int index;
}
