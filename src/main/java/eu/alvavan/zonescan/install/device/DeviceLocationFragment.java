/*
 * Map screen for installed alpha, repeater and logger devices. It limits the map to those three
 * item types and builds a long-press context menu for the layer held in the inherited pressedLayer
 * field. Menu picks go either to its own handlers or to the host listener. The menus come from
 * contextMenuIds and are then adjusted per deployment, using the shared SelectionManager for the
 * isNbiot mode and timeline data. autoSelect, resetSelection and the menu ids are plain fields, so
 * they only take effect when set before onCreate and before a menu opens.
 */
package eu.alvavan.zonescan.install.device;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.db.repo.dao.EntityDao;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Measurement2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.SignalPair;
import app.map.ui.MapSelectionFragment;
import app.map.MapItemType;
import overlay.layer.DeploymentLayer;
import overlay.item.DeploymentSymbol;
import app.selection.SelectionManager;
import eu.alvavan.zonescan.install.R;

import org.mapsforge.map.android.view.MapView;

public class DeviceLocationFragment extends MapSelectionFragment {

	/**
	 * Uptime in milliseconds at which the tap hint was last shown; every map touch passes it to
	 * handleLongPressRelease.
	 */
	private long lastTapTime;

    /**
     * Set each time a context menu is built for a deployment symbol.
     */
    private Integer selectedNumber;

	/** Runs the Select action of the host on the selected layer whenever the selection changes. */
	protected boolean autoSelect;
	/** Clears the selection when the map opens. */
	protected boolean resetSelection;
	/** Menus inflated, in this order, into the context menu of a long-pressed layer. */
	protected Integer[] contextMenuIds;

	/**
	 * Returns this so the call can be chained after construction; an empty argument list inflates
	 * no extra menus.
	 */
	public DeviceLocationFragment setContextMenus(Integer... menuIds) {
		this.contextMenuIds = menuIds;
		return this;
	}

	@Override
	public MapItemType[] getItemTypes() {
		return new MapItemType[]{MapItemType.ALPHA_INSTALL, MapItemType.REPEATER_INSTALL, MapItemType.LOGGER_INSTALL};
	}

	@Override
	public void onMeasurementChanged(final Deployment deployment, final Measurement2 measurement, SignalPair lastHopPair) {
		super.onMeasurementChanged(deployment, measurement, lastHopPair);
		if (getListener() != null && autoSelect) {
			getListener().onLayerClick(getCurrentLayer(), R.id.Select);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no pressed layer the pick is consumed without any action.
		if (pressedLayer == null) {
			return true;
		}
		int id = item.getItemId();
        if (id == R.id.Select) {
            handleLayerTap(pressedLayer);
            return true;
        }
        if (id == R.id.navigate_to) {
            openNavigation(pressedLayer);
            return true;
        }
        // Any other id goes to the listener with the current layer, not the pressed one, and then
        // on to the superclass.
        if (getListener() != null) {
            getListener().onLayerClick(getCurrentLayer(), id);
        }
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Read here, so it only works when set before onCreate runs; it clears the deployment,
		// measurement and correlation held by SelectionManager.
		if (resetSelection) {
			SelectionManager.getInstance().setDeploymentAndMeasurement(null, null);
			SelectionManager.getInstance().setCorrelation(null);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (pressedLayer == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();

		// Each menu is inflated into the same menu in array order, so later menus' items follow
		// earlier ones.
		if (contextMenuIds != null && contextMenuIds.length != 0) {
			for (Integer menuId : contextMenuIds) {
				inflater.inflate(menuId, menu);
			}
		}

		if (isDeploymentLayer(pressedLayer)) {
			DeploymentLayer layer = (DeploymentLayer) pressedLayer;
			EntityDao dao = getEntityDao(layer.getType());
			if (dao != null && layer.getItem() instanceof DeploymentSymbol) {
                DeploymentSymbol deploymentSymbol = (DeploymentSymbol) layer.getItem();

                // The serial number is looked up by the symbol's grid X value and appended to the
                // type label in the Select title.
                selectedNumber = dao.findSerialNoForDeployment(deploymentSymbol.getGridX());
                setMenuItemTitle(menu, R.id.Select, getTypeLabel(layer.getType()) + " " + selectedNumber);
                setMenuItemVisible(menu,
						R.id.assign_to,
						!SelectionManager.getInstance().isNbiot() && getItemType(pressedLayer) != MapItemType.ALPHA_INSTALL);
                // Because && binds tighter than ||, this shows the test for every repeater, and
                // for a logger only when it hangs from an alpha without a repeater and isNbiot is
                // off; alpha items never get it.
                setMenuItemVisible(menu,
						R.id.connection_test,
						getItemType(pressedLayer) == MapItemType.REPEATER_INSTALL
								|| getItemType(pressedLayer) == MapItemType.LOGGER_INSTALL
								&& hasAlphaOnly(deploymentSymbol)
								&& !SelectionManager.getInstance().isNbiot());
                setMenuItemVisible(menu, R.id.Select, !SelectionManager.getInstance().isNbiot());
            } else {
                // Without a DAO for the type or a deployment symbol the title can't be filled, so
                // Select stays but is disabled.
                setMenuItemEnabled(menu, R.id.Select, false);
            }
		} else {
			// Layers that are not deployments are never offered the move action.
			setMenuItemVisible(menu, R.id.move_device, false);
		}
	}
	
	/**
	 * Returns the empty string for any type other than the three install types.
	 */
	private String getTypeLabel(MapItemType type) {
		String result = "";
		switch (type) {
		case ALPHA_INSTALL:
			result = getString(R.string.Select_Alpha);
			break;
		case REPEATER_INSTALL:
			result = getString(R.string.Select_Repeater);
			break;
		case LOGGER_INSTALL:
			result = getString(R.string.Select_Logger);
			break;
		}
		return result;
	}

	// true if the node is attached to an alpha and not to a repeater
	private boolean hasAlphaOnly(DeploymentSymbol deploymentSymbol) {
		SelectionManager selectionManager = SelectionManager.getInstance();
		// Looks up the deployment by the symbol's grid X value; the cast assumes a node
		// deployment.
		NodeDeployment nodeDeployment = (NodeDeployment) selectionManager.getTimelineStats().getDeployment(deploymentSymbol.getGridX());
		return nodeDeployment != null
				&& nodeDeployment.getAlphaDeployment() != null
				&& nodeDeployment.getRepeaterDeployment() == null;
	}

	public void showTapLocationHint() {
		String infoText = String.format(getResources().getString(R.string.Tap_on_other_location), 10);
		Toast.makeText(getActivity(), infoText, Toast.LENGTH_LONG).show();
		// Records when the hint appeared so onMapTouch can hand that time to
		// handleLongPressRelease.
		lastTapTime = SystemClock.uptimeMillis();
	}

	@Override
	public void onMapTouch(MotionEvent e, MapView mapView) {
		super.onMapTouch(e, mapView);
		handleLongPressRelease(e, mapView, lastTapTime);
	}
}
