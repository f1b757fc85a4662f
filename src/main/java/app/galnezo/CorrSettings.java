/*
 * Fixed parameter set for one sync run, built once in the constructor and read through public
 * final fields; only the logger list, the time flag and the start-now flag change afterwards. The
 * constructor stores its noise and radio arguments under the field names the logger state uses, so
 * callers pass noise values and readers see corr and radio fields.
 */
package app.galnezo;

import java.util.ArrayList;
import java.util.Set;

/**
 * Parameters of one sync run: which loggers, what to read from them and the settings written to
 * them. The noise measurement (start minute, number of stamps, interval, option) goes out as
 * corrThreshold, corrMethod, corrFlags and corrOption, the same fields a logger reports at bytes
 * 20-25 of its state; radioChannel and radioPower are the start and end minute of the first radio
 * window, which a logger reports at bytes 26-29. The logger list is shared with the run, which
 * removes each logger read in a reachable search.
 */
public class CorrSettings {
    public final boolean active;
    public final boolean searchAll;
    public final boolean readHistograms;
    public final boolean readCorrSignal;
    public final boolean setCorrelation;
    public final int wakeupSeconds;
    public final int lockMode;
    public final RadioWindowConfig radioWindow;
    public final int corrThreshold;
    public final int corrMethod;
    public final int corrFlags;
    public final int corrOption;
    public final int radioChannel;
    public final int radioPower;
    public final int correlationSetting;
    public final int sampleFactor;
    public final int blocks;
    public final int blockPause;
    public final int durationFactor;

    private final ArrayList<Integer> loggerIds;
    private boolean setTime;
    private boolean startNow;

    public CorrSettings(ArrayList<Integer> loggerIds, int wakeupSeconds, boolean searchAll,
                        boolean readHistograms, int noiseStart, int noiseStamps, int noiseInterval,
                        int noiseOption, RadioWindowConfig radioWindow, boolean setCorrelation,
                        boolean readCorrSignal, int correlationStart, int sampleFactor, int blocks,
                        int blockPause, int durationFactor, int signalType, int lockMinutes) {
        // Every instance is active; no constructor leaves it off.
        this.active = true;
        // The caller's list is kept, not copied, so removals by the run and by setLoggerSerials
        // are seen by everyone holding it.
        this.loggerIds = loggerIds;
        this.wakeupSeconds = wakeupSeconds;
        this.searchAll = searchAll;
        this.readHistograms = readHistograms;
        this.corrThreshold = noiseStart;
        this.corrMethod = noiseStamps;
        this.corrFlags = noiseInterval;
        this.corrOption = noiseOption;
        this.radioWindow = radioWindow;
        // radioWindow must not be null, because its start and end are read here.
        this.radioChannel = radioWindow.getStart();
        this.radioPower = radioWindow.getEnd();
        this.setCorrelation = setCorrelation;
        this.readCorrSignal = readCorrSignal;
        this.correlationSetting = correlationStart;
        this.sampleFactor = sampleFactor;
        this.blocks = blocks;
        this.blockPause = blockPause;
        this.durationFactor = durationFactor;
        // The lock time in minutes is stored as lockMode.
        this.lockMode = lockMinutes;
    }

    public ArrayList<Integer> getLoggerIds() {
        return loggerIds;
    }

    /** Replaces the logger list, e.g. with the full list again before a reconnect. */
    public void setLoggerSerials(Set<Integer> serials) {
        // Clears and refills the same list object instead of replacing it, so holders of
        // getLoggerIds see the new serials; their order follows the set's iteration order.
        loggerIds.clear();
        loggerIds.addAll(serials);
    }

    /** Whether the link clock and each logger's time are set in the run. */
    public boolean isSetTime() {
        return setTime;
    }

    /**
     * Sets the flag that isSetTime returns.
     */
    public void setWakeupDuration(boolean setTime) {
        this.setTime = setTime;
    }

    public void setStartNow(boolean startNow) {
        this.startNow = startNow;
    }

    /** The radio counters are read for a run started at once on a single logger. */
    public boolean readCounters() {
        // Returns the start-now flag as setStartNow left it; whether the run is on a single logger
        // is left to the caller.
        return startNow;
    }
}
