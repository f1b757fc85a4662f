/*
 * Imports pipe segments and logger deployments from a KML or KMZ file into a project's pipe layer.
 * The file is read twice: a first pass collects shared line styles by id, and a second pass walks
 * Placemarks. In the second pass, LineString coordinates become nodes and segments, and Point
 * coordinates with logger schema data link an existing deployment to a segment end node. Existing
 * segments, nodes and deployments are loaded into maps first, so imported features update matching
 * records instead of duplicating them. New rows go through a RecordBatch that is closed when
 * parsing ends.
 */
package app.kml.importer;

import androidx.annotation.NonNull;

import app.db.repo.Database;
import app.db.repo.dao.PipeDao;
import app.db.repo.dao.SeriesDao;
import app.geo.model.GeoCoord;
import app.io.stream.ProgressInputStream;
import app.pipe.Node2;
import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;
import app.pipe.PipeSegment2;
import app.segment.AbstractSegment;
import app.segment.ImportableSegment;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDeployment;
import datetime.DateParseException;
import datetime.PackedDateTimeAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Imports features from a KML file
 */
public class KmlImporter<DT> extends JalvoRixBase {

    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(KmlImporter.class);

    /**
     * Each pattern must match the whole name, and the suffix is matched case-insensitively, so
     * "net.KmZ" counts as KMZ while "net.kml.bak" matches neither pattern.
     */
    static final Pattern KML_PATTERN = Pattern.compile(".*\\.[Kk][Mm][Ll]");
    static final Pattern KMZ_PATTERN = Pattern.compile(".*\\.[Kk][Mm][Zz]");

    // COORDINATE ORDER - comparator for sorting segments end points
    private static final Comparator<GeoCoord> COORD_ORDER = new Comparator<GeoCoord>() {
        @Override
        public int compare(GeoCoord o1, GeoCoord o2) {
            // Orders by latitude, then by longitude when latitudes are equal, which gives any two
            // end points one fixed order.
            int c = Double.compare(o1.getLat(), o2.getLat());
            if (c == 0){
                c = Double.compare(o1.getLon(), o2.getLon());
            }
            return c;
        }
    };

    /**
     * Opens a fresh stream on each call, so the file can be read a second time after the style
     * pass has used up the first stream.
     */
    private interface StreamSupplier {
        InputStream get() throws FileNotFoundException;
    }

    /**
     * Chosen once from the source name and used by readSource to decide whether to unzip before
     * parsing.
     */
    private final boolean isKmz;
    private final PipeDao<DT> segmentStore;
    /**
     * Supplies the project's existing deployments; see the constructor.
     */
    private final SeriesDao<?,?, DT,?> importContext;
    /**
     * Pipe layer record whose id is stamped on every segment this import creates.
     */
    private ImportableSegment importRecord;
    private PackedDateTimeAdapter<?, DT, ?> timeHelper;
    /**
     * One timestamp taken at construction and written to every segment this import touches.
     */
    private final DT imported;
    private final String importSource;
    private final FieldExtractor[] rules;
    private final Project2<?> deployment;
    /**
     * Existing project deployments keyed by device serial; one serial can have several
     * deployments, told apart later by deploy time.
     */
    private final Map<Integer, List<NodeDeployment<DT, ?>>> deploymentsBySerial = new HashMap<>();
    /**
     * Segments keyed by UUID, seeded from the store and updated as segments are built, so later
     * placemarks and logger points can find them.
     */
    private final Map<String, PipeSegment2<DT>> segmentsByUuid = new HashMap<>();
    /**
     * Segments keyed by their two end coordinates in COORD_ORDER, so a segment is found whichever
     * way round its line was drawn.
     */
    private final Map<List<GeoCoord>, PipeSegment2<DT>> segmentsByNodes = new HashMap<>();
    /**
     * Open XML elements with the innermost at index 0; listeners look at index 1, 2 and so on to
     * check the parent chain. It is shared by both passes and is empty again after each
     * well-formed document.
     */
    private final List<String> elementStack = new ArrayList<>();
    /**
     * Names of the enclosing folders, innermost first; an entry is pushed as "" when a Folder
     * opens and filled in when its name is read.
     */
    private final List<String> folderNames = new ArrayList<>();
    /**
     * Filled lazily on the first getOrCreateNode call, so the node query runs only when a file has
     * line coordinates.
     */
    private Map<GeoCoord, Node2> nodeMap;
    /**
     * Per-placemark state written by the parse listener and read by SegmentBuilder when
     * coordinates arrive. The style and data fields are reset at each Placemark start.
     */
    private String placemarkName;
    private String placemarkDescription;
    private Map<String, String> extendedData;
    private Map<String, Map<String, String>> schemaData;
    private Double lineWidth;
    private String lineColor;
    private Double lineOpacity;
    /**
     * Counts segments created or updated, and node lookups, for the summary log; nodeCount rises
     * on every lookup, not only when a node is new.
     */
    private int segmentCount;
    private int nodeCount;
    private int defaultDiameterCount = 0;
    private int defaultMaterialCount = 0;
    /**
     * Serials whose logger point matched no deployment, kept sorted and without duplicates.
     */
    private SortedSet<Integer> skippedSerials = new TreeSet<>();


