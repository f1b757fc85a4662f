/*
 * Shared base for the device maintenance screens. Subclasses supply a bottom navigation menu and
 * answer its items, mostly by filling the single bottomSheet dialog with action buttons. The
 * helpers either swap fragments into the details container or start another activity and finish
 * this one. The device travels under the extra key intent.extra.device. A back press with
 * fragments on the stack restarts the matching maintenance screen instead of popping them.
 */
package eu.alvavan.zonescan.install.device.maintenance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.ui.base2.ContactDeviceFragment;
import app.ui.base2.StatusFragment;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.DeviceAction;
import eu.alvavan.zonescan.install.device.DeviceDetailsActivity;
import eu.alvavan.zonescan.install.device.DeviceModifyActivity;
import eu.alvavan.zonescan.install.device.maintenance.alpha.AlphaMaintenanceActivity;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.device.status.MeasurementStatusItem;

public abstract class BaseMaintenanceActivity extends DeviceDetailsActivity implements BottomNavigationView.OnNavigationItemSelectedListener, ContactDeviceFragment.StatusListener {

    protected BottomSheetDialog bottomSheet;
	protected BottomNavigationView bottomNavigation;
	
	protected StatusFragment optionsFragment;
	
	/**
	 * Inflated into the bottom navigation during onCreate, so it is read once per activity
	 * instance.
	 */
	protected abstract int getMenuResId();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain bottom_navigation, as it is used without a null check; the menu
		// is inflated only after the listener is attached.
		bottomNavigation = findViewById(R.id.bottom_navigation);
		bottomNavigation.setOnNavigationItemSelectedListener(this);
		bottomNavigation.inflateMenu(getMenuResId());

		// One dialog per activity, reused by subclasses, which replace its content view each time
		// a sheet opens.
		bottomSheet = new BottomSheetDialog(this);
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		// Returning false leaves the item unselected in the bar; the subclasses override this and
		// return true.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the bar that subclass actions hide when they open a screen.
		bottomNavigation.setVisibility(View.VISIBLE);
	}
	
	protected void showDeviceInfo() {
		ContactDeviceFragment contactFragment = new ContactDeviceFragment();
		contactFragment.setDeviceNr(device.getSerialNo());
		contactFragment.setDeviceType(device.getDeviceType());
		// Only measurement status items carry a connection type for the contact fragment.
		if (device instanceof MeasurementStatusItem) {
			contactFragment.setAlphaConfig(((MeasurementStatusItem) device).getConnectionType());
		}
		// Kept so showText can write status updates into it while the contact fragment runs.
		optionsFragment = new StatusFragment();
		replaceFragmentWithExtras(R.id.fl_device_details, contactFragment, true, false, optionsFragment);
	}
	
	protected void openModifyDevice() {
		Intent intent = new Intent(this, DeviceModifyActivity.class);
		intent.putExtra("intent.extra.device", device);
		intent.putExtra(DeviceModifyActivity.EXTRA_MODIFY_TYPE, DeviceAction.DEVICE_EDIT.toString());
		startActivity(intent);
		finish();
	}
	
	protected void returnToMainScreen() {
		Intent intent = new Intent(this, ZSINavigationActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Starts the maintenance activity for the device's type and always finishes this one, even for
	 * a type with no maintenance screen.
	 */
	public void openMaintenance(DeviceItem device) {
		Intent intent = null;
		switch (device.getDeviceType()) {
		case ALPHA:
			intent = new Intent(this, AlphaMaintenanceActivity.class);
			break;
		case REPEATER:
			intent = new Intent(this, RepeaterMaintenanceActivity.class);
			break;
		case LOGGER:
			intent = new Intent(this, LoggerMaintenanceActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			intent.putExtra("intent.extra.device", device);
			startActivity(intent);
		}
		finish();
	}
	
	protected void openReplaceDevice() {
		Intent intent = new Intent(this, DeviceModifyActivity.class);
		intent.putExtra("intent.extra.device", device);
		intent.putExtra(DeviceModifyActivity.EXTRA_MODIFY_TYPE, DeviceAction.DEVICE_REPLACE.toString());
		startActivity(intent);
		finish();
	}

	@Override
	public void showText(String statusText) {
		// Status text that arrives before showDeviceInfo has run is dropped.
		if (optionsFragment != null) {
			optionsFragment.setStatusText(statusText);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Restarting the maintenance screen for the same device drops the whole fragment stack at
		// once and brings back the bottom navigation.
		if (!isBackStackEmpty()) {
			openMaintenance(device);
		} else {
			super.onBackPressed();
		}
	}
}
