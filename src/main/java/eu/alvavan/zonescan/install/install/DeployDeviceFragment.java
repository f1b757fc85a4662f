/*
 * Places a device of a set type and number on the map, either right away when GPS tracking is on
 * or through a two-step manual mode. The host activity implements DeployListener: the deploy
 * button asks it, via onDeployRequested, to handle the screen centre of mapFrame, and the public
 * deployAt creates the record through DeploymentHelper and refreshes the deployed count. The area
 * is taken from SelectionManager when the view is created and can be changed with the area
 * chooser. The finish item passes to onDeviceDeployed either the deployment made here or one found
 * at view creation for the same type, area and number.
 */
package eu.alvavan.zonescan.install.install;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.selection.SelectionManager;
import app.core.location.gps.GpsStatus;
import app.ui.dialog.AreaChooserDialog;
import app.ui.base2.BaseFragment;
import app.ui.showcase.ShowcaseHelper;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;

import com.google.android.material.snackbar.Snackbar;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;

import org.mapsforge.core.model.LatLong;

public class DeployDeviceFragment extends BaseFragment implements View.OnClickListener, AreaChooserDialog.AreaSelectListener {

	/**
	 * MOVE_MAP_POS shows the centre marker so the user can aim; DEPLOY_DEVICE hides it and shows
	 * the deploy icon for the type.
	 */
	private enum DeployState {
		MOVE_MAP_POS,
		DEPLOY_DEVICE
	}

	private DeployState state = DeployState.MOVE_MAP_POS;

	/**
	 * Set only after the no-GPS snackbar and its tip are dismissed; from then on, clicks step
	 * through the states instead of checking GPS first.
	 */
	private boolean manualMode = false;

	private Snackbar snackbar;

	public interface DeployListener {
		void onDeployRequested(int x, int y, DeviceType type, Integer number, Area2 area);
		void onDeviceDeployed(DeviceType type, Integer number, Deployment deployment);
		void setStatusText(String status);
	}

	protected RelativeLayout mapFrame;
	protected ImageButton deployButton;
	protected ImageView mapCenterMarker;
	/**
	 * The area used for the lookup, for deploy requests and for the count; while null, the count
	 * and the lookup are skipped.
	 */
	protected Area2 site;

	private DeployListener listener;

	private DeviceType deploymentType;

	private Integer deviceNumber;

	protected GpsStatus gpsStatus;

	private Deployment deployedDevice;

	/**
	 * An existing deployment for the same type, area and number, used by the finish item when
	 * nothing was deployed on this screen.
	 */
	private Deployment pendingDevice;


	public DeployDeviceFragment() {
	}

	/**
	 * Only updates views and status text, while callers set state; views and listener are used
	 * directly, so it needs a created view and an attached host.
	 */
	private void applyState(DeployState dst) {
		switch (dst) {
			case MOVE_MAP_POS:
				mapCenterMarker.setVisibility(View.VISIBLE);
				deployButton.setImageResource(R.drawable.deploy_finish);
				listener.setStatusText(getString(R.string.Move_Map_To_Adjust_Position));
				break;
			case DEPLOY_DEVICE:
				mapCenterMarker.setVisibility(View.INVISIBLE);
				deployButton.setImageResource(deployIconFor());
				break;
		}
	}

	private void deployWhenClicked() {
		deployWhenReady(deviceNumber);
	}

	/**
	 * In manual mode, the first click goes through deployWhenReady into DEPLOY_DEVICE, and the
	 * second requests a deployment at the centre and goes back to MOVE_MAP_POS.
	 */
	private void advanceState() {
		switch (state) {
			case MOVE_MAP_POS:
				deployWhenReady(deviceNumber); // check gps etc
				break;
			case DEPLOY_DEVICE:
				deployAtCenter();
				applyState(state);
				state = DeployState.MOVE_MAP_POS;
				break;
		}
	}


