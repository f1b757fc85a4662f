/*
 * Lets the user pick other devices to merge into one alpha, and runs the merge in the background.
 * The caller sets the alpha id before the view is created. The view then lists every device from
 * DeviceItemBuilder except that alpha as checkable serial numbers, with a numeric search field
 * filtering the list. Pressing the merge button hands the checked serials to MergeAlphasTask,
 * which merges each device's current deployment with the alpha's own and shows progress in a
 * dialog. When the user confirms the result, it calls the host's MergeCompleteListener, which the
 * host activity must implement.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.selection.SelectionManager;
import app.ui.base2.BaseFragment;

import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.ui.util.DeviceListAdapter;
import eu.alvavan.common.android.ui.util.SelectableItem;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.device.status.DeviceItemBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceSelectionFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Implemented by the host activity; called only after the user presses OK on the result
     * dialog.
     */
    public  interface  MergeCompleteListener {
        void onMergeComplete();
    }

    private MergeCompleteListener listener;
    /**
     * Serial number of the merge target; used for the title, to exclude it from the list and to
     * look up the master deployment.
     */
    private int alphaId;
    private DeviceListAdapter deviceAdapter;
    /**
     * Filled by loadDevices; the adapter gets new SelectableItems built from these serials rather
     * than the items themselves.
     */
    private List<DeviceItem> devices;

    private void loadDevices() {
        List<DeviceItem> allDevices = new DeviceItemBuilder(getActivity()).getDeviceItems();
        // An explicit iterator lets items be removed during the walk without a
        // ConcurrentModificationException.
        for (Iterator<DeviceItem> iterator = allDevices.iterator(); iterator.hasNext();) {
            DeviceItem item = iterator.next();
            // Drops the target alpha itself so it cannot be merged into itself.
            if (item.getSerialNo().equals(alphaId)) {
                iterator.remove();
            }
        }
        this.devices = allDevices;
    }

    private void bindViews(View root) {
        Button startButton = (Button) root.findViewById(R.id.bNext);
        startButton.setText(getResources().getString(R.string.Merge));
        startButton.setOnClickListener(this);


        ListView deviceList = (ListView) root.findViewById(R.id.lvSelectData);
        // Toggles the tapped item and updates its visible checkbox through the row's view holder,
        // without rebinding the row.
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            SelectableItem device = (SelectableItem) deviceAdapter.getItem(position);
            device.toggle();
            DeviceListAdapter.ViewHolder viewHolder = (DeviceListAdapter.ViewHolder) view.getTag();
            viewHolder.checkBox.setChecked(device.isChecked());
        });

        // Devices are loaded on each view creation, so the list reflects the builder's current
        // data.
        loadDevices();
        if (getActivity() != null) {
            List<SelectableItem> selectableItems = new ArrayList<>();
            for (DeviceItem item : devices) {
                String serialNo = String.valueOf(item.getSerialNo());
                // Each item starts unchecked and is labelled with its serial as text; onClick
                // parses these strings back to integers.
                selectableItems.add(new SelectableItem(serialNo, false));
            }

            deviceAdapter = new DeviceListAdapter(getActivity(),selectableItems);
            deviceList.setAdapter(deviceAdapter);
        }
    }

    public void setAlphaId(int alphaId) {
        this.alphaId = alphaId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MergeCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bNext:
                if( listener != null) {
                    // Selected items are the serial strings built in bindViews. With nothing
                    // checked, the task still runs with an empty array and only touches the master
                    // deployment.
                    List<String> items = deviceAdapter.getSelectedItems();
                    List<Integer> selectedDeviceIds = new ArrayList<>(items.size());
                    for(String item:items){
                        selectedDeviceIds.add(Integer.valueOf(item));
                    }

                    // The task keeps its own copy of the listener and only a weak reference to the
                    // activity.
                    new MergeAlphasTask(getActivity(),listener,alphaId).execute(selectedDeviceIds.toArray(new Integer[0]));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.  For this method
     * to be called, you must have first called {@link #setHasOptionsMenu}.  See
     * { @link Activity#onCreateOptionsMenu(Menu) Activity.onCreateOptionsMenu}
     * for more information.
     *
     * @param menu     The options menu in which you place your items.
     * @see #setHasOptionsMenu
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        try {
            if (getActivity() == null) {
                return;
            }
            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) menu.findItem(R.id.action_search).getActionView();
            if (null == searchView || searchManager == null) {
                return;
            }
            // Numeric keyboard, matching the serial numbers in the list.
            searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only consumes the event; filtering happens as the text changes.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters the adapter on every text change.
                    deviceAdapter.getFilter().filter(newText);
                    return true;
                }
            });
        } catch (Exception e) {
            // Any failure while wiring the search view is logged and leaves the menu without
            // filtering.
            logger.error("Error filtering " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Puts the target alpha's serial into the host title through the formatted string.
        String title = String.format(getString(R.string.Merge_Alpha_To), Integer.toString(alphaId));
        setHostTitle(title);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_selection, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this fragment's reference is cleared; a merge already running keeps the listener it
        // was given.
        listener = null;
    }

    private static class MergeAlphasTask extends AsyncTask<Integer,Integer, Void> {

        /**
         * Weak so the task does not keep the activity alive; a cleared reference counts as
         * destroyed in onPostExecute.
         */
        private final WeakReference<Context> contextRef;
        private ProgressDialog progressDialog;
        /**
         * Failure from the background work; when non-null the result dialog shows an error instead
         * of success.
         */
        private Throwable error;
        private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(MergeAlphasTask.class);
        private Integer alphaId;
        private MergeCompleteListener listener;

        MergeAlphasTask(Context context, MergeCompleteListener listener, Integer alphaId) {
            contextRef = new WeakReference<>(context);
            this.alphaId = alphaId;
            this.listener = listener;

        }

        /**
         * Finds the master deployment for the current project and target alpha. Then for each
         * selected serial it finds that device's current deployment and passes master and
         * secondary to the sample stats' replaceItem. Both lookups are refreshed from the DAO
         * before use.
         */
        @Override
        protected Void doInBackground(Integer... deployments) {
            try {
                AlphaDeployment master = SelectionManager.getDatabaseManager()
                        .getDb()
                        .getAlphaDeploymentDao()
                        .findCurrentAlphaDeploymentForProjectAndSerialNo(SelectionManager.getInstance().getProjectId(),alphaId);

                SelectionManager.getDatabaseManager()
                        .getDb()
                        .getAlphaDeploymentDao()
                        .refresh(master);

                for(int i=0; i<deployments.length; i++){
                    // Progress is published as an integer percentage before each item's work.
                    // Example: with 3 deployments it reports 33, 66 and 100; with 4 it reports 25,
                    // 50, 75 and 100.
                    publishProgress(((i + 1) * 100 / deployments.length));
                    AlphaDeployment secondary = SelectionManager.getDatabaseManager()
                            .getDb()
                            .getAlphaDeploymentDao()
                            .findCurrentAlphaDeploymentForProjectAndSerialNo(SelectionManager.getInstance().getProjectId(),deployments[i]);

                    SelectionManager.getDatabaseManager()
                            .getDb()
                            .getAlphaDeploymentDao()
                            .refresh(secondary);

                    SelectionManager.getInstance().getSampleStats().replaceItem(master,secondary);

                }

            } catch (Throwable e) {
                // Catching Throwable reports any failure, errors included, in the dialog; the
                // items after the failing one are not processed.
                error = e;
                log.error(e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Context context = contextRef.get();
            // destroyed covers a cleared reference, a non-activity context and a destroyed
            // activity; alive also rules out an activity that is finishing.
            boolean destroyed = !(context instanceof Activity) || ((Activity) context).isDestroyed();
            boolean alive = !destroyed && !((Activity) context).isFinishing();
            if (!destroyed && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Without an error the fixed success text is shown; with one, its localized message is
            // shown.
            String message = (error != null) ? ((error.getLocalizedMessage())) : ("Merge Successful");
            int icon = (error != null) ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info;
            // No dialog appears when the activity is gone, finishing or destroyed. The listener is
            // called only when OK is pressed.
            if (alive) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setIcon(icon)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,(dialog1, which) -> {
                            if(listener != null){
                               listener.onMergeComplete();
                            }
                        })
                        .create();
                dialog.show();
            }
        }

        /**
         * Runs on the UI thread with the percentage passed to publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the dialog is showing before
            // the first progress update.
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(contextRef.get().getResources().getString(R.string.Merge_Alphas));
            progressDialog.setTitle(contextRef.get().getResources().getString(R.string.Merging_Alphas));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A null number format hides the count text, leaving only the percentage; the default
            // maximum of 100 matches the published percentages.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.show();
        }
    }
}
