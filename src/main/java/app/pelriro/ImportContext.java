/*
 * Holds the state built up while chunks are imported, plus the import's environment: the database,
 * its date-time adapter and the logger passed to the constructor. Chunk records and derived
 * deployment, device and measurement objects are stored through setters, and the getters read them
 * back. Many chunk getters fall back to the IT chunk when their own chunk is absent, and throw
 * IllegalStateException when neither is set. Other getters return zero, null or a 1970-01-01 time
 * instead. extendMeasurementRange gathers the earliest and latest measurement start times, which
 * getMeasurementRange returns as one interval.
 */
package app.pelriro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chunk.pipeline.ImportCounters;
import app.db.repo.Database;
import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.LoggerInfo;
import app.protocol.records.PlaceholderRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.SoundSettings;
import app.protocol.records.TimedValueRecord;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import app.sound2.DeviceType;
import app.sensor.deployment.Area2;
import datetime.DateTimeInterval;
import datetime.PackedDateTimeAdapter;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.VersionedMeasurement;
import measurement.signal.Measurement2;

import java.util.Map;

/**
 * State collected from the imported chunks, together with the environment
 * of the import.
 */
public class ImportContext<DA, DT, TI> extends ImportCounters {

	// region data members

	//
	// Content of chunks
	//

	private AlphaStatusRecord<DT, TI> ouChunk;
	/**
	 * Stays null until setFtChunk is called, so getFtValue returns null rather than failing.
	 */
	@Nullable
	private RepeaterHeaderRecord<DT, TI> ftChunk;
	@Nullable
	private LoggerInfo<DT, TI> lhChunk;
	/**
	 * Read by getLdSpan, getLdCode and getLdTime, which use the IT chunk when this is null.
	 */
	private TimedValueRecord<DT, TI> ldChunk;
	@Nullable
	private PlaceholderRecord<DT, TI> luChunk;
	@Nullable
	private SoundSettings<DT, TI> lsChunk;
	// IT chunk, used as a fallback when the LH, LD, LS or OU chunk is missing
	@Nullable
	private CellInfoChunk<DT, TI> itChunk;

	private NodeDeployment<DT, TI> auxInfo;
	private NodeDevice<DT, TI> secondaryInfo;

	private Deployment<?, DT> cellRef;

	private Measurement2<DT, TI> nrInfo;

	// Main data members

	private Project2<DT> project;
	private Area2 area;
	private LoggerDevice<DT> scanReport;
	private VersionedMeasurement<DT, TI> primaryInfo;
	private RepeaterDeployment2<DT, TI> extraInfo;
	private Map<DT, Integer> keyMap;
	@NonNull
	private final PackedDateTimeAdapter<DA, DT, TI> dataFactory;
	private final PelriRoLogger<DT, TI> resolver;
	private LoggerDeployment2<DT> tertiaryInfo;
	private Map<DT, Integer> frequencyMap;
	private Database<DA, DT, TI> source;
	/**
	 * Read once from the adapter at construction and never reassigned in this class.
	 */
	@NonNull
	private DT defaultDate;

	// endregion

	ImportContext(Database<DA, DT, TI> source, PelriRoLogger<DT, TI> resolver) {
		// The constructor calls source.getDateTimeAdapter() right away, so source must not be
		// null. dataFactory must be assigned before defaultDate is read from it.
		this.source = source;
		this.resolver = resolver;
		this.dataFactory = source.getDateTimeAdapter();
		defaultDate = dataFactory.getDefaultDate();
	}

	/**
	 * Unlike getLhSpan, there is no IT fallback and no exception; without an LH chunk the tag is
	 * simply null.
	 */
	public TI getLhTag() {
		if (lhChunk == null) return null;
		return lhChunk.endTag;
	}

	/**
	 * With an LH chunk this returns its checksum. With only an IT chunk it returns null, and with
	 * neither it throws.
	 */
	public Integer getLhSpan() {
		if (lhChunk != null)
			return lhChunk.checksum;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LH or IT chunk in ImportContext");
		return null;
	}

