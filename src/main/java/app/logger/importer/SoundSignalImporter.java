package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.dao.TimelineDao;
import app.device.ScanModel;
import app.protocol.records.CrcRecord;
import app.sensor.deployment.device.node.NodeDevice;
import app.sound2.AudioEncoding;
import app.sound2.SoundPurpose;
import datetime.PackedDateTimeAdapter;
import datetime.PackedDateTimeAdapter.DateTimeArithmetic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import measurement.signal.Measurement2;
import measurement.signal.SignalBlock;
import measurement.signal.SignalMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Imports sound recording chunks
 */
public abstract class SoundSignalImporter<DT, TI, R extends CrcRecord<DT, TI>> {
    /**
     * The logger is shared by all subclasses, because it is keyed to this class.
     */
    private static final Logger log = LoggerFactory.getLogger(SoundSignalImporter.class);

    private ImportContext<?, DT, TI> context;
    private PackedDateTimeAdapter<?, DT, TI> dataAccess;
    /**
     * Supplied by the subclass and written onto every signal it imports.
     */
    private SoundPurpose purpose;

    public SoundSignalImporter(ImportContext<?, DT, TI> context, SoundPurpose purpose)
    {
        this.context = context;
        this.purpose = purpose;
        this.dataAccess = context.getDataFactory();
    }

    //region Loading chunk data

    private void applyChunkData(R chunk, SignalBlock<DT> block)
    {
        // A null time in any record aborts the import with a NullPointerException.
        DT prepareTime = chunk.sourceRef;
        if (prepareTime == null) {
            throw new NullPointerException("Found null measTime in sound recording chunk (LB)");
        }
        block.setMeasStartTime(prepareTime);
        block.setMeasDelay(chunk.version);
        block.setData(chunk.payload);
    }

    //endregion


    //region Loading measurement data

    private void fillSoundSignal(SignalMeasurement<DT> signal)
    {
        // These are the recording times kept in the context. They are copied onto the signal below
        // as prepare and read times.
        DT lsEnd = context.getLsEndTime();
        DT readTime = context.getLsLastTime();

        // Both values are required, and the check runs before any field of the signal is set.
        if (lsEnd == null || readTime == null) {
            throw new NullPointerException("Sound signal is invalid - please check that both prepareTime and readTime are not null");
        }

        signal.setPrepareClockSyncTime(context.getLsStartTime());
        signal.setPrepareTime(lsEnd);
        signal.setPrepareTimeDiff(context.getLsCode());
        signal.setReadClockSyncTime(context.getLsFirstTime());
        signal.setReadTime(readTime);
        signal.setReadTimeDiff(context.getLsFlag());

        // Format and level values also come from the context, not from the records.
        signal.setSamplingRate(context.getLsDouble());
        signal.setSoundSignalType(AudioEncoding.fromVersion(context.getLsUnitCode()));
        signal.setSoundSignalPurpose(SoundPurpose.fromCode(context.getLsSoundEnabled()));
        signal.setMinAmpLvl(context.getLsValue());

    }

    //endregion

    //region Sound & temp signal handling

