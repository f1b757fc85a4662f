/*
 * Shows a list of warning strings in a title-less dialog with a transparent window background,
 * closed by its OK button. Callers hand the list in with setWarnings before the dialog is shown.
 * onSaveInstanceState copies the list into the bundle under "warnings", and onCreateView reads it
 * back from there when the fragment was recreated without a list, falling back to an empty list.
 */
package eu.alvavan.common.android.ui.upload;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class WarningDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Null until setWarnings is called or onCreateView restores or replaces it.
     */
    private List<String> warnings;

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (warnings != null) {
            // Copied into an ArrayList because the bundle stores only that type; a null list is
            // not saved at all.
            outState.putStringArrayList("warnings", new ArrayList<>(warnings));
        }
    }

    public void onClick(View view) {
        int id = view.getId();

        if (id == ViewIds.btn_ok) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View dialogView = inflater.inflate(
                AppLayouts.upload_warning_dialog, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvHeadline = (TextView) dialogView.findViewById(ViewIds.tvUploadWarningHeadline);
        tvHeadline.setText(StringResources.Alvavan_cloud_warnings);

        ListView warningList = (ListView) dialogView.findViewById(ViewIds.lvWarning_List);

        Button btnOk = (Button) dialogView.findViewById(ViewIds.btn_ok);
        btnOk.setOnClickListener(this);

        // After recreation setWarnings has not been called again, so the saved copy is used; the
        // empty fallback ensures the adapter always gets a list.
        if (warnings == null && savedInstanceState != null) {
            warnings = savedInstanceState.getStringArrayList("warnings");
        }
        if (warnings == null) {
            warnings = new ArrayList<>();
        }

        // Without an attached activity no adapter is set and the list view stays empty.
        if(getActivity() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, warnings);
            warningList.setAdapter(adapter);
        }

        return dialogView;
    }
}
