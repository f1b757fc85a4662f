/*
 * Lets the user pick, on the map, the parent device for a chosen deployment, and then records that
 * assignment. The host sets the candidate deployment, its device type and its number through
 * chained setters before onCreate. onCreate uses them for the title and, if the candidate already
 * has a parent, shows it in a snackbar. While resumed, the fragment is registered with
 * SelectionManager, so onMeasurementChanged receives picked deployments, stores the accepted one
 * in assignedDeployment and passes the pair to DeploymentHelper. Menu items finish through the
 * AssignListener host, request an add, or start a connection test using serials taken from the
 * current pair.
 */
package eu.alvavan.zonescan.install.install;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.selection.SelectionListener;
import app.selection.SelectionManager;
import app.ui.base2.BaseFragment;
import app.ui.showcase.ShowcaseHelper;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.Measurement2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.SignalPair;
import measurement.repeater.RepeaterDeployment2;
import app.device.AlphaModel;

import com.google.android.material.snackbar.Snackbar;

import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;

import java.util.Date;

public class AssignDeviceFragment extends BaseFragment implements SelectionListener {

	/**
	 * Implemented by the hosting activity, which onAttach casts to this type; finishAssignment
	 * picks the callback from the kinds of the two deployments in the pair.
	 */
	public interface AssignListener {
		void onAddRequested();
		void onAssignmentComplete(); // finish (tick) for an assignment of a node deployment
		void onAssignmentCompleteSwap(); // finish (tick) for an assignment of a repeater deployment
	}

	/**
	 * Currently Selected deployment, candidate for assignment
	 */
	private Deployment deployment = null;

	/**
	 * Decides which picks onMeasurementChanged accepts (ALPHA or REPEATER), the title prefix and
	 * whether the add item can show; any other value accepts no picks and gives an empty title.
	 */
	private DeviceType deploymentType = null;

	/**
	 * Deployment information of the selected device
	 */
	private Deployment assignedDeployment = null;

	/**
	 * Appended to the title after a space, so a null number prints as "null".
	 */
	private Integer deviceNumber = null;

	/**
	 * When false the add item is hidden; it is also hidden for every type other than REPEATER.
	 */
	private boolean addEnabled = true;

	private AssignListener listener;

	private Snackbar snackbar;

	/**
	 * stores device serial numbers for connection test menu item
	 */
	int firstSerial = -1;
	/**
	 * Both stay -1 until onConnectionTestClicked finds a known pair, and they keep their last
	 * values afterwards, so the antenna question callbacks can reuse them.
	 */
	int secondSerial = -1;

	/**
	 * Reads the parent already stored on the candidate: a node takes its repeater parent if set
	 * and otherwise its alpha parent, and a repeater takes its alpha parent. Other types, or a
	 * null candidate, leave assignedDeployment as it was.
	 */
	private void updateAssignedDeployment() {
		if (deployment != null) {
			if (deployment instanceof NodeDeployment) { // alpha or repeater
				NodeDeployment node = ((NodeDeployment) deployment);
				assignedDeployment = null != node.getRepeaterDeployment() ? node.getRepeaterDeployment() : node.getAlphaDeployment();
			}
			if (deployment instanceof RepeaterDeployment2) {
				assignedDeployment = ((RepeaterDeployment2) deployment).getAlphaDeployment();
			}
		}
	}

	/**
	 * Counts existing children through DeploymentHelper; for example 63 children passes, while 64
	 * or more counts as exceeded and blocks one more.
	 */
	private boolean isCapacityExceeded(AlphaDeployment assignedDeployment) {
		return new DeploymentHelper().countChildren(assignedDeployment) >= 64;
	}

