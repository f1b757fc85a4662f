/*
 * Shows a logger's details as swipeable pages in a ViewPager under a fixed title. Callers hand in
 * the device id and up to four settings or status objects through the setters. onCreate then turns
 * each non-null one into a page, so the setters must run before the fragment is created. The pages
 * and their titles are kept in two parallel lists, which the inner pager adapter reads by index.
 */
package eu.alvavan.zonescan.install.device.maintenance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.protocol.CredentialsCommand;
import app.protocol.DeviceStatus;
import app.protocol.ServerConfig;
import app.protocol.SettingsCommand;
import app.sensor.deployment.device.DeviceType;
import app.ui.base2.BaseFragment;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceImageFragment;
import eu.alvavan.zonescan.install.nbiot.ui.NbiotStatusFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailsFragment extends BaseFragment {

    /**
     * When null, no image page is built.
     */
    private Integer deviceId;

    private ServerConfig gatewaySettings;
    private SettingsCommand networkSettings;
    private DeviceStatus loggerState;
    private CredentialsCommand contactSettings;

    /**
     * Parallel to pageTitles: index i of one belongs to index i of the other, which is why
     * addPages always appends to both together.
     */
    private List<BaseFragment> pages = new ArrayList<>();
    private List<String> pageTitles = new ArrayList<>();

    /**
     * Pages come in a fixed order: image, gateway settings, logger state, then network and contact
     * settings. Any page whose input is null is skipped. For example, with only deviceId and
     * loggerState set, the image is page 0 and the logger state is page 1.
     */
    private void addPages() {
        if (deviceId != null) {
            DeviceImageFragment imageFragment = new DeviceImageFragment();
            imageFragment.setDeviceId(deviceId);
            imageFragment.setDeviceType(DeviceType.LOGGER);
            pages.add(imageFragment);
            pageTitles.add(getResources().getString(R.string.Device_Image));
        }

        if (gatewaySettings != null) {
            NbiotStatusFragment statusFragment = new NbiotStatusFragment();
            statusFragment.setGatewayInfo(gatewaySettings);
            pages.add(statusFragment);
            pageTitles.add(getResources().getString(R.string.Gateway_Settings));
        }

        if (loggerState != null) {
            NbiotStatusFragment statusFragment = new NbiotStatusFragment();
            statusFragment.setTaskStatus(loggerState);
            pages.add(statusFragment);
            pageTitles.add(getResources().getString(R.string.Logger_State));
        }

        // Contact settings only appear here, on the network page, so without network settings they
        // are never shown.
        if (networkSettings != null) {
            NbiotStatusFragment statusFragment = new NbiotStatusFragment();
            statusFragment.setTimeInfo(networkSettings);
            if (contactSettings != null) {
                statusFragment.setCredentials(contactSettings);
            }
            pages.add(statusFragment);
            pageTitles.add(getResources().getString(R.string.Network_Contact_Settings));
        }
    }

    public void setDeviceId(Integer deviceId) { this.deviceId = deviceId; }

    public void setGatewaySettings(ServerConfig gatewaySettings) {
        this.gatewaySettings = gatewaySettings;
    }

    public void setNetworkSettings(SettingsCommand networkSettings) {
        this.networkSettings = networkSettings;
    }

    public void setLoggerState(DeviceStatus loggerState) { this.loggerState = loggerState; }

    public void setContactSettings(CredentialsCommand contactSettings) {
        this.contactSettings = contactSettings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before onCreateView, so the pager adapter finds both lists already filled.
        addPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_device_details,
                container, false);
        TextView title = (TextView) layout.findViewById(R.id.tvDeviceDetails);
        title.setText(R.string.Logger_Details);

        ViewPager pager = layout.findViewById(R.id.vpDeviceDetails);
        pager.setAdapter(new DetailsPagerAdapter());
        pager.setCurrentItem(0);
        return layout;
    }

    /**
     * Hands back the prebuilt fragment instances rather than creating new ones, so positions and
     * titles match exactly what addPages produced.
     */
    private class DetailsPagerAdapter extends FragmentPagerAdapter {

        DetailsPagerAdapter() {
            // The child fragment manager is used because the pages are nested inside this
            // fragment.
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }
    }
}
