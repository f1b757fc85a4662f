/*
 * Maintenance screen for a logger. The bottom navigation opens one of three sheets: details,
 * modify or radio. All sheet buttons report to onClick, which hides the bar and opens details,
 * settings, edit, replace, delete or a connection test. A connection test needs the logger's node
 * deployment in the timeline stats to have an alpha deployment. Both serial numbers go to
 * ConnectionTestDialog, and a timeout closes the dialog and shows a warning.
 */
package eu.alvavan.zonescan.install.device.maintenance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import app.device.AlphaModel;
import app.selection.SelectionManager;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.settings.LoggerSettingsActivity;

public class LoggerMaintenanceActivity extends BaseMaintenanceActivity implements View.OnClickListener {

	/**
	 * Found with findLogger in the span stats; when no logger matches it stays null and delete
	 * only returns to the main screen.
	 */
	private NodeDevice logger;

	/**
	 * Kept in a field so the timeout callback can dismiss the dialog it belongs to.
	 */
	private ConnectionTestDialog connectionDialog;

	@Override
	protected int getMenuResId() {
        // The isNbiot mode uses its own bottom navigation menu.
        return  SelectionManager.getInstance().isNbiot() ?
                R.menu.menu_bottom_navi_nbiot_logger :
                R.menu.menu_bottom_navi_logger;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Integer serialNo = device.getSerialNo();
		logger = (NodeDevice) SelectionManager.getInstance().getSpanStats().findLogger(serialNo);

	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		switch (itemId) {
		case R.id.action_logger:
			showDetailsSheet();
			break;
		case R.id.action_logger_modify:
			showModifySheet();
			break;
		case R.id.action_logger_radio:
			showRadioSheet();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		if (intent != null
				&& intent.getBooleanExtra("intent.extra.connection.test", false)) {
			// An intent flag opens the connection test directly on every resume, with antenna
			// index -1 as in the path without antenna choice.
			showConnectionDialog(-1);
		}
	}

	@Override
	public void onMainButtonClick(String key) {
		switch (key) {
			// The key names the confirmation dialog whose button was pressed; deleting removes the
			// logger from the span stats, shows its serial in a toast and leaves for the main
			// screen.
			case "warning_on_delete_device":
				if (logger != null) {
					SelectionManager.getInstance().getSpanStats().deleteLogger(logger.getId());
					String toast = getResources().getString(R.string.Deleted_Logger) + " " + logger.getSerialNo();
					Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
				}
				returnToMainScreen();
				break;
			// For an ALPHA_V2 alpha, the main button of the antenna dialog tests with index 101
			// and the secondary button with -1.
			case "antenna_select_connection_test":
				showConnectionDialog(101);
				break;
			default:
				break;
		}

		// The superclass still sees every key after the local handling.
		super.onMainButtonClick(key);
	}

	@Override
	public void onSecondaryButtonClick(String key) {
		super.onSecondaryButtonClick(key);
		if ("antenna_select_connection_test".equals(key)) {
			showConnectionDialog(-1);
		}
	}

	@Override
	public void onClick(View v) {
		// Every button first closes the sheet and hides the bar, which onResume shows again.
		bottomSheet.dismiss();
		bottomNavigation.setVisibility(View.GONE);
		switch (v.getId()) {
			case R.id.action_logger_connection_test:
				bottomSheet.dismiss();
				startConnectionTest();
				break;
			case R.id.action_logger_delete:
				showDialog("warning_on_delete_device");
				break;
			case R.id.action_logger_details:
				showDeviceDetails(device);
				break;
			case R.id.action_logger_edit:
				openModifyDevice();
				break;
			case R.id.action_logger_replace:
				openReplaceDevice();
				break;
			case R.id.action_logger_settings:
				openSettings();
				break;
			case R.id.action_logger_state:
				showDeviceInfo();
				break;
			default:
				break;
		}

	}

	private void showDeviceDetails(DeviceItem device) {
		DeviceDetailsFragment detailFragment = new DeviceDetailsFragment();
		detailFragment.setDeviceId(device.getId());
		replaceFragment(R.id.fl_device_details_content, detailFragment, true, false);
	}

	private void showDetailsSheet() {
		View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_logger_details, null);
		bottomSheet.setContentView(sheetView);
		bottomSheet.show();

		View settings = sheetView.findViewById(R.id.action_logger_settings);
		// Settings are hidden in isNbiot mode but keep their listener.
		settings.setVisibility(SelectionManager.getInstance().isNbiot() ? View.GONE : View.VISIBLE);
		settings.setOnClickListener(this);

		sheetView.findViewById(R.id.action_logger_details).setOnClickListener(this);
	}

