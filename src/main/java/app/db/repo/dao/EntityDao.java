/*
 * Generic deployment store that LinkDao, SeriesDao and TrackDao extend, each with its own
 * deployment type DD. Deployments are found by id, by serial number within an area or project, by
 * date or date range, or by current status, and can be counted. createDeployment only builds the
 * object; it must then go through saveDeployment to be stored, and pictures follow the same path
 * with newPicture and savePicture.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.geo.model.Coordinate;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.Picture;
import java.util.List;

public interface EntityDao<DD extends Deployment<?, DT>, DA, DT> {

    /** A new deployment that is not saved yet. */
    @NonNull
    DD createDeployment(@NonNull Area2 area, @NonNull Device<DT> device, Coordinate coord, DT deployTime);

    @Nullable
    DD getDeployment(int deploymentId);

    @Nullable
    DD findCurrentDeploymentForAreaAndSerialNo(int areaId, int serialNo);

    @Nullable
    DD findCurrentDeploymentForProjectAndSerialNo(int projectId, int serialNo);

    /**
     * Unlike the current-deployment lookups, this one also matches the deploy time passed in.
     */
    @Nullable
    DD findDeploymentForProjectAndSerialNoAtExactDeployTime(int projectId, int serialNo, DT deployTime);

    /**
     * Takes DT bounds, whereas the date lookups below take a single DA value.
     */
    @NonNull
    List<? extends DD> findDeploymentsForSerialNoOverlappingDateRange(int serialNo, DT from, DT until);

    @NonNull
    List<? extends DD> findDeploymentsForAreaAndDate(int areaId, DA date);

    @NonNull
    List<? extends DD> findDeploymentsForProjectAndDate(int projectId, DA date);

    /**
     * The id is boxed here, unlike the int ids of the other lookups.
     */
    @NonNull
    List<? extends DD> findDeploymentsForProject(Integer projectId);

    @NonNull
    List<? extends DD> findCurrentDeploymentsForArea(int areaId);

    @NonNull
    List<? extends DD> findCurrentDeploymentsForProject(int projectId);

    /**
     * Non-null: an area with no current deployments yields a count rather than null.
     */
    @NonNull
    Integer countCurrentDeploymentsForArea(int areaId);

    @NonNull
    Integer countCurrentDeploymentsForProject(int projectId);

    @Nullable
    Integer findSerialNoForDeployment(int deploymentId);

    /**
     * Accepts any Deployment with the same DT, not only this DAO's DD.
     */
    void saveDeployment(Deployment<?, DT> deployment);

    /** A new picture that is not saved yet. */
    Picture newPicture();

    /**
     * Nullable: it returns null when nothing matches the picture and deployment pair.
     */
    @Nullable
    Picture findPictureForDeployment(int pictureId, int deploymentId);

    void savePicture(Picture picture);
}
