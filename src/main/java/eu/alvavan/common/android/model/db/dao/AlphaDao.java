package eu.alvavan.common.android.model.db.dao;

import app.device.AlphaModel;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Alpha;

import java.util.List;

/**
 * @see Alpha
 */
public interface AlphaDao extends Dao<Alpha, Integer>
{
    /**
     * @param alphaModel The alpha model to search for, not null
     * @return All Alphas with the given type
     */
    List<Alpha> findAlphasForAlphaType( final AlphaModel alphaModel );

    /**
     * Takes the device serial number, not the Integer primary key.
     */
    Alpha findAlphaForSerialNo( final int serialNo );

    /**
     * The argument is a list of deployment ids. The result is a list of serial numbers.
     */
    List<Integer> findAlphaSerialNosForDeploymentIds( List<Integer> deploymentIds );
}