	/**
	 * Updates number of devices deployed under currently selected area in the status text
	 */
	private void updateDeployedCount() {
		if (site != null) {
			String[] title = new String[1];
			// Each type counts the current deployments in the area from its own source: sample
			// stats for ALPHA, trend stats for REPEATER, timeline stats for LOGGER; for example,
			// three found gives the "Deployed" text followed by ": 3".
			if (deploymentType != null) {
				switch (deploymentType) {
					case ALPHA:
						title[0] = getResources().getString(R.string.Deployed) + ": " + SelectionManager.getInstance()
																										.getSampleStats()
																										.findCurrentDeploymentsForArea(site.getId())
																										.size();
						break;
					case REPEATER:
						title[0] = getResources().getString(R.string.Deployed) + ": " + SelectionManager.getInstance()
																										.getTrendStats()
																										.findCurrentDeploymentsForArea(site.getId())
																										.size();
						break;
					case LOGGER:
						title[0] = getResources().getString(R.string.Deployed) + ": " + SelectionManager.getInstance()
																										.getTimelineStats()
																										.findCurrentDeploymentsForArea(site.getId())
																										.size();
						break;
					default:
						title[0] = "";
				}
			} else {
				title[0] = "";
			}

			listener.setStatusText(title[0]);
		}
	}

	/**
	 * Returns -1 when the type is null or not one of the three cases.
	 */
	private int deployIconFor() {
		if (deploymentType != null) {
			switch (deploymentType) {
				case ALPHA:
					return R.drawable.ic_deploy_alpha;
				case REPEATER:
					return R.drawable.ic_deploy_repeater;
				case LOGGER:
					return R.drawable.deploy_logger;
			}
		}
		return -1;
	}


	private int markerIconFor() {
		if (deploymentType != null) {
			switch (deploymentType) {
				case ALPHA:
					return R.drawable.marker_install_alpha;
				case REPEATER:
					return R.drawable.marker_install_repeater;
				case LOGGER:
					// The logger marker depends on the NB-IoT flag of SelectionManager at the time
					// the view is created.
					return SelectionManager.getInstance().isNbiot() ? R.drawable.marker_install_nbiot : R.drawable.marker_install_logger;
			}
		}
		return -1;
	}

	private String buildTitle() {
		if (deploymentType != null) {
			switch (deploymentType) {
				case LOGGER:
					return this.getString(R.string.Deploy_Logger) + " " + deviceNumber;
				case ALPHA:
					return this.getString(R.string.Deploy_Alpha) + " " + deviceNumber;
				case REPEATER:
					return this.getString(R.string.Deploy_Repeater) + " " + deviceNumber;
			}
		}
		return "";
	}


	private void createPendingDevice() {
		DeploymentHelper deployerTools = new DeploymentHelper();
		// An area without an id leaves pendingDevice as it was.
		if (site != null && site.getId() != null) {
			pendingDevice = deployerTools.findDeployment(deploymentType, site.getId(), deviceNumber);
		}
	}


