package eu.alvavan.common.android.model.db.dao;

import app.device.LegacyScanModel;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Repeater;

import java.util.List;

/**
 * DAO for Repeater rows, keyed by Integer id.
 */
public interface RepeaterDao extends Dao<Repeater, Integer>
{

    /**
     * Finds all repeaters which have the given repeaterType
     * @param repeaterType hardware model type, not null
     * @return All matching repeaters
     */
    List<Repeater> findRepeatersForRepeaterType( final LegacyScanModel repeaterType );

    /**
     * Takes the device serial number, not the Integer primary key.
     */
    Repeater findRepeaterForSerialNo( final int serialNo );

    /**
     * The argument is a list of deployment ids. The result is a list of serial numbers.
     */
    List<Integer> findRepeaterSerialNosForDeploymentIds( List<Integer> deploymentIds );
}
