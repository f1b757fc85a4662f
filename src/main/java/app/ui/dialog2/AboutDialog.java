/*
 * Shows an untitled about dialog with the app name and version, an OK button that closes it, and
 * an underlined, accent-coloured link that opens a second dialog listing open source licenses.
 * Views are looked up and wired only after onCreate sets the content layout. One click handler
 * serves both controls, choosing the action by view id.
 */
package app.ui.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.resources2.AppColors;
import app.resources2.AppLayouts;
import app.resources2.StyleRes;
import app.resources2.ViewIds;
import app.util.AppUtils;

import org.slf4j.LoggerFactory;

class AboutDialog extends Dialog implements View.OnClickListener {

    private Context context;

    static {
        LoggerFactory.getLogger(AboutDialog.class);
    }

    AboutDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void setupViews() {

        // The headline text is the app name, two spaces, then the version name.
        String version = AppUtils.getAppName(context) + "  "
                + AppUtils.getVersionName(context);

        ((TextView) findViewById(ViewIds.about_headline)).setText(version);
        ((Button) findViewById(ViewIds.about_ok)).setOnClickListener(this);

        String licenses = "Open Source Licenses";
        TextView textView = (TextView) findViewById(ViewIds.about_third_party);
        SpannableString spanString = new SpannableString(licenses);
        // The underline span covers the whole text, from index 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0, licenses.length(), 0);
        textView.setText(spanString);
        textView.setTextColor(getContext().getResources().getColor(
                AppColors.colorAccent));
        textView.setOnClickListener(this);
    }

    private String getLicenses() {
        // Reads both license assets as text and returns the XML transformed by the stylesheet.
        String xml = AppUtils.readAssetText(getContext(), "license/dependency-license.xml");
        String xsl = AppUtils.readAssetText(getContext(), "license/license.xsl");
        return AppUtils.applyXslt(xsl, xml);
    }

    private void showLicenses(Context context) {
        // The licenses layout is inflated as a WebView, which then loads the bundled HTML license
        // page from assets and is shown inside an alert dialog.
        WebView view = (WebView) LayoutInflater.from(context).inflate(AppLayouts.dialog_licenses, null);

        getLicenses();

        view.loadUrl("file:///android_asset/license/dependency-license.html");


        new AlertDialog.Builder(context,
                StyleRes.Theme_AppCompat_Light_Dialog_Alert).setTitle(
                "Open Source Licenses").setView(view).setPositiveButton(
                android.R.string.ok, null).show();

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == ViewIds.about_ok) {
            dismiss();
        } else if (id == ViewIds.about_third_party) {
            showLicenses(getContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android rejects window feature requests once content is set, so the no-title request
        // must come before setContentView. setupViews runs last because its view lookups need the
        // inflated layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
        setContentView(AppLayouts.dialog_about);
        setupViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        context = null;
    }
}