	private void showNoGpsSnackbar() {
		if (getActivity() != null && getActivity().findViewById(android.R.id.content) != null) {
			snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
									 R.string.No_GPS_deploy_manual,
									 Snackbar.LENGTH_INDEFINITE
			);
			// OK dismisses the snackbar and shows a tip on the deploy button; taps don't close
			// that tip, and only its dismissal turns on manual mode and moves to DEPLOY_DEVICE.
			snackbar.setAction(R.string.OK, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snackbar.dismiss();
					ShowcaseHelper help = new ShowcaseHelper(getActivity());
					help.setCloseOnTap(false);
					help.setDismissListener(() -> {
						manualMode = true;
						applyState(state);
						state = DeployState.DEPLOY_DEVICE;
					});
					help.showViewTip(deployButton, R.string.Manual, R.string.Deploy_device_manual_mode);
				}
			})
			.show();
		}
	}


	/**
	 * Creates deployment record for device
	 */
	private void deployAtCenter() {
		// getX and getY add the frame's offset inside its parent; for example, a frame at x=0 with
		// width 1080 gives x=540.
		int x = (int) (mapFrame.getX() + (mapFrame.getWidth() / 2));
		int y = (int) (mapFrame.getY() + (mapFrame.getHeight() / 2));
		listener.onDeployRequested(x, y, deploymentType, deviceNumber, site);
	}


	/**
	 * Created deployment record for device
	 * @param loc location where device is to be deployed
	 * @param type device type
	 * @param serialNo device serial
	 * @param area area where device is placed
	 */
	public boolean deployAt(LatLong loc, DeviceType type, Integer serialNo, Area2 area) {
		// A null location returns false, with no toast and no count update.
		if (loc != null) {
			DeploymentHelper deployer = new DeploymentHelper();
			deployedDevice = deployer.createDeployment(loc, type, serialNo, area);
			// The toast reports either outcome, with the serial first.
			String msg = serialNo + " " + (deployedDevice != null ? getString(R.string.Deployed) : getString(R.string.Not_Deployed));
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
				 .show();
			// The count is refreshed even when creation failed.
			updateDeployedCount();
			return deployedDevice != null;
		}
		return false;
	}

	// ############# Public interface #########################

	public DeployDeviceFragment setDeploymentType(DeviceType type) {
		this.deploymentType = type;
		return this;
	}

	public void setGpsListener(GpsStatus listener) {
		gpsStatus = listener;
	}

	// ############# Area related callbacks ###################

	@Override
	public void onAreaSelected(Area2 area) {
		site = area;
		updateDeployedCount();
	}


	// ############# Lifecycle methods #########################

	public DeployDeviceFragment setDeviceNumber(Integer deviceNumber) {
		this.deviceNumber = deviceNumber;
		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at once with a ClassCastException if the host does not implement
			// DeployListener.
			listener = (DeployListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bDeployDevice:
				// Outside manual mode, every click runs the GPS check again through
				// deployWhenReady.
				if (manualMode) {
					advanceState();
				} else {
					deployWhenClicked();
				}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setHostTitle(buildTitle());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_map_controls_deploy_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_map_controls_device_deploy, container, false);
		deployButton = v.findViewById(R.id.bDeployDevice);
		deployButton.setImageResource(deployIconFor());
		mapCenterMarker = v.findViewById(R.id.ivMapCenter);
		mapCenterMarker.setImageResource(markerIconFor());
		mapFrame = v.findViewById(R.id.mapFrame);
		deployButton.setOnClickListener(this);
		// The area is read again each time the view is created, which replaces any area chosen
		// earlier.
		site = SelectionManager.getInstance()
							   .getArea();
		createPendingDevice();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (snackbar != null) snackbar.dismiss();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.ibFinished) {
			if (listener != null) {
				// A deployment made on this screen takes priority over pendingDevice, and the
				// chosen one is kept in deployedDevice.
				Deployment deployment2 = deployedDevice != null ? deployedDevice : pendingDevice;
				deployedDevice = deployment2;
				if (deployedDevice != null) {
					listener.onDeviceDeployed(deploymentType, deviceNumber, deployedDevice);
				} else {
					Toast.makeText(getContext(), R.string.Device_Not_Deployed, Toast.LENGTH_LONG)
						 .show();
				}
			}
		} else if (id == R.id.ibSelectArea) {
			AreaChooserDialog dialog = new AreaChooserDialog(getActivity());
			dialog.setAreaListener(DeployDeviceFragment.this);
			dialog.show();
		} else if (id == R.id.ibConnectionTest) {
			// Unlike the assign screen, this opens the test with no serials or antenna index set.
			DialogFragment dialog = ConnectionTestDialog.newInstance(getActivity());
			if (getActivity() != null)
				dialog.show(getActivity().getFragmentManager(), ConnectionTestDialog.class.getName());
		}
		return super.onOptionsItemSelected(item);
	}

	protected void deployWhenReady(Integer deviceNo) {
		// number is mandatory when deploying
		if (deviceNo == null) {
			return;
		}
		logger.info("GPS status before deploying " + gpsStatus);
		// Only TRACKING_ENABLED deploys at once; the other three statuses show the no-GPS
		// snackbar, or in manual mode switch to DEPLOY_DEVICE. A switch on a null enum throws, so
		// setGpsListener must have been called before the first click.
		switch (gpsStatus) {
			case AVAILABLE:
			case TRACKING_DISABLED:
			case UNAVAILABLE:
				if (!manualMode) {
					showNoGpsSnackbar();
				} else {
					applyState(state);
					state = DeployState.DEPLOY_DEVICE;
				}
				break;
			case TRACKING_ENABLED:
				deployAtCenter();
				break;
		}
	}
}
