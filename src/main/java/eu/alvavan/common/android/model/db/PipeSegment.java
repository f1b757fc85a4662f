/*
 * Maps one pipe segment of a project's network to an ORMLite table row. The row links two PipeNode
 * rows, a project and an optional layer, and stores material, diameter, length, drawing style,
 * sound velocity and a UUID split into two longs. The diameter is held twice, as a PipeDiameter
 * enum and as a millimetre number, and the setters keep the two consistent. Width, opacity and
 * sound velocity treat 0 as unset and store a value on first read. Node lookups, geometry,
 * attenuation and formatting are passed to PipeSegmentKt with the segment itself as argument.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import app.units.UnitSystem;
import app.pipe.Node2;
import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;
import app.pipe.PipeSegment2;
import app.pipe.PipeSegmentKt;
import app.geo.model.GeoCoord;
import app.segment.AbstractSegment;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable
public class PipeSegment extends AbstractSegment<Date> {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * foreignAutoRefresh makes ORMLite load the referenced PipeNode whenever the segment is read;
     * with the cascade clause, deleting either node row deletes this segment row too.
     */
    @DatabaseField(columnDefinition = "integer references pipeNode(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    private PipeNode node1;
    @DatabaseField(columnDefinition = "integer references pipeNode(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    private PipeNode node2;
    /**
     * Every segment must belong to a project, and deleting the project row deletes its segments.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references project(id) on delete cascade", foreign = true)
    private Project project;

    @DatabaseField(canBeNull = false, defaultValue = "CAST_IRON")
    private PipeMaterial material;
    @DatabaseField(canBeNull = false, defaultValue = "DIAM_100")
    private PipeDiameter diameter;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    private double pipeLength;

    @DatabaseField(canBeNull = false, defaultValue = "#7080d0")
    private String lineColor;
    @DatabaseField(canBeNull = false, defaultValue = "2")
    private double lineWidth;
    @DatabaseField(canBeNull = false, defaultValue = "0.7")
    private double lineOpacity;

    /**
     * Deleting a layer keeps the segment and only clears this reference.
     */
    @DatabaseField(columnDefinition = "integer references pipeLayer(id) on delete set null", foreign = true)
    private PipeLayer pipeLayer;

    /**
     * ORMLite fills this from the LoggerConnectionEntry rows that point at this segment; it has no
     * column of its own.
     */
    @ForeignCollectionField
    private ForeignCollection<LoggerConnectionEntry> loggerConnectionEntries;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date imported;

    @DatabaseField
    private String importSource;

    @DatabaseField(canBeNull = false, defaultValue = "0")
    private double soundVelocity;
    @DatabaseField
    private String modifiedBy;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date modified;

    /**
     * Millimetre value that getDiameterMm returns only when diameter is DIAM_CUSTOM; for standard
     * sizes it mirrors the enum's value.
     */
    @DatabaseField(defaultValue = "0")
    private double diameter_mm;

    /**
     * Both UUID halves share one index name, so ORMLite builds a single two-column index over
     * them.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0", indexName = "idx_pipe_segment_uuid")
    private long uuidLsb;
    @DatabaseField(canBeNull = false, defaultValue = "0", indexName = "idx_pipe_segment_uuid")
    private long uuidMsb;

    @Override
    public String getUuid(){
        // Rebuilds the UUID from the stored halves, most significant first as the UUID constructor
        // expects.
        return new UUID(uuidMsb, uuidLsb).toString();
    }

    public void setUuid(String uuidString) {
        // A malformed string makes UUID.fromString throw before either half is assigned, so the
        // stored UUID stays unchanged.
        UUID uuid = UUID.fromString(uuidString);
        uuidLsb = uuid.getLeastSignificantBits();
        uuidMsb = uuid.getMostSignificantBits();
    }

    public boolean isUuidSet(){
        // Counts as set only when both halves are non-zero.
        return uuidLsb != 0 && uuidMsb != 0;
    }

    public PipeSegment(){
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    @Override
    public String getModifiedBy() {
        return modifiedBy;
    }

    @Override
    public void setModifiedBy(String user) {
        this.modifiedBy = user;
    }

    @Override
    public Date getModified() {
        return modified;
    }

    @Override
    public void setModified(Date modificationDate) {
        this.modified = modificationDate;
    }

    @Override
    public PipeNode getNode1() {
        return node1;
    }

    public void setNode1(PipeNode node) {
        this.node1 = node;
    }

    @Override
    public void setNode1(Node2 node) {
        // A Node2 that is not a PipeNode fails here with ClassCastException.
        this.node1 = (PipeNode) node;
    }

    @Override
    public PipeNode getNode2() {
        return node2;
    }

    public void setNode2(PipeNode node) {
        this.node2 = node;
    }

    @Override
    public void setNode2(Node2 node){
        this.node2 = (PipeNode) node;
    }

    @Override
    public PipeMaterial getMaterial() {
        return material;
    }

    @Override
    public void setMaterial(PipeMaterial pipeMaterial) {
        this.material = pipeMaterial;
    }

    /**
     * The custom diameter is just the millimetre diameter; going through setDiameterMm also
     * reselects the enum.
     */
    public void setOtherDiameter(double otherDiameter) {
        setDiameterMm(otherDiameter);
    }

    public double getOtherDiameter() {
        return getDiameterMm();
    }

    @Override
    public PipeDiameter getDiameter() {
        return diameter;
    }

    @Override
    public void setDiameter(PipeDiameter diameter) {
        // Custom sizes need their own millimetre number, which only setDiameterMm stores, so the
        // enum alone is refused here.
        if (PipeDiameter.DIAM_CUSTOM == diameter) {
            throw new IllegalArgumentException("Don't call setDiameter(DIAM_CUSTOM) - Call setOtherDiameter instead");
        }
        this.diameter = diameter;
        // Copies the enum's millimetre value so the column matches the chosen standard size.
        this.diameter_mm = diameter.getDiameterMm();
    }

    @Override
    public double getDiameterMm() {
        // With DIAM_100 the enum's value is returned whatever diameter_mm holds; only with
        // DIAM_CUSTOM is the stored number used.
        return diameter != PipeDiameter.DIAM_CUSTOM ? diameter.getDiameterMm() : diameter_mm;
    }

    @Override
    public void setDiameterMm(double diameterMm) {
        // The enum is picked from the number by PipeDiameter.fromDiameterMm, and the number is
        // kept as given, so whenever that lookup yields DIAM_CUSTOM getDiameterMm still returns
        // this exact value.
        this.diameter = PipeDiameter.fromDiameterMm(diameterMm);
        this.diameter_mm = diameterMm;
    }

    @Override
    public double getPipeLength() {
        return pipeLength;
    }

    @Override
    public void setPipeLength(double pipeLength) {
        this.pipeLength = pipeLength;
    }

    @Override
    @NonNull
    public String getLineColor() {
        return lineColor;
    }

    @Override
    public void setLineColor(@NonNull String lineColor) {
        this.lineColor = lineColor;
    }

    @Override
    public double getLineWidth() {
        // an unset width falls back to the column default and is kept
        if (lineWidth == 0) {
            // Because 0 means unset, setLineWidth(0) reads back as 2.
            lineWidth = 2d;
        }
        return lineWidth;
    }

    @Override
    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public double getLineOpacity() {
        // an unset opacity falls back to the column default and is kept
        if (lineOpacity == 0) {
            // Because 0 means unset, setLineOpacity(0) reads back as 0.7.
            lineOpacity = 0.7;
        }
        return lineOpacity;
    }

    @Override
    public void setLineOpacity(double lineOpacity) {
        this.lineOpacity = lineOpacity;
    }

    public PipeLayer getPipeLayer() {
        return pipeLayer;
    }

    public void setPipeLayer(PipeLayer pipeLayer) {
        this.pipeLayer = pipeLayer;
    }

    public Date getImported() {
        return null;
    }

    @Override
    public void setImported(Date imported) {
    }

    public String getImportSource() {
        return null;
    }

    @Override
    public void setImportSource(String importSource) {
    }

    @Override
    public double getSoundVelocity() {
        // derive the velocity from material and diameter when none is stored, and keep it
        if (soundVelocity == 0) {
            // Computed once from the material and diameter at the time of the first read; later
            // changes to either leave the stored velocity as it is until it is set back to 0.
            soundVelocity = calcSoundVelocity(getMaterial(), getDiameterMm());
        }
        return soundVelocity;
    }

    @Override
    public void setSoundVelocity(double soundVelocity) {
        this.soundVelocity = soundVelocity;
    }

    @NonNull
    public List<? extends Node2> getNodes() {
        // The node list and the node queries below are worked out by PipeSegmentKt from node1 and
        // node2 of this segment.
        return PipeSegmentKt.getNodes(this);
    }

    public void replaceNode(Node2 oldNode, Node2 newNode) {
        PipeSegmentKt.replaceNode(this, oldNode, newNode);
    }

    public Node2 getOtherNode(Node2 node) {
        return PipeSegmentKt.getOtherNode(this, node);
    }

    @Override
    @NonNull
    public List<Integer> getNodeIds() {
        return PipeSegmentKt.getNodeIds(this);
    }

    @Override
    public Integer getOtherNodeId(Integer nodeId) {
        return PipeSegmentKt.getOtherNodeId(this, nodeId);
    }

    @Override
    public Node2 getOtherNode(final @NonNull Integer nodeId) {
        // Looks up the opposite node by id, unlike getOtherNode(Node2), which takes the node
        // object.
        return PipeSegmentKt.getOtherNodeFor(this, nodeId);
    }

    public GeoCoord getOtherCoord(GeoCoord nodeCoord) {
        return PipeSegmentKt.getOppositeCoord(this, nodeCoord);
    }

    @Override
    public PipeSegment2 getSegmentAtNodeId(Integer id) {
        // After PipeSegmentKt.checkNodeId has run on the id, the segment returns itself rather
        // than looking up another segment.
        PipeSegmentKt.checkNodeId(this, id);
        return this;
    }

    public void copyPropertiesTo(PipeSegment2<?> o) {
        PipeSegmentKt.copyProperties(this, o);
    }

    @Override
    public double getAttenuationDb() {
        return PipeSegmentKt.getAttenuation(this);
    }

    public void updateModified(String currentUser, Object pipeDbInstance) {
        // The database instance is passed on untyped; the user name and modification handling come
        // from PipeSegmentKt.
        PipeSegmentKt.markModified(this, currentUser, pipeDbInstance);
    }

    public void updatePipeLengthFromCoords() {
        // Unlike setPipeLength, the length here is worked out by PipeSegmentKt from this segment.
        PipeSegmentKt.updatePipeLength(this);
    }

    @Override
    public double getDiameterForMeasurementSystem(UnitSystem system) {
        // Conversion of getDiameterMm into the requested unit system is done by PipeSegmentKt.
        return PipeSegmentKt.getDiameterInSystem(this, system);
    }

    @NonNull
    public String getDiameterWithUnit(@NonNull UnitSystem system) {
        return PipeSegmentKt.formatDiameter(this, system);
    }
}
