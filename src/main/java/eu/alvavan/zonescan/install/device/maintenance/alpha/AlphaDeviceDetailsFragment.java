/*
 * Shows one alpha device's details in a swipeable pager of nested fragments. The setters must run
 * before onCreate, which reads deviceId, settings and modemData. From them it resolves the device
 * out of the current selection's sample stats and, if needed, loads its communication settings.
 * Modem data, when set, takes precedence: the pager then holds only the modem init page. Otherwise
 * page 0 is the device image and pages 1 to 4 are settings sections, present only when settings
 * are non-null.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.selection.SelectionManager;
import app.settings.sync.AlphaSettingsSync;
import app.ui.base2.BaseFragment;
import app.device.AlphaModel;
import app.galnezo.CommSettings;
import app.galnezo.LogTimeTable;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerDevice;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceImageFragment;

public class AlphaDeviceDetailsFragment extends BaseFragment {


    /**
     * Key into the selection's sample stats; when null no device is looked up and the image page
     * is built without an id.
     */
    private Integer deviceId;
    /**
     * Resolved in onCreate; stays null when there is no id or no deployment for it, which makes
     * page 3 fall back to the modem section.
     */
    private LoggerDevice device;
    /**
     * Either supplied by the caller or loaded in onCreate; whether it is null decides if the four
     * settings pages exist.
     */
    private CommSettings settings;


    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setSettings(CommSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (deviceId != null) {
            // Looks up the deployment for this id in the current selection; a missing one leaves
            // device null and skips the settings load below.
            Deployment deployment = (LoggerDeployment2) SelectionManager.getInstance().getSampleStats().getDeployment(deviceId);
            if (deployment != null) {
                device = (Alpha) deployment.getDevice();
            }
        }

        // Settings are loaded only when there is a device, no modem data and the caller supplied
        // none. An IllegalStateException is logged and leaves settings null, so the pager shows
        // only the image page.
        if (modemData == null && settings == null && device != null) {
            try {
                settings = new AlphaSettingsSync().loadDeviceConfig(SelectionManager.getInstance().getProjectId(), device.getSerialNo());
            } catch (IllegalStateException ex) {
                logger.error("Error loading alpha settings");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_details, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.vpDeviceDetails);
        // The adapter reads modemData and settings each time it is asked, so both should be final
        // before the view is created.
        viewPager.setAdapter(new DetailsPagerAdapter());
        viewPager.setCurrentItem(0);

        return view;
    }


    /**
     * With modem data there is 1 page (modem init), without settings 1 page (image), otherwise 5
     * pages: image, SMTP, POP3, modem or Ethernet, and communication. The child fragment manager
     * is used because the pages are nested inside this fragment.
     */
    private class DetailsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page counts per mode; settingsCount must match cases 1 to 4 in getItem and getPageTitle.
         */
        private int modemCount = 1;
        private int imageCount = 1;
        private int settingsCount = 4;

        DetailsPagerAdapter() {
            super(getChildFragmentManager());
        }


        @Override
        public int getCount() {
            if (modemData != null) {
                return modemCount;
            }
            if (settings == null) {
                return imageCount;
            } else {
                return imageCount + settingsCount;
            }
        }

        /**
         * FragmentPagerAdapter calls this only when the child manager holds no fragment yet for
         * the position, so each page is built once and then reused.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    if (modemData != null) {
                        AlphaModemInitFragment fragment = new AlphaModemInitFragment();
                        fragment.setModemData(modemData);
                        return fragment;
                    } else {
                        DeviceImageFragment fragment = new DeviceImageFragment();
                        if (deviceId != null) {
                            fragment.setDeviceId(deviceId);
                        }
                        fragment.setDeviceType(DeviceType.ALPHA);
                        return fragment;
                    }
                }
                case 1: {
                    AlphaSettingsListFragment fragment = new AlphaSettingsListFragment();
                    fragment.setSettings(settings);
                    fragment.setSection(AlphaSettingsListFragment.SettingsSection.SMTP_SETTINGS);
                    return fragment;
                }
                case 2: {
                    AlphaSettingsListFragment fragment = new AlphaSettingsListFragment();
                    fragment.setSettings(settings);
                    fragment.setSection(AlphaSettingsListFragment.SettingsSection.POP3_SETTINGS);
                    return fragment;
                }
                case 3: {
                    AlphaSettingsListFragment fragment = new AlphaSettingsListFragment();
                    fragment.setSettings(settings);
                    // AL820_ETH devices get the Ethernet section on this page; any other model, or
                    // an unresolved device, gets the modem section, while the page title stays the
                    // same either way.
                    fragment.setSection((device != null && device.getType() == AlphaModel.AL820_ETH)
                            ? AlphaSettingsListFragment.SettingsSection.ETHERNET_SETTINGS
                            : AlphaSettingsListFragment.SettingsSection.MODEM_SETTINGS);
                    return fragment;
                }
                case 4: {
                    AlphaSettingsListFragment fragment = new AlphaSettingsListFragment();
                    fragment.setSettings(settings);
                    fragment.setSection(AlphaSettingsListFragment.SettingsSection.COMMUNICATION_SETTINGS);
                    return fragment;
                }
                // Positions beyond 4 are not requested because getCount returns at most 5.
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    if (modemData != null) {
                        return getString(R.string.Alpha_Read_Modem_Init);
                    } else {
                        return getString(R.string.Device_Image);
                    }
                }
                case 1:
                    return getString(R.string.SMTP_Settings);
                case 2:
                    return getString(R.string.POP3_Settings);
                case 3:
                    return getString(R.string.Alpha_Settings);
                case 4:
                    return getString(R.string.Alpha_Communication_Settings);
                default:
                    return null;
            }
        }
    }

    /**
     * Must be called before onCreate to suppress the settings load, and before the view exists to
     * shape the pager.
     */
    public void setModemData(LogTimeTable modemData) {
        this.modemData = modemData;
    }

    /**
     * When non-null it overrides device and settings for page count, page 0 content and page 0
     * title.
     */
    private LogTimeTable modemData;
}