    /**
     * Rejects any source whose name is not .kml or .kmz before touching the database. It then
     * creates or reuses the pipe layer for this source and indexes existing deployments by serial
     * and segments by UUID and by end points. All indexes must be ready before parsing, because
     * placemark handling only reads and extends them.
     */
    private KmlImporter(final Database<?,DT,?> database, final String importSource, final FieldExtractor[] rules, final Project2<?> deployment) {
        isKmz = KMZ_PATTERN.matcher(importSource).matches();
        if (!isKmz && !KML_PATTERN.matcher(importSource).matches()) {
            throw new JalvoRixException("importSource has unrecognized suffix - only accepting .kml and .kmz files: " + importSource);
        }
        this.segmentStore = database.getPipeDao();
        this.importContext = database.getSeriesDao();
        this.timeHelper = database.getDateTimeAdapter();
        this.imported = this.timeHelper.now();
        this.importSource = importSource;
        this.importRecord = segmentStore.getOrCreatePipeLayer(deployment.getId(), importSource, imported);
        this.rules = rules;
        this.deployment = deployment;
        // group existing deployments by serial
        final Integer projId = deployment.getId();
        for (final NodeDeployment<DT, ?> depl : importContext.findDeploymentsForProject(projId)) {
            final int serial = depl.getDevice().getSerialNo();
            List<NodeDeployment<DT, ?>> list = deploymentsBySerial.get(serial);
            if (list == null) {
                list = new ArrayList<>();
                deploymentsBySerial.put(serial, list);
            }
            list.add(depl);
        }
        // make index of existing project segments, both by UUID and by end point coordinates
        final List<? extends PipeSegment2<DT>> segments = segmentStore.getPipeSegmentsForProject(projId);
        for (final PipeSegment2<DT> seg : segments) {
            segmentsByUuid.put(seg.getUuid(), seg);
        }
        for (final PipeSegment2<DT> seg : segments) {
            segmentsByNodes.put(nodeKey(seg), seg);
        }
    }

    /**
     * Returns the two end coordinates sorted, giving a key that does not depend on direction: ends
     * (2, 5) and (1, 9) give [(1, 9), (2, 5)] in either argument order.
     */
    private List<GeoCoord> sortedCoords(@NonNull final Node2 first, @NonNull final Node2 second){
        final List<GeoCoord> ends = Arrays.asList(new GeoCoord[]{first.getCoord(), second.getCoord()});
        Collections.sort(ends, COORD_ORDER);
        return ends;
    }

    /**
     * Key under which an existing segment is stored in segmentsByNodes.
     */
    private List<GeoCoord> nodeKey(@NonNull final PipeSegment2<?> seg) {
        return sortedCoords(seg.getNode1(), seg.getNode2());
    }

    /**
     * Maps the 1-based "Node No" value from logger data to a segment end; any other number throws.
     */
    private static Node2 nodeAt(final PipeSegment2<?> segment, final int nodeNo) {
        switch (nodeNo) {
            case 1:
                return segment.getNode1();
            case 2:
                return segment.getNode2();
            default:
                throw new JalvoRixException("Invalid value for Node No: " + nodeNo);
        }
    }

