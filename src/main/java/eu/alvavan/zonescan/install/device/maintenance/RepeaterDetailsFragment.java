/*
 * Shows a repeater's details under a fixed title, in a ViewPager that always holds one page: the
 * device image for a repeater. Unlike the logger screen, nothing is built ahead of time. The page
 * fragment is created by the adapter when the pager asks for it, and the device id is passed on
 * only when one was set.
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

import app.sensor.deployment.device.DeviceType;
import app.ui.base2.BaseFragment;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceImageFragment;

public class RepeaterDetailsFragment extends BaseFragment {

    private Integer deviceId;

    public void setDeviceId(Integer deviceId) { this.deviceId = deviceId; }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_device_details,
                container, false);
        TextView title = (TextView) layout.findViewById(R.id.tvDeviceDetails);
        title.setText(R.string.Repeater_Details);

        ViewPager pager = layout.findViewById(R.id.vpDeviceDetails);
        pager.setAdapter(new RepeaterPagerAdapter());
        pager.setCurrentItem(0);
        return layout;
    }

    private class RepeaterPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed at one, so the pager only ever asks for position 0.
         */
        private int pageCount = 1;

        RepeaterPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the only case; with a count of one, no other position is requested.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // A null deviceId leaves the image fragment without an id, with its type still
                    // set to repeater.
                    DeviceImageFragment imageFragment = new DeviceImageFragment();
                    if (deviceId != null) {
                        imageFragment.setDeviceId(deviceId);
                    }
                    imageFragment.setDeviceType(DeviceType.REPEATER);
                    fragment = imageFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    // Uses the same title as the image page on the logger screen.
                    title = getString(R.string.Device_Image);
                    break;
            }
            return title;
        }
    }
}
