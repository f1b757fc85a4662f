/*
 * Reads a JSON file whose "devicesets" array lists named sets, each with an optional "loggers"
 * array of logger numbers, and stores each logger's id under the set name through the value DAO
 * from the selection manager. A null or missing file returns without doing anything, while
 * malformed JSON or a missing "devicesets" or "name" key throws JSONException.
 */
package app.device.importer;

import app.db.repo.dao.ValueDao;

import app.selection.SelectionManager;

import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSetImporter {

  public DeviceSetImporter() {
    LoggerFactory.getLogger(DeviceSetImporter.class);
  }

  public void importDeviceSets(File file) throws IOException, JSONException {
    if (file == null || !file.exists()) {
      return;
    }

    ValueDao valueDao = SelectionManager.getInstance().getSpanStats();
    JSONObject obj = new JSONObject(FileUtils.readFileToString(file));
    JSONArray deviceSets = obj.getJSONArray("devicesets");
    for (int i = 0; i < deviceSets.length(); i++) {
      JSONObject deviceSet = deviceSets.getJSONObject(i);
      String name = deviceSet.getString("name");
      valueDao.findValue(name);
      // optJSONArray gives null when the key is absent, so a set without loggers writes no values.
      JSONArray loggerNoArr = deviceSet.optJSONArray("loggers");
      if (loggerNoArr != null) {
        for (int l = 0; l < loggerNoArr.length(); l++) {
          int loggerNo = loggerNoArr.getInt(l);
          // A set listing loggers 3 and 7 gets two setValue calls under its name, one for each
          // logger's id.
          valueDao.setValue(name, valueDao.getOrCreateLogger(loggerNo).getId());
        }
      }
    }

  }
}