	/**
	 * The return type is int, so with only an IT chunk the result is that chunk's refIndex.
	 */
	public int getLdSpan() {
		if (ldChunk != null)
			return ldChunk.flags;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LD or IT chunk in ImportContext");
		return itChunk.refIndex;
	}

	public int getLhDuration() {
		if (lhChunk != null)
			return lhChunk.loggerNumber;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LH or IT chunk in ImportContext");
		return itChunk.headerSize;
	}

	public DT getLhTime() {
		if (lhChunk == null) return null;
		return lhChunk.channelRef;
	}

	public int getLhCode() {
		if (lhChunk != null)
			return lhChunk.timeValue;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LH or IT chunk in ImportContext");
		return itChunk.cellType;
	}

	/**
	 * Both stay null until extendMeasurementRange is called for the first time.
	 */
	private DT firstMeasStartTime;
	private DT lastMeasStartTime;

	@Nullable
	public DateTimeInterval<DT> getMeasurementRange() {
		// Returns null until some time has been added. The first extendMeasurementRange call sets
		// both bounds at once, so after that call an interval is always returned.
		return (firstMeasStartTime == null || lastMeasStartTime == null) ?
				null : new DateTimeInterval<>(firstMeasStartTime, lastMeasStartTime);
	}

	public Measurement2<DT, TI> getNrInfo() {
		return nrInfo;
	}

	public double getLsValue() {
		// Has no IT fallback: a missing LS chunk gives 0.
		return lsChunk != null ? lsChunk.soundDuration : 0;
	}

	@Nullable public CellInfoChunk<DT, TI> getItChunk() {
		return itChunk;
	}

	public AlphaStatusRecord<DT, TI> getOuChunk() {
		return ouChunk;
	}

	public DT getLsStartTime() {
		// When the LS chunk or its channelA is null, a new 1970-01-01 00:00:00 value is built by
		// the adapter on each call. The three getters below use the same fallback.
		return (lsChunk != null && lsChunk.channelA != null) ? lsChunk.channelA :
				dataFactory.fromComponents(1970, 1, 1, 0, 0, 0);
	}

	public DT getLsEndTime() {
		return (lsChunk != null && lsChunk.channelB != null) ? lsChunk.channelB :
				dataFactory.fromComponents(1970, 1, 1, 0, 0, 0);
	}

	public int getLsCode() {
		return lsChunk != null ? lsChunk.sampleMode : 0;
	}

	public Project2<DT> getProject() {
		return project;
	}

	/**
	 * Fails fast with a NullPointerException named "project" when setProject has not been called
	 * or was given null.
	 */
	@NonNull
	public Project2<DT> getProjectOrThrow() {
		if (project == null)
			throw new NullPointerException("project");
		return project;
	}

	public DT getLsFirstTime() {
		return (lsChunk != null && lsChunk.channelC != null) ? lsChunk.channelC :
				dataFactory.fromComponents(1970, 1, 1, 0, 0, 0);
	}

	public DT getLsLastTime() {
		return (lsChunk != null && lsChunk.channelD != null) ? lsChunk.channelD :
				dataFactory.fromComponents(1970, 1, 1, 0, 0, 0);
	}

	public int getLsFlag() {
		return lsChunk != null ? lsChunk.interval : 0;
	}

	public VersionedMeasurement<DT, TI> getPrimaryInfo() {
		return primaryInfo;
	}

	public RepeaterDeployment2<DT, TI> getExtraInfo() {
		return extraInfo;
	}

	public Map<DT, Integer> getKeyMap() {
		return keyMap;
	}

	public Integer getFtValue() {
		return ftChunk == null ? null : ftChunk.optionalLevel;
	}

	/**
	 * With no LS chunk this falls back to the IT chunk's ratio.
	 */
	public double getLsDouble() {
		if (lsChunk != null)
			return lsChunk.scale;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LS or IT chunk in ImportContext");
		return itChunk.ratio;
	}

