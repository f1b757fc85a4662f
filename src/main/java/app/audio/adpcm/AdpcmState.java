package app.audio.adpcm;

/**
 * Decoder state of an ADPCM predictor (the last sample and step index) and its tables. The 4-bit
 * tables are those of IMA ADPCM. The 6-bit decoder continues the step table past 32767 by the
 * same 10 % growth up to 24-bit full scale, and adapts the index by the 5-bit magnitude the way
 * IMA does by its 3-bit one: down by 1 below one step, up by 2 to 8 above it.
 */
public abstract class AdpcmState {

    protected static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21,
            23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
            73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209,
            230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
            724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
            22385, 24623, 27086, 29794, 32767
    };

    protected static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8
    };

    /** The steps of indexes 89 to 146. */
    protected static final int[] WIDE_STEP_TABLE = {
            36044, 39648, 43613, 47974, 52772, 58049, 63854, 70239,
            77263, 84989, 93488, 102837, 113121, 124433, 136876, 150563,
            165620, 182182, 200400, 220440, 242484, 266732, 293406, 322746,
            355021, 390523, 429575, 472533, 519786, 571765, 628941, 691835,
            761019, 837120, 920833, 1012916, 1114207, 1225628, 1348191, 1483010,
            1631311, 1794442, 1973886, 2171275, 2388402, 2627243, 2889967, 3178964,
            3496860, 3846546, 4231201, 4654321, 5119753, 5631728, 6194901, 6814391,
            7495830, 8245413
    };

    protected static final int[] WIDE_INDEX_TABLE = {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 6, 7, 7, 8, 8
    };

    /** The last decoded sample. */
    protected int sample;

    /** The step index for the next code. */
    protected int index;
}
