/*
 * Collects a text label for each logger deployment added. Each label is built by reloading the
 * deployment and its linked repeater and alpha deployments through their DAOs and joining their
 * serial numbers with arrows. Three optional ids are also held, which callers set and read apart
 * from the labels.
 */
package eu.alvavan.zonescan.install;

import app.selection.SelectionManager;
import app.sensor.deployment.device.Deployment;

import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.RepeaterDeployment;

import java.util.ArrayList;
import java.util.List;

public class InstallSummary {

    /**
     * None of the ids is used for labels; each stays null until its setter is called.
     */
    private Integer repeaterId;
    private Integer alphaId;
    private Integer loggerId;
    private List<String> deploymentLabels = new ArrayList<>();

    /**
     * Example: a logger with serial L1 linked to repeater R1 and alpha A1 gives "L1 ----> R1 ---->
     * A1". A missing link is left out, so a logger with only an alpha gives "L1 ----> A1".
     */
    private String describeDeployment(LoggerDeployment deployment) {
        SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh(deployment);
        String describe = "";
        if (deployment != null) {
            describe += deployment.getDevice().getSerialNo();
            Deployment repeaterDeployment = deployment
                    .getRepeaterDeployment();
            // The repeater link is cast to RepeaterDeployment so its DAO can reload it before its
            // serial number is read.
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().refresh((RepeaterDeployment) repeaterDeployment);
            if (repeaterDeployment != null) {
                describe += " ----> "
                        + repeaterDeployment.getDevice().getSerialNo();
            }
            Deployment alphaDeployment = deployment.getAlphaDeployment();
            SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().refresh((AlphaDeployment) alphaDeployment);
            if (alphaDeployment != null) {
                describe += " ----> "
                        + alphaDeployment.getDevice().getSerialNo();
            }
        }
        return describe;
    }

    public void addDeployment(LoggerDeployment deployment) {
        // Labels are appended in call order, and duplicates are kept.
        deploymentLabels.add(describeDeployment(deployment));
    }

    public Integer getRepeaterId() {
        return repeaterId;
    }

    public Integer getAlphaId() {
        return alphaId;
    }

    public Integer getLoggerId() {
        return loggerId;
    }

    public void setRepeaterId(Integer repeaterId) {
        this.repeaterId = repeaterId;
    }

    public void setAlphaId(Integer alphaId) {
        this.alphaId = alphaId;
    }

    public void setLoggerId(Integer loggerId) {
        this.loggerId = loggerId;
    }
}
