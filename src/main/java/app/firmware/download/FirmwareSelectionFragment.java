/*
 * Shows the firmware choices for one device and lets the user download a file or pick a downloaded
 * one for an update. When online it starts a FirmwareMetadataTask, whose result is filtered and
 * merged with firmware files already stored on the device; when offline it shows only the stored
 * files. A row click opens a confirm dialog whose key decides, on the secondary button, whether to
 * start a FileDownloader or pass the file to the hosting activity. withDevice must be called
 * before the fragment is created, since every path reads the device.
 */
package app.firmware.download;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.download.DownloadStatus;
import app.download.FileDownloader;
import app.device.ScanModel;
import app.device.version.ReleaseType;
import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sensor.deployment.device.DeviceType;
import app.ui.base2.BaseFragment;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareSelectionFragment extends BaseFragment
        implements FirmwareFileAdapter.ItemClickListener, FirmwareMetadataTask.MetadataListener, FileDownloader.DownloadListener {

    private Pair<DeviceType, ?> device;
    private FirmwareFile selectedFile;
    private SelectionListener listener;
    private ListView listView;
    /**
     * Shared list shown by the adapter: it is cleared and refilled on each metadata result and
     * appended to by loadFiles.
     */
    private List<FirmwareFile> files = new ArrayList<>();
    private FileDownloader downloader;

    /**
     * A stored file whose name equals a catalog label only marks that entry downloaded; every
     * other stored file becomes a new downloaded entry. Entries added earlier carry the file name
     * as their label, so calling this again after a download does not add them twice.
     */
    private void loadFiles() {
        List<File> fileList = FirmwareStorage.getFirmwareFiles(getContext(), device);
        List<FirmwareFile> listFiles = new ArrayList<>();
        for (File file : fileList) {
            boolean exists = matchExisting(file);
            if (device.getFirst() == DeviceType.GALNEZO) {
                if (!exists)
                    listFiles.add(toFirmwareFile(file));
                listFiles = filterJapan(listFiles);  // keep only files containing 'japan'
            } else if (!exists) {
                listFiles.add(toFirmwareFile(file));
            }
        }
        files.addAll(listFiles);
    }

    private FirmwareFile toFirmwareFile(File file) {
        // Bytes become kilobytes by dividing by 1024, so a 2,097,152-byte file is 2048 KB, which
        // getSizeText shows as "2.0 MB".
        double sizeKB = file.length() / 1024.0;
        FirmwareFile firmwareFile = new FirmwareFile(file.getName(), parseVersion(file.getName()), (float) sizeKB, "", 0);
        firmwareFile.setDownloaded(true);
        firmwareFile.setPath(file.getAbsolutePath());
        return firmwareFile;
    }

    /**
     * Takes the text after the last "_v" up to its last dot, so "fw_v1.2.3.bin" gives "1.2.3"; a
     * name without both a dot and "_v" gives an empty string.
     */
    private String parseVersion(String name) {
        String version = "";
        if (name.contains(".") && name.contains("_v")) {
            String[] parts = name.split("_v");
            version = parts[parts.length - 1];
            version = version.substring(0, version.lastIndexOf("."));
        }
        return version;
    }

    private List<FirmwareFile> filterJapan(List<FirmwareFile> files) {
        List<FirmwareFile> filteredFiles = new ArrayList<>();
        for (FirmwareFile f : files) {
            if (f.getName().trim().toLowerCase().contains("japan"))
                filteredFiles.add(f);
        }
        return filteredFiles;
    }

    /**
     * Keeps entries whose type equals, ignoring case, the single-character code of
     * ReleaseType.RELEASED; entries without a type are dropped.
     */
    private List<FirmwareFile> filterReleased(List<FirmwareFile> files) {
        List<FirmwareFile> filteredFiles = new ArrayList<>();
        for (FirmwareFile f : files) {
            String type = f.getType();
            if (type != null && !type.isEmpty() && Character.toString(ReleaseType.RELEASED.getCode()).equalsIgnoreCase(type ))
                filteredFiles.add(f);
        }
        return filteredFiles;
    }

    private List<FirmwareFile> filterNonJapan(List<FirmwareFile> files) {
        List<FirmwareFile> filteredFiles = new ArrayList<>();
        for (FirmwareFile f : files) {
            if (!f.getName().trim().toLowerCase().contains("japan"))
                filteredFiles.add(f);
        }
        return filteredFiles;
    }

    /**
     * True when the stored Link_Pref_Key value contains "/6" or "/7"; a missing key reads as empty
     * and gives false.
     */
    private boolean hasLinkPref() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String connectKey = sharedPref.getString("Link_Pref_Key", "");
        return connectKey != null && !connectKey.isEmpty() && (connectKey.contains("/6") || connectKey.contains("/7"));
    }

    /**
     * Compares catalog labels with the file name, ignoring case. On the first match it marks that
     * entry downloaded and records the file's absolute path as a side effect.
     */
    private boolean matchExisting(File file) {
        for (FirmwareFile firmwareFile : files) {
            if (firmwareFile.getName().equalsIgnoreCase(file.getName())) {
                firmwareFile.setDownloaded(true);
                firmwareFile.setPath(file.getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    /**
     * A new adapter is built over the same shared list each time, so the list view redraws from
     * scratch.
     */
    private void refreshList() {
        FirmwareFileAdapter adapter = new FirmwareFileAdapter(files);
        adapter.setClickListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * The list is cleared first so that a repeated result does not stack. GALNEZO results keep
     * japan or non-japan names depending on hasLinkPref, and LOGGER with ScanModel.NBIOT keeps
     * only released entries. A null result leaves only the stored files that loadFiles adds.
     */
    @Override
    public void onMetadataParsed(List<FirmwareFile> firmwareFiles) {
        files.clear();
        // This local list shadows the field; the field is written only through this.files below.
        List<FirmwareFile> files = firmwareFiles;
        if (firmwareFiles != null && device.getFirst() == DeviceType.GALNEZO) {
            if (hasLinkPref())
                files = filterJapan(firmwareFiles);
            else
                files = filterNonJapan(firmwareFiles);
        }
        if (firmwareFiles != null && device.getFirst() == DeviceType.LOGGER && device.getSecond() == ScanModel.NBIOT) {
            files = filterReleased(firmwareFiles);
        }
        if (files != null) {
            this.files.addAll(files);
        }
        loadFiles();
        refreshList();
    }

    /**
     * Cancel on either confirm dialog drops the selection.
     */
    @Override
    public void onMainButtonClick(String tag) {
        dialog.dismiss();
        selectedFile = null;
    }

    public void bindViews(View v) {
        Button bSearch = (Button) v.findViewById(ViewIds.bNext);
        bSearch.setVisibility(View.GONE);

        listView = (ListView) v.findViewById(ViewIds.lvSelectData);
    }

    @Override
    public void onFileClicked(FirmwareFile file) {
        selectedFile = file;
        showDownloadConfirm(file);
    }

    @Override
    public void onStatusChanged(DownloadStatus status) {
        Toast.makeText(getActivity(), getString(StringResources.Download) + " " + status.toString(), Toast.LENGTH_LONG).show();
    }

    public FirmwareSelectionFragment withDevice(Pair<DeviceType, ?> device) {
        this.device = device;
        return this;
    }

    /**
     * Free space is the byte count divided by 1024 three times, giving gigabytes for the message.
     * The two dialog keys must match the cases in onSecondaryButtonClick.
     */
    public void showDownloadConfirm(FirmwareFile file) {
        if (!file.isDownloaded()) {
            String directory = AppUtils.getDownloadDirectory(getActivity());
            File dir = new File(directory);
            double freeGBMem = dir.getFreeSpace() / 1024.0 / 1024.0 / 1024.0;
            showMessageWithTitle(
                    "confirm_firmware_download",
                    String.format(getResources().getString(StringResources.Download_Firmware), file.getName(), file.getSizeText(), freeGBMem)
            );
        } else {
            showMessageWithTitle(
                    "confirm_firmware_update",
                    String.format(getResources().getString(StringResources.Update_Firmware), file.getName())
            );
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        if (getActivity() == null) {
            return;
        }
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), StringResources.No_Internet, Toast.LENGTH_SHORT).show();
            Toast.makeText(getActivity(), StringResources.Firmware_on_Device, Toast.LENGTH_SHORT).show();
            // Offline, stored files are loaded on a timer thread after 500 ms, and the list is
            // then rebuilt on the UI thread; the activity check skips the rebuild if the fragment
            // has left its activity.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    loadFiles();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> refreshList());
                }
            };
            timer.schedule(task, 500);
        } else {
            FirmwareMetadataTask task = new FirmwareMetadataTask(
                    getActivity(),
                    getString(StringResources.Downloading_Firmware_Metadata),
                    getString(StringResources.Download_Failed),
                    this
            );
            // The device is set before execute so the metadata lookup can read it when the
            // download completes.
            task.withDevice(device);
            // The setting firmware.desc.url points the list at another host (a local test server).
            task.execute(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("firmware.desc.url",
                    "https://firmware.example/devfwrels/devices/firmware-desc.xml"), "firmware-desc.xml");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SelectionListener; any other activity fails here.
        try {
            listener = (SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleFromResource(StringResources.Select_Firmware);

        View v = inflater.inflate(AppLayouts.fragment_device_selection, container, false);
        bindViews(v);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Unregisters the running downloader's receiver before dropping it, so the downloader no
        // longer listens once the fragment is detached.
        if (downloader != null)
            downloader.unregisterReceiver();
        downloader = null;
    }

    /**
     * After a download finishes, loadFiles finds the new file by name and marks its entry, and
     * refreshList then swaps its icon to done.
     */
    @Override
    public void onFileDownloaded(String fileName) {
        loadFiles();
        refreshList();
    }

    @Override
    public void onSecondaryButtonClick(String dialogKey) {
        dialog.dismiss();
        switch (dialogKey) {
            case "confirm_firmware_download":
                // Saves under the Downloads directory plus the device's firmware path, named by
                // the entry label, which is the name matchExisting later compares against.
                if (selectedFile != null) {
                    downloader = new FileDownloader(getActivity(), this);
                    downloader.download(selectedFile.getUrl(), Environment.DIRECTORY_DOWNLOADS + FirmwareStorage.getFirmwarePath(device), selectedFile.getName());
                }
                break;
            case "confirm_firmware_update":
                if (listener != null && selectedFile != null) {
                    // Only entries already marked downloaded reach this case, since
                    // showDownloadConfirm chooses this key for them.
                    listener.onFirmwareSelected(selectedFile);
                }
                break;
        }
    }

    public interface SelectionListener {
        public void onFirmwareSelected(FirmwareFile selectedFile);
    }
}