	/**
	 * Notifies the listener that the assignment is finished
	 */
	private void finishAssignment() {
		// Checks the pairs in the same order as assignDevice; any other combination, including a
		// missing parent, only shows the assign hint toast and leaves the screen open.
		if (listener != null) {
			if (assignedDeployment instanceof LoggerDeployment2 && deployment instanceof NodeDeployment) {
				listener.onAssignmentComplete();
			} else if (assignedDeployment instanceof RepeaterDeployment2 && deployment instanceof NodeDeployment) {
				listener.onAssignmentComplete();
			} else if (assignedDeployment instanceof LoggerDeployment2 && deployment instanceof RepeaterDeployment2) {
				listener.onAssignmentCompleteSwap();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.Assign_Device_Message), Toast.LENGTH_LONG)
					 .show();
			}
		}
	}

	/**
	 * Example: REPEATER with number 12 gives the repeater prefix followed by " 12"; LOGGER or a
	 * null type gives an empty title.
	 */
	private String buildTitle() {
		if (deploymentType != null) {
			switch (deploymentType) {
				case ALPHA:
					return this.getString(R.string.Assign_Alpha_For) + " " + deviceNumber;
				case REPEATER:
					return this.getString(R.string.Assign_Repeater_For) + " " + deviceNumber;
			}
		}
		return "";
	}

	/**
	 * ALPHA_V2 models first get a question keyed "antenna_select_connection_test", which is
	 * answered in onMainButtonClick or onSecondaryButtonClick; every other model, and a null
	 * model, opens the test at once with antenna index -1.
	 */
	private void showConnectionTestOrDialog(Integer serial1, Integer serial2, AlphaModel modelType) {
		Integer antIndex = -1;
		if (modelType != null) {
			if (modelType == AlphaModel.ALPHA_V2) {
				// user must select the antenna
				showMessage("antenna_select_connection_test");
			} else {
				showDeviceDialog(serial1, serial2, antIndex);
			}
		} else {
			showDeviceDialog(serial1, serial2, antIndex);
		}
	}

	/**
	 * getDevice() is used without a null check, so callers must pass a deployment that has a
	 * device.
	 */
	private boolean isGsmAlpha(AlphaDeployment assignedDeployment) {
		return assignedDeployment.getDevice()
								 .getType() == AlphaModel.AL820_GSM;
	}

	private void showAlreadyAssignedSnackbar() {
		updateAssignedDeployment(); // before accessing assignedDeployment or the getters
		// Nothing is shown when the candidate has no stored parent; otherwise the snackbar stays
		// until OK is pressed.
		if (assignedDeployment != null) {
			String msg;
			// The snackbar needs an attached activity with a content view as its anchor; without
			// one no message appears.
			if (getActivity() != null && getActivity().findViewById(android.R.id.content) != null) {
				msg = String.format(getResources().getString(R.string.Already_Assigned_To), Integer.toString(assignedDeployment.getDevice()
																																 .getSerialNo()));
				snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(R.string.OK, v -> snackbar.dismiss())
						.show();
			}
		}
	}

	/**
	 * The dialog gets both serials and the antenna index before it is shown; without an activity
	 * it is built but never shown.
	 */
	private void showDeviceDialog(Integer serial1, Integer serial2, Integer antennaIndex) {
		ConnectionTestDialog dialog = ConnectionTestDialog.newInstance(getActivity());
		dialog.setSerialNos(serial1, serial2);
		dialog.setAntennaIndex(antennaIndex);
		if (getActivity() != null)
			dialog.show(getActivity().getFragmentManager(), ConnectionTestDialog.class.getName());
	}

	/**
	 * Sets the serial order by pair kind: for a node child the parent's serial comes first, and
	 * under a logger parent a repeater child's serial comes first. Only the logger-to-node pair
	 * reads a model, so only that pair can reach the antenna question.
	 */
	private void onConnectionTestClicked() {
		if (assignedDeployment == null || deployment == null) {
			Toast.makeText(getActivity(), getResources().getString(R.string.Assign_Device_Message), Toast.LENGTH_LONG)
				 .show();
			return;
		}
		AlphaModel model = null;
		if (assignedDeployment instanceof RepeaterDeployment2 && deployment instanceof NodeDeployment) {
			firstSerial = assignedDeployment.getDevice()
											.getSerialNo();
			secondSerial = deployment.getDevice()
									 .getSerialNo();
		}
		if (assignedDeployment instanceof LoggerDeployment2) {
			if (deployment instanceof RepeaterDeployment2) {
				firstSerial = deployment.getDevice()
										.getSerialNo();
				secondSerial = assignedDeployment.getDevice()
												 .getSerialNo();
			}
		}
		if (assignedDeployment instanceof LoggerDeployment2 && deployment instanceof NodeDeployment) {
			firstSerial = assignedDeployment.getDevice()
											.getSerialNo();
			secondSerial = deployment.getDevice()
									 .getSerialNo();
			// check alpha antenna type
			model = ((AlphaDeployment) assignedDeployment).getDevice()
														  .getType();
		}
		// When no pair kind matched on this click, serials kept from an earlier click still pass
		// this check.
		if (firstSerial != -1 && secondSerial != -1) {
			showConnectionTestOrDialog(firstSerial, secondSerial, model);
		}
	}

	/**
	 * Calls the DeploymentHelper method for the pair kind; a pair outside the three kinds does
	 * nothing and shows nothing, while a missing side shows the short hint toast.
	 */
	private void assignDevice() {
		if (deployment != null && assignedDeployment != null) {
			DeploymentHelper assigner = new DeploymentHelper();
			if (assignedDeployment instanceof LoggerDeployment2 && deployment instanceof NodeDeployment) { //logger -> alpha
				assigner.assignLoggerToAlpha((LoggerDeployment2) assignedDeployment, (NodeDeployment)deployment);
			} else if (assignedDeployment instanceof RepeaterDeployment2 && deployment instanceof NodeDeployment) { //logger -> repeater
				assigner.assignLoggerToRepeater((RepeaterDeployment2) assignedDeployment, (NodeDeployment)deployment);
			} else if (assignedDeployment instanceof LoggerDeployment2 && deployment instanceof RepeaterDeployment2) { //repeater -> alpha
				assigner.assignRepeaterToAlpha((LoggerDeployment2)assignedDeployment, (RepeaterDeployment2) deployment);
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.Assign_Device_Message), Toast.LENGTH_SHORT)
				 .show();
		}
	}

	// ################ Public interface #############################################

	public AssignDeviceFragment setType(DeviceType type) {
		deploymentType = type;
		return this;
	}

	/**
	 * Must be called before onCreate, because the title and the already-assigned snackbar are
	 * built there from these values.
	 */
	public AssignDeviceFragment setDeployment(Deployment deployment, Integer deviceNumber) {
		this.deployment = deployment;
		this.deviceNumber = deviceNumber;
		return this;
	}

	public AssignDeviceFragment setAddEnabled(boolean enabled) {
		addEnabled = enabled;
		return this;
	}

	// ##################### Lifecycle methods ########################################

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tips are chained: dismissing the first tip shows the connection-test menu tip, and
		// the dismiss listener is then cleared so the chain runs once.
		if (isHostReady()) {
			ShowcaseHelper help = new ShowcaseHelper(getActivity());
			help.setDismissListener(() -> {
				help.showMenuTip(R.menu.menu_fragment_map_controls_assign, R.id.ibConnectionTest, R.string.Connection_Test_Tutorial);
				help.setDismissListener(null);
			});
			help.showTip(R.string.Assign_Device, R.string.Assign_Device_Procedure);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at once with a ClassCastException if the host does not implement
			// AssignListener.
			listener = (AssignListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setHostTitle(buildTitle());
		// This also runs updateAssignedDeployment, so a stored parent is known before any menu
		// action.
		showAlreadyAssignedSnackbar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_map_controls_assign, menu);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that onOptionsItemSelected ignores items once the fragment is detached.
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a host no item is handled and false is returned; otherwise the result of the
		// superclass is returned.
		if (listener == null) {
			logger.warn("listener is null!!");
			return false;
		}
		switch (item.getItemId()) {
			case R.id.ibFinished:
				finishAssignment();
				break;
			case R.id.ibConnectionTest:
				onConnectionTestClicked();
				break;
			case R.id.ibAdd:
				listener.onAddRequested();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMeasurementChanged(Deployment dep, Measurement2 measurement2, SignalPair signalPair) {
		// ALPHA accepts only AlphaDeployment picks and REPEATER only RepeaterDeployment2 picks;
		// any other pick leaves the earlier parent in place, and that parent is then assigned
		// again below.
		if (deploymentType != null) {
			switch (deploymentType) {
				case ALPHA:
					if (dep instanceof AlphaDeployment) {
						assignedDeployment = dep;
						// This local hides the field: the field is set on the line above and
						// cleared below through the qualified name.
						AlphaDeployment assignedDeployment = (AlphaDeployment) dep;
						// A GSM alpha that already has 64 or more children is rejected: the field
						// goes back to null and a warning dialog opens, so nothing is assigned.
						if (isGsmAlpha(assignedDeployment) && isCapacityExceeded(assignedDeployment)) {
							AssignDeviceFragment.this.assignedDeployment = null;
							showDialog("gsm_alpha_assignment_warning", "", false);
							return;
						}
					}
					break;
				case REPEATER:
					if (dep instanceof RepeaterDeployment2) assignedDeployment = dep;
					break;
			}
			// Assignment and its toast happen only when the parent has a device, because its
			// serial fills the message.
			if (assignedDeployment != null && assignedDeployment.getDevice() != null) {
				assignDevice();
				String msg = String.format(getResources().getString(R.string.Assigned_To), Integer.toString(assignedDeployment.getDevice()
																														   .getSerialNo()));
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
					 .show();
			}
		}
	}

	@SuppressWarnings("FallThrough")
	@Override
	public void onMainButtonClick(String intentId) {
		switch (intentId) {
			case "antenna_select_connection_test":
				// Answers the antenna question with a fixed antenna index, and only when both
				// stored serials are set.
				if (firstSerial != -1 && secondSerial != -1) {
					showDeviceDialog(firstSerial, secondSerial, 101);
				}
		}
		super.onMainButtonClick(intentId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so picks arrive only while the fragment is in
		// the foreground.
		SelectionManager.getInstance().removeListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// For example, the add item shows for REPEATER with addEnabled true, but not for ALPHA.
		menu.findItem(R.id.ibAdd)
			.setVisible(addEnabled && deploymentType == DeviceType.REPEATER);
	}

	@Override
	public void onResume() {
		super.onResume();
		SelectionManager.getInstance().addListener(this);
	}

	@SuppressWarnings("FallThrough")
	@Override
	public void onSecondaryButtonClick(String na) {
		super.onSecondaryButtonClick(na);
		switch (na) {
			case "antenna_select_connection_test":
				// The other answer opens the test with no antenna choice (-1) and does not check
				// the stored serials.
				showDeviceDialog(firstSerial, secondSerial, -1);
		}
	}

	/**
	 * Changes of network, area or period are ignored here.
	 */
	@Override
	public void onSelectionChanged(String netId, String areaId, Date periodId) {
	}
}
