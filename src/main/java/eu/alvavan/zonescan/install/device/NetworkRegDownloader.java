/*
 * Downloads NB-IoT network registration data for the selected project and area and turns it into
 * NbIotInfo entries keyed by logger serial number. startDownload builds the request URL from
 * stored server preferences and the current selection and hands it to UrlDownloader.execute, which
 * saves the reply to a file. onDownloadSuccess reads that file as JSON and walks from project to
 * area to a loggers array, filling the map. The callback is called once the parsing is over, even
 * when parsing failed, with whatever entries were read.
 */
package eu.alvavan.zonescan.install.device;

import android.content.Context;

import app.download.UrlDownloader;
import app.pipe.config.PrefsUtil;
import app.selection.SelectionManager;
import eu.alvavan.zonescan.install.device.status.NbIotInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRegDownloader extends UrlDownloader {

    private Logger log = LoggerFactory.getLogger(NetworkRegDownloader.class);
    /**
     * Filled by onDownloadSuccess and handed to the callback; it is never cleared, so the same
     * instance collects entries across downloads.
     */
    private Map<Integer, NbIotInfo> regInfoByLogger = new HashMap<>();
    private NetworkRegCallback callback;

    /**
     * Not public, so only classes in this package create it.
     */
    NetworkRegDownloader(Context context, String title, String finishText, NetworkRegCallback callback) {
        super(context, title, finishText, false);
        this.callback = callback;
    }

    @Override
    public void onDownloadSuccess(String outFile) {
        super.onDownloadSuccess(outFile);
        if (outFile != null) {
            try {
                JSONObject projObj = new JSONObject(FileUtils.readFileToString(new File(outFile), Charset.forName("UTF-8")));
                JSONObject project = projObj.getJSONObject("project");
                log.info("Network info for project " + project.getString("projectName"));
                JSONObject area = project.getJSONObject("area");
                log.info("Network info for area " + area.getString("areaName"));
                JSONArray loggers = area.getJSONArray("loggers");
                for (int i = 0; i < loggers.length(); i++) {
                    // Each array element wraps its data in a nested "logger" object.
                    JSONObject regInfo = loggers.getJSONObject(i).getJSONObject("logger");
                    NbIotInfo info = new NbIotInfo();
                    String serialNo = regInfo.getString("serialNo");
                    info.setSerialNo(serialNo);
                    // optString gives an empty string when a field is missing, so the four
                    // optional fields never stop the parsing.
                    info.setRegEcl(regInfo.optString("regEcl"));
                    info.setRegUsedBand(regInfo.optString("regUsedBand"));
                    info.setSignalPower(regInfo.optString("signalPower"));
                    info.setModemInfo(regInfo.optString("modemInfo"));
                    // The key is the serial number parsed as an integer, so "1234" becomes 1234; a
                    // later logger with the same serial replaces the earlier entry.
                    regInfoByLogger.put(Integer.valueOf(serialNo), info);
                }
            } catch (IOException | JSONException e) {
                log.error(e.getMessage());
            }

        }
        // The callback runs on failure too, so the caller always gets a map, which may be empty.
        if (callback != null) {
            callback.onRegInfoLoaded(regInfoByLogger);
        }
    }

    /**
     * Builds the GET URL and starts the download into nwRegInfo.json.
     */
    void startDownload(Context context) {
        String url;
        String outFile = "nwRegInfo.json";
        try {
            String user = PrefsUtil.readPref(context, "server.user");
            String password = PrefsUtil.readPref(context, "server.password");
            StringBuilder sb = new StringBuilder();
            // No separator is added after the stored address, so it must end with a slash for the
            // path to join correctly.
            sb.append(PrefsUtil.readPref(context, "server.address"));
            sb.append("nbiot/networkreg");
            sb.append("?project=");
            // The project name is URL-encoded as UTF-8, so "North Zone" becomes "North+Zone".
            sb.append(URLEncoder.encode(SelectionManager.getInstance().getProjectName(), "UTF-8"));
            String area = SelectionManager.getInstance().getAreaName();
            // The area parameter is left out when no area is selected.
            if (area != null) {
                sb.append("&area=");
                sb.append(URLEncoder.encode(area, "UTF-8"));
            }
            sb.append("&user=");
            sb.append(URLEncoder.encode(user, "UTF-8"));
            sb.append("&password=");
            sb.append(password != null ? URLEncoder.encode(password, "UTF-8") : null);
            url = sb.toString();
            // Encoding failures are caught below and only logged, and then no download is started.
            super.execute(url, outFile);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Called once per download with the registration info keyed by serial number.
     */
    public interface NetworkRegCallback {
        void onRegInfoLoaded(Map<Integer, NbIotInfo> regInfo);
    }
}