    public void importChunks(List<R> chunks) {
        // Importing the records into a signal measurement runs in this order. First the context's
        // current node measurement must exist. Then the first record's time is checked. The signal
        // is then reused or created, and for some project types it is checked against the
        // measurement start. Finally its blocks are replaced.
        TimelineDao<?, DT, TI> source = context.getSource().getTimelineDao();
        DateTimeArithmetic<DT> arithmetic = dataAccess.getArithmetic();
        NodeDevice<DT, TI> primary = context.getSecondaryInfo();
        int serialNo = primary.getSerialNo();
        Measurement2<DT, TI> nodeInfo = context.getNrInfo();

        // Only the first record's time is checked up front. A null time in a later record throws
        // in applyChunkData.
        DT time = chunks.isEmpty() ? null : chunks.get(0).sourceRef;

        // Without a current node measurement there is nothing to attach the signal to, so the
        // import returns without changes.
        if(nodeInfo == null) {
            if(time != null) {
                log.warn("No measurement found for sound signal for logger# ["+ serialNo +"]. Aborting import of this chunk!", time);
            }
            else {
                log.warn("No measurement found for sound signal for logger# ["+ serialNo +"] and sound signal time is NULL. Aborting import!");
            }
            return;
        }
        DT now = dataAccess.now();
        // Same two-day cutoff as the other importers. It is strict, so exactly two days ahead is
        // still accepted.
        DT futureTime = arithmetic.addDays(now, 2); // 2 days into the future
        if(chunks.size() > 0) {
            if(time == null) {
                log.warn("Sound signal time is NULL for logger# [{}]. Aborting import of chunk!", serialNo);
                return;
            }
            else if(arithmetic.isAfter(time, futureTime)) {
                // Only a future time is reported to the resolver; a null time is only logged.
                context.getResolver().warnSoundSkipped(serialNo, time);
                log.warn("Sound signal time [{}] is in the future. Ignoring import of this sound signal for logger # [{}]. Aborting import of chunk!", time, serialNo);
                return;
            }
        }

        SignalMeasurement<DT> existingSignal = nodeInfo.getSoundSignal();
        SignalMeasurement<DT> signal = existingSignal;
        if(signal == null) {
            // A measurement without a signal gets a new one from the timeline DAO. It is linked to
            // the measurement further down, only after the twelve-hour check passes.
            signal = source.getHead();
        }
        signal.setSoundSignalPurpose(this.purpose);
        fillSoundSignal(signal);

        // For ALPHA_AND_NBIOT, an NBIOT device skips the twelve-hour check, and any other device
        // falls through to it. Operating types not listed here also skip the check.
        switch(context.getProject().getOperatingType()) {
            case ALPHA_AND_NBIOT:
                if(primary.getType() == ScanModel.NBIOT) {
                    break;
                }
                // fall through
            case ALPHA:
            case AMI:
                // Skip signals prepared more than twelve hours before the measurement start.
                DT prepareTime = signal.getPrepareTime();
                DT measStartTime = nodeInfo.getMeasStartTime();
                // With a prepare time of 06:00, the limit is 18:00. A measurement starting at
                // 20:00 drops the signal, and one starting at 17:00 keeps it.
                DT extendedMeasStartTime = arithmetic.addHours(prepareTime, 12);

                if(arithmetic.isBefore(extendedMeasStartTime, measStartTime)) {
                    log.warn("For logger [{}], the sound signal's prepare time [{}] is more than twelve hours " +
                                    "before the measurement start time [{}] - ignoring this sound signal as it " +
                                    "is assumed to belong to a previous day's measurement", serialNo, prepareTime,
                            measStartTime);
                    return;
                }

                break;
        }

        // Only a new signal needs linking, and this is reached only when the check above did not
        // return.
        if(existingSignal == null) {
            signal.setMeasurement(nodeInfo);
        }

        if(chunks.size() > 0) {
            // With an empty record list, the old blocks are left in place; only the signal's
            // fields were refreshed.
            List<SignalBlock<DT>> blocks = new ArrayList<>();

            // Clear old blocks (if previously imported)
            signal.clearSignalBlocks();

            for (int i = 0; i < chunks.size(); i++) {
                R chunk = chunks.get(i);
                // Appends in order, because the list size equals i at this point. Each block is
                // created for this signal by the timeline DAO.
                blocks.add(i, source.addEntry(signal));
                applyChunkData(chunk, blocks.get(i));
            }

            // Use the first block's start time as the signal's start time
            DT prepareTimeOfImportedSignal = blocks.get(0).getMeasStartTime();

            // The context's measurement time span is widened to include the first block's start
            // time.
            context.extendMeasurementRange(prepareTimeOfImportedSignal);        // Update measurement time span
            signal.setMeasStartTime(prepareTimeOfImportedSignal);

            // Get the measDuration from the imported sound signal and add it to the sound signal container
            int samplesLength = 0;
            // Sums the sample counts of all new blocks.
            for(int k=0; k<blocks.size();k++)
            {
                samplesLength += blocks.get(k).getNumSignalValues();
            }
            // The duration is the total samples divided by the sampling rate, cut to an int. For
            // example, 44100 samples at a rate of 8000 give 5.5125, which is stored as 5.
            signal.setMeasDuration((int) (samplesLength / signal.getSamplingRate()));

            // Add blocks to item set for the parent.
            context.getSource().getTimelineDao().setItems(signal, blocks);

            // Counted only when blocks were stored.
            context.countSoundSignal();
        }
        else {
            // A new signal reaching this point has still been linked to the measurement and filled
            // from the context.
            log.warn("Imported sound signal ID [{}] for [{}] contains no recording data... skipping import.", signal.getId(), signal.getMeasStartTime());
        }
    }

    //endregion


}
