/*
 * Base activity that asks for storage and location permissions when created, swaps fragments in a
 * container, and shows one message dialog at a time. Fragment changes go through fragmentManager,
 * and extras added beside a main fragment are remembered in fragments so that the next replace
 * removes them in the same transaction. The activity listens to back-stack changes only between
 * onResume and onPause and uses them to show or hide the up arrow. Lifecycle callbacks log the
 * activity's toString, and onStop also saves the shared selection.
 */
package app.ui.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources2.StringResources;
import app.selection.SelectionManager;
import app.ui.base2.BaseFragment;
import app.ui.dialog.TutorialDialog;

import com.google.android.material.snackbar.Snackbar;

import eu.alvavan.common.android.ui.util.PreferenceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements TutorialDialog.TutorialListener, FragmentManager.OnBackStackChangedListener {

    /**
     * These are checked as a group by hasRequiredPermissions and requested on every onCreate. If
     * any one is missing, the whole array is requested again.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    protected Logger log = LoggerFactory.getLogger(getClass());
    protected FragmentManager fragmentManager;
    protected TutorialDialog dialog;
    /**
     * Holds the extra fragments added by replaceFragmentWithExtras. The next replace call removes
     * each of them and then empties the list.
     */
    private List<BaseFragment> fragments = new ArrayList<>();

    /**
     * The manager is fetched once here and reused for transactions and back-stack checks, except
     * in removeFragment, which fetches its own.
     */
    public BaseActivity() {
        fragmentManager = getSupportFragmentManager();
    }

    private String describeActivity() {
        return toString();
    }

    /**
     * Returns true below API 23, or when the context or array is null, because the check is
     * skipped. Otherwise every permission is checked without stopping early, so each denied one is
     * logged.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        boolean allGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    log.info(permission + " denied");
                    allGranted = false;
                }
            }
        }
        return allGranted;
    }

    public void requestPermissions(String... permissions) {
        if (!hasPermissions(this, permissions)) {
            // Request code 123 must match the check in onRequestPermissionsResult, or the denial
            // snackbar never appears. The full list is passed, including permissions already
            // granted.
            ActivityCompat.requestPermissions(this, permissions, 123);
        }
    }

    public boolean hasRequiredPermissions() {
        return hasPermissions(this, PERMISSIONS);
    }

    /**
     * Tracked extras are removed and the container is replaced in one transaction. With stateLoss
     * true the commit may run after state is saved without throwing, but the change is lost if the
     * activity is recreated. A plain commit throws IllegalStateException in that case.
     */
    protected void replaceFragment(int frameLayoutId, BaseFragment fragment, boolean useBackStack, boolean stateLoss) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (!fragments.isEmpty()) {
            for (BaseFragment bfragment : fragments) {
                fragmentTransaction.remove(bfragment);
            }
            fragments.clear();
        }
        fragmentTransaction.replace(frameLayoutId, fragment);
        if (useBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        if (stateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    protected void replaceFragmentWithExtras(int frameLayoutId, BaseFragment fragment, boolean useBackStack, boolean stateloss, BaseFragment... others) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (!fragments.isEmpty()) {
            for (BaseFragment bfragment : fragments) {
                fragmentTransaction.remove(bfragment);
            }
            fragments.clear();
        }
        fragmentTransaction.replace(frameLayoutId, fragment);
        // Extras are added after the replace, so they sit above the main fragment in the same
        // container. Each one is recorded so that a later replace removes it.
        if (others != null) {
            for (BaseFragment bFragment : others) {
                fragmentTransaction.add(frameLayoutId, bFragment);
                fragments.add(bFragment);
            }
        }
        if (useBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        if (stateloss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    protected boolean isBackStackEmpty() {
        // A null manager counts as not empty, which keeps the up arrow shown.
        return fragmentManager != null && fragmentManager.getBackStackEntryCount() <= 0;
    }

    public boolean hasSeenTutorial() {
        return PreferenceHelper.getBooleanPref(this, "pref.tutorial");
    }

    public void removeFragment(BaseFragment fragment) {
        // Uses a plain commit, so calling this after state is saved throws.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * The id argument becomes the gravity of ActionBar.LayoutParams. The layout is inflated
     * without a parent, and the default title is turned off.
     */
    public void setCustomActionBar(int layout, int id) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayOptions(16);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(id);
            actionBar.setCustomView(LayoutInflater.from(this).inflate(layout, null), layoutParams);
        }
    }

    public void setActionBarTitleRes(int resId) {
        setActionBarTitle(getString(resId));
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showDialog(String message) {
        showCancelableDialog(message, "", true);
    }

    public void showDialogWithMessage(String message, String longMessage) {
        showCancelableDialog(message, longMessage, true);
    }

    public void showCancelableDialog(String message, String longMessage, boolean cancelable) {
        // Posted to the UI thread so that background callers can use it. Any open dialog is
        // dismissed first, so the field always points to the newest one, and nothing is shown once
        // the activity is finishing. The activity serves as both context and button listener.
        runOnUiThread(() -> {
            if (!isFinishing()) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new TutorialDialog(message, this, this);
                dialog.setCancelable(cancelable);
                dialog.setFallbackText(longMessage);
                dialog.show();
            }
        });
    }

    @Override
    public void onMainButtonClick(String tag) {
        // Both buttons only dismiss the dialog. This relies on showCancelableDialog having set the
        // field before the dialog appeared.
        dialog.dismiss();
    }

    @Override
    public void onSecondaryButtonClick(String tag) {
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        log.info("onBackPressed of " + describeActivity());
    }

    @Override
    public void onBackStackChanged() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow shows only while at least one back-stack entry exists.
            actionBar.setDisplayHomeAsUpEnabled(!isBackStackEmpty());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation, but only prompts when a permission is
        // missing.
        requestPermissions(PERMISSIONS);
        getWindow().getDecorView().setBackgroundColor(-1);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shown unconditionally here; onBackStackChanged adjusts it only after later
            // back-stack changes.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        log.info("onCreate of " + describeActivity());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.info("onDestroy of " + describeActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On the matching item id the back action runs. The item is still passed to the
        // superclass, and its result is returned.
        if (item.getItemId() == 16908332) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so back-stack changes while paused do not
        // touch the action bar.
        fragmentManager.removeOnBackStackChangedListener(this);
        log.info("onPause of " + describeActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allAccepted = true;
        // Results are scanned in order, and the loop stops at the first one that is not zero, zero
        // being the granted value. An empty result array leaves allAccepted true, so no snackbar
        // appears.
        if (requestCode == 123 && grantResults.length > 0) {
            int i = 0;
            while (true) {
                if (i < permissions.length) {
                    if (grantResults[i] == 0) {
                        i++;
                    } else {
                        log.info("Request for " + permissions[i] + " denied");
                        allAccepted = false;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (!allAccepted) {
            View content = findViewById(16908290);
            if (content != null) {
                // The snackbar stays until its action is tapped. Tapping dismisses it and opens
                // the system app-details screen for this package, where the user can grant the
                // permissions.
                Snackbar sb = Snackbar.make(content, StringResources.Enable_Permissions, Snackbar.LENGTH_INDEFINITE);
                sb.setAction(StringResources.Enable, view -> {
                    sb.dismiss();
                    Intent appInfoIntent = new Intent();
                    appInfoIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    appInfoIntent.addCategory("android.intent.category.DEFAULT");
                    appInfoIntent.setData(Uri.parse("package:" + getPackageName()));
                    appInfoIntent.addFlags(268435456);
                    appInfoIntent.addFlags(1073741824);
                    appInfoIntent.addFlags(8388608);
                    startActivity(appInfoIntent);
                }).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log.info("onRestart of " + describeActivity());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log.info("onRestoreInstanceState of " + describeActivity());
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentManager.addOnBackStackChangedListener(this);
        log.info("onResume of " + describeActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        log.info("onSaveInstanceState of " + describeActivity());
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.info("onStart of " + describeActivity());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The shared selection is saved every time the activity stops, not only when it is
        // destroyed.
        SelectionManager.getInstance().saveSelection();
        log.info("onStop of " + describeActivity());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log.info("onSaveInstanceState pre lollipop " + describeActivity());
    }
}
