/*
 * Gathers, once at construction, the correlations for the selected area and date and the pipe
 * route that links each correlation's two logger deployments, then renders them as JSON through
 * PipeJsonConverter. build() walks every correlation, asks PipePathFinder for paths between its
 * two deployments, keeps only the first path and collects that path's nodes. The union of those
 * nodes bounds the rectangle from which the surrounding pipe segments are loaded. toJson() only
 * reads the two fields build() filled, so it reflects the selection when the object was made, not
 * when toJson() is called.
 */
package eu.alvavan.common.android.io.socket;

import android.content.Context;

import app.geo.model.BoundingBox2;
import app.geo.util.GeoUtils;
import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.pipe.config.PipeSettings;
import app.attenuation.paths.PathSettings;
import app.attenuation.paths.PipePathFinder;
import app.selection.SelectionManager;
import app.sensor.deployment.device.node.geometry.SignalPair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CorrelationBuilder {
    private final Logger logger = LoggerFactory.getLogger(SocketCommunicationService.class);
    /**
     * Stays null when no correlation produced a path, and PipeJsonConverter then leaves out the
     * pipe segment array.
     */
    private List<? extends PipeSegment2<Date>> pipeSegments=null;
    /**
     * Every correlation gets an entry, an empty list when no path was found, so all of them reach
     * the JSON; HashMap iteration means the JSON order need not match the query order.
     */
    private Map<SignalPair<Date>, List<PipeSegment2<?>>> correlations = new HashMap<SignalPair<Date>,  List<PipeSegment2<?>>>();
    private Context context;

    public CorrelationBuilder(Context context) {
        this.context = context;
        this.build();
    }

    /**
     * Uses only the first path, the same one build() stores; each segment adds both end nodes and
     * the set drops nodes shared by consecutive segments, while no paths give an empty set.
     */
    private Set<Node2> collectNodes(List<List<PipeSegment2<?>>> pipePaths) {
        Set<Node2> nodes = new HashSet<Node2>();
        if (!pipePaths.isEmpty()) {
            List<PipeSegment2<?>> path = pipePaths.get(0);
            for (PipeSegment2<?> seg : path) {
                nodes.add(seg.getNode1());
                nodes.add(seg.getNode2());
            }
        }

        return nodes;
    }

    private void build(){
        //get correlations
        List<? extends  SignalPair<Date>> allCorrelations = SelectionManager.getInstance().getAggregateStats().findCorrelationsForAreaAndDate(SelectionManager.getInstance().getAreaId(), SelectionManager.getInstance().getSelectedDate());
        // The measurement settings are read once and reused for every correlation's path search.
        PipeSegment2<Date> pipeSegment = PipeSettings.buildMeasurement(context);
        double maxAttenuation = PipeSettings.getMaxPathAttenuation(context);
        Set<Node2> correlationNodes =  new HashSet<Node2>();
        for (int i=0; i<allCorrelations.size(); i++) {
            SignalPair<Date> corr = allCorrelations.get(i);

            // Path search limits come from the measurement pipe's length, sound velocity and
            // diameter plus the configured maximum path attenuation.
            PathSettings pathSettings = new PathSettings(pipeSegment.getPipeLength(), maxAttenuation, pipeSegment.getSoundVelocity(), pipeSegment.getDiameter() );
            PipePathFinder.PathResult<PipeSegment2<?>> pathResult = PipePathFinder.createForNodes(pathSettings, SelectionManager.getInstance().getDataProvider(),SelectionManager.getInstance().getProjectId(), corr.getLoggerDeploymentId1(), corr.getLoggerDeploymentId2());

            List<List<PipeSegment2<?>>> pipePaths = pathResult.getPaths();

            if (!pipePaths.isEmpty()) {

                Set<Node2> currentCorrelationNodes = collectNodes(pipePaths);
                correlationNodes.addAll(currentCorrelationNodes);

                correlations.put(corr, pipePaths.get(0) );

            }else {
                correlations.put(corr, Collections.emptyList() );
            }

        }

        // With no path at all there are no nodes to bound, so pipeSegments stays null.
        if (!correlationNodes.isEmpty()) {

            BoundingBox2 boubdingBox = GeoUtils.boundingBoxOf(correlationNodes);

            // Widened by 20.0 through expand so that segments just outside the outermost path
            // nodes are still loaded.
            BoundingBox2 boundingBoxBuffer = boubdingBox.expand(20.0);

            pipeSegments = SelectionManager.getInstance().getBucketStats().getPipeSegmentsInRect( SelectionManager.getInstance().getProjectId(), boundingBoxBuffer);
        }
        logger.info("built " + correlations.size() + " correlation data for the area "+SelectionManager.getInstance().getAreaName());
    }

    public String toJson() {
        return new PipeJsonConverter(context).toJson(this.correlations, pipeSegments);
    }
}
