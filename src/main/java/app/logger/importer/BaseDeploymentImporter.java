package app.logger.importer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.pelriro.ImportContext;
import app.db.repo.dao.EntityDao;
import app.functional.Supplier;
import app.protocol.records.DeployRecord;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;
import datetime.PackedDateTimeAdapter;
import datetime.PackedDateTimeAdapter.DateTimeArithmetic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Objects;

/**
 * Base class for deployment importers
 */
public abstract class BaseDeploymentImporter<D extends Deployment<?, DT>, DT> {
    private static final Logger log = LoggerFactory.getLogger(BaseDeploymentImporter.class);

    private PackedDateTimeAdapter<?, DT, ?> dataAccess;
    @NonNull private DeviceType type;
    private ImportContext<?, DT, ?> context;


    public BaseDeploymentImporter(@NonNull DeviceType type, ImportContext<?, DT, ?> context) {
        this.type = type;
        this.dataAccess = context.getDataFactory();
        this.context = context;
    }

    //region Helpers

    private void updateCollectTime(
            int serialNo,
            Deployment<?, DT> deployA,
            Deployment<?, DT> deployB,
            EntityDao<? extends D,?, DT> scanDao)
    {
        // deployA is ended one second before deployB starts. Example: B deployed at 10:00:00 sets
        // A's collect time to 09:59:59.
        DT deployTime = deployB.getDeployTime();
        Area2 area = deployA.getArea();
        Integer aProjectID = area.getProject().getId();

        // An overlap in another project aborts the whole import instead of being truncated.
        if (!Objects.equals(context.getProjectOrThrow().getId(), aProjectID))
        {
            throw new RuntimeException("Import aborted because measurement for "
                    + type.name() + " " + serialNo
                    + " is deployed in another project at " + dataAccess.toDisplayString(deployTime));
        }
        DT stopTime = dataAccess.getArithmetic().subtractSeconds(deployTime, 1);
        log.debug("Setting collectTime for deployment ID [{}] to [{}]", deployA.getId(), stopTime);
        deployA.setCollectTime(stopTime);
        scanDao.saveDeployment(deployA);
    }

    //endregion "Helpers"

    //region Overridables

    protected abstract EntityDao<? extends D, ?, DT> getDeploymentRepository();

    //endregion

    @NonNull
    public static <DT> DT chooseDeployTime(
            @Nullable DeployRecord<DT, ?> chunk,
            @NonNull Supplier<DT> dataDate,
            @NonNull DT importDate,
            @NonNull DateTimeArithmetic<DT> arithmetic)
    {
        // Use deploy time from chunk if available
        if(chunk != null && chunk.deployTime != null) {
            // A chunk deploy time is used as is, with no year or future check.
            return chunk.deployTime;
        }

        // Also check if logger contains data
        DT dt = dataDate.get();

        if(dt == null) {
            // No data available: use import time
            return importDate;
        }
        else {
            // Check deploy time that is is not earlier than 2010 (prehistoric times) ...
            if(arithmetic.getYear(dt) < 2010) {
                return importDate;
            }

            // ...or less than two days before the import date (or later).
            if(arithmetic.isAfter(arithmetic.addDays(dt, 2), importDate)) {
                // Example with an import date of day 10: data from day 9 gives day 10, because day
                // 11 is after day 10. Data from day 8 or day 7 is used.
                return importDate;
            }

            // Otherwise use the most recent timestamp as deploy date.
            return dt;
        }
    }

    /**
     * Reports a deployment that has no coordinates.
     * @param deployment The deployment to check
     */
    protected void updateAreaName(Deployment<?, ?> deployment) {
        // Only a warning is raised. A null area name is reported as "[unknown]".
        if(deployment.getCoord().isZero()) {
            String name = deployment.getArea().getName();
            context.getResolver().warnMissingCoordinates(type, deployment.getDevice().getSerialNo(), name == null ? "[unknown]" : name);
        }
    }

    public void relinkDeployments(D deployment) {
        int serialNo = deployment.getDevice().getSerialNo();

        EntityDao<? extends D,?, DT> scanDao = getDeploymentRepository();
        DT deployTime = deployment.getDeployTime();
        if (deployTime == null) {
            throw new NullPointerException("Found null deployTime for serialNo " + serialNo);
        }

        List<? extends D> overlaps = scanDao.findDeploymentsForSerialNoOverlappingDateRange(serialNo, deployTime, deployment.getCollectTime());

        // For each overlap, the deployment that starts earlier is ended. On equal start times the
        // other one is ended.
        for (D other: overlaps) {
            Integer newId = deployment.getId();
            Integer oldId = other.getId();

            // An unsaved deployment has a null id, so no entry is skipped here.
            if (newId != null && newId.equals(oldId)) {
                // This is the deployment we're checking for overlaps with. Skip this!
                log.debug("Continue loop iteration for deployment ID [{}]", newId);
                continue;
            }

            if (!dataAccess.getArithmetic().isAfter(other.getDeployTime(), deployment.getDeployTime())) {
                // Update end time of the overlapping deployment if its start time is
                // not later than this deployment's start time
                updateCollectTime(serialNo, other, deployment, scanDao);
            } else {
                // Update end time of this deployment if the overlapping
                // deployment starts later
                updateCollectTime(serialNo, deployment, other, scanDao);
            }
        }
    }

    @NonNull
    protected DT resolveDeployTime(@Nullable DeployRecord<DT, ?> chunk, @NonNull Supplier<DT> dataDate) {
        DateTimeArithmetic<DT> arithmetic = dataAccess.getArithmetic();
        // The context's default date is the fallback when neither the chunk nor the data gives a
        // usable time.
        return chooseDeployTime(chunk, dataDate, context.getDefaultDate(), arithmetic);
    }
}
