/*
 * Turns raw device log data into readable entries, lists them with a search filter, and can share
 * them as a text file by email. Entries come from either a list of messages or a device log item
 * list. In both cases a decoder built from the text of logFile maps message, module, parameter and
 * severity numbers to text. setupList runs when the view is made, so the setters must be called
 * before that.
 */
package eu.alvavan.zonescan.install.device.maintenance;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import app.galnezo.LogItem;
import app.galnezo.LogItemList;
import app.log.parse.LogDecoder;
import app.log.parse.LogRecord;
import app.protocol.Message2;
import app.share.ShareIntents;
import app.ui.base2.BaseFragment;
import app.util.MimeType;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DeviceLogFragment extends BaseFragment {

    /**
     * Takes priority over device when both are set.
     */
    private List<Message2> sources;
    private LogItemList device;
    private Integer deviceId;
    private File logFile;
    /**
     * Shared by the list adapter and shareLog. It starts empty, so with no input the list shows
     * nothing and sharing does nothing.
     */
    private List<DeviceDetails> entries = new ArrayList<>();

    private LogListAdapter adapter;

    /**
     * Builds entries from sources when set, otherwise from device, then attaches a new adapter.
     * Without an attached activity nothing is built and adapter stays unset.
     */
    private void setupList(View layout) {
        ListView lvLog = (ListView)layout.findViewById(R.id.lvDeviceLog);
        if (getActivity() != null) {
            if (sources != null) {
                // A fresh list on each call, so entries from an earlier view creation are not
                // added a second time.
                entries = new ArrayList<>();
                for(Message2 m : sources) {
                    entries.addAll(readLogEntries(m));
                }
            }
            else if (device != null) {
                entries = readDeviceEntries(device);
            }
            adapter = new LogListAdapter(getActivity(), entries);
            lvLog.setAdapter(adapter);
        }
    }

    /**
     * Only runs when there is at least one entry. If writing gives back no file, no email is
     * started.
     */
    private void shareLog() {
        if (entries != null && !entries.isEmpty() && getActivity() != null) {
            File sendFile = writeLogFile(entries);
            if (sendFile != null) {
                logger.info("device log file to be attached " + sendFile.getName());
                // The authority is the package name plus ".fileprovider". It has to match the
                // authority of a FileProvider declared for the app, otherwise getUriForFile
                // throws.
                Uri attachedUri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getPackageName() + ".fileprovider",
                        sendFile);
                Intent emailIntent = ShareIntents.buildEmailIntent("",
                        "Device log file",
                        "",
                        attachedUri, MimeType.TEXT_PLAIN);
                startActivity(emailIntent);
            }
        }
    }


    /**
     * Each message's payload is parsed from offset 0 for message.length bytes into records, and
     * each record becomes one entry. If reading logFile fails, the error is logged and an empty
     * list comes back.
     */
    private List<DeviceDetails> readLogEntries(Message2 message) {

        List<DeviceDetails> result = new ArrayList<>();

        try {
            // The decoder is rebuilt from the file for each message, so a list of n messages reads
            // the file n times.
            LogDecoder decoder = new LogDecoder(FileUtils.readFileToString(logFile));
            decoder.parse(message.payload, 0, message.length, false);
            List<LogRecord> records = decoder.getRecords();
            SimpleDateFormat formatter =
                    new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
            for(LogRecord record : records) {
                String msgText = decoder.getMessageText(record.messageNumber);
                String p0Text = decoder.getMsg0Text(record.messageNumber, record.param0);
                String p1Text = decoder.getMsg1Text(record.messageNumber, record.param1);
                // The message text and both parameter texts are joined with line breaks, so one
                // entry shows as three lines.
                msgText = msgText + "\n" + p0Text + "\n" + p1Text;
                DeviceDetails details = new DeviceDetails(decoder.getModuleName(record.moduleNumber),
                        msgText, record.level,
                        formatter.format(record.toDate()));
                result.add(details);
            }
        }
        catch (IOException e) {
            logger.error(e.getMessage());
        }
        return result;
    }

    /**
     * Does the same decoding as readLogEntries, but for stored log items. The item's raw severity
     * goes through decoder.toLevel, whereas parsed records already carry a level. If reading
     * logFile fails, the error is logged and an empty list is returned.
     */
    private List<DeviceDetails> readDeviceEntries(LogItemList values) {
        List<LogItem> logItems = Arrays.asList(values.getItems());
        List<DeviceDetails> result = new ArrayList<>(logItems.size());
        try {
            SimpleDateFormat formatter =
                    new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
            LogDecoder decoder = new LogDecoder(FileUtils.readFileToString(logFile));
            for (LogItem item : logItems) {
                String msgText = decoder.getMessageText(item.getLogNum());
                String p0Text = decoder.getMsg0Text(item.getLogNum(), item.getValue0());
                String p1Text = decoder.getMsg1Text(item.getLogNum(), item.getValue1());
                msgText = msgText + "\n" + p0Text + "\n" + p1Text;
                DeviceDetails entry = new DeviceDetails(decoder.getModuleName(item.getModule()),
                        msgText,
                        decoder.toLevel(item.getSeverity()),
                        formatter.format(item.getTime()));
                result.add(entry);
            }
        }
        catch (IOException e) {
            logger.error(e.getMessage());
        }
        return result;
    }

    /**
     * Writes each entry as time, level, module and message, separated by spaces, to a file in the
     * app cache directory, overwriting any file of the same name. Returns null when the fragment
     * has no context. On a write error the error is logged and the file object is still returned.
     */
    public File writeLogFile(List<DeviceDetails> entries) {
        File file = null;

        String prefix = "device";
        String suffix = "_log.txt";
        // For example, deviceId 42 gives device_42_log.txt and a null id gives device_log.txt.
        String fileName = deviceId != null ? prefix + "_" + deviceId + suffix : prefix + suffix;

        if (getContext() != null) {
            file = new File(getContext().getCacheDir(), fileName);

            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(file);
                // The message part already holds line breaks, so each entry takes more than one
                // line in the file.
                for (DeviceDetails entry : entries) {
                    fileWriter.write(entry.getId() + " " +
                            entry.getRecord().toString() + " " +
                            entry.getName() + " " +
                            entry.getAddress());
                    fileWriter.write("\n");
                }
                fileWriter.flush();
            } catch (IOException ex) {
                logger.error("Error writing DST string to file:" + ExceptionUtils.getStackTrace(ex));
            } finally {
                // Closed in finally so the writer is released even after a failed write.
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException weClose) {
                        logger.error("Error closing DST file writer:" + ExceptionUtils.getStackTrace(weClose));
                    }
                }
            }

            if (file.exists()) {
                logger.info("Successfully created " + file.getName());
            }
        }

        return file;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setSources(List<Message2> sources) {
        this.sources = sources;
    }
    public void setDevice(LogItemList device) { this.device = device; }
    public void setLogFile(File logFile) { this.logFile = logFile; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search and share items appear.
        setHasOptionsMenu(true);
        setTitleFromResource(R.string.Device_Log_Content);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        inflater.inflate(R.menu.menu_share, menu);

        // Any failure while wiring up search is logged, so the menu still shows.
        try {
            if (getActivity() != null) {
                SearchManager searchManager =
                        (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

                MenuItem item = menu.findItem(R.id.action_search);
                SearchView searchView = (SearchView) item.getActionView();

                if (searchView != null && searchManager != null) {
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Submitting does nothing more, since filtering already follows each
                            // keystroke.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Filters on every change, including clearing back to empty text,
                            // which restores the full list.
                            adapter.getFilter().filter(newText);
                            return true;
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            logger.error("Error filtering " + ex.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_logfile_layout,
                container, false);
        setupList(layout);
        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_share) {
            shareLog();
        }
        // The share item is handled above, and the call is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }
}
