/*
 * ORMLite entity for a pipe network node at a decimal-degree position, owned by a project and
 * deleted with it, and optionally tied to a pipe layer and a deprecated logger deployment, whose
 * links are set to null when those rows are deleted. Its position is exposed both as raw latitude
 * and longitude and as a GeoCoord. Equality is decided by exact coordinates against any
 * Coordinate, not by id.
 */
package eu.alvavan.common.android.model.db;

import app.pipe.Node2;
import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class PipeNode implements Node2 {

    /*
     * :: Section: GEODETIC UNITS
     */
    @DatabaseField(generatedId = true)
    private int id;

    /* Latitude geodetic unit [DD] */
    @DatabaseField(canBeNull = false, indexName = "idx_pipe_node_lat")
    private double latitude;

    /* Longitude geodetic unit [DD] */
    @DatabaseField(canBeNull = false, indexName = "idx_pipe_node_lon")
    private double longitude;

    /*
     * :: end
     */

    // Project of this pipe node
    @DatabaseField(canBeNull = false,
            columnDefinition = "integer references project(id) on delete cascade", foreign = true)
    private Project project;

    @DatabaseField(columnDefinition = "integer references pipeLayer(id) on delete set null", foreign = true)
    private PipeLayer pipeLayer;

    @Deprecated
    @DatabaseField(columnDefinition = "integer references loggerDeployment(id) on delete set null", foreign = true)
    private LoggerDeployment loggerDeployment;

    /**
     * Boxed, so it stays null when never set; iconUrl behaves the same.
     */
    @DatabaseField()
    private Double iconScale;

    @DatabaseField()
    private String iconUrl;

    public PipeNode() { }

    /**
     * Get latitude geodetic unit [DD]
     * @return latitude value
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Get longitude geodetic unit [DD]
     * @return longitude value
     */
    public double getLongitude() {
        return longitude;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public GeoCoord getCoord() {
        // Builds a new GeoCoord on each call from the stored doubles.
        return new GeoCoord(latitude, longitude);
    }

    public void setCoord(GeoCoord coordinate) {
        // coordinate must not be null; its latitude and longitude are copied into the two columns.
        setLatitude(coordinate.getLat());
        setLongitude(coordinate.getLon());
    }

    /**
     * Set latitude geodetic unit [DD]
     * @param latitude latitude value
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Set longitude geodetic unit [DD]
     * @param longitude longitude value
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        // Any Coordinate with identical lat and lon is equal, and id, project and layer are
        // ignored; == comparison makes 0.0 and -0.0 match while NaN never matches.
        if (object != null && object instanceof Coordinate) {
            Coordinate coord = (Coordinate) object;
            if (this.latitude == coord.getLat() && this.longitude == coord.getLon()) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Sum of latitude and longitude scaled by 1,000,000 and truncated toward zero, so equal
     * coordinates give equal hashes. E.g. 60.5 + 24.25 = 84.75 gives 84750000; a point with lat
     * and lon swapped hashes the same.
     */
    @Override
    public int hashCode() {
        // Multiply by 1000000 to "cut" at the sixth decimal place
        return (int) ((this.latitude + this.longitude) * 1000000);
    }

    @Override
    public double getLat() {
        return latitude;
    }

    @Override
    public double getLon() {
        return longitude;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public PipeLayer getPipeLayer() {
        return pipeLayer;
    }

    public void setPipeLayer(PipeLayer pipeLayer) {
        this.pipeLayer = pipeLayer;
    }

    @Deprecated
    public LoggerDeployment getLoggerDeployment() {
        return loggerDeployment;
    }

    @Deprecated
    public void setLoggerDeployment(LoggerDeployment loggerDeployment) {
        this.loggerDeployment = loggerDeployment;
    }

    @Deprecated
    public Integer getLoggerDeploymentId() {
        // Null when no deployment is linked, otherwise the deployment's id.
        return loggerDeployment == null ? null : loggerDeployment.getId();
    }

    public Double getIconScale() {
        return iconScale;
    }

    public void setIconScale(Double iconScale) {
        this.iconScale = iconScale;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
