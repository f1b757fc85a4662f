/*
 * Shows three count buttons for alpha, repeater and logger installs and lets the user toggle each
 * one. Counts and compact mode are set through chained setters and read once in onCreateView;
 * compact mode hides the alpha and repeater buttons and gives the logger button another icon. Each
 * click flips a flag, swaps the button background and adds or removes the matching map item type
 * in an ordered list. The whole list is then sent to the host activity, which must implement
 * InstallSelectionListener; the listener is set in onAttach and cleared in onDetach.
 */
package eu.alvavan.zonescan.install;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.map.MapItemType;
import app.ui.base2.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment with selectable install count buttons.
 * Activities that contain this fragment must implement the
 * {@link InstallOverviewFragment.InstallSelectionListener} interface
 * to handle interaction events.
 */
public class InstallOverviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Returns this so setters can be chained. A null count is shown as the text "null", because
     * onCreateView uses String.valueOf.
     */
    public InstallOverviewFragment setAlphaCount(Integer alphaCount) {
        this.alphaCount = alphaCount;
        return this;
    }

    public InstallOverviewFragment setLoggerCount(Integer loggerCount) {
        this.loggerCount = loggerCount;
        return this;
    }

    public InstallOverviewFragment setCompact(boolean compact) {
        this.compact = compact;
        return this;
    }

    public InstallOverviewFragment setRepeaterCount(Integer repeaterCount) {
        this.repeaterCount = repeaterCount;
        return this;
    }

    /**
     * Counts are read only in onCreateView, so changing them afterwards leaves the button texts as
     * they were.
     */
    private Integer repeaterCount, alphaCount, loggerCount;
    private boolean compact;

    // global view references
    private Button loggerButton, repeaterButton, alphaButton;

    private InstallSelectionListener listener;

    // State
    private List<MapItemType> selectedTypes = new ArrayList<>();
    /**
     * All three flags start false and mirror whether the matching type is in selectedTypes.
     */
    private boolean loggerSelected = false, repeaterSelected, alphaSelected;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the interface, the cast fails and a
            // ClassCastException naming the activity is thrown.
            listener = (InstallSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Every case follows the same order: flip the flag, restyle the button if attached, then
        // add or remove the type. The list therefore keeps the order in which types were selected.
        switch (v.getId()) {
            case R.id.count_alpha:
                alphaSelected = !alphaSelected;
                // getActivity is null when the fragment is detached; the background then stays as
                // it was while the flag and the list still change.
                if (getActivity() != null) {
                    alphaButton.setBackground(alphaSelected ? getActivity().getDrawable(R.drawable.shape_chip_drawable_selected) : getActivity().getDrawable(R.drawable.shape_chip_drawable));
                }
                if (alphaSelected) {
                    selectedTypes.add(MapItemType.ALPHA_INSTALL);
                } else {
                    selectedTypes.remove(MapItemType.ALPHA_INSTALL);
                }
                break;
            case R.id.count_logger:
                loggerSelected = !loggerSelected;
                if (getActivity() != null) {
                    loggerButton.setBackground(loggerSelected ? getActivity().getDrawable(R.drawable.shape_chip_drawable_selected) : getActivity().getDrawable(R.drawable.shape_chip_drawable));
                }
                if (loggerSelected) {
                    selectedTypes.add(MapItemType.LOGGER_INSTALL);
                } else {
                    selectedTypes.remove(MapItemType.LOGGER_INSTALL);
                }
                break;
            case R.id.count_repeater:
                repeaterSelected = !repeaterSelected;
                if (getActivity() != null) {
                    repeaterButton.setBackground(repeaterSelected ? getActivity().getDrawable(R.drawable.shape_chip_drawable_selected) : getActivity().getDrawable(R.drawable.shape_chip_drawable));
                }
                if (repeaterSelected) {
                    selectedTypes.add(MapItemType.REPEATER_INSTALL);
                } else {
                    selectedTypes.remove(MapItemType.REPEATER_INSTALL);
                }
                break;
        }
        if (listener != null) {
            // After each click the listener gets a new array with the whole current selection; an
            // empty array means nothing is selected.
            listener.onInstallTypesChanged(selectedTypes.toArray(new MapItemType[0]));
        }
    }

    public interface InstallSelectionListener {
        void onInstallTypesChanged(MapItemType... selectedItemTypes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_overview_controls, container, false);
        alphaButton = (Button) root.findViewById(R.id.count_alpha);
        repeaterButton = (Button) root.findViewById(R.id.count_repeater);
        loggerButton = (Button) root.findViewById(R.id.count_logger);
        // The icon is placed at the start side, which follows the layout direction.
        if (compact) {
            if (getContext() != null) {
                Drawable loggerDrawable = getContext().getResources().getDrawable(R.drawable.ic_logger_nbiot_white);
                loggerButton.setCompoundDrawablesRelativeWithIntrinsicBounds(loggerDrawable, null, null, null);
            }
        }
        // GONE removes the hidden buttons from the layout, yet their texts and click listeners are
        // still set below.
        repeaterButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        alphaButton.setVisibility(compact ? View.GONE : View.VISIBLE);

        alphaButton.setText(String.valueOf(alphaCount));
        repeaterButton.setText(String.valueOf(repeaterCount));
        loggerButton.setText(String.valueOf(loggerCount));

        alphaButton.setOnClickListener(this);
        repeaterButton.setOnClickListener(this);
        loggerButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, clicks no longer call into the detached activity.
        listener = null;
    }

}