    /**
     * Instantiates a KML/KMZ import transaction and executes an import from a file
     * @param database database into which the feature sets are imported
     * @param file the KML or KMZ file to import from
     * @param deployment deployment for linking imported features
     * @param progressListener receives the read progress of the file
     * @param rules description to follow while parsing KML - see {@link FieldExtractor} and subclasses
     * @return the {@link KmlImporter} that executed the import
     * @throws IOException if the file cannot be read
     */
    public static KmlImporter<?> fromFile(final Database<?, ?, ?> database,
                                          final File file,
                                          final Project2<?> deployment,
                                          final ProgressInputStream.ProgressListener progressListener,
                                          final FieldExtractor... rules) throws IOException {

        // The first stream feeds the style pass. The second, opened by the supplier, reports each
        // reading plus 10, so its progress continues after the first pass; the stream passed to
        // load is closed here even if the import throws.
        final InputStream initStream = new ProgressInputStream(file, progressListener, 10);
        try {
            return load(database, file.getName(), initStream, () -> new ProgressInputStream(file, (read) -> progressListener.onProgress(read + 10), 90), deployment, rules);
        } finally {
            initStream.close();
        }
    }


    /**
     * Instantiates a KML/KMZ import transaction and executes an import
     * @param database database into which the feature sets are imported
     * @param importSource - source identifier to be entered in created database records
     * @param initStream  input stream used for scanning document styles
     * @param streamSupplier supplies new copies of the input stream used for parsing features
     * @param deployment - deployment for linking imported features with the correct deployment
     * @param rules - description to follow while parsing KML
     * @throws IOException if reading fails
     */
    private static KmlImporter<?> load(final Database<?, ?, ?> database,
                                     final String importSource,
                                     final InputStream initStream,
                                     final StreamSupplier streamSupplier,
                                     final Project2<?> deployment,
                                     final FieldExtractor[] rules) throws IOException {

        // Construction validates the name and loads indexes before any XML is read. The one parser
        // is reused for both passes because walkXml calls setInput again, and
        // XmlPullParserException is rethrown as JalvoRixException.
        final KmlImporter<?> importer = new KmlImporter<>(database, importSource, rules, deployment);
        try {
            final XmlPullParser parser = android.util.Xml.newPullParser();
            // Read styles
            Map<String, StyleInfo> styles = importer.readStyles(parser, initStream);
            final InputStream contentStream = streamSupplier.get();
            try {
                importer.parseDocument(parser, contentStream, styles);
            } finally {
                contentStream.close();
            }
            return importer;
        } catch (XmlPullParserException e) {
            throw new JalvoRixException(e);
        }
    }

    /**
     * Returns the project node at this exact coordinate, or adds a new row to the batch and
     * remembers it. Repeated coordinates in one file therefore share one node, and two lines
     * meeting at a point get a common node.
     */
    private Node2 getOrCreateNode(final GeoCoord coord, final RecordBatch<?> batch) {
        nodeCount++;
        if (nodeMap == null) {
            nodeMap = new HashMap<>();
            final List<? extends Node2> nodes = segmentStore.getPipeNodesForProject(deployment.getId());
            for (final Node2 node : nodes) {
                nodeMap.put(node.getCoord(), node);
            }
        }
        Node2 node = nodeMap.get(coord);
        if (node == null) {
            node = batch.addRow(coord);
            nodeMap.put(coord, node);
        }
        return node;
    }

