/*
 * Holds mutable tallies of imported items, with one increment method per counter. toString
 * produces the one-line stats text that ChunkLoader logs after loading.
 */
package app.chunk.pipeline;

public class ImportCounters
{
    /**
     * Every counter starts at zero, and this class only ever increments it by one, never resets
     * it.
     */
    private int noiseLevelsImported;
    private int histogramsImported;
    private int soundSignalsImported;
    private int loggerDeploymentsCreated;
    private int loggersImported;

    public void countNoiseLevel()
    {
        this.noiseLevelsImported++;
    }

    public void countHistogram()
    {
        this.histogramsImported++;
    }

    public void countSoundSignal()
    {
        this.soundSignalsImported++;
    }

    public void countDeployment()
    {
        this.loggerDeploymentsCreated++;
    }

    public void countLogger()
    {
        this.loggersImported++;
    }

    @Override
    public String toString()
    {
        // With two loggers and one deployment counted, the text begins "loggersImported [2],
        // loggerDeploymentsCreated [1]" and the remaining counters follow in the same form.
        return "loggersImported [" + this.loggersImported + "]"
                + ", loggerDeploymentsCreated [" + this.loggerDeploymentsCreated + "]"
                + ", noiseLevelsImported [" + this.noiseLevelsImported + "]"
                + ", histogramsImported [" + this.histogramsImported + "]"
                + ", soundSignalsImported [" + this.soundSignalsImported + "]";
    }

}
