package eu.alvavan.zonescan.install.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.nav.PauseResumeHandler;
import app.map.GeoConverter;
import app.map.MapUtils;
import app.operating.AreaRecord;
import app.db.repo.dao.RangeDao;
import app.model.store.Records;
import app.pipe.config.SortOrder;
import app.selection.SelectionManager;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.ui.base2.BaseFragment;
import app.util.AppUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import eu.alvavan.common.android.ui.util.BottomNavigationBehavior;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.device.status.DeviceItemBuilder;
import eu.alvavan.zonescan.install.device.status.LoggerRegInfo;
import eu.alvavan.zonescan.install.mail.TestMailTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.model.MapPosition;

public class DeviceListFragment extends BaseFragment implements DeviceAdapter.OnDeviceClickListener,
    BottomNavigationView.OnNavigationItemSelectedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private BottomSheetDialog sheetDialog;
    private Logger log = LoggerFactory.getLogger(DeviceListFragment.class);
    private DeviceClickListener listener;
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    private DeviceFilter deviceFilter;
    private DeviceFilter alphaFilter;
    private DeviceFilter repeaterFilter;
    private DeviceFilter loggerFilter;
    private DeviceFilter unassignedFilter = null;

    private boolean bottomNavVisible = true;
    private boolean compactMode = true;
    private boolean refreshEnabled = true;

    private List<DeviceItem> devices;
    private PauseResumeHandler actionBarController;
    private String searchQuery;
    private SwipeRefreshLayout swipeRefresh;
    private Map<Integer, LoggerRegInfo> loggerRegInfo;

    private void showSortSheet() {
        if (getActivity() != null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_device_sort_layout, null);
            TextView tvSort = view.findViewById(R.id.tvDeviceColorSort);
            tvSort.setText(getString(R.string.Sort_Device_Color) + " (" +
                    getString(MapUtils.isDeviceDisplayEnabled(getActivity()) ? R.string.Rssi : R.string.Reachability) + ")");
            sheetDialog.setContentView(view);
            sheetDialog.show();
            view.findViewById(R.id.ascSortDevice)
                    .setOnClickListener(this);
            view.findViewById(R.id.descSortDevice)
                    .setOnClickListener(this);
            view.findViewById(R.id.deviceColorSort)
                    .setOnClickListener(this);
        }
    }

    private void selectDevice(DeviceItem device) {
        if (device != null) {
            Deployment deployment = null;
            switch (device.getDeviceType()) {
                case ALPHA:
                    deployment = SelectionManager.getInstance().getSampleStats().getDeployment(device.getId());
                    break;
                case REPEATER:
                    deployment = SelectionManager.getInstance().getTrendStats().getDeployment(device.getId());
                    break;
                case LOGGER:
                    deployment = SelectionManager.getInstance().getTimelineStats().getDeployment(device.getId());
                    break;
            }
            if (deployment != null) {
                SelectionManager.getInstance().setDeploymentAndMeasurement(deployment, null);
                MapPosition mapPosition = SelectionManager.getInstance().getMapPosition();
                if (mapPosition != null) {
                    SelectionManager.getInstance().setMapPosition(
                        new MapPosition(GeoConverter.toLatLong(device.getCoord()), mapPosition.zoomLevel));
                }
            }
        }
    }

    private void showFilterSheet() {
        if (getActivity() != null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_device_filter_layout, null);
            sheetDialog.setContentView(view);
            sheetDialog.show();
            alphaCheck = (CheckBox) view.findViewById(R.id.cbFilterAlpha);
            repeaterCheck = (CheckBox) view.findViewById(R.id.cbFilterRepeater);
            loggerCheck = (CheckBox) view.findViewById(R.id.cbFilterLogger);
            unassignedCheck = (CheckBox) view.findViewById(R.id.cbFilterUnassigned);
            alphaCheck.setChecked(alphaFilter != null);
            repeaterCheck.setChecked(repeaterFilter != null);
            loggerCheck.setChecked(loggerFilter != null);
            unassignedCheck.setChecked(unassignedFilter != null);
            LinearLayout lFilterAlpha = (LinearLayout) view.findViewById(R.id.lFilterAlpha);
            lFilterAlpha.setOnClickListener(v -> alphaCheck.setChecked(!alphaCheck.isChecked()));
            LinearLayout lFilterRepeater = (LinearLayout) view.findViewById(R.id.lFilterRepeater);
            lFilterRepeater.setOnClickListener(v -> repeaterCheck.setChecked(!repeaterCheck.isChecked()));
            LinearLayout lFilterLogger = (LinearLayout) view.findViewById(R.id.lFilterLogger);
            lFilterLogger.setOnClickListener(v -> loggerCheck.setChecked(!loggerCheck.isChecked()));
            LinearLayout lFilterUnassigned = (LinearLayout) view.findViewById(R.id.lFilterUnassigned);
            lFilterUnassigned.setOnClickListener(v -> unassignedCheck.setChecked(!unassignedCheck.isChecked()));
            view.findViewById(R.id.bFilterApply)
                    .setOnClickListener(this);
        }
    }

    private CheckBox alphaCheck;
    private CheckBox repeaterCheck;
    private CheckBox loggerCheck;
    private CheckBox unassignedCheck;

    public void setDeviceFilter(DeviceFilter deviceFilter) {
        this.deviceFilter = deviceFilter;
    }

    public DeviceListFragment setDevices(List<DeviceItem> devices){
        this.devices = devices;
        return this;
    }

    public void loadDevices() {
        if(getActivity() != null)
        {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.Loading_Data);
            progressDialog.setMessage(getString(R.string.Please_Wait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            //
            // prefetch data in thread with progress bar display
            //
            Thread thread = new Thread() {
                @Override
                public void run() {
                    if (devices == null) {
                        DeviceItemBuilder deviceItems = new DeviceItemBuilder(getActivity());
                        deviceItems.setInfoBySerial(loggerRegInfo);
                        devices = deviceItems.getAllDeviceItems();
                    }
                    //
                    // now on main thread dismiss progress bar, update UI widgets
                    //
                    new Handler(Looper.getMainLooper()).post(() -> {
                        progressDialog.dismiss();
                        updateList();
                    });
                }
            };
            thread.start();
        }
    }

    public void updateList() {
        if(devices != null && getActivity() != null) {
            DeviceItemBuilder deviceItems = new DeviceItemBuilder(getActivity());
            adapter = new DeviceAdapter(getActivity(), deviceItems.filterItems(devices, deviceFilter), compactMode);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
            if(searchQuery != null){
                adapter.getFilter().filter(searchQuery);
            }
        }
    }


    @Override
    public void onMapClick(DeviceItem deviceItem) {
        selectDevice(deviceItem);
        if (listener != null) {
            listener.onDeviceClick(deviceItem);
        }
    }

    @Override
    public void onItemClick(DeviceItem deviceItem) {
        selectDevice(deviceItem);
        if (listener != null) {
            listener.onDeviceLongClick(deviceItem);
        }
    }

    public DeviceListFragment setBottomNavVisible(boolean bottomNavVisible) {
        this.bottomNavVisible = bottomNavVisible;
        return this;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            sheetDialog = new BottomSheetDialog(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (DeviceClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ascSortDevice:
                sheetDialog.dismiss();
                adapter.sortDevices(SortOrder.NUMBER_ASC);
                break;
            case R.id.descSortDevice:
                sheetDialog.dismiss();
                adapter.sortDevices(SortOrder.NUMBER_DESC);
                break;
            case R.id.deviceColorSort:
                sheetDialog.dismiss();
                adapter.sortDevices(SortOrder.COLOR);
                break;
            case R.id.bFilterApply:
                CompositeDeviceFilter compositeFilter = new CompositeDeviceFilter();
                alphaFilter = alphaCheck.isChecked() ? new AlphaDeviceFilter() : null;
                repeaterFilter = repeaterCheck.isChecked() ? new RepeaterDeviceFilter() : null;
                loggerFilter = loggerCheck.isChecked() ? new LoggerDeviceFilter() : null;
                unassignedFilter = unassignedCheck.isChecked() ? new UnassignedDeviceFilter() : null;
                if (alphaFilter != null) compositeFilter.getFilters().add(alphaFilter);
                if (repeaterFilter != null) compositeFilter.getFilters().add(repeaterFilter);
                if (loggerFilter != null) compositeFilter.getFilters().add(loggerFilter);
                if (unassignedFilter != null) compositeFilter.getFilters().add(unassignedFilter);
                setDeviceFilter(compositeFilter);
                updateList();
                sheetDialog.dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (actionBarController != null) {
            updateHostProgress(actionBarController.getLayoutId(), 17);
            actionBarController.attachView(getActionBarSafe().getCustomView());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        try {
            if (getActivity() != null) {
                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                // Get the SearchView and set the searchable configuration
                MenuItem searchItem = menu.findItem(R.id.action_search);
                final SearchView searchView = (SearchView) searchItem.getActionView();
                if (searchView != null) {
                    if (null == searchManager)
                        return;
                    searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            searchQuery = newText;
                            adapter.getFilter().filter(newText);
                            return true;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return true;
                        }
                    });
                }
            }
        } catch (Exception e) {
            log.error("Error filtering " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_list_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (refreshEnabled) {
            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeColors(
                    getResources().getColor(android.R.color.holo_blue_bright),
                    getResources().getColor(android.R.color.holo_green_light),
                    getResources().getColor(android.R.color.holo_orange_light),
                    getResources().getColor(android.R.color.holo_red_light)
            );
        }
        BottomNavigationView bottomNav = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        bottomNav.setVisibility(bottomNavVisible ? View.VISIBLE : View.GONE);
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomNav.getLayoutParams();
        layoutParams.setBehavior(new BottomNavigationBehavior(getContext(), null));
        bottomNav.setOnNavigationItemSelectedListener(this);
        if (SelectionManager.getInstance().isNbiot()) {
            // no filter action for NB-IoT projects
            bottomNav.getMenu().removeItem(R.id.action_filter);
        }
        loadDevices();
        return view;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                showSortSheet();
                return true;
            case R.id.action_filter:
                showFilterSheet();
                return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null
                && !AppUtils.isNetworkAvailable(getActivity())) {
            log.info("no internet connection");
            Toast.makeText(getActivity(), R.string.No_Internet, Toast.LENGTH_LONG).show();
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            devices = null;
            loadDevices();
        } else {
            RangeDao<Date> rangeDao = SelectionManager.getInstance().getMeasStore();
            AreaRecord currentArea = rangeDao.getProject(SelectionManager.getInstance().getProjectId());
            if (currentArea != null) {
                if (!SelectionManager.getInstance().isNbiot()) {
                    Records areaSettings = rangeDao.getProjectSettings(currentArea.getId());
                    TestMailTask mailTask = new TestMailTask(getActivity(),
                            (String) areaSettings.getTypedValue("settings_pop3_server"),
                            (String) areaSettings.getTypedValue("project.email"),
                            (String) areaSettings.getTypedValue("project.email.password")
                    );
                    mailTask.setCallback(() -> {
                        if (swipeRefresh != null)
                            swipeRefresh.setRefreshing(false);
                        devices = null;
                        loadDevices();
                    });
                    mailTask.execute(SelectionManager.getInstance().getPointStats().getAllAlphas().toArray((new LoggerDevice[0])));
                } else {
                    NetworkRegDownloader.NetworkRegCallback regCallback = loggerRegInfo -> {
                        this.loggerRegInfo = loggerRegInfo;
                        if (swipeRefresh != null)
                            swipeRefresh.setRefreshing(false);
                        devices = null;
                        loadDevices();
                    };
                    NetworkRegDownloader regDownloader = new NetworkRegDownloader(getActivity(),
                            getString(R.string.Downloading_NWReg_Data),
                            getString(R.string.Downloading_NWReg_Data_finished), regCallback);
                    regDownloader.startDownload(getActivity());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null && refreshEnabled) {
            Snackbar refreshTip = Snackbar.make(activity.findViewById(android.R.id.content), R.string.Refresh_Data, Snackbar.LENGTH_INDEFINITE);
            refreshTip.setAction(R.string.OK, v -> refreshTip.dismiss());
            refreshTip.show();
        }
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public void setActionBarController(PauseResumeHandler actionBarController) {
        this.actionBarController = actionBarController;
    }

    public interface DeviceClickListener {

        void onDeviceClick(DeviceItem deviceItem);

        void onDeviceLongClick(DeviceItem deviceItem);
    }

    public interface DeviceFilter {
        boolean matches(DeviceItem deviceItem);
    }

    private class AlphaDeviceFilter implements DeviceFilter {
        @Override
        public boolean matches(DeviceItem deviceItem) {
            return deviceItem.getDeviceType() == DeviceType.ALPHA;
        }
    }

    private class RepeaterDeviceFilter implements DeviceFilter {
        @Override
        public boolean matches(DeviceItem deviceItem) {
            return deviceItem.getDeviceType() == DeviceType.REPEATER;
        }
    }

    public class LoggerDeviceFilter implements DeviceFilter {
        @Override
        public boolean matches(DeviceItem deviceItem) {
            return deviceItem.getDeviceType() == DeviceType.LOGGER;
        }
    }

    public class UnassignedDeviceFilter implements DeviceFilter {
        @Override
        public boolean matches(DeviceItem deviceItem) {
            return !deviceItem.isAssigned();
        }
    }

    public class CompositeDeviceFilter implements DeviceFilter {

        private List<DeviceFilter> filters = new ArrayList<>();

        @Override
        public boolean matches(DeviceItem deviceItem) {
            if (filters.isEmpty()) {
                return true;
            } else {
                boolean hasMatch = false;
                for (DeviceFilter filter : filters) {
                    if (filter != null)
                        hasMatch |= filter.matches(deviceItem);
                }
                return hasMatch;
            }
        }

        public List<DeviceFilter> getFilters() {
            return filters;
        }
    }
}
