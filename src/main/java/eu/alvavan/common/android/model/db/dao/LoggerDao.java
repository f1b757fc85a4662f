package eu.alvavan.common.android.model.db.dao;

import app.device.ScanModel;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Logger;

import java.util.List;

/**
 * DAO for Logger rows, keyed by Integer id.
 */
public interface LoggerDao extends Dao<Logger, Integer>
{

    /**
     * @param deviceSet The logger set to search for, not null
     * @return all logger associated with the given device set
     */
    List<Logger> findLoggersForDeviceSet( final String deviceSet );

    /**
     * Finds all loggers which have the given loggerType
     * @param loggerType hardware model type, not null
     * @return All matching loggers
     */
    List<Logger> findLoggersForLoggerType( final ScanModel loggerType );

    /**
     * Takes the device serial number, not the Integer primary key.
     */
    Logger findLoggerForSerialNo( final int serialNo );

    /**
     * Finds all loggers which have not the given loggerType
     * @param loggerType old hardware  model type, not null
     * @return All matching loggers
     */
    List<Logger> findLoggersWithUnMatchingLoggerType( final ScanModel loggerType );

    /**
     * The argument is a list of deployment ids. The result is a list of serial numbers.
     */
    List<Integer> findLoggerSerialNosForDeploymentIds( List<Integer> deploymentIds );
}