    private void attachDeployment(final Map<String, String> data, final RecordBatch<?> batch) {
        // Expects "Serial No", "Deploy Time" and "Node No" values in the logger schema data; a
        // missing or non-numeric serial or node number makes parsing throw.
        final int serial = Integer.parseInt(data.get("Serial No"));
        String dateStr = data.get("Deploy Time");
        // Only the text before the first '+' is parsed, so a trailing offset such as "+02:00" is
        // dropped before timeHelper.parse.
        if (dateStr.contains("+")) {
            dateStr = dateStr.split("\\+")[0];
        }
        DT time;
        try {
            time = timeHelper.parse(dateStr);
        } catch (DateParseException e) {
            log.error("Invalid date format in KML [{}] for ser# [{}]", dateStr, serial);
            throw new JalvoRixException("Invalid date format in KML [" + dateStr + "] for ser# [" + serial + "]");
        }

        // The deploy time is parsed and checked before this test, so a bad date throws even for
        // loggers not tied to any pipe.
        final String uuid = data.get("Pipe UUID");
        if (uuid == null) {
            // don't attach to pipe
            return;
        }
        final int nodeNo = Integer.parseInt(data.get("Node No"));
        final List<NodeDeployment<DT, ?>> deployments = deploymentsBySerial.get(serial);
        if (deployments != null) {
            for (final NodeDeployment<DT, ?> depl : deployments) {
                log.debug("Checking depl ID [{}] - lat [{}], long [{}]", depl.getId(), depl.getLat(), depl.getLon());
                // A deployment matches when its stored time is within 2 seconds of the file's time
                // in either direction: 1 second apart matches, 3 does not. Only the first match is
                // used, and after a match the method returns without recording the serial as
                // skipped.
                final long secs = Math.abs(timeHelper.secondsBetween(depl.getDeployTime(), time));
                // deployments logged more than 2 seconds apart are considered different
                if (secs > 2) {
                    log.debug("Depl ID [{}] is not within time range: depl time [{}] - time in KML [{}]", depl.getId(), depl.getDeployTime(), time);
                } else {
                    log.debug("Depl (ID [{}]) found for ser# [{}]. Attaching!", depl.getId(), serial);
                    final PipeSegment2<DT> segment = segmentsByUuid.get(uuid);
                    if (segment == null) {
                        log.warn("Failed to attach deployment with serial no [{}] to pipe segment with UUID [{}]: segment does not exist.", serial, uuid);
                    } else {
                        final Node2 dependentEndPoint = nodeAt(segment, nodeNo);
                        // The end node may be a row still queued in the batch from this file, so
                        // the batch is flushed before the store assigns it.
                        batch.flush();
                        segmentStore.assignPipeNode(dependentEndPoint, depl);
                    }
                    return;
                }
            }
        } else {
            log.debug("No depls for ser# [{}]", serial);
        }
        // Reached only when no deployment has this serial or none is within the time window.
        skippedSerials.add(serial);
    }

    /**
     * Turns a KML colour (aabbggrr hex) into a web "#rrggbb" string plus an opacity from 0 to 1.
     * For "7f00ff00", alpha 0x7f gives 127 / 255 ≈ 0.498, and the reversed bytes ff, 00 give
     * "#00ff00". Text that fails COLOR_PATTERN falls back to opacity 1.0 and "#0000ff" instead of
     * throwing.
     */
    private static class ColorParser {
        final String colorHex;
        final Double opacity;

        public ColorParser(final String text) {
            final String colorStr = text.toLowerCase();
            if (!KmlImporter.COLOR_PATTERN.matcher(colorStr).matches()) {
                log.error("Invalid color format ["+ colorStr +"] Expected: 'AABBGGRR'. Using 1 opacity and blue color");
                opacity = 1.0d;
                colorHex = "#0000ff";
            } else {
                opacity = Integer.parseInt(colorStr.substring(0, 2), 16) / 255.0d;
                colorHex = '#' + colorStr.substring(6, 8) + colorStr.substring(4, 6) + colorStr.substring(2, 4);
            }
        }
    }

    /**
     * Holds the values for one LineString: filled first from the rules, then overridden by the
     * segment schema data, then applied to each segment cut from the line. A new instance is made
     * for each coordinates element, so values never carry between placemarks.
     */
    private class SegmentBuilder {
        private PlacemarkContext context;
        private DT modified;
        private String uuid;
        private Double soundVelocity;
        private PipeMaterial material;
        private Double diameterMm;
        private Double length;
        private String modifiedBy;

        /**
         * Creates the segment with the current node pair, then fills defaults the segment gets
         * through applyProperties: material OTHER and diameter 0 when still unknown (counting
         * each), and a computed sound velocity. It also sets line width 3.0 on the shared
         * placemark field.
         */
        private PipeSegment2<DT> createSegment(final Node2 node1, final Node2 node2) {
            final PipeSegment2<DT> segment = segmentStore.buildPipeSegment(deployment, uuid, node1, node2, importRecord.getId());
            if (material == null) {
                defaultMaterialCount++;
                material = PipeMaterial.OTHER;
            }
            if (diameterMm == null) {
                defaultDiameterCount++;
                diameterMm = 0.0d;
            }
            if (soundVelocity == null) {
                soundVelocity = AbstractSegment.calcSoundVelocity(material, diameterMm, deployment.getSoundVelocity());
            }
            if (lineWidth == null) {
                lineWidth = 3.0;
            }
            return segment;
        }

