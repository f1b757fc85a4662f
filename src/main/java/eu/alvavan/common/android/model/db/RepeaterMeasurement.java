/*
 * Maps one repeater reading to an ORMLite row that belongs to a RepeaterDeployment and is deleted
 * along with it. The start time and a day-only copy of it each have their own index.
 * setMeasStartTime is the only writer of both, which keeps them in step. RSSI reads go through
 * RssiKt instead of returning the column directly.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.device.Deployment;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.RssiHolder;
import measurement.repeater.RssiKt;
import datetime.DateFormats;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * This class defines the table <tt>repeaterMeasurement</tt>.
 */
public class RepeaterMeasurement implements RssiHolder<Date> {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, indexName = "idx_meas_start_time")
	private Date measStartTime;

	/**
	 * Written only by setMeasStartTime, never set on its own.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, indexName = "idx_meas_date", format = "yyy-MM-dd")
	private Date measDate;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date readTime;

	@DatabaseField
	private int rssi;

	@DatabaseField
	private double tempMin;

	@DatabaseField
	private double tempMax;

	@DatabaseField
	private double battVoltage;

	@DatabaseField
	private int sensitivity;

	/**
	 * Cascade delete: removing the deployment removes all of its measurements.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "integer references repeaterdeployment(id) on delete cascade", foreign = true)
	private RepeaterDeployment repeaterDeployment;

	@Override
	public Integer getId() {
		return this.id;
	}

	public Date getMeasDate() {
		return this.measDate;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Date getMeasStartTime() {
		return this.measStartTime;
	}

	@Override
	public Double getTempMin() {
		// Boxes the primitive column, so this never returns null; the getters below behave the
		// same way.
		return this.tempMin;
	}

	@Override
	public Double getTempMax() {
		return tempMax;
	}

	@Override
	public Double getBattVoltage() {
		return battVoltage;
	}

	@Override
	@Nullable
	public Integer getRssi() {
		// The value comes from RssiKt.getRssiValue applied to this holder and may be null.
		return RssiKt.getRssiValue(this);
	}

	public Date getReadTimeDate() {
		return readTime;
	}

	public Object getReadTime() {
		return getReadTimeDate();
	}

	public Deployment getDeployment() { return getRepeaterDeployment(); }

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setMeasStartTime(@NonNull Date measStartTime) {
		this.measStartTime = measStartTime;
		// Derived from the start time with DateFormats.truncateToDay, so a null argument will most
		// likely fail here.
		this.measDate = DateFormats.truncateToDay(measStartTime);
	}

	@Override
	public void setReadTime(Date readTime) {
		this.readTime = readTime;
	}

	@Override
	public void setRssi(Integer rssi) {
		// A null RSSI leaves the previously stored value unchanged instead of overwriting it.
		if (rssi != null) {
			this.rssi = rssi;
		}
	}

	@Override
	public void setTempMin(Double tempMin) {
		// Unboxing means a null argument throws NullPointerException, unlike setRssi; the same
		// holds for the setters below.
		this.tempMin = tempMin;
	}

	@Override
	public void setTempMax(Double tempMax) {
		this.tempMax = tempMax;
	}

	@Override
	public void setBattVoltage(Double battVoltage) {
		this.battVoltage = battVoltage;
	}

	public RepeaterDeployment2<Date, Date> getRepeaterDeployment() {
		return repeaterDeployment;
	}

	@Override
	public Integer getDeploymentId() {
		return repeaterDeployment == null ? null : repeaterDeployment.getId();
	}

	@Override
	public void setDeployment(@NonNull Deployment<?, ?> deployment) {
		// Cast to the concrete RepeaterDeployment; other Deployment implementations throw
		// ClassCastException.
		repeaterDeployment = (RepeaterDeployment) deployment;
	}
}