	public int getLsSoundEnabled() {
		return lsChunk != null ? lsChunk.soundEnabled : 0;
	}

	public int getLsUnitCode() {
		if (lsChunk != null)
			return lsChunk.unitCode;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LS or IT chunk in ImportContext");
		return itChunk.specificValue;
	}

	public DT getOuTime() {
		if (ouChunk != null)
			return ouChunk.time;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either OU or IT chunk in ImportContext");
		// When only the IT chunk is present this returns null instead of throwing, so callers must
		// still handle null.
		return null;
	}

	public int getOuCount() {
		if (ouChunk != null)
			return ouChunk.productCode;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either OU or IT chunk in ImportContext");
		return itChunk.headerSize;
	}

	/**
	 * Maps the OU chunk's deviceType code through DeviceType.fromCode. With only an IT chunk the
	 * result is always DeviceType.NBIOT.
	 */
	public DeviceType getOuRat() {
		if (ouChunk != null)
			return DeviceType.fromCode(ouChunk.deviceType);
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either OU or IT chunk in ImportContext");
		return DeviceType.NBIOT;
	}

	public String getOuString() {
		if (ouChunk != null)
			return ouChunk.label;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either OU or IT chunk in ImportContext");
		// As with getOuTime, an IT-only import gives a null label.
		return null;
	}

	public Database<DA, DT, TI> getSource() {
		return source;
	}

	@Nullable
	public LoggerDevice<DT> getScanReport() {
		return scanReport;
	}

	public void setScanReport(LoggerDevice<DT> scanReport) {
		this.scanReport = scanReport;
	}

	public LoggerDeployment2<DT> getTertiaryInfo() {
		return tertiaryInfo;
	}

	public void setTertiaryInfo(LoggerDeployment2<DT> tertiaryInfo) {
		this.tertiaryInfo = tertiaryInfo;
	}

	public Map<DT, Integer> getFrequencyMap() {
		return frequencyMap;
	}

	public void setFrequencyMap(Map<DT, Integer> frequencyMap) {
		this.frequencyMap = frequencyMap;
	}

	@Nullable
	public Area2 getArea() {
		return area;
	}

	public void setArea(Area2 area) {
		this.area = area;
	}

	@NonNull
	public Area2 getAreaOrThrow() {
		if (this.area == null)
			throw new IllegalStateException("ImportContext.setArea has not been called or has been called with null parameter");
		return this.area;
	}

	public void setCellRef(Deployment<?, DT> cellRef) {
		this.cellRef = cellRef;
	}

	@NonNull
	public PackedDateTimeAdapter<DA, DT, TI> getDataFactory() {
		return dataFactory;
	}

	public void setSecondaryInfo(NodeDevice<DT, TI> secondaryInfo) {
		this.secondaryInfo = secondaryInfo;
	}

	public PelriRoLogger<DT, TI> getResolver() {
		return resolver;
	}

	public void setLdChunk(TimedValueRecord<DT, TI> ldChunk) {
		this.ldChunk = ldChunk;
	}

	@NonNull public DT getDefaultDate() {
		return defaultDate;
	}

	public void setAuxInfo(NodeDeployment<DT, TI> auxInfo) {
		this.auxInfo = auxInfo;
	}

	public void setLuChunk(@Nullable PlaceholderRecord<DT, TI> luChunk) {
		this.luChunk = luChunk;
	}

	public Deployment<?, DT> getCellRef() {
		return cellRef;
	}

	public void setLhChunk(LoggerInfo<DT, TI> lhChunk) {
		this.lhChunk = lhChunk;
	}

	public NodeDevice<DT, TI> getSecondaryInfo() {
		return secondaryInfo;
	}

	public NodeDeployment<DT, TI> getAuxInfo() {
		return auxInfo;
	}

	public void setLsChunk(@Nullable SoundSettings<DT, TI> lsChunk) {
		this.lsChunk = lsChunk;
	}

