/*
 * Decodes a 4-bit ADPCM code: bits 0-2 add step fractions to a base of step/8, bit 3 negates the
 * delta, and the result is clamped to 16 bits.
 */
package app.audio.adpcm;

public class ImaAdpcmPredictor extends AdpcmPredictor {
    @Override
    public int nextSample(int adpcm, int sample, int index) {
        this.index = index;

        int step = STEP_TABLE[this.index];

        int samp = step >> 3;
        if ((adpcm & 1) != 0) samp += step >> 2;
        if ((adpcm & 2) != 0) samp += step >> 1;
        if ((adpcm & 4) != 0) samp += step;
        if ((adpcm & 8) != 0) samp = -samp;

        sample += samp;

        if (sample > 0x7FFF) sample = 0x7FFF;
        if (sample < -0x8000) sample = -0x8000;

        // The index moves by the code's table entry and is clamped so that the next STEP_TABLE
        // lookup stays within 0..88.
        if ((this.index += INDEX_TABLE[adpcm]) < 0) this.index = 0;
        if (this.index > 88) this.index = 88;

        this.sample = sample;

        return sample;
    }
}
