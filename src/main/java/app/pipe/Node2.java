/*
 * Declares a network node that is at once an area record, a coordinate and serializable, with a
 * geographic coordinate marked non-null.
 */
package app.pipe;

import androidx.annotation.NonNull;

import app.operating.AreaRecord;
import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;

import java.io.Serializable;

public interface Node2 extends AreaRecord, Coordinate, Serializable {
    @NonNull
    GeoCoord getCoord();
}