	@Nullable
	public PlaceholderRecord<DT, TI> getLuChunk() {
		return luChunk;
	}

	public void setNrInfo(Measurement2<DT, TI> nrInfo) {
		this.nrInfo = nrInfo;
	}

	public double getLhLatitude() {
		// Latitude, longitude and elevation return 0 when there is no LH chunk; they have no IT
		// fallback.
		return lhChunk == null ? 0.0 : lhChunk.latitude;
	}

	public void setItChunk(@Nullable CellInfoChunk<DT, TI> itChunk) {
		this.itChunk = itChunk;
	}

	public double getLhLongitude() {
		return lhChunk == null ? 0.0 : lhChunk.longitude;
	}

	public void setOuChunk(AlphaStatusRecord<DT, TI> ouChunk) {
		this.ouChunk = ouChunk;
	}

	public int getLhElevation() {
		return lhChunk == null ? 0 : lhChunk.elevation;
	}

	public void setProject(Project2<DT> project) {
		this.project = project;
	}

	@Override
	public String toString() {
		// Prints only the measurement range bounds and the ImportCounters text, not the chunk
		// contents.
		return "ImportContext [firstMeasStartTime=" + firstMeasStartTime + ", lastMeasStartTime="
				+ lastMeasStartTime + ", toString()=" + super.toString() + "]";
	}

	public String getLhName() {
		return lhChunk == null ? null : lhChunk.name;
	}

	public void setPrimaryInfo(VersionedMeasurement<DT, TI> primaryInfo) {
		this.primaryInfo = primaryInfo;
	}

	/**
	 * With only an IT chunk, firmwareMajor is converted to the result with an int cast; with
	 * neither chunk this throws.
	 */
	public Integer getLhFlags() {
		if (lhChunk != null)
			return lhChunk.flags;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LH or IT chunk in ImportContext");
		return (int) itChunk.firmwareMajor;
	}

	public void setExtraInfo(RepeaterDeployment2<DT, TI> extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * With only an IT chunk this falls back to that chunk's dlFrequency.
	 */
	public int getLdCode() {
		if (ldChunk != null)
			return ldChunk.code;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LD or IT chunk in ImportContext");
		return itChunk.dlFrequency;
	}

	public void setFtChunk(RepeaterHeaderRecord<DT, TI> ftChunk) {
		this.ftChunk = ftChunk;
	}

	@Nullable
	public DT getLdTime() {
		if (ldChunk != null)
			return ldChunk.source;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LD or IT chunk in ImportContext");
		return itChunk.cellInfoData;
	}

	public void setKeyMap(Map<DT, Integer> map) {
		keyMap = map;
	}

	public Integer getLhTemperature() {
		// Like getLhFlags, but uses the IT chunk's firmwareMinor with an int cast.
		if (lhChunk != null)
			return lhChunk.counter;
		if (itChunk == null)
			throw new IllegalStateException("Internal error: expected either LH or IT chunk in ImportContext");
		return (int) itChunk.firmwareMinor;
	}

	/**
	 * Widens the range of measurement start times so that it includes the given time.
	 */
	public void extendMeasurementRange(@NonNull DT time) {
		// Adding the times 10:00, 09:00 and then 11:00 works like this. The first call sets both
		// bounds to 10:00. The second moves only first to 09:00. The third moves only last to
		// 11:00. A time equal to a bound is neither before nor after it, so nothing changes.
		if (firstMeasStartTime == null ||
				dataFactory.getArithmetic().isBefore(time, firstMeasStartTime))
			firstMeasStartTime = time;
		if (lastMeasStartTime == null ||
				dataFactory.getArithmetic().isAfter(time, lastMeasStartTime))
			lastMeasStartTime = time;
	}

	/**
	 * Returns null when no LH chunk was set; there is no IT fallback.
	 */
	public TI getLhStartTag() {
		return lhChunk == null ? null : lhChunk.startTag;
	}
}
