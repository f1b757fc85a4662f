/*
 * Persists one sound signal measurement as an ORMLite table row and exposes it through the
 * SignalMeasurement interface. Each row is tied to a single Measurement and stores its sampling
 * rate, timing and clock-sync data, and encoding and purpose enums. The samples themselves sit in
 * a foreign collection of SignalMeasBlock rows, ordered by block number. The array accessors walk
 * that collection in order. The flat getters first size their result with getNumSignalValues, then
 * copy the blocks' values one after another.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import app.sound2.AudioEncoding;
import app.sound2.SoundPurpose;
import measurement.signal.Measurement2;
import measurement.signal.SignalBlock;
import measurement.signal.SignalBlocksKt;
import measurement.signal.SignalMeasurement;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Date;

@DatabaseTable
public class SoundSignal implements SignalMeasurement<Date>
{
    @DatabaseField( generatedId = true )
    private int id;
    /**
     * The column is unique, so a Measurement has at most one SoundSignal, and deleting the
     * measurement row cascades to this row. foreignAutoRefresh loads the full Measurement whenever
     * this row is read.
     */
    @DatabaseField( columnDefinition = "integer references measurement(id) on delete cascade", foreign = true, unique = true, canBeNull = false, foreignAutoRefresh = true)
    private Measurement measurement;
    @DatabaseField( canBeNull = false )
    private double samplingRate;
    @DatabaseField
    private int measDuration;
    @DatabaseField
    private double minAmpLvl;
    /**
     * The start time is stored as a date string and indexed, since it is the main time lookup key
     * and may not be null.
     */
    @DatabaseField( dataType = DataType.DATE_STRING, indexName = "idx_signal_start_time", canBeNull = false )
    private Date measStartTime;
    @DatabaseField( dataType = DataType.DATE_STRING )
    private Date prepareTime;
    @DatabaseField( dataType = DataType.DATE_STRING )
    private Date readTime;
    @DatabaseField( dataType = DataType.DATE_STRING )
    private Date prepareClockSyncTime;
    /**
     * These diffs are primitive ints, so the Integer getters never return null, and passing null
     * to their setters throws NullPointerException on unboxing.
     */
    @DatabaseField
    private int prepareTimeDiff;
    @DatabaseField( dataType = DataType.DATE_STRING )
    private Date readClockSyncTime;
    @DatabaseField
    private int readTimeDiff;
    /**
     * The column defaults are given as enum constant names.
     */
    @DatabaseField( defaultValue = "HIGH_COMPR" )
    private AudioEncoding soundSignalType;
    @DatabaseField( defaultValue = "CORRELATION" )
    private SoundPurpose soundSignalPurpose;

    /**
     * Ordering by measBlockNum fixes the iteration order, and therefore the order in which blocks
     * are concatenated by the flat getters below.
     */
    @ForeignCollectionField(orderColumnName = "measBlockNum")
    private ForeignCollection<SignalMeasBlock> measBlocks;

    /**
     * This has no DatabaseField annotation, so it is an instance field that is not persisted.
     */
    private org.slf4j.Logger log = LoggerFactory.getLogger( SoundSignal.class );

    @Override
    public Integer getId()
    {
        return id;
    }

    @NonNull
    @Override
    public Date getMeasStartTime() {
        return measStartTime;
    }

    public ForeignCollection<SignalMeasBlock> getMeasBlocks()
    {
        return measBlocks;
    }

    public int getMeasDuration()
    {
        return measDuration;
    }

    public Measurement getMeasurement()
    {
        return measurement;
    }

    public Integer getMeasurementId()
    {
        // Returns null instead of failing when no measurement is attached.
        return measurement == null ? null : measurement.getId();
    }

    @Override
    public double getMinAmpLvl()
    {
        return minAmpLvl;
    }

    @Override
    public Date getPrepareClockSyncTime() {
        return prepareClockSyncTime;
    }

    @Override
    public Date getPrepareTime() {
        return prepareTime;
    }

    @Override
    public Integer getPrepareTimeDiff()
    {
        return prepareTimeDiff;
    }

    @Override
    public Integer getReadTimeDiff()
    {
        return readTimeDiff;
    }

    @Override
    public double getSamplingRate()
    {
        return samplingRate;
    }

    /**
     * Builds a jagged array with one row per block, each row being that block's getSignalData
     * result, so rows may differ in length. Returns null when the collection is absent, but an
     * empty outer array when it holds no blocks.
     */
    public int[][] getSignalBlockData()
    {
        if ( measBlocks == null )
        {
            return null;
        }

        int[][] result = new int[measBlocks.size()][];
        int c = 0;

        for ( SignalMeasBlock signalBlock : measBlocks )
        {
            result[c] = signalBlock.getSignalData();
            c++;
        }
        return result;
    }

    @Override
    public Date getReadClockSyncTime() {
        return readClockSyncTime;
    }

    @Override
    public Date getReadTime() {
        return readTime;
    }

    @Override
    public SignalMeasBlock[] getSignalBlocks()
    {
        // Both a missing and an empty collection are logged and give null; getSignalBlocksNonNull
        // is the variant for callers that need a non-null array.
        if ( measBlocks == null || measBlocks.isEmpty() )
        {
            log.error( "No sound signal blocks found for the sound signal id " + getId() );
            return null;
        }
        SignalMeasBlock[] result = new SignalMeasBlock[measBlocks.size()];
        int c = 0;
        for ( SignalMeasBlock signalBlock : measBlocks )
        {
            result[c] = signalBlock;
            c++;
        }
        return result;
    }

    /**
     * Works in two passes: getNumSignalValues sums the block counts to size the array, then each
     * block's data is appended at a running offset. For blocks of 3 and 2 values, the result has
     * length 5, with the first block at indexes 0–2 and the second at 3–4. Each block's
     * getNumSignalValues must equal the length of its getSignalData.
     */
    public int[] getSignalData()
    {
        int[] result = new int[getNumSignalValues()];

        int arrayOffset = 0;
        for ( SignalMeasBlock measBlock : measBlocks )
        {
            final int[] blockData = measBlock.getSignalData();
            for ( int oneValue : blockData )
            {
                result[arrayOffset++] = oneValue;
            }
        }
        return result;
    }

    /**
     * Same two-pass concatenation as getSignalData, widening each int sample to float.
     */
    public float[] getSignalDataAsFloat() {
        float[] result = new float[getNumSignalValues()];

        int arrayOffset = 0;
        for ( SignalMeasBlock measBlock : measBlocks )
        {
            final int[] blockData = measBlock.getSignalData();
            for ( int oneValue : blockData )
            {
                result[arrayOffset++] = (float) oneValue;
            }
        }
        return result;
    }

    @Override
    public SoundPurpose getSoundSignalPurpose() {
        return soundSignalPurpose;
    }

    @Override
    public AudioEncoding getSoundSignalType() {
        return soundSignalType;
    }

    @Override
    public int getNumSignalValues() {
        int result = 0;

        // A closeable iterator is used so the database cursor behind the foreign collection can be
        // closed in the finally block even if iteration throws.
        CloseableIterator<SignalMeasBlock> iterator = null;
        try {
            iterator = measBlocks.closeableIterator();
        } catch( IllegalStateException e ) {
            log.error( "No sound signal blocks found for the sound signal id " + getId() );
        }

        if ( iterator != null )
        {
            try
            {
                while ( iterator.hasNext() )
                {
                    SignalMeasBlock measBlock = iterator.next();
                    result += measBlock.getNumSignalValues();
                }
            }
            finally
            {
                try
                {
                    // A failure to close is logged rather than thrown, so the count already summed
                    // is still returned.
                    iterator.close();
                }
                catch ( Exception e )
                {
                    log.error( e.getMessage() );
                }
            }
        }
        return result;
    }

    /**
     * No block data is cached on this object, so there is nothing to release; the blocks remain in
     * the database.
     */
    @Override
    public void clearSignalBlocks() {
        // Nothing to clear here
    }

    public void setId( int id )
    {
        this.id = id;
    }

    @Override
    public void setMeasDuration( int measDuration )
    {
        this.measDuration = measDuration;
    }

    @Override
    public void setMeasStartTime(@NonNull Date measStartTime) {
        this.measStartTime = measStartTime;
    }

    @Override
    public void setMeasurement( @NonNull Measurement2<Date, ?> measurement ) {
        // The argument must actually be a Measurement, or this cast throws ClassCastException.
        this.measurement = (Measurement) measurement;
    }

    @Override
    public void setMinAmpLvl( double minAmpLvl )
    {
        this.minAmpLvl = minAmpLvl;
    }

    @Override
    public void setPrepareClockSyncTime(Date prepareClockSyncTime) {
        this.prepareClockSyncTime = prepareClockSyncTime;
    }

    @Override
    public void setPrepareTime(Date prepareTime) {
        this.prepareTime = prepareTime;
    }

    @Override
    public void setPrepareTimeDiff( Integer prepareTimeDiff )
    {
        this.prepareTimeDiff = prepareTimeDiff;
    }

    @Override
    public void setReadClockSyncTime(Date readClockSyncTime) {
        this.readClockSyncTime = readClockSyncTime;
    }

    @Override
    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    @Override
    public void setReadTimeDiff( Integer readTimeDiff )
    {
        this.readTimeDiff = readTimeDiff;
    }

    @Override
    public void setSamplingRate( double samplingRate )
    {
        this.samplingRate = samplingRate;
    }

    @Override
    public void setSoundSignalPurpose( SoundPurpose soundSignalPurpose ) {
        this.soundSignalPurpose = soundSignalPurpose;
    }

    @Override
    public void setSoundSignalType( AudioEncoding soundSignalType ) {
        this.soundSignalType = soundSignalType;
    }

    @NonNull
    @Override
    public SignalBlock[] getSignalBlocksNonNull() {
        return SignalBlocksKt.getSignalBlocksOrEmpty( this );
    }

    public double[] getSignalDataAsDouble() {
        return SignalBlocksKt.getSignalValues( this );
    }
}
