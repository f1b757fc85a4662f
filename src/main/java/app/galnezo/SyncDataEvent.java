/*
 * Immutable event that hands one logger's sync results to listeners: the logger id, an array of
 * daily records, a data header and the logger info, all fixed at construction.
 */
package app.galnezo;

import java.util.EventObject;

/**
 * The data read from one logger in a sync: its daily records (histograms), the correlation
 * signal and its state. Records and header may be absent.
 */
public class SyncDataEvent extends EventObject {
    private final int loggerId;
    private final DailyRecord[] records;
    private final DataHeader header;
    private final LoggerInfo loggerInfo;

    public SyncDataEvent(Object source, int loggerId, DailyRecord[] records, DataHeader header,
                         LoggerInfo loggerInfo) {
        super(source);
        this.loggerId = loggerId;
        this.records = records;
        this.header = header;
        this.loggerInfo = loggerInfo;
    }

    public int getLoggerId() {
        return loggerId;
    }

    public DataHeader getHeader() {
        return header;
    }

    /**
     * A null record array counts as zero records, so callers should loop up to this count rather
     * than touch the array.
     */
    public int getRecordCount() {
        return records == null ? 0 : records.length;
    }

    /**
     * Requires records to be present and index below getRecordCount(); otherwise a
     * NullPointerException or ArrayIndexOutOfBoundsException follows.
     */
    public DailyRecord getRecord(int index) {
        return records[index];
    }

    public LoggerInfo getLoggerInfo() {
        return loggerInfo;
    }
}