        /**
         * Takes a value from the rule only when it is still null, so the first rule that yields a
         * value wins. The diameter comes from the rule's PipeDiameter, or else its first double in
         * mm, or else its second double read as inches. With inches, a size that maps to
         * DIAM_CUSTOM is converted directly, so 5.0 gives 5.0 × 25.4 = 127.0 mm; any other size
         * takes the standard diameter's mm value.
         */
        private void applyDefaults(final FieldExtractor rule) {
            if (material == null) {
                material = rule.getMaterial();
            }
            if (diameterMm == null) {
                final PipeDiameter diam = rule.getDiameter();
                if (diam == null) {
                    diameterMm = rule.getFirstDouble();
                    if (diameterMm == null) {
                        final Double diamIn = rule.getSecondDouble();
                        if (diamIn != null) {
                            final PipeDiameter standardDiam = PipeDiameter.fromDiameterInches(diamIn);
                            if (PipeDiameter.DIAM_CUSTOM == standardDiam) {
                                diameterMm = diamIn * 25.4;
                            } else {
                                diameterMm = standardDiam.getDiameterMm();
                            }
                        }
                    }
                } else {
                    diameterMm = diam.getDiameterMm();
                }
            }
        }

        /**
         * Reads the "#ZONESCAN_PIPE_SEGMENT" schema block, whose non-null values overwrite
         * anything the rules set. A Diameter of "110" is not an enum name, so it falls to
         * Double.valueOf and gives 110.0 mm. An unknown Material name or a bad number throws.
         */
        private void readSegmentData(){
            final Map<String, String> zsMeta = schemaData.get("#ZONESCAN_PIPE_SEGMENT");
            if (zsMeta != null) {
                uuid = zsMeta.get("UUID");
                String velStr = zsMeta.get("Sound Velocity");
                if (velStr != null) {
                    soundVelocity = Double.valueOf(velStr);
                }
                final String modStr = zsMeta.get("Modified");
                if (modStr != null) {
                    try {
                        modified = timeHelper.parse(modStr);
                    } catch (DateParseException e) {
                        throw new JalvoRixException("Unrecognized date format: " + modStr, e);
                    }
                }
                final String materialStr = zsMeta.get("Material");
                if (materialStr != null) {
                    material = PipeMaterial.valueOf(materialStr);
                }
                final String diamStr = zsMeta.get("Diameter");
                if (diamStr != null) {
                    try {
                        // either a standard diameter name or a plain number
                        diameterMm = PipeDiameter.valueOf(diamStr).getDiameterMm();
                    } catch (IllegalArgumentException e) {
                        diameterMm = Double.valueOf(diamStr);
                    }
                }
                final String lengthStr = zsMeta.get("Length");
                if (lengthStr != null) {
                    length = Double.valueOf(lengthStr);
                }
                modifiedBy = zsMeta.get("Modified by");
            }
        }

        /**
         * Copies only the values that are set, so an existing segment keeps its stored material,
         * diameter and other values when the file gives none. Import time and source are always
         * written.
         */
        private void applyProperties(final PipeSegment2<DT> segment){
            if (material != null) {
                segment.setMaterial(material);
            }
            if (diameterMm != null) {
                segment.setDiameterMm(diameterMm);
            }
            if (soundVelocity != null) {
                segment.setSoundVelocity(soundVelocity);
            }
            if (length != null) {
                segment.setPipeLength(length);
            }
            if (modified != null) {
                segment.setModified(modified);
            }
            if (modifiedBy != null) {
                segment.setModifiedBy(modifiedBy);
            }
            if (lineWidth != null) {
                segment.setLineWidth(lineWidth);
            }
            if (lineColor != null) {
                segment.setLineColor(lineColor);
            }
            if (lineOpacity != null) {
                segment.setLineOpacity(lineOpacity);
            }
            segment.setImported(imported);
            segment.setImportSource(importSource);
        }

