/*
 * Presents a support menu whose buttons send a problem report, send or back up the app database,
 * open the about dialog, open a help web page, or ask the host to import a database. Each action
 * dismisses this dialog before doing its work. The import button is shown and wired only when
 * MeasurementConverter reports import as enabled. The import itself is handed to the
 * ImportListener supplied at construction rather than done here.
 */
package app.ui.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import app.data.export.MeasurementConverter;
import app.pipe.config.PrefsUtil;
import app.resources2.AppLayouts;
import app.resources2.ViewIds;
import app.util.AppUtils;

public class SupportDialog extends Dialog implements View.OnClickListener {

    /**
     * Callback through which the host performs a database import when the import button is tapped.
     */
    public interface ImportListener {
        void onImportRequested();
    }

    public ImportListener listener;

    public SupportDialog(Context context, ImportListener listener) {
        super(context);
        this.listener = listener;
    }

    private void dismissDialog() {
        this.dismiss();
    }

    private void openAbout() {
        dismissDialog();
        new AboutDialog(getContext()).show();
    }

    private void openWebsite() {
        dismissDialog();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://de.vendor.example/connect/kontakt/"));
        getContext().startActivity(intent);
    }

    private void importDb() {
        dismissDialog();
        // The listener is called without a null check, so it must be set whenever import is
        // enabled.
        listener.onImportRequested();
    }

    private void saveDb() {
        dismissDialog();
        String fileName = PrefsUtil.getDatabaseName(getContext());
        String version = PrefsUtil.getDatabaseVersion();
        // The backup is named from the stored database name and the current database version.
        boolean result = AppUtils.backupDatabase(getContext(), fileName,
                version);
        // A toast appears only on success: for the name "meas" and version "3" it begins "meas_3
        // saved", and a failed backup shows nothing.
        if (result)
            Toast.makeText(
                    this.getContext(),
                    fileName
                            + "_"
                            + version
                            + " saved to Downloads-->DB directory successfully.",
                    Toast.LENGTH_SHORT).show();
    }

    private void sendDb() {
        dismissDialog();
        String fileName = PrefsUtil.getDatabaseName(getContext());
        AppUtils.sendDatabase(getContext(), fileName);
    }

    private void sendProblemReport() {
        dismissDialog();
        AppUtils.sendProblemReport(getContext());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Chooses the action by the clicked view's id; any id not listed here is ignored.
        if (id == ViewIds.bSendProblemReport) {
            sendProblemReport();
        } else if (id == ViewIds.bSendDb) {
            sendDb();
        } else if (id == ViewIds.bAbout) {
            openAbout();
        } else if (id == ViewIds.bAdditionalHelp) {
            openWebsite();
        } else if (id == ViewIds.bSaveDb) {
            saveDb();
        } else if (id == ViewIds.bImportDb) {
            importDb();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request comes before setContentView, as Android requires for window
        // features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
        setContentView(AppLayouts.dialog_app_support);

        Button bSendProblemReport = (Button) findViewById(ViewIds.bSendProblemReport);
        Button bSend = (Button) findViewById(ViewIds.bSendDb);
        Button bAbout = (Button) findViewById(ViewIds.bAbout);
        Button bAdditionalHelp = (Button) findViewById(ViewIds.bAdditionalHelp);
        Button bImportDb = (Button) findViewById(ViewIds.bImportDb);
        Button bSaveDb = (Button) findViewById(ViewIds.bSaveDb);
        bSaveDb.setOnClickListener(this);
        bAdditionalHelp.setOnClickListener(this);
        bSendProblemReport.setOnClickListener(this);
        bSend.setOnClickListener(this);
        bAbout.setOnClickListener(this);
        // When import is disabled, the button keeps the visibility set in its layout and gets no
        // click listener.
        if (MeasurementConverter.isImportDbEnabled(this.getContext())) {
            bImportDb.setVisibility(View.VISIBLE);
            bImportDb.setOnClickListener(this);
        }

    }
}
