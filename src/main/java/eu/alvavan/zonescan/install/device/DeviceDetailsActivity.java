/*
 * Shows one device passed in the intent, with a title and a map of its deployments. onCreate reads
 * the device and sets the title from its type and serial. showDeployments then loads the device's
 * child deployments, counts them per type for an InstallOverviewFragment header and places a
 * DeviceLocationFragment in the layout. The loaded deployments list is state that the map
 * callbacks reuse: refreshMapLayers redraws all of it and onInstallTypesChanged redraws only the
 * chosen types. Layer clicks and map touches are ignored.
 */
package eu.alvavan.zonescan.install.device;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.map.MapItemType;
import app.map.ui.BaseMapFragment;
import app.map.ui.MapSelectionFragment;
import app.selection.SelectionManager;
import app.sensor.deployment.device.Deployment;
import app.ui.base.BaseActivity;

import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.zonescan.install.InstallOverviewFragment;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.install.DeploymentHelper;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * This class implements an activity with details for a single device.
 */
public class DeviceDetailsActivity extends BaseActivity implements MapSelectionFragment.OnLayerActionListener,
        BaseMapFragment.MapListener, InstallOverviewFragment.InstallSelectionListener {

    /**
     * Set in onCreate from the "intent.extra.device" parcelable. It stays null when the intent has
     * no extras, and then the title is empty and no deployments or fragment are shown.
     */
    public DeviceItem device;
    /**
     * Null until showDeployments loads it, and each method that reads it checks for null first.
     */
    private List<Deployment> deployments;
    protected BaseMapFragment listFragment;

    private void applyDeployments() {
        if (this.deployments != null) {
            // deployments and listFragment are set together in showDeployments, so a non-null list
            // means the fragment exists.
            this.listFragment.getLayerManager().updateOverlays(this.deployments);
        }
    }

    /**
     * Groups deployments by class, then appends the groups in the order the types are given rather
     * than the loaded order: (LOGGER_INSTALL, ALPHA_INSTALL) yields all loggers, then all alphas.
     * A repeated type adds its group twice. Deployments of any other class are never included, and
     * the result is an empty list when nothing is loaded.
     */
    private List<Deployment> filterDeployments(final MapItemType... types) {
        List<Deployment> filtered = new ArrayList<>();
        List<Deployment> alphas = new ArrayList<>();
        List<Deployment> repeaters = new ArrayList<>();
        List<Deployment> loggers = new ArrayList<>();

        if (this.deployments != null) {
            for (Deployment deployment : this.deployments) {
                if (deployment instanceof AlphaDeployment) {
                    alphas.add(deployment);
                } else if (deployment instanceof RepeaterDeployment) {
                    repeaters.add(deployment);
                } else if (deployment instanceof LoggerDeployment) {
                    loggers.add(deployment);
                }
            }
            for (MapItemType type : types) {
                if (type == MapItemType.ALPHA_INSTALL) {
                    filtered.addAll(alphas);
                } else if (type == MapItemType.REPEATER_INSTALL) {
                    filtered.addAll(repeaters);
                } else if (type == MapItemType.LOGGER_INSTALL) {
                    filtered.addAll(loggers);
                }
            }
        }
        return filtered;
    }

    /**
     * Counts are returned as {alphas, repeaters, loggers}, the index order showDeployments reads.
     * The result is null, not zeros, when nothing is loaded.
     */
    private Integer[] countDeployments() {
        Integer[] counts = null;
        int numAlphas = 0;
        int numRepeaters = 0;
        int numLoggers = 0;

        if (this.deployments != null) {
            for (Deployment deployment : this.deployments) {
                if (deployment instanceof AlphaDeployment) {
                    numAlphas++;
                } else if (deployment instanceof RepeaterDeployment) {
                    numRepeaters++;
                } else if (deployment instanceof LoggerDeployment) {
                    numLoggers++;
                }
            }
            counts = new Integer[]{numAlphas, numRepeaters, numLoggers};
        }
        return counts;
    }

    /**
     * Build activity header, display device type and number
     *
     * @return Title text
     */
    private String buildTitle() {
        // The result has the form "<type name> <serial>", for example the Repeater string followed
        // by " 1234". An unhandled type or a missing device gives an empty title.
        String title = "";
        String deviceName;

        if (this.device != null) {
            switch (device.getDeviceType()) {
                case ALPHA:
                    deviceName = getString(R.string.Alpha);
                    title = deviceName + " " + this.device.getSerialNo();
                    break;

                case REPEATER:
                    deviceName = getString(R.string.Repeater);
                    title = deviceName + " " + this.device.getSerialNo();
                    break;

                case LOGGER:
                    deviceName = getString(R.string.Logger);
                    title = deviceName + " " + this.device.getSerialNo();
                    break;

                default:
                    break;
            }
        }
        return title;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void refreshMapLayers() {
        // The full list is applied again before the fragment is asked to refresh its layers.
        applyDeployments();
        if (this.listFragment != null) {
            this.listFragment.refreshLayers();
        }
    }

    @Override
    public void onLayerClick(Layer layer, int zOrder) {
        // not implemented
    }

    @Override
    public void onMapTouch(MotionEvent event, MapView source) {
        // not implemented
    }

    @Override
    public void onInstallTypesChanged(final MapItemType... types) {
        if (this.listFragment != null) {
            // Layers are cleared first, so the chosen types replace what was shown. An empty
            // selection shows all deployments again.
            this.listFragment.clearLayers();
            if (types.length != 0) {
                List<Deployment> filtered = filterDeployments(types);
                this.listFragment.getLayerManager().updateOverlays(filtered);
            } else {
                applyDeployments();
            }
        }
    }

    /**
     * Get and show all deployments for this device.
     */
    protected void showDeployments() {
        DeploymentHelper helper = new DeploymentHelper();

        if (this.device != null) {
            // This is the only place listFragment is created: after deployments is loaded, and
            // only when a device is present.
            this.deployments = helper.getDeploymentChildren(this.device.getDeviceType(), this.device.getId());
            this.listFragment = new DeviceLocationFragment();
            InstallOverviewFragment header = new InstallOverviewFragment();
            Integer[] counts = countDeployments();
            // With no loaded deployments, the header is added without counts and without the
            // compact setting.
            if (counts != null) {
                header.setAlphaCount(counts[0]);
                header.setRepeaterCount(counts[1]);
                header.setLoggerCount(counts[2]);
                // The header uses its compact form in NB-IoT selections.
                header.setCompact(SelectionManager.getInstance().isNbiot());
            }
            replaceFragmentWithExtras(R.id.fl_device_details, this.listFragment, false, false, header);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_details_layout);
        setupToolbar();

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // DeviceModifyActivity.openMaintenance passes devices under this same key.
                this.device = bundle.getParcelable("intent.extra.device");
            }
        }
        // The title needs the device read above. showDeployments needs both the device and the
        // content view set earlier.
        setTitle(buildTitle());
        showDeployments();
    }
}
