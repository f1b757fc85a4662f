/*
 * Checks both ADPCM decoders two ways: through the shared decodeSamples entry point, and directly
 * through their predictors. A predictor's nextSample takes a code, the previous sample and the
 * step index, and leaves the new index in its public index field.
 */
package app.audio.adpcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.sound2.AudioEncoding;

import measurement.signal.SoundSignalDecoderKt;

import org.junit.Test;

/**
 * Correlation signals decoded from 4-bit IMA and 6-bit wide ADPCM.
 */
public class AdpcmPredictorTest {

    @Test
    public void imaCodesStepThroughTheTableAndClipTo16Bits() {
        // low nibble first: 7, 8, F, 0 from sample 0 and index 0
        assertArrayEquals(new int[] {11, 9, -16, -13},
                SoundSignalDecoderKt.decodeSamples(AudioEncoding.ADPCM_4BIT, (byte) 0x87, (byte) 0x0F));

        ImaAdpcmPredictor p = new ImaAdpcmPredictor();
        assertEquals(32767, p.nextSample(7, 32000, 88));
        assertEquals(88, p.index);
        // Code F starts from the clipped 32767 and the held index 88, whose step is 32767, so it
        // subtracts 32767+16383+8191+4095 = 61436.
        assertEquals(32767 - 61436, p.decodeNibble(0xF));
    }

    @Test
    public void wideCodesContinueTheStepsTo24Bits() {
        // four 6-bit codes in three bytes: 0x10, 0, 0, 0
        assertArrayEquals(new int[] {7, 8, 9, 9},
                SoundSignalDecoderKt.decodeSamples(AudioEncoding.ADPCM_6BIT, (byte) 0x40, (byte) 0, (byte) 0));

        WideAdpcmPredictor p = new WideAdpcmPredictor();
        // index 89 is the first step past the IMA table, about 10% above 32767
        assertEquals(-74339, p.nextSample(0x3F, 0, 89));
        assertEquals(97, p.index);
        assertEquals(8245413, AdpcmState.WIDE_STEP_TABLE[57]);
        // full scale clips to 24 bits and holds the index
        assertEquals(0x7FFFFF, p.nextSample(0x1F, 8388000, 100));
        assertEquals(100, p.index);
        assertEquals(-0x800000, p.nextSample(0x3F, -8000000, 146));
    }
}