        /**
         * Any rule that reports a match stops the whole placemark, so nothing is built for it.
         * Rules are tried in order until both diameter and material are known.
         */
        void build(final List<GeoCoord> coordList, final RecordBatch<DT> batch) {
            final String folderName = folderNames.isEmpty() ? "" : folderNames.get(0);
            context = new PlacemarkContext(folderName, placemarkName, placemarkDescription, extendedData, schemaData);
            for (final FieldExtractor rule : rules) {
                rule.extract(context);
                if (rule.isMatched()) {
                    return;
                }
                applyDefaults(rule);
                if ((diameterMm != null) && (material != null)) {
                    break;
                }
            }
            readSegmentData();
            Node2 node1 = null;
            // Each pair of consecutive distinct points becomes one segment, so n points give up to
            // n - 1 segments. A point equal to the previous one is skipped rather than making a
            // zero-length segment.
            for (final GeoCoord coord : coordList) {
                if (node1 == null) {
                    node1 = getOrCreateNode(coord, batch);
                    continue;
                }
                if (coord.equals(node1.getCoord())) {
                    continue;
                }
                final Node2 node2 = getOrCreateNode(coord, batch);
                final List<GeoCoord> ends = sortedCoords(node1, node2);
                PipeSegment2<DT> segment;
                // The schema UUID applies only to the first segment of the line, because uuid is
                // cleared after each segment; later pairs match by end points.
                if (uuid == null) {
                    // non-ZS kml has no UUID's - match by end point coordinates
                    segment = segmentsByNodes.get(ends);
                } else {
                    // ZS kml - match by UUID
                    segment = segmentsByUuid.get(uuid);
                }
                if (segment != null) {
                    final DT prevModified = segment.getModified();
                    if ((prevModified != null) && (modified != null)) {
                        // When the stored segment was modified after the file's record, the rest
                        // of this line is abandoned, not just this pair.
                        if (timeHelper.getArithmetic().isAfter(prevModified, modified)) {
                            // KML record is older - don't update segment
                            return;
                        }
                    }
                }
                segmentCount++;
                if (segment == null) {
                    segment = createSegment(node1, node2);
                    uuid = segment.getUuid();
                } else {
                    // A matched segment whose end nodes differ is re-pointed to the nodes found or
                    // created here, and those nodes are saved.
                    if (!node1.equals(segment.getNode1())) {
                        segment.setNode1(node1);
                        segmentStore.updatePipeNode(node1);
                    }
                    if (!node2.equals(segment.getNode2())) {
                        segment.setNode2(node2);
                        segmentStore.updatePipeNode(node2);
                    }
                }
                applyProperties(segment);
                batch.addItem(segment);
                // Both indexes are updated, so a later placemark or logger point in the same file
                // finds this segment.
                segmentsByUuid.put(uuid, segment);
                segmentsByNodes.put(ends, segment);
                uuid = null;
                node1 = node2;
            }

        }
    }

    /**
     * Line style read from a shared Style in the first pass, keyed by "#" plus its id to match
     * styleUrl text.
     */
    private static class StyleInfo {
        String colorHex;
        Double opacity;
        Double width;
    }

    /**
     * The batch is closed in finally, so queued rows are handled even when parsing throws. The log
     * then compares handled segments and node lookups with the batch's item and row counts.
     */
    private void parseDocument(final XmlPullParser parser,
                               final InputStream stream,
                               final Map<String, StyleInfo> styles) throws IOException, XmlPullParserException {
        final RecordBatch<DT> batch = new RecordBatch<>(segmentStore, deployment);
        try {
            parseKml(parser, stream, styles, batch);
        } finally {
            batch.close();
        }
        log.info("pipe segments imported {}, created {}; nodes imported {}, created {}, total in project {}", segmentCount, batch.getItemCount(), nodeCount, batch.getRowCount(), (nodeMap != null) ? nodeMap.size() : 0);
    }

