/*
 * Holds the parameters reported by an NB-IoT device: counters, codes, limits, a window, a version,
 * a start value of type DT and a timestamp. Each is exposed through a getter, a setter or both.
 * Values that may be absent use boxed nullable types, while those always present use primitives.
 * Getters and setters are declared independently, so a value may have only one of them and the two
 * sides can differ in type.
 */
package measurement.signal;

import androidx.annotation.Nullable;

import app.device.version.SortableVersion;

import java.math.BigDecimal;

/**
 * Parameters from nb-iot device
 * @param <DT> datetime
 */
public interface MeasurementFields<DT>{

	@Nullable
	Integer getOptionalCount();

	@Nullable
	Integer getRetryCount();

	int getChannelIndex();

    short getStatusCode();

    short getModeCode();

    byte getFlagByte();

    int getCycleCount();

    void setPrecisionValue(@Nullable BigDecimal p);

    void setStatusCode(short s);

    /**
     * A nullable BigDecimal keeps exact decimal digits rather than binary floating point, and null
     * marks a missing value.
     */
    @Nullable
    BigDecimal getPrecisionRatio();

    short getModeValue();

    SortableVersion getUnitType();

    /**
     * A boxed Long, so an absent timestamp is null and can be told apart from zero.
     */
    @Nullable
	Long getTimestampMillis();

    int getWindowSize();

    /**
     * Typed with the DT datetime parameter, unlike the Long timestamp above.
     */
    @Nullable
    DT getStartValue();

    @Nullable
    Integer getThresholdValue();

    void setUnitType(SortableVersion u);

    void setEnabled(boolean e);

    int getOffset();

    void setOptionalCount(@Nullable Integer i);

    void setCycleCount(int c);

    void setSignalCode(short s);

    void setMeasurementValue(@Nullable DT t);

    void setRetryCount(@Nullable Integer i);

    void setMinSteps(int i);
    
    void setBandCode(short s);
    
    /**
     * Takes a nullable boxed Short while getModeValue returns a primitive short, so an
     * implementation must decide what a stored null reads back as.
     */
    void setModeValue(@Nullable Short s);
    
    void setTimeoutValue(@Nullable Integer i);
    
    void setPulseCode(short s);

    short getPulseCode();
    
    void setChannelIndex(int i);
    
    void setRetryLimit(@Nullable Integer i);
    
    int getSignalIndex();
    
    void setFlagByte(byte b);
    
    int getCounter();
    
    int getMaxSteps();
    
    void setFlagEnabled(boolean b);
    
    void setTimestampMillis(@Nullable Long l);
    
    void setWindowSize(int i);
    
    void setCounter(int i);
    
    void setMaxSteps(int i);
    
    /**
     * The version is set as a short, a narrower type than the Integer versions on Measurement2.
     */
    void setVersionNo(short s);
    
    @Nullable
    Integer getTimeoutValue();
    
    void setLimitValue(@Nullable Integer i);
    
    short getBandCode();
    
    void setSignalIndex(int i);

	@Nullable
	Short getShortLimit();

    void setChannelCode(short channelCode);

    void setCellNumber(int cellNumber);

    void setStepSize(int stepSize);
}
