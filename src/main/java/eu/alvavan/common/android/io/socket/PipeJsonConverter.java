/*
 * Turns correlation results and nearby pipe segments into one JSON string: an optional
 * "pipesegments" array and a "correlations" array, each correlation carrying its two logger
 * deployments and the ids of the segments on its path. Colour thresholds and pipe depth are read
 * from preferences in the constructor and stay fixed for the instance, so changed settings need a
 * new converter. Each builder method catches JSONException itself and returns whatever was put
 * before the failure, so a bad value yields a partial object instead of an exception.
 */
package eu.alvavan.common.android.io.socket;

import android.content.Context;
import android.text.TextUtils;

import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.pipe.config.PrefsUtil;
import app.selection.SelectionManager;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import app.sensor.deployment.device.node.geometry.SignalPair;
import eu.alvavan.common.android.model.db.LoggerDeployment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PipeJsonConverter {
    private Logger logger = LoggerFactory.getLogger(PipeJsonConverter.class);
    /**
     * Leak scores above this value are Red; see leakColor.
     */
    private Integer leakThresholdRed;
    /**
     * Leak scores at or below this value are Green.
     */
    private Integer leakThresholdYellow;
    /**
     * Correlation quality at or above this value is Red, anything below it Yellow.
     */
    private Double redThreshold;
    /**
     * One depth is written for every deployment and every segment; no per-item depth is read.
     */
    private double pipeDepth;

    public PipeJsonConverter(Context context) {
        loadThresholds(context);
        loadPipeDepth(context);
    }

    /**
     * Joins ids with ", ", so ids 12, 7 and 30 give "12, 7, 30"; null or empty input gives the
     * empty string.
     */
    private String segmentIdsToString(List<PipeSegment2<?>> segments) {
        List<String> ids = new ArrayList<String>();

        if (segments != null && !segments.isEmpty()) {
            for (PipeSegment2<?> seg : segments) {
                ids.add("" + seg.getId());
            }
        }
        return TextUtils.join(", ", ids);
    }

    private JSONObject correlationToJson(SignalPair<Date> corr, double depth, List<PipeSegment2<?>> segments)  {
        JSONObject json = new JSONObject();
        try {
            // The position is written as one "lat, lon" string rather than two numbers.
            json.put("correlationPosition", corr.getCoord().getLat() + ", " + corr.getCoord().getLon());
            json.put("correlationQuality", corr.getQuality());
            // With the fallback threshold 70.0, quality 70 is Red and 69.9 is Yellow.
            final String correlationColor = corr.getQuality() >= redThreshold ? "Red" : "Yellow";
            json.put("correlationColor", correlationColor);
            json.put("correlationDist1", corr.getDistA());
            json.put("correlationDist2", corr.getDistB());
            json.put("loggerDeployment1", loggerDeploymentToJson(corr.getLoggerDeployment1(), depth));
            json.put("loggerDeployment2", loggerDeploymentToJson(corr.getLoggerDeployment2(),depth));
            // The key is left out entirely when the correlation has no path, rather than written
            // empty.
            if (segments !=null && !segments.isEmpty()) {

                json.put("pipesegments_ref_ids", segmentIdsToString(segments));
            }
        } catch (JSONException ex) {
            logger.error("Error converting correlation to JSON :" + ExceptionUtils.getStackTrace(ex));
        }
        return json;
    }

    /**
     * The cast means every deployment passed in must be a LoggerDeployment or a ClassCastException
     * follows; refresh reloads it from the database before its device and pipe node are read.
     */
    private JSONObject loggerDeploymentToJson(NodeDeployment<?, ?> deployment, double depth) {
        JSONObject json = new JSONObject();
        try {
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh((LoggerDeployment) deployment);

            NodeDevice<?, ?> device = deployment.getDevice();
            Node2 pipeNode = deployment.getPipeNode();
            // Prefers the linked pipe node's coordinate and falls back to the deployment's own
            // coordinate.
            String latitude = pipeNode != null ? ("" + pipeNode.getCoord().getLat()) : ("" + deployment.getCoord().getLat());
            String longitude = pipeNode != null ? ("" + pipeNode.getCoord().getLon()) : ("" + deployment.getCoord().getLon());

            json.put("serialno", device.getSerialNo());
            json.put("position", latitude + ", " + longitude);
            json.put("depth_m", depth);
            // Leak score and colour are written only when a stored score exists for this
            // deployment id.
            Integer leakScore = PrefsUtil.getLeakScoreById(deployment.getId());
            if (leakScore != null) {
                json.put("loggerLeakScore", leakScore);
                json.put("loggerColor", leakColor(leakScore));
            }
        } catch (JSONException ex) {
            logger.error("Error converting logger deployment to JSON :" + ExceptionUtils.getStackTrace(ex));
        }
        return json;
    }

    private JSONObject pipeSegmentToJson(PipeSegment2<?> pipeSegment, double depth) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", pipeSegment.getId());
            json.put("length_m", pipeSegment.getPipeLength());
            json.put("depth_m", depth);
            json.put("diameter_mm", pipeSegment.getDiameterMm());
            json.put("material", pipeSegment.getMaterial().getLabel());

            Node2 node1 = pipeSegment.getNode1();
            // Each end node is optional; a missing node just leaves out its key.
            if (node1 != null) {
                json.put("node_1", node1.getCoord().getLat() + ", " + node1.getCoord().getLon());
            }
            Node2 node2 = pipeSegment.getNode2();
            if (node2 != null) {
                json.put("node_2", node2.getCoord().getLat() + ", " + node2.getCoord().getLon());
            }

        } catch (JSONException ex) {
            logger.error("Error converting pipe segment to JSON :" + ExceptionUtils.getStackTrace(ex));
        }
        return json;
    }

    /**
     * Output order follows the iteration order of the map passed in.
     */
    private JSONArray correlationsToJsonArray(Map<SignalPair<Date>, List<PipeSegment2<?>>> correlations) {
        JSONArray jsonarray = new JSONArray();
        for (Map.Entry<SignalPair<Date>, List<PipeSegment2<?>>> entry : correlations.entrySet()) {
            SignalPair<Date> corr = entry.getKey();
            List<PipeSegment2<?>> segments = entry.getValue();
            JSONObject correlationObject = correlationToJson(corr, pipeDepth, segments);
            jsonarray.put(correlationObject);
        }
        return jsonarray;
    }

    private JSONArray pipeSegmentsToJsonArray(List<? extends PipeSegment2<Date>> segments) {
        JSONArray jsonarray = new JSONArray();
        for (PipeSegment2<Date> seg : segments) {
            JSONObject pipeObject = pipeSegmentToJson(seg, pipeDepth);
            jsonarray.put(pipeObject);
        }
        return jsonarray;
    }


    /**
     * The Yellow bound is tested first: with 40 and 70, score 40 is Green, 41 to 70 Yellow and 71
     * Red; null gives null.
     */
    private String leakColor(Integer leakScore) {
        if (leakScore == null) return null;
        if (leakScore <= leakThresholdYellow) {
            return "Green";
        } else if (leakScore <= leakThresholdRed) {
            return "Yellow";
        }
        return "Red";
    }

    /**
     * Text that is not a number makes parseDouble throw NumberFormatException, which escapes the
     * constructor.
     */
    private void loadPipeDepth(Context context) {
        String depth = PrefsUtil.readPref(context, "pipe_depth");
        if (depth != null && !depth.isEmpty()) {
            pipeDepth = Double.parseDouble(depth);
        } else {
            // 2.0 is used when the preference is absent or empty.
            pipeDepth = 2.0;
        }

    }

    /**
     * Hard-coded fallbacks are set first, then each stored value that is present and non-empty
     * overrides its own; three different PrefsUtil readers are used, one per key.
     */
    private void loadThresholds(Context context) {
        leakThresholdRed = 70;
        leakThresholdYellow = 40;
        redThreshold = 70.0;

        String leaksRedThr = PrefsUtil.getStoredString(context, "leak_threshold_red");
        if (leaksRedThr != null && !leaksRedThr.isEmpty()) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, which escapes the
            // constructor.
            leakThresholdRed = Integer.valueOf(leaksRedThr);
        }

        String leaksYellowThr = PrefsUtil.getStoredString(context, "leak_threshold_yellow");
        if (leaksYellowThr != null && !leaksYellowThr.isEmpty()) {
            leakThresholdYellow = Integer.valueOf(leaksYellowThr);
        }

        String threshold = PrefsUtil.getPrefString(context, "threshold_red");
        if (threshold != null && !threshold.isEmpty()) {
            redThreshold = Double.parseDouble(threshold);
        }
    }

    /**
     * The segment array is written only when segments exist, while the correlations array is
     * always written, possibly empty; after a JSONException the partial object is still
     * serialized.
     */
    public String toJson( Map<SignalPair<Date>, List<PipeSegment2<?>>> correlations, List<? extends PipeSegment2<Date>> pipeSegments){
        JSONObject json = new JSONObject();
        try {

            if (pipeSegments !=null && !pipeSegments.isEmpty()) {
                JSONArray jsonarray = pipeSegmentsToJsonArray(pipeSegments);
                json.put("pipesegments", jsonarray);
            }

            JSONArray jsonarray2 = correlationsToJsonArray(correlations);
            json.put("correlations", jsonarray2);

        } catch (JSONException ex) {
            logger.error("Error converting correlations of the area to JSON :" + ExceptionUtils.getStackTrace(ex));
        }

        return json.toString();
    }
}
