/*
 * An AreaRecord that can record the date it was imported.
 */
package app.segment;

import app.operating.AreaRecord;

import java.util.Date;

public interface ImportableSegment extends AreaRecord {
        void setImported(Date date);
}
