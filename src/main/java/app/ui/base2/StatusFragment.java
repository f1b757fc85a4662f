/*
 * Keeps a status string and shows it in a TextView; text set before the view exists is applied
 * once the view is created.
 */
package app.ui.base2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources2.AppLayouts;
import app.resources2.ViewIds;

public class StatusFragment extends BaseFragment {
    /**
     * Null until onCreateView, which is why setStatusText checks it.
     */
    private TextView statusView;
    private String statusText;

    public void setStatusText(String statusText) {
        // keep the text so it is shown again when the view is (re)created
        this.statusText = statusText;
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(AppLayouts.fragment_status, container,
                false);
        this.statusView = (TextView) view.findViewById(ViewIds.statusTextView);
        // Reapplies the stored text to the new view, which may be null if none was set yet.
        setStatusText(statusText);
        return view;
    }
}
