/*
 * Exports one project as a sequence of chunks written to an output stream: a project record and a
 * summary record, then each selected area. When areaId is set, only that area is written;
 * otherwise the project's areas are written in areaComparator order. For each area, a fresh
 * AreaWriter looks up the logger, repeater and alpha deployments valid at the configured date and
 * groups loggers under their repeater or alpha and repeaters under their alpha. It then writes
 * orphan loggers, then orphan repeaters, then each alpha with its subtree. The project ID and date
 * must be set before export is called, and writeArea rejects a null date.
 */
package app.pelriro;

import androidx.annotation.NonNull;

import app.pelriro.records.RecordWriters;
import app.db.repo.Database;
import app.db.repo.dao.ChartDao;
import app.db.repo.dao.LinkDao;
import app.db.repo.dao.MapDao;
import app.db.repo.dao.RangeDao;
import app.db.repo.dao.SeriesDao;
import app.db.repo.dao.SourceDao;
import app.db.repo.dao.TimelineDao;
import app.db.repo.dao.TrackDao;
import app.device.ScanModel;
import app.functional.Function;
import app.operating.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerStatus;
import app.sensor.deployment.device.node.NodeDeployment;
import chunk.Chunk;
import chunk.ChunkRegistry;
import datetime.PackedDateTimeAdapter;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.RssiHolder;
import measurement.signal.Measurement2;
import measurement.signal.SignalBlock;
import measurement.signal.SignalMeasurement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectExporter<DA, DT, TI> {
    private int projectId;
    /**
     * When null, every area of the project is exported; otherwise only the area with this ID.
     */
    private Integer areaId;
    /**
     * The single date used for every per-area deployment lookup and for every per-deployment
     * status, measurement and RSSI lookup.
     */
    private DA date;
    private String exportName;
    @NonNull
    private final PackedDateTimeAdapter<DA, DT, TI> repository;
    /**
     * Assigned by export and read by every writeChunk call, so chunks only go to the stream of the
     * export call in progress.
     */
    private transient OutputStream output;
    /**
     * Receives the status of a failed NB-IoT record build. The export carries on after the
     * listener is notified.
     */
    private StatusListener<DA> errorListener;
    /**
     * When true, the status, measurement and RSSI lookups are skipped, so the records that depend
     * on them are left out.
     */
    private boolean lookupsDisabled;

    private RangeDao<DT> projectRepository;
    private SourceDao deviceRepository;
    private LinkDao<?, DA, DT> alphaRepository;
    private TrackDao<?, DA, DT, TI> repeaterRepository;
    private SeriesDao<?, DA, DT, TI> loggerRepository;
    private MapDao<DA, DT> alphaDeploymentRepository;
    private ChartDao<DA, DT> repeaterDeploymentRepository;
    private TimelineDao<DA, DT, TI> loggerDeploymentRepository;

    /**
     * Orders areas by name ignoring case, with the ID breaking ties. For example, "north" (ID 7)
     * and "North" (ID 3) tie on name, so ID 3 is written first.
     */
    private static final Comparator<Area2> areaComparator = (a1, a2) -> {
        int compare = a1.getName().compareToIgnoreCase(a2.getName());
        if (compare == 0) {
            return Integer.compare(a1.getId(), a2.getId());
        }
        return compare;
    };

    /**
     * Uses a listener that ignores every status, so NB-IoT record failures are dropped without
     * notice.
     */
    public ProjectExporter(Database<DA, DT, TI> dctx) {
        this(dctx, new StatusListener<DA>() {
            @Override
            public void onStatus(DA deploymentDate, int loggerNumber, Status status) {
            }
        });
    }

    /**
     * The project and summary records always come before any area records in the stream.
     */
    private void writeProject(@NonNull Project2<?> project) throws IOException {
        Chunk<DT, TI> projectRecord = RecordWriters.projectRecord(repository, project, exportName);
        writeChunk(projectRecord);
        Chunk<DT, TI> summaryRecord = RecordWriters.summaryRecord(project);
        writeChunk(summaryRecord);

        if (areaId != null) {
            // The area is looked up directly by ID, without checking that it belongs to the
            // exported project.
            Area2 area = deviceRepository.findArea(areaId);
            new AreaWriter().writeArea(area);
        } else {
            List<Area2> areas = new ArrayList<>(project.getAreas());
            Collections.sort(areas, areaComparator);
            for (Area2 area : areas) {
                new AreaWriter().writeArea(area);
            }
        }
    }

    /**
     * A new instance is created for each area, so its grouping maps never carry deployments over
     * from one area to the next.
     */
    private class AreaWriter {

        /**
         * Every map here is keyed by deployment ID, as returned by deploymentKey.
         */
        private Map<Integer, LoggerDeployment2<DT>> alphaDeployments = new HashMap<>();
        private Map<Integer, RepeaterDeployment2<DT, TI>> repeaterDeployments = new HashMap<>();
        private Map<Integer, RepeaterList> repeatersByAlpha = new HashMap<>();
        private Map<Integer, LoggerList> loggersByAlpha = new HashMap<>();
        private Map<Integer, LoggerList> loggersByRepeater = new HashMap<>();

        /**
         * Only a null list is skipped. writeArea always passes a list, so an alpha with no loggers
         * still gets an empty alpha-loggers record.
         */
        private void writeAlphaLoggers(LoggerDeployment2<DT> alpha, List<NodeDeployment<DT, TI>> nodeDeployments) throws IOException {
            if (nodeDeployments != null) {
                Chunk<DT, TI> alphaLoggersRecord = RecordWriters.alphaLoggersRecord(alpha, nodeDeployments);
                writeChunk(alphaLoggersRecord);
            }
        }

        /**
         * Writes the alpha record, its summary, its status if found, and its picture. It then
         * writes the loggers attached directly to the alpha, followed by its repeaters, each with
         * its own loggers.
         */
        private void writeAlpha(LoggerDeployment2<DT> alpha) throws IOException {
            Chunk<DT, TI> alphaRecord = RecordWriters.alphaRecord(repository, alpha);
            writeChunk(alphaRecord);
            Chunk<DT, TI> alphaSummaryRecord = RecordWriters.alphaSummaryRecord(alpha);
            writeChunk(alphaSummaryRecord);
            if (!lookupsDisabled) {
                LoggerStatus alphaStatus = alphaDeploymentRepository.getMeasurementForDeploymentAndDate(deploymentKey(alpha), date);
                if (alphaStatus != null) {
                    Chunk<DT, TI> alphaStatusRecord = RecordWriters.alphaStatusRecord(alphaStatus);
                    writeChunk(alphaStatusRecord);
                }
            }

            Picture alphaPhoto = alpha.getPicture();
            if (alphaPhoto != null) {
                Chunk<DT, TI> alphaPhotoRecord;
                alphaPhotoRecord = RecordWriters.pictureRecord(alphaPhoto);
                writeChunk(alphaPhotoRecord);
            }

            // Sorts the alpha's lists in place, so the later alpha-loggers record sees the same
            // sorted order.
            writeLoggers(loggersByAlpha.get(deploymentKey(alpha)));
            writeRepeaters(repeatersByAlpha.get(deploymentKey(alpha)));
        }

        /**
         * The measurement is null when lookups are disabled or none exists. loggerRecord then gets
         * null, and all measurement-derived records are skipped.
         */
        private void writeLogger(NodeDeployment<DT, TI> logger) throws IOException {
            Measurement2<DT, TI> measurement = null;

            if (!lookupsDisabled) {
                measurement = loggerDeploymentRepository.getMeasurementForDeploymentAndDate(deploymentKey(logger), date);
            }

            LoggerInfo loggerRecord = RecordWriters.loggerRecord(repository, logger, measurement);
            // Kept so that an NB-IoT failure can be reported against the logger number taken from
            // the record just built.
            int loggerNumber = loggerRecord.loggerNumber;
            writeChunk(loggerRecord);
            Chunk<DT, TI> loggerInfoRecord = RecordWriters.loggerInfoRecord(logger);
            writeChunk(loggerInfoRecord);

            if (measurement != null) {
                Chunk<DT, TI> measurementRecord = RecordWriters.measurementRecord(repository, measurement);
                writeChunk(measurementRecord);
                Chunk<DT, TI> measurementDetailRecord = RecordWriters.measurementDetailRecord(measurement);
                writeChunk(measurementDetailRecord);
                Chunk<DT, TI> measurementTailRecord = RecordWriters.measurementTailRecord(measurement);
                writeChunk(measurementTailRecord);

                int[] histogram = measurement.getHistogramAsIntArray();
                if (histogram != null) {
                    writeChunk(RecordWriters.histogramRecord(histogram));
                }

                // NB-IoT-specific measurement data
                if (logger.getDevice().getType() == ScanModel.NBIOT) {
                    // Only RecordException is caught here. The listener is told and the logger's
                    // remaining records are still written, while other exceptions end the export.
                    try {
                        Chunk<DT, TI> nbiotRecord = RecordWriters.nbiotRecord(repository, logger, measurement);
                        writeChunk(nbiotRecord);
                    } catch (RecordWriters.RecordException ex) {
                        errorListener.onStatus(date, loggerNumber, ex.getStatus());
                    }
                }

                // Sound
                SignalMeasurement soundSignal = measurement.getSoundSignal();
                if (soundSignal != null) {
                    SignalBlock[] signalBlocks = soundSignal.getSignalBlocksNonNull();
                    // A sound signal with zero blocks writes neither the header nor any block
                    // records.
                    if (signalBlocks.length > 0) {
                        writeChunk(RecordWriters.soundSignalRecord(soundSignal));
                        for (SignalBlock block : signalBlocks) {
                            writeChunk(RecordWriters.signalBlockRecord(block));
                        }
                    }
                }
            }

            Picture picture = logger.getPicture();
            if (picture != null) {
                Chunk<DT, TI> pictureRecord;
                pictureRecord = RecordWriters.pictureRecord(picture);
                writeChunk(pictureRecord);
            }
        }

        /**
         * Writes the repeater record and its summary, then the RSSI record and picture when
         * present, then the loggers attached to this repeater.
         */
        private void writeRepeater(RepeaterDeployment2<DT, TI> repeater) throws IOException {
            RssiHolder rssi = null;

            if (!lookupsDisabled) {
                rssi = repeaterDeploymentRepository.getMeasurementForDeploymentAndDate(deploymentKey(repeater), date);
            }


            Chunk<DT, TI> repeaterRecord = RecordWriters.repeaterRecord(repository, repeater, rssi);
            writeChunk(repeaterRecord);

            Chunk<DT, TI> repeaterSummaryRecord = RecordWriters.repeaterSummaryRecord(repeater);
            writeChunk(repeaterSummaryRecord);

            if (rssi != null) {
                Chunk<DT, TI> rssiRecord = RecordWriters.rssiRecord(rssi);
                writeChunk(rssiRecord);
            }

            Picture picture = repeater.getPicture();
            if (picture != null) {
                Chunk<DT, TI> pictureRecord;
                pictureRecord = RecordWriters.pictureRecord(picture);
                writeChunk(pictureRecord);
            }

            writeLoggers(loggersByRepeater.get(deploymentKey(repeater)));
        }

        /**
         * Does nothing for a repeater list that is null.
         */
        private void writeRepeaters(RepeaterList repeaterDeployments) throws IOException {
            if (repeaterDeployments != null) {
                // Sorting in place changes the list stored in repeatersByAlpha, which writeArea
                // later walks when it collects an alpha's loggers.
                repeaterDeployments.sort();
                for (RepeaterDeployment2<DT, TI> repeater : repeaterDeployments) {
                    writeRepeater(repeater);
                }
            }
        }

        private void writeLoggers(LoggerList loggers) throws IOException {
            if (loggers != null) {
                loggers.sort();
                for (NodeDeployment<DT, TI> logger : loggers) {
                    writeLogger(logger);
                }
            }
        }

        /*
         * AreaRecord is implemented by multiple model classes, just use the ID.
         */
        private int deploymentKey(AreaRecord area) {
            return area.getId();
        }

        /**
         * The fill order matters. Loggers first add their repeaters and alphas to the maps,
         * repeaters found by date then add theirs, and alphas found by date fill in the rest. Each
         * put is keyed by ID, so a deployment reached by several paths appears once.
         */
        void writeArea(Area2 area) throws IOException {
            Chunk<DT, TI> areaRecord = RecordWriters.areaRecord(area);
            writeChunk(areaRecord);

            // The area record is written before this check, so a null date leaves a partial area
            // in the stream.
            if (date == null) throw new NullPointerException("date");
            DA interval = date;

            LoggerList orphanLoggers = new LoggerList();
            // The same date is passed as both the start and the end of the range.
            for (NodeDeployment<DT, TI> logger : loggerRepository.findDeploymentsForAreaInDateRange(area.getId(), interval, interval)) {
                // We need to know where each logger belongs to, determine this...
                RepeaterDeployment2<DT, TI> loggersRepeater = logger.getRepeaterDeployment();
                // A repeater takes precedence. A logger that has both a repeater and an alpha is
                // grouped only under the repeater and reaches the alpha through it.
                if (loggersRepeater == null) {
                    // No repeater, determine AlphaDeployment
                    LoggerDeployment2<DT> loggersAlpha = logger.getAlphaDeployment();
                    if (loggersAlpha == null) {
                        // No alpha (possible)
                        orphanLoggers.add(logger);
                    } else {
                        // Remember alpha
                        getOrCompute(loggersByAlpha, deploymentKey(loggersAlpha), (key) -> new LoggerList()).add(logger);
                        alphaDeployments.put(deploymentKey(loggersAlpha), loggersAlpha);
                    }
                } else {
                    // Has repeater.
                    getOrCompute(loggersByRepeater, deploymentKey(loggersRepeater), (key) -> new LoggerList()).add(logger);
                    // Remember repeater.
                    repeaterDeployments.put(deploymentKey(loggersRepeater), loggersRepeater);
                }
            }

            writeLoggers(orphanLoggers);

            // Adds repeaters that have no loggers in this area, so they are still exported.
            for(RepeaterDeployment2<DT, TI> repeaterDeployment : repeaterRepository.findDeploymentsForAreaAndDate(area.getId(), date)) {
                repeaterDeployments.put(deploymentKey(repeaterDeployment), repeaterDeployment);
            }

            // Filled from HashMap iteration order. writeRepeaters sorts it before writing.
            RepeaterList orphanRepeaters = new RepeaterList();
            for (RepeaterDeployment2<DT, TI> repeater : repeaterDeployments.values()) {
                // We need to know where each repeater belongs to
                LoggerDeployment2<DT> repeatersAlpha = repeater.getAlphaDeployment();
                if (repeatersAlpha == null) {
                    // No alpha.
                    orphanRepeaters.add(repeater);
                } else {
                    // Remember alpha
                    getOrCompute(repeatersByAlpha, deploymentKey(repeatersAlpha), (key) -> new RepeaterList()).add(repeater);
                    alphaDeployments.put(deploymentKey(repeatersAlpha), repeatersAlpha);
                }
            }

            writeRepeaters(orphanRepeaters);

            // Adds alphas that have no loggers or repeaters in this area.
            for (LoggerDeployment2<DT> alpha : alphaRepository.findDeploymentsForAreaAndDate(area.getId(), date)) {
                alphaDeployments.put(deploymentKey(alpha), alpha);
            }

            AlphaList sortedAlphas = new AlphaList();
            sortedAlphas.addAll(alphaDeployments.values());
            sortedAlphas.sort();

            // The direct-logger list and the repeater lists were already sorted in place by
            // writeAlpha. So nodeDeployments holds the sorted direct loggers, then each repeater's
            // sorted loggers in sorted repeater order.
            for (LoggerDeployment2<DT> alpha : sortedAlphas) {
                writeAlpha(alpha);

                List<NodeDeployment<DT, TI>> nodeDeployments = new ArrayList<>();
                List<NodeDeployment<DT, TI>> directNodeDeployments = loggersByAlpha.get(deploymentKey(alpha));
                if (directNodeDeployments != null) {
                    nodeDeployments.addAll(directNodeDeployments);
                }

                // This local list holds the repeaters grouped under this alpha, not the
                // repeaterDeployments map field.
                List<RepeaterDeployment2<DT, TI>> repeaterDeployments = repeatersByAlpha.get(deploymentKey(alpha));

                if (repeaterDeployments != null) {
                    for (RepeaterDeployment2<DT, TI> repeater : repeaterDeployments) {
                        List<NodeDeployment<DT, TI>> loggersByRepeaterList = loggersByRepeater.get(deploymentKey(repeater));
                        if (loggersByRepeaterList != null) {
                            nodeDeployments.addAll(loggersByRepeaterList);
                        }
                    }
                }
                writeAlphaLoggers(alpha, nodeDeployments);
            }

        }

    }

    /**
     * A {@link List} that sorts its elements by serial number, deploy time and ID.
     */
    private class DeploymentList<T extends Deployment<? extends Device<DT>, DT>> extends ArrayList<T> {
        /**
         * Sorts by device serial number, then deploy time, then deployment ID. For example, two
         * devices with serial 12 and equal deploy times fall back to ID, so 5 comes before 9. A
         * null deploy time throws only when two serials tie.
         */
        Comparator<T> comparator = new Comparator<T>() {
            @Override
            public int compare(T d1, T d2) {
                int s1 = d1.getDevice().getSerialNo();
                int s2 = d2.getDevice().getSerialNo();
                int compare = Integer.compare(s1, s2);
                if (compare == 0) {
                    DT t1 = d1.getDeployTime();
                    DT t2 = d2.getDeployTime();

                    if (t1 == null) throw new NullPointerException("deployTime of " + s1);
                    if (t2 == null) throw new NullPointerException("deployTime of " + s2);

                    // Deploy times are compared with the adapter's arithmetic, since DT is a
                    // generic type.
                    compare = repository.getArithmetic().compare(t1, t2);
                    if (compare == 0) {
                        compare = Integer.compare(d1.getId(), d2.getId());
                    }
                }
                return compare;
            }
        };

        public void sort() {
            Collections.sort(this, comparator);
        }
    }

    private class RepeaterList extends DeploymentList<RepeaterDeployment2<DT, TI>> {
    }

    private class LoggerList extends DeploymentList<NodeDeployment<DT, TI>> {
    }

    private class AlphaList extends DeploymentList<LoggerDeployment2<DT>> {
    }

    /**
     * A new writer is obtained from the registry for each chunk, and chunks are appended to output
     * in call order.
     */
    private void writeChunk(Chunk<DT, TI> chunk) throws IOException {
        ChunkRegistry.newWriter(repository).writeChunk(output, chunk);
    }

    /**
     * Nothing is written when the project is missing. The RuntimeException is thrown before any
     * chunk goes out.
     */
    public void export(OutputStream stream) throws IOException {
        output = stream;
        Project2<DT> project = projectRepository.getProject(projectId);

        if (project != null) {
            writeProject(project);
        } else {
            throw new RuntimeException("No project found for ID=" + projectId);
        }
    }

    public void setAreaId(Integer area) {
        areaId = area;
    }

    public void setDate(DA date) {
        this.date = date;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    /**
     * Returns the existing value or stores and returns the computed one. A null result from f is
     * returned without being stored, so the next call computes again.
     */
    private static <K, V> V getOrCompute(Map<K, V> map, K key, Function<? super K, ? extends V> f) {
        V value = map.get(key);
        if (value == null) {
            value = f.apply(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }

    /**
     * Takes the date/time adapter and every DAO from the database once. All later lookups go
     * through these fields.
     */
    public ProjectExporter(Database<DA, DT, TI> dctx, StatusListener<DA> listener) {
        errorListener = listener;

        repository = dctx.getDateTimeAdapter();
        projectRepository = dctx.getRangeDao();
        deviceRepository = dctx.getSourceDao();
        alphaRepository = dctx.getLinkDao();
        repeaterRepository = dctx.getTrackDao();
        loggerRepository = dctx.getSeriesDao();
        alphaDeploymentRepository = dctx.getMapDao();
        repeaterDeploymentRepository = dctx.getChartDao();
        loggerDeploymentRepository = dctx.getTimelineDao();
    }
}
