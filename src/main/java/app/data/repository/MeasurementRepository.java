/*
 * Stores and queries measurements, sound signals with their blocks, histograms and measurement
 * periods, fetching the DAOs from SelectionManager's database manager on each call. Write methods
 * query by id and then update or create. Where dependent rows follow, they refresh the object so
 * its linked data matches the database before those rows are replaced. setRange merges the periods
 * of an area that overlap a new range into one stored period, and replaceDuplicateMeasurements
 * removes rows with the same start time before saving. Several factory methods return new, unsaved
 * objects that callers persist through setItems or writeBlob.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.sort.EndDateComparator;
import app.db.repo.dao.DaoUtils;
import app.db.repo.dao.TimelineDao;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import measurement.signal.MeasurementFields;
import measurement.signal.Measurement2;
import measurement.signal.SignalBlock;
import measurement.signal.SignalMeasurement;
import datetime.DateFormats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementPeriodDaoImpl;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementRepository implements TimelineDao<Date, Date, Date> {

    /**
     * Used only by setRange to record created, found and updated periods and SQL failures.
     */
    private final Logger log = LoggerFactory.getLogger(MeasurementRepository.class);

    @NonNull
    @Override
    public List<Measurement> getMeasurementsForDeploymentBetween(int deploymentId, Date start, Date end) {
        return SelectionManager.getDatabaseManager().getDb().getMeasurementDao()
                .findMeasurementsForLoggerDeploymentBetweenDates(deploymentId, start, end);
    }

    @NonNull
    @Override
    public Map<Integer, Measurement> getMeasurementMapForProject(int projectId, Date measDate) {
        List<Measurement> measList = SelectionManager.getDatabaseManager().getDb().getMeasurementDao()
                .findMeasurementsForProjectAndDate(projectId, measDate);
        // Indexes the measurements found for the project and date by measurement id so callers can
        // look them up without scanning; no results give an empty map.
        Map<Integer, Measurement> measMap = new HashMap<>();
        for (Measurement meas : measList) {
            measMap.put(meas.getId(), meas);
        }
        return measMap;
    }

    @Override
    public SoundSignal findSeries(@NonNull final Integer seriesId) {
        return SelectionManager.getDatabaseManager().getDb().getSoundSignalDao().queryForId(seriesId);
    }

    /**
     * The project argument is not used; the returned Measurement is unsaved and has no project
     * link set here.
     */
    @Override
    public Measurement createMeasurement(@NonNull Project2<?> project) {
        return new Measurement();
    }

    /**
     * Builds an unsaved block already linked to the given signal, which must be a SoundSignal.
     */
    @Override
    public SignalMeasBlock addEntry(@NonNull SignalMeasurement<Date> item) {
        SignalMeasBlock measBlock = new SignalMeasBlock();
        measBlock.setSoundSignal((SoundSignal) item);
        return measBlock;
    }

    @Override
    public SoundSignal getHead() {
        return new SoundSignal();
    }

    @Override
    public void setRange(final Date start, final Date stop, final int areaId, final int tunnelHourOffset) {
        // The aligned bounds, shifted by tunnelHourOffset through DateFormats, are used only to
        // find overlapping periods. Any period created or updated stores the raw start and stop,
        // or the earlier start of a merged period.
        Date actualStart = DateFormats.alignStart(start, tunnelHourOffset);
        Date actualStop = DateFormats.alignEnd(stop, tunnelHourOffset);
        MeasurementPeriodDaoImpl dao = SelectionManager.getDatabaseManager().getDb().getMeasurementPeriodDao();
        List<MeasurementPeriod> overlayPeriods = dao.findOverlappingPeriodsForArea(actualStart, actualStop, areaId);

        try {
            if (overlayPeriods.isEmpty()) {
                // first defined period for this area
                Area area = SelectionManager.getDatabaseManager().getDb().getAreaDao().queryForId(areaId);
                MeasurementPeriod mp = new MeasurementPeriod();
                mp.setArea(area);
                mp.setStartDate(start);
                mp.setEndDate(stop);
                log.info("creating {}", mp);
                dao.create(mp);
            } else {
                // drop all but the last overlapping period, merging their comments into the last one
                Collections.sort(overlayPeriods, new EndDateComparator());
                String comment = "";
                int i = 0;
                Date onsetStart = start;
                for (MeasurementPeriod toRemove : overlayPeriods) {
                    log.debug("found {}", toRemove);
                    // Non-empty comments are joined in sorted order, with "; " after each one that
                    // is not the last element, so comments "a" and "b" become "a; b".
                    if (toRemove.getComment() != null && toRemove.getComment().length() > 0) {
                        comment = comment.concat(toRemove.getComment());
                        if (i < overlayPeriods.size() - 1) {
                            comment += "; ";
                        }
                    }
                    // onsetStart ends as the earliest of start and all overlapping start dates.
                    // For start at hour 5 and periods starting at hours 3 and 7, it becomes hour
                    // 3.
                    if (toRemove.getStartDate().before(onsetStart)) {
                        onsetStart = toRemove.getStartDate();
                    }
                    if (i < overlayPeriods.size() - 1) {
                        dao.delete(toRemove);
                    }
                    i++;
                }
                MeasurementPeriod reuse = overlayPeriods.get(overlayPeriods.size() - 1);
                Date endDate = reuse.getEndDate();
                // With one overlapping period that already covers start to stop, nothing changes.
                // A stored period from hour 2 to 10 and a request from 3 to 5 return here without
                // an update.
                if (overlayPeriods.size() <= 1 && !start.before(reuse.getStartDate()) && !stop.after(endDate)) {
                    return;
                }
                // The end moves to stop only when stop is later than the kept period's end date.
                // Because the start is also the earliest seen, the kept range never shrinks.
                Date endFinal = endDate.after(stop) ? endDate : stop;

                reuse.setStartDate(onsetStart);
                reuse.setEndDate(endFinal);
                reuse.setComment(comment);
                log.info("updating {}", reuse);
                dao.update(reuse);
            }
        } catch (SQLException e) {
            log.error("SQL exception {}", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The entry must be a Measurement or the cast throws.
     */
    @Override
    public void removeEntry(Measurement2<?, ?> timeLineEntry) {
        SelectionManager.getDatabaseManager().getDb().getMeasurementDao().delete((Measurement) timeLineEntry);
    }

    /**
     * Replaces all blocks of a scan: the scan is upserted by id, its stored blocks are deleted,
     * then each given block is relinked to the scan and created. A null or empty list leaves the
     * scan with no blocks.
     */
    @Override
    public void setItems(SignalMeasurement<Date> scan, @Nullable List<SignalBlock<Date>> measBlocks) {
        // Set parent scan
        RuntimeExceptionDao<SoundSignal, Integer> signalDao = SelectionManager.getDatabaseManager().getDb().getSoundSignalDao();
        SoundSignal scan2 = (SoundSignal) scan;
        SoundSignal existing = signalDao.queryForId(scan2.getId());
        if (existing != null) {
            signalDao.update(scan2);
        } else {
            signalDao.create(scan2);
        }
        // Reloads the scan from the database so the block collection read below reflects what is
        // stored before those blocks are deleted.
        signalDao.refresh(scan2);

        // Save MeasBlocks
        RuntimeExceptionDao<SignalMeasBlock, Integer> blockDao = SelectionManager.getDatabaseManager().getDb().getSignalMeasBlockDao();

        // Delete current MeasBlocks for this SignalScan
        Collection<? extends SignalBlock> obsoleteBlocks = scan2.getMeasBlocks();
        if (obsoleteBlocks != null) {
            for (SignalBlock measBlock : obsoleteBlocks) {
                blockDao.delete((SignalMeasBlock) measBlock);
            }
        }
        // Create new blocks
        if (measBlocks != null) {
            for (SignalBlock<Date> measBlock : measBlocks) {
                SignalMeasBlock measBlock2 = (SignalMeasBlock) measBlock;
                // Each block is pointed at the saved scan before create so its foreign key refers
                // to the stored row.
                measBlock2.setSoundSignal(scan2);
                blockDao.create(measBlock2);
            }
        }
    }

    /**
     * Upserts the measurement by id and, when parameters is non-null, stores them as the raw data
     * of its histogram. Null parameters leave any existing histogram untouched.
     */
    @Override
    public void writeBlob(Measurement2<Date, Date> entry, @Nullable byte[] parameters) {

        RuntimeExceptionDao<Measurement, Integer> timeLineDao = SelectionManager.getDatabaseManager().getDb().getMeasurementDao();
        Measurement entry2 = (Measurement) entry;
        Measurement existing = timeLineDao.queryForId(entry2.getId());
        if (existing != null) {
            timeLineDao.update(entry2);
        } else {
            timeLineDao.create(entry2);
        }
        // The refresh loads the stored histogram link, which decides below whether an existing
        // histogram is updated or a new one is created.
        timeLineDao.refresh(entry2);

        if (parameters != null) {
            // create or update MeasHistogram
            RuntimeExceptionDao<MeasurementHistogram, Integer> histogramDao = SelectionManager.getDatabaseManager().getDb().getMeasurementHistogramDao();
            MeasurementHistogram measHistogram;
            if (entry2.getHistogram() != null) {
                measHistogram = entry2.getHistogram();
            } else {
                measHistogram = new MeasurementHistogram();
            }
            measHistogram.setRawData(parameters);
            measHistogram.setMeasurement(entry2);

            if (entry2.getHistogram() == null) {
                histogramDao.create(measHistogram);
            } else {
                histogramDao.update(measHistogram);
            }
        }
    }

    /**
     * Deletes the deployment's measurements found for the entry's measurement date that share its
     * start time but not its id, then creates or updates the entry and returns how many were
     * deleted. With two such rows the result is 2.
     */
    @Override
    public int replaceDuplicateMeasurements(@NonNull Measurement2 entry) {
        RuntimeExceptionDao<Measurement, Integer> measDao = SelectionManager.getDatabaseManager().getDb().getMeasurementDao();

        int replaced = 0;
        List<Measurement> sibblings = getMeasurementsForDeploymentBetween(entry.getDeploymentId(), ((Measurement) entry).getMeasDate(),
                ((Measurement) entry).getMeasDate());

        for (Measurement sibbling : sibblings) {
            // Other record with the same start time?
            if (! sibbling.getId().equals(entry.getId())
                    && sibbling.getMeasStartTime().equals(entry.getMeasStartTime())
            ) {
                measDao.delete(sibbling);
                replaced++;
            }
        }
        measDao.createOrUpdate((Measurement) entry);
        return replaced;
    }

    @Override
    public Measurement getLatestMeasurement(int deploymentId) {
        Date maxMeasDate = SelectionManager.getDatabaseManager().getDb().getMeasurementDao()
                .findMaxMeasurementDateForLoggerDeployment(deploymentId);
        // Returns null when the deployment has no measurements, since there is then no maximum
        // date to look up.
        if (maxMeasDate == null) {
            return null;
        }
        return SelectionManager.getDatabaseManager().getDb().getMeasurementDao().findMeasurementForLoggerDeploymentAndDate(deploymentId,
                maxMeasDate);
    }

    @Override
    public Measurement getMeasurementForDeploymentAndDate(int deploymentId, Date measDate) {
        return SelectionManager.getDatabaseManager().getDb().getMeasurementDao().findMeasurementForLoggerDeploymentAndDate(deploymentId,
                measDate);
    }

    @Nullable
    @Override
    public Measurement getMeasurementInTimeSlot(int deploymentId, Date startTime, Date endTime) {
        return SelectionManager.getDatabaseManager().getDb().getMeasurementDao()
                .findMeasurementForLoggerDeploymentInTimeSlot(deploymentId, startTime, endTime);
    }

    @Override
    public Measurement getMeasurementById(int measId) {
        return SelectionManager.getDatabaseManager().getDb().getMeasurementDao().queryForId(measId);
    }

    @NonNull
    @Override
    public List<Measurement> getMeasurementsForAreaInTimeSlot(int areaId, Date startTime, Date endTime) {
        return SelectionManager.getDatabaseManager().getDb().getMeasurementDao().findMeasurementsForAreaInTimeSlot(areaId, startTime, endTime);
    }

    @Override
    public MeasurementFields getTimeline() {
        return DaoUtils.getFields(this);
    }

}
