/*
 * Maintenance screen for a repeater, laid out like the logger screen: three bottom sheets feed
 * onClick, which hides the bar and opens details, settings, edit, replace, delete or a connection
 * test. The test lists the repeater's children in a DeviceListFragment. A long click on any
 * non-repeater entry opens ConnectionTestDialog between this repeater and that device, and a
 * timeout closes it and shows a warning. The repeater record is found by serial number in onCreate
 * and read for deletion.
 */
package eu.alvavan.zonescan.install.device.maintenance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.sensor.deployment.device.DeviceType;
import measurement.repeater.VersionedMeasurement;
import app.selection.SelectionManager;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.DeviceListFragment;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.device.status.DeviceItemBuilder;
import eu.alvavan.zonescan.install.settings.RepeaterSettingsActivity;

public class RepeaterMaintenanceActivity extends BaseMaintenanceActivity implements View.OnClickListener, DeviceListFragment.DeviceClickListener {

	/**
	 * Looked up by serial number in the series stats; delete reads its id and serial number.
	 */
	private VersionedMeasurement repeater;

	private ConnectionTestDialog connectionDialog;

	@Override
	protected int getMenuResId() {
		return R.menu.menu_bottom_navi_repeater;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Integer serialNo = device.getSerialNo();
		repeater = (VersionedMeasurement) SelectionManager.getInstance().getSeriesStats().findRepeaterBySerialNo(serialNo);
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		// The base call only returns false, so its result is ignored here.
		super.onNavigationItemSelected(menuItem);
		final int itemId = menuItem.getItemId();
		switch (itemId) {
		case R.id.action_repeater:
			showDetailsSheet();
			break;
		case R.id.action_repeater_modify:
			showModifySheet();
			break;
		case R.id.action_repeater_radio:
			showRadioSheet();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onMainButtonClick(String key) {
		switch (key) {
		case "warning_on_delete_device":
			// Removes the repeater from the series stats, names it in a toast and returns to the
			// main screen, which finishes this activity.
			SelectionManager.getInstance().getSeriesStats().deleteRepeater(repeater.getId());
			String toast = getResources().getString(R.string.Delete_Repeater) + " " + repeater.getSerialNo();
			Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
			returnToMainScreen();
			break;
		default:
			break;
		}
		super.onMainButtonClick(key);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// When started for a connection test, the device list replaces the screen at once, without
		// animation and with the bar hidden.
		if (intent != null && intent.getBooleanExtra("intent.extra.connection.test", false)) {
			bottomNavigation.setVisibility(View.GONE);
			startConnectionTest(false);
		}
	}

	@Override
	public void onDeviceClick(DeviceItem device) {
	}

	@Override
	public void onDeviceLongClick(DeviceItem device) {
		if (device.getDeviceType() != DeviceType.REPEATER) {
			connectionDialog = ConnectionTestDialog
					.newInstance(this);
			// This repeater's serial goes first and the clicked device's second; the parameter
			// shadows the field, hence this.device.
			connectionDialog.setSerialNos(
					this.device.getSerialNo(),
					device.getSerialNo()
			);
			// The field reference lets the timeout callback dismiss the same dialog.
			connectionDialog.setListener(new ConnectionTestDialog.ConnectionTestListener() {
				@Override
				public void onTimeout() {
					connectionDialog.dismiss();
					showDialog("connection_status_warning_dialog");
				}

				@Override
				public void onFinished() {
				}
			});
			connectionDialog.show(getFragmentManager(), ConnectionTestDialog.class.getName());
		}
	}

	@Override
	public void onClick(View v) {
		bottomSheet.dismiss();
		// Every button closes the sheet and hides the bar, which onResume shows again.
		bottomNavigation.setVisibility(View.GONE);
		switch (v.getId()) {
			case R.id.action_repeater_connection_test:
				bottomSheet.dismiss();
				startConnectionTest(true);
				break;
			case R.id.action_repeater_delete:
				showDialog("warning_on_delete_device");
				break;
			case R.id.action_repeater_details:
				showDeviceDetails(device);
				break;
			case R.id.action_repeater_edit:
				openModifyDevice();
				break;
			case R.id.action_repeater_replace:
				bottomSheet.dismiss();
				openReplaceDevice();
				break;
			case R.id.action_repeater_settings:
				openSettings();
				break;
			case R.id.action_repeater_state:
				showDeviceInfo();
				break;
			default:
				break;
		}

	}

	private void showDeviceDetails(DeviceItem device) {
		RepeaterDetailsFragment detailFragment = new RepeaterDetailsFragment();
		detailFragment.setDeviceId(device.getId());
		replaceFragment(R.id.fl_device_details_content, detailFragment, true, false);
	}

	private void showDetailsSheet() {
		View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_repeater_details, null);
		bottomSheet.setContentView(sheetView);
		bottomSheet.show();

		sheetView.findViewById(R.id.action_repeater_settings).setOnClickListener(this);
		sheetView.findViewById(R.id.action_repeater_details).setOnClickListener(this);
	}

	private void showModifySheet() {
		View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_repeater_maintenance_modify, null);
		bottomSheet.setContentView(sheetView);
		bottomSheet.show();

		sheetView.findViewById(R.id.action_repeater_replace).setOnClickListener(this);
		sheetView.findViewById(R.id.action_repeater_edit).setOnClickListener(this);
		sheetView.findViewById(R.id.action_repeater_delete).setOnClickListener(this);
	}

	private void showRadioSheet() {
		View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_repeater_maintenance_radio, null);
		bottomSheet.setContentView(sheetView);
		bottomSheet.show();

		sheetView.findViewById(R.id.action_repeater_state).setOnClickListener(this);
		sheetView.findViewById(R.id.action_repeater_connection_test).setOnClickListener(this);
	}

	private void openSettings() {
		Intent intent = new Intent(this, RepeaterSettingsActivity.class);
		intent.putExtra("intent.extra.device", device);
		startActivity(intent);
	}
	
	private void startConnectionTest(boolean animate) {
		DeviceListFragment deviceList = new DeviceListFragment();
		// Shows the items built for this repeater's id and its children, with refresh and compact
		// mode off and no bottom bar of its own.
		deviceList.setDevices(new DeviceItemBuilder(this).getRepeaterItemsWithChildren(device.getId()));
		deviceList.setBottomNavVisible(false);
		deviceList.setCompactMode(false);
		deviceList.setRefreshEnabled(false);
		// Animation follows the caller: on when chosen from the radio sheet, off when the intent
		// asks for the test on resume.
		replaceFragment(R.id.fl_device_details, deviceList, animate, false);
	}
}