    private void parseKml(final XmlPullParser parser,
                          final InputStream stream,
                          final Map<String, StyleInfo> styles,
                          final RecordBatch<DT> batch) throws IOException, XmlPullParserException {
        readSource(parser, stream, new TagListener() {
            private Map<String, String> schemaFields;
            private String dataName;

            // Index 0 is the width or color tag itself, so this holds only for a style written
            // directly inside a Placemark.
            private boolean inPlacemarkLineStyle() {
                return "LineStyle".equals(elementStack.get(1)) &&
                       "Style".equals(elementStack.get(2)) &&
                       "Placemark".equals(elementStack.get(3));
            }

            // Called for every text event, including whitespace between child tags, with the
            // innermost open tag as the name; each case uses the parent chain to ignore text from
            // unrelated places.
            @Override
            public void onText(final String tagName) {
                switch (tagName) {
                    case "SimpleData":
                        schemaFields.put(dataName, parser.getText());
                        break;
                    case "coordinates":
                        // The coordinates' direct parent decides the action: a line builds
                        // segments, and a point links a logger only when "#ZONESCAN_LOGGER" schema
                        // data was read earlier in the placemark.
                        switch (elementStack.get(1)) {
                            case "LineString":
                                new SegmentBuilder().build(parseCoordinates(parser.getText()), batch);
                                break;
                            case "Point":
                                final Map<String, String> data = schemaData.get("#ZONESCAN_LOGGER");
                                if (data != null) {
                                    attachDeployment(data, batch);
                                }
                                break;
                        }
                        break;
                    case "width":
                        if (inPlacemarkLineStyle()) {
                            lineWidth = Double.valueOf(parser.getText());
                        }
                        break;
                    case "color":
                        if (inPlacemarkLineStyle()) {
                            final ColorParser colorParser = new ColorParser(parser.getText());
                            lineColor = colorParser.colorHex;
                            lineOpacity = colorParser.opacity;
                        }
                        break;
                    case "styleUrl":
                        // Replaces all three line values with the shared style, including nulls
                        // the style lacks. An inline LineStyle later in the same placemark
                        // overrides it, because its handlers run afterwards.
                        if ("Placemark".equals(elementStack.get(1))) {
                            final String key = parser.getText();
                            final StyleInfo style = styles.get(key);
                            if (style != null) {
                                lineColor = style.colorHex;
                                lineOpacity = style.opacity;
                                lineWidth = style.width;
                            }
                        }
                        break;
                    case "value":
                        if ("Data".equals(elementStack.get(1)) && "ExtendedData".equals(elementStack.get(2))) {
                            if (extendedData == null) {
                                extendedData = new LinkedHashMap<>();
                            }
                            extendedData.put(dataName, parser.getText());
                        }
                        break;
                    case "name":
                        switch (elementStack.get(1)) {
                            case "Placemark":
                                placemarkName = parser.getText();
                                break;
                            case "Folder":
                                // Fills the entry pushed when this folder opened, so
                                // SegmentBuilder sees the innermost folder's name.
                                folderNames.set(0, parser.getText());
                                break;
                            default:
                                break;
                        }
                        break;
                    case "description":
                        if ("Placemark".equals(elementStack.get(1))) {
                            placemarkDescription = parser.getText();
                        }
                        break;
                    default:
                }
            }

            // A Placemark start clears the data and line style of the previous placemark, while
            // its name and description stay until overwritten. SchemaData registers a fresh field
            // map under its schemaUrl, which SimpleData text then fills using the name attribute
            // taken here.
            @Override
            public void onStart(final String tagName) {
                switch (tagName) {
                    case "Placemark":
                        extendedData = null;
                        schemaData = new LinkedHashMap<>();
                        lineWidth = null;
                        lineColor = null;
                        lineOpacity = null;
                        break;
                    case "Folder":
                        folderNames.add(0, "");
                        break;
                    case "SchemaData":
                        schemaFields = new LinkedHashMap<>();
                        final String url = parser.getAttributeValue(null, "schemaUrl");
                        schemaData.put(url, schemaFields);
                        break;
                    case "SimpleData":
                    case "Data":
                        dataName = parser.getAttributeValue(null, "name");
                        break;
                    default:
                }
            }

            // Pops the folder name pushed in onStart, keeping folderNames aligned with the open
            // Folder elements.
            @Override
            public void onEnd(final String tagName) {
                switch (tagName){
                    case "Folder":
                        folderNames.remove(0);
                        break;
                    default:
                }
            }
        });
    }