	private void showModifySheet() {
		View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_logger_maintenance_modify, null);
		bottomSheet.setContentView(sheetView);
		bottomSheet.show();

		View actionReplace = sheetView.findViewById(R.id.action_logger_replace);
		// Replace is likewise hidden in isNbiot mode.
		actionReplace.setVisibility(SelectionManager.getInstance().isNbiot() ? View.GONE : View.VISIBLE);
		actionReplace.setOnClickListener(this);

		sheetView.findViewById(R.id.action_logger_edit).setOnClickListener(this);
		sheetView.findViewById(R.id.action_logger_delete).setOnClickListener(this);
	}

	private void showRadioSheet() {
		View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_logger_maintenance_radio, null);
		bottomSheet.setContentView(sheetView);
		bottomSheet.show();

		View connTestButton = sheetView.findViewById(R.id.action_logger_connection_test);
		SelectionManager selectionManager = SelectionManager.getInstance();
		NodeDeployment nodeDeployment = (NodeDeployment) selectionManager.getTimelineStats().getDeployment(device.getId());
		// The test button shows only when the logger hangs from an alpha and not from a repeater,
		// the same condition the map context menu uses.
		boolean isAlphaEnabled = (nodeDeployment != null && nodeDeployment.getAlphaDeployment() != null && nodeDeployment.getRepeaterDeployment() == null);
		connTestButton.setVisibility(isAlphaEnabled ? View.VISIBLE : View.GONE);

		sheetView.findViewById(R.id.action_logger_state).setOnClickListener(this);
		sheetView.findViewById(R.id.action_logger_connection_test).setOnClickListener(this);
	}

	private void openSettings() {
        Intent intent = new Intent(this, LoggerSettingsActivity.class);
        intent.putExtra("intent.extra.device", device);
        startActivity(intent);
    }

	/**
	 * Does nothing when the logger has no node deployment or no alpha. An ALPHA_V2 alpha first
	 * asks for the antenna through a dialog whose buttons reach onMainButtonClick and
	 * onSecondaryButtonClick; other models test at once.
	 */
	private void startConnectionTest() {
		SelectionManager selectionManager = SelectionManager.getInstance();
		NodeDeployment nodeDeployment = (NodeDeployment) selectionManager.getTimelineStats().getDeployment(device.getId());
		if (nodeDeployment != null) {
			Deployment alphaDeployment = nodeDeployment.getAlphaDeployment();
			if (alphaDeployment != null) {
				// The alpha deployment's device is cast to LoggerDevice to read its model.
				LoggerDevice loggerDevice = (LoggerDevice) alphaDeployment.getDevice();
				if (loggerDevice.getType() == AlphaModel.ALPHA_V2) {
					showDialog("antenna_select_connection_test");
				} else {
					showConnectionDialog(-1);
				}
			}
		}
	}

	private void showConnectionDialog(Integer connectAntenna) {
		SelectionManager selectionManager = SelectionManager.getInstance();
		NodeDeployment nodeDeployment = (NodeDeployment) selectionManager.getTimelineStats().getDeployment(device.getId());
		if (nodeDeployment != null) {
			Deployment alphaDeployment = nodeDeployment.getAlphaDeployment();
			if (alphaDeployment != null) {
				connectionDialog = ConnectionTestDialog
						.newInstance(this);
				// The alpha's serial number goes first and the logger's second.
				connectionDialog.setSerialNos(
						((LoggerDevice) alphaDeployment.getDevice()).getSerialNo(),
						((NodeDevice) nodeDeployment.getDevice()).getSerialNo()
				);
				// Passed through as given by the callers: -1 or 101.
				connectionDialog.setAntennaIndex(connectAntenna);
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
	}

}
