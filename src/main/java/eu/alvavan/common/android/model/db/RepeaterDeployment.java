/*
 * Maps one repeater deployment to an ORMLite table row, with the deploy, collect and last-data
 * dates stored as date strings and the position stored as two double columns. Foreign fields link
 * it to an area, a repeater and an optional alpha deployment, and ORMLite auto-refreshes them on
 * query. The picture is read back from RepeaterPicture rows that point here. Setters that take
 * interface types cast them to the concrete database classes, so any other implementation throws
 * ClassCastException. The read-operate times are not stored but derived on each read through
 * RepeaterMeasurementKt.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;
import app.device.StorageSlot;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceKt;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.RepeaterMeasurementKt;
import measurement.repeater.VersionedMeasurement;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;

/**
 * This class defines the table <tt>repeaterdeployment</tt>.
 */
public class RepeaterDeployment implements RepeaterDeployment2<Date, Date> {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date deployTime;

	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date collectTime;

	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date lastDataRcvd;

	/**
	 * Deleting the referenced alpha deployment sets this column to null instead of removing the
	 * row, and auto-refresh loads nested objects up to three levels deep.
	 */
	@DatabaseField(columnDefinition = "integer references alphaDeployment(id) on delete set null", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private AlphaDeployment alphaDeployment;

	/**
	 * ORMLite fills this from RepeaterPicture rows whose foreign key points here; it stays null on
	 * instances built in code, which getRepeaterPicture checks for.
	 */
	@ForeignCollectionField
	private ForeignCollection<RepeaterPicture> repeaterPicture;

	@DatabaseField(canBeNull = false)
	private double latitude;

	@DatabaseField(canBeNull = false)
	private double longitude;

	@DatabaseField
	private String position;

	/**
	 * Cascade delete: removing an area also removes every deployment that references it.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "integer references area(id) on delete cascade", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private Area area;

	/**
	 * Unlike the other foreign fields, no refresh depth is given, so ORMLite's default limit
	 * applies.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "integer references repeater(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
	private Repeater repeater;

	@DatabaseField
	private int rssiValue;

	/**
	 * This column holds the value read and written as the reachability count.
	 */
	@DatabaseField
	private int unreached;

	@DatabaseField
	private String comment;

	@DatabaseField
	private StorageSlot antennaConnectorType;

	@DatabaseField
	private int gpsQuality;


	public RepeaterDeployment() {
		// ORMLIte needs a no-arg constructor
	}

	public RepeaterDeployment(Area area, Repeater repeater, Coordinate coord, Date deployTime) {
		setArea(area);
		setDevice(repeater);
		setCoord(coord);
		setDeployTime(deployTime);
		// A new deployment starts with a reachability count of 5, stored in the unreached column.
		setReachabilityCount(5);
	}

	@Override
	public Area getArea() {
		return this.area;
	}

	@Override
	public Date getCollectTime() {
		return this.collectTime;
	}

	@Override
	public Date getDeployTime() {
		return this.deployTime;
	}

	@Override
	public VersionedMeasurement<Date, Date> getDevice() {
		return this.repeater;
	}

	@Override
	public Date getLastDataRcvd() {
		return this.lastDataRcvd;
	}

	public void setCollectTime(Date collectTime) {
		this.collectTime = collectTime;
	}

	public void setDeployTime(Date deployTime) {
		this.deployTime = deployTime;
	}

	public void setDevice(VersionedMeasurement<Date, Date> device) {
		// Cast to the concrete Repeater, so only Repeater instances can be stored here.
		this.repeater = (Repeater) device;
	}

	public void setLastDataRcvd(Date date) {
		this.lastDataRcvd = date;
	}

	/**
	 * Returns the first picture row or null; the unique foreign key in RepeaterPicture allows at
	 * most one row per deployment.
	 */
	private RepeaterPicture getRepeaterPicture() {
		if (repeaterPicture == null) return null;

		CloseableIterator<RepeaterPicture> iterator = repeaterPicture.closeableIterator();
		try {
			return iterator.hasNext() ? iterator.next() : null;
		} finally {
			// Closing in finally releases the database cursor even when next() throws.
			iterator.closeQuietly();
		}
	}

	@Override
	@NonNull 
	public String getComment() {
		return comment;
	}

	@Override
	@Nullable
	public Integer getDeviceId() {
		// A deployment with no repeater yields a null id rather than throwing.
		return repeater == null ? null : repeater.getId();
	}

	@Override
	public Integer getId() {
		// Stays 0 until ORMLite assigns the generated id on insert.
		return this.id;
	}

	@Override
	public double getLat() {
		return this.latitude;
	}

	@Deprecated
	public double getLatitude() {
		return this.latitude;
	}

	@Override
	public double getLon() {
		return this.longitude;
	}

	@Deprecated
	public double getLongitude() {
		return this.longitude;
	}

	@Override
	@Nullable
	public LoggerDeployment2<Date> getAlphaDeployment() {
		return this.alphaDeployment;
	}

	@Override
	public String getPosition() {
		return this.position;
	}

	@Override
	public StorageSlot getAntennaConnectorType() {
		return antennaConnectorType;
	}

	@Override
	public int getReachabilityCount() {
		return unreached;
	}

	@Override
	public int getRssi() {
		return rssiValue;
	}

	@Override
	public void setComment(@NonNull String comment) {
		this.comment = comment;
	}

	@Override
	public Integer getGpsQuality() {
		// Boxes the primitive column, so the result is never null.
		return gpsQuality;
	}

	@Override
	public void setGpsQuality(Integer gpsQuality) {
		// Unboxing means a null argument throws NullPointerException.
		this.gpsQuality = gpsQuality;
	}

	@Override
	public Date getReadOperateStartTime() {
		// Derived from the deployment by RepeaterMeasurementKt and cast to Date; the matching
		// setter discards its value.
		return (Date) RepeaterMeasurementKt.getRepeaterAlpha(this);
	}

	public void setReadOperateStartTime(Date readTime) {
		// intentionally not stored
	}

	@Override
	public Date getReadOperateStopTime() {
		return (Date) RepeaterMeasurementKt.getRepeaterBeta(this);
	}

	public  void setReadOperateStopTime(Date readTime) {
		// intentionally not stored
	}

	@Override
	public void setAlphaDeployment(LoggerDeployment2 logger) {
		this.alphaDeployment = (AlphaDeployment) logger;
	}

	@Override
	public void setAntennaConnectorType(StorageSlot antennaConnectorType) {
		this.antennaConnectorType = antennaConnectorType;
	}

	public void setArea(@NonNull Area2 area) {
		this.area = (Area) area;
	}

	@Override
	@NonNull
	public GeoCoord getCoord() {
		// Built fresh from the two columns on every call.
		return new GeoCoord(latitude, longitude);
	}

	@Override
	public void setCoord(@NonNull GeoCoord geoCoord) {
		// Routes through setLat and setLon so both columns change together.
		setLat(geoCoord.getLat());
		setLon(geoCoord.getLon());
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setLat(double latitude) {
		this.latitude = latitude;
	}

	@Deprecated
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public void setLon(double longitude) {
		this.longitude = longitude;
	}

	@Deprecated
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public void setPosition(String posString) {
		this.position = posString;
	}

	@Override
	public void setRssi(int rssi) {
		this.rssiValue = rssi;
	}

	@Override
	public void setReachabilityCount(int count) {
		this.unreached = count;
	}

	// defaults
	public void setUnderMinTempCount(int count) { DeviceKt.setReachabilityCountDefault(this, count); }
	public void setOverMaxTempCount(int count) { DeviceKt.setRssiDefault(this, count); }
	/**
	 * Always false: deployments of this type never report a manual move.
	 */
	@Override
	public boolean wasMovedManually() { return false; }
	@Override
	public void setPositionIfEmpty(String position) { DeviceKt.setPositionIfEmpty(this, position); }

	/**
	 * Always false: the area is never recomputed from the project's coordinates.
	 */
	@Override
	public boolean updateAreaByCoordinates(Project2 project) { return false; }

	@Override
	@Nullable
	public Picture getPicture() { return getRepeaterPicture(); }

	/**
	 * Overload for Coordinate that writes the same two columns as the GeoCoord version.
	 */
	public void setCoord(Coordinate coordinate) {
		setLat(coordinate.getLat());
		setLon(coordinate.getLon());
	}
}