    /**
     * In a KMZ, entries are scanned in order and only the first one ending in .kml is parsed; the
     * loop stops after it. It throws when the archive holds no KML entry.
     */
    private void readSource(final XmlPullParser parser,
                            final InputStream stream,
                            final TagListener tagListener) throws IOException, XmlPullParserException {
        if (isKmz) {
            final ZipInputStream zipStream = new ZipInputStream(stream);
            boolean read = false;
            do {
                final ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (KML_PATTERN.matcher(entry.getName()).matches()) {
                    read = true;
                    walkXml(parser, zipStream, tagListener);
                }
                zipStream.closeEntry();
            } while (!read);
            if (!read) {
                throw new JalvoRixException("No KML file found in KMZ file");
            }
            zipStream.close();
        } else {
            walkXml(parser, stream, tagListener);
        }
    }


    /**
     * Collects LineStyles of Style elements whose direct parent is Document or Folder, keyed by
     * "#id", so the second pass can resolve styleUrl references wherever the style is defined.
     * Styles inside a Placemark are left to the content pass.
     */
    private Map<String, StyleInfo> readStyles(final XmlPullParser parser,
                                              final InputStream stream) throws IOException, XmlPullParserException {
        final Map<String, StyleInfo> styles = new HashMap<>();
        readSource(parser, stream, new TagListener() {
            String styleId;
            StyleInfo current;

            @Override
            public void onStart(final String tagName) {
                switch (tagName) {
                    case "Style":
                        switch (elementStack.get(1)) {
                            case "Document":
                            case "Folder":
                                styleId = '#' + parser.getAttributeValue(null, "id");
                                break;
                            default:
                        }
                        break;
                    case "LineStyle":
                        if (styleId != null) {
                            current = new StyleInfo();
                            styles.put(styleId, current);
                        }
                        break;
                    default:
                }
            }

            @Override
            public void onText(final String tagName) {
                switch (tagName) {
                    case "width":
                        if (current != null) {
                            current.width = Double.valueOf(parser.getText());
                        }
                        break;
                    case "color":
                        if (current != null) {
                            final ColorParser colorParser = new ColorParser(parser.getText());
                            current.colorHex = colorParser.colorHex;
                            current.opacity = colorParser.opacity;
                        }
                        break;
                    default:
                }
            }

            // END_TAG handling pops the stack before calling onEnd, so index 0 here is already the
            // parent, while onStart sees the parent at index 1.
            @Override
            public void onEnd(final String tagName) {
                    switch (tagName) {
                    case "Style":
                        switch (elementStack.get(0)) {
                            case "Document":
                            case "Folder":
                                styleId = null;
                                break;
                            default:
                        }
                        break;
                    case "LineStyle":
                        if (styleId != null) {
                            current = null;
                        }
                        break;
                    default:
                }
            }
        });
        return styles;
    }

    /**
     * Pushes each start tag before notifying, and pops before notifying on end tags; listeners
     * rely on this order to read the element stack. The input encoding is left to the parser to
     * detect.
     */
    private void walkXml(final XmlPullParser parser,
                         final InputStream stream,
                         final TagListener tagListener) throws IOException, XmlPullParserException {
        parser.setInput(stream, parser.getInputEncoding());
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String startTagName = parser.getName();
                    elementStack.add(0, startTagName);
                    tagListener.onStart(startTagName);
                    break;
                case XmlPullParser.TEXT:
                    tagListener.onText(elementStack.get(0));
                    break;
                case XmlPullParser.END_TAG:
                    final String endTagName = parser.getName();
                    elementStack.remove(0);
                    tagListener.onEnd(endTagName);
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Callbacks for the three pull events walkXml reports; each pass supplies its own
     * implementation.
     */
    private interface TagListener {
        void onStart(final String tagName);
        void onText(final String tagName);
        void onEnd(final String tagName);
    }

    /**
     * KML lists points as "lon,lat[,alt]" separated by whitespace; altitude is ignored and the
     * order is swapped into GeoCoord(lat, lon). For "10.5,59.9,0  10.6,59.8" the empty piece
     * between the two spaces is skipped, giving (59.9, 10.5) and (59.8, 10.6).
     */
    private List<GeoCoord> parseCoordinates(final String str) {
        final List<GeoCoord> coords = new ArrayList<>();
        for (final String coordStr : str.trim().split("\\s")) {
            if (!coordStr.isEmpty()) {
                final String[] coordVals = coordStr.split(",");
                final double lon = Double.parseDouble(coordVals[0]);
                final double lat = Double.parseDouble(coordVals[1]);
                coords.add(new GeoCoord(lat, lon));
            }
        }
        return coords;
    }

}
