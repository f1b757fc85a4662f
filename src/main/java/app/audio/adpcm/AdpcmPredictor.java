/*
 * Decodes one nibble by passing the current sample and index from the inherited state to the
 * subclass's nextSample.
 */
package app.audio.adpcm;

public abstract class AdpcmPredictor extends AdpcmState {

    public AdpcmPredictor() { }

    public abstract int nextSample(int adpcm, int prev_sample, int prev_index);

    public int decodeNibble(int nibble) {
        return nextSample(nibble, sample, index);
    }
}
