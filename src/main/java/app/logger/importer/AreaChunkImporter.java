/*
 * Resolves the area named in an area record to a stored area of the context's project, creating
 * that area when it is missing. It then makes the area the context's current area for the steps
 * that follow. A record with no area name aborts the import with a RuntimeException.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.dao.SourceDao;
import app.operating.AreaRecord;
import app.sensor.deployment.Area2;

/**
 * Imports an area chunk
 */
public class AreaChunkImporter<DT> {

    //region Creation

    private ImportContext<?, DT, ?> context;

    public AreaChunkImporter(ImportContext<?, DT, ?> context) {
        this.context = context;
    }

    //endregion "Creation"

    public void importAreaChunk(app.protocol.records.AreaRecord<?, ?> chunk) {
        final String areaName = chunk.getArea();

        if(areaName == null) {
            throw new RuntimeException("AreaChunk.areaName is null");
        }

        final Area2 area;
        {
            AreaRecord project = context.getProject();
            SourceDao dao = context.getSource().getSourceDao();
            // Lookup is by project id and exact name, and a miss creates the area, so importing
            // the same name twice reuses one area.
            Area2 result = dao.findAreaForProjectAndName(project.getId(), areaName);

            if (result == null) {
                result = dao.createArea(project.getId().intValue(), areaName);
            }
            area = result;
        }
        // Once an area is set here, DefaultAreaImporter leaves it unchanged.
        context.setArea(area);
    }
}
