/*
 * Decodes a 6-bit ADPCM code into a 24-bit sample: bits 0-4 add step fractions to a base of
 * step/8, and bit 5 negates the delta. Indexes above 88 continue into WIDE_STEP_TABLE, which gives
 * one index range of 0..146.
 */
package app.audio.adpcm;

public class WideAdpcmPredictor extends AdpcmPredictor {
    @Override
    public int nextSample(int adpcm, int sample, int index) {
        this.index = index;

        int step;
        // Index 89 maps to WIDE_STEP_TABLE[0], so the two tables act as one continuous step scale.
        if (index > 88) {
            step = WIDE_STEP_TABLE[index-89];
        } else {
            step = STEP_TABLE[this.index];
        }

        int samp = step >> 3;
        if ((adpcm & 0x10) != 0) samp += step;
        if ((adpcm & 8) != 0) samp += step >> 1;
        if ((adpcm & 4) != 0) samp += step >> 2;
        if ((adpcm & 2) != 0) samp += step >> 3;
        if ((adpcm & 1) != 0) samp += step >> 4;
        if ((adpcm & 0x20) != 0) samp = -samp;

        sample += samp;

        if (sample > 0x7FFFFF) {
            sample = 0x7FFFFF;
        } else if (sample < -0x800000) {
            sample = -0x800000;
        }
        this.sample = sample;

        // Near full scale the index is left unchanged, so a sample at the clip limit does not keep
        // enlarging the step.
        if (sample > -8388000 && sample < 8388000) {
            this.index += WIDE_INDEX_TABLE[adpcm & 0x1F];
        }

        if (this.index < 0) this.index = 0;
        if (this.index > 146) this.index = 146;

        return this.sample;
    }
}
