/*
 * Makes sure the import context has an area before deployments are created, and leaves an area
 * that is already set untouched. It prefers the project's area named "Default", compared without
 * regard to case. Failing that, it takes the first area the project's collection yields. If the
 * project has no areas at all, it creates one named "Default".
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;

/**
 * Creates a default area if none is present.
 *
 */
public class DefaultAreaImporter<DT> {
    private static final Logger log = LoggerFactory.getLogger(DefaultAreaImporter.class);
    private ImportContext<?, DT, ?> context;

    public DefaultAreaImporter(ImportContext<?, DT, ?> context) {
        this.context = context;
    }


    public void assignDefaultArea() {
        //region Handle area

        final Project2<DT> project = context.getProject();

        // An area set earlier, for example from an area record, takes precedence, and nothing is
        // changed.
        if(context.getArea() == null) {
            // Use the project's area named "Default", else its first area.
            Collection<? extends Area2> projectAreas = project.getAreas();

            // If there are no areas, create a default one.
            final Area2 defaultArea;
            // A null collection is handled the same way as an empty one, and both lead to a newly
            // created area.
            if(projectAreas == null || projectAreas.isEmpty()) {
                defaultArea = context.getSource().getSourceDao().createArea(project.getId(), "Default");
            }
            else {
                Area2 area = null;

                // The first case-insensitive match wins, so "default" or "DEFAULT" is also
                // accepted.
                for (Area2 candidate : projectAreas) {
                    if ("Default".equalsIgnoreCase(candidate.getName())) {
                        area = candidate;
                        break;
                    }
                }

                if (area == null) {
                    // Which area counts as the first depends on the collection's iteration order.
                    area = projectAreas.iterator().next();
                }
                defaultArea = area;
            }

            log.debug("No area found in chunk file for project '{}'. Adding items to area '{}'.", project.getName(), defaultArea.getName());
            context.setArea(defaultArea);
        }
        //endregion
    }
}
