/*
 * Attaches a free-text string to a Correlation through a required foreign key that cascades on
 * delete. The comment accessors read and write the name column.
 */
package eu.alvavan.common.android.model.db;

import app.sensor.deployment.device.node.geometry.SignalPair;
import app.operating.AreaRecord;

import com.j256.ormlite.field.DatabaseField;

public class CorrelationMetaInfo implements AreaRecord {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references correlation(id) on delete cascade",
            foreign = true)
    private Correlation correlation;

    public String getComment() {
        return name;
    }

    public Correlation getCorrelation() {
        return correlation;
    }

    /**
     * Dereferences the linked correlation, so it throws NullPointerException when none is set.
     */
    public Integer getCorrelationId() {
        return correlation.getId();
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setComment(String name) {
        this.name = name;
    }

    /**
     * Any SignalPair other than a Correlation throws ClassCastException here.
     */
    public void setCorrelation(SignalPair correlation) {
        this.correlation = (Correlation) correlation;
    }
}
