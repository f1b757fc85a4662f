/*
 * Base fragment that logs each lifecycle callback through slf4j, reaches a BaseActivity host for
 * title, action-bar progress and tutorial state, and keeps a single TutorialDialog. showDialog
 * replaces any dialog it is showing, and both dialog button callbacks dismiss the current one, so
 * subclasses that override them call super first.
 */
package app.ui.base2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui.base.BaseActivity;
import app.ui.dialog.TutorialDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment implements TutorialDialog.TutorialListener {

  /**
   * Named after the runtime class, so subclasses log under their own names.
   */
  protected Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * The most recently shown dialog, null until showDialog first runs on the UI thread.
   */
  protected TutorialDialog dialog;

  /**
   * Gives an empty string when detached, so the log line still forms.
   */
  private String describeActivity() {
    if (this.getActivity() != null) {
      return "[ " + this.getActivity().toString() + " ]";
    }
    return "";
  }

  /**
   * Returns null both for a host that is not an AppCompatActivity and for one without a support
   * action bar.
   */
  protected ActionBar getActionBarSafe() {
    if (getActivity() instanceof AppCompatActivity) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        return actionBar;
      }
    }
    return null;
  }

  /**
   * Any host that is not a BaseActivity counts as not ready.
   */
  protected boolean isHostReady() {
    return (getActivity() instanceof BaseActivity) ?
      ((BaseActivity) getActivity()).hasSeenTutorial() : false;
  }

  /**
   * Does nothing for hosts that are not BaseActivity; setHostTitle follows the same rule.
   */
  protected void updateHostProgress(int current, int total) {
    if (getActivity() instanceof BaseActivity) {
      ((BaseActivity) getActivity()).setCustomActionBar(current, total);
    }
  }

  protected void setTitleFromResource(int resId) {
    setHostTitle(getString(resId));
  }

  protected void setHostTitle(String title) {
    if (getActivity() instanceof BaseActivity) {
      ((BaseActivity) getActivity()).setActionBarTitle(title);
    }
  }

  public void showToast(final String message) {
    Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows the text as a cancelable dialog with an empty title.
   */
  public void showMessage(final String message) {
    showDialog(message, "", true);
  }

  public void showMessageWithTitle(final String message, final String title) {
    showDialog(message, title, true);
  }

  /**
   * Safe to call from any thread, because the work is posted to the UI thread. It does nothing
   * when there is no activity. Whether the fragment is still added is checked again inside the
   * runnable, since it can be removed between posting and running.
   */
  public void showDialog(final String message, final String title,
                         final boolean cancelable) {
    // The context is captured before posting, and this same context builds the dialog inside the
    // runnable.
    final Context context = this.getActivity();
    if (this.getActivity() != null) {
      this.getActivity().runOnUiThread(() -> {
        if (isAdded()) {
          // Dismissing the previous dialog keeps at most one of this fragment's dialogs on screen.
          Dialog previous = this.dialog;
          if (previous != null) {
            previous.dismiss();
          }
          this.dialog = new TutorialDialog(message, context, this);
          this.dialog.setCancelable(cancelable);
          this.dialog.setFallbackText(title);
          this.dialog.show();
        }
      });
    }
  }

  @Override
  public void onMainButtonClick(String action) {
    // Both button handlers dismiss the dialog stored by the last showDialog call.
    this.dialog.dismiss();
  }

  @Override
  public void onSecondaryButtonClick(String action) {
    this.dialog.dismiss();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.logger.info("onActivityCreated of " + this.toString() +
      " called on " + this.describeActivity());
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.logger.info("onAttach of " + this.toString());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.logger.info("onCreate of " + this.toString());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    this.logger.info("onCreateView of " + this.toString());
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.logger.info("onDestroy of " + this.toString());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.logger.info("onDestroyView of " + this.toString());
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.logger.info("onDetach of " + this.toString());
  }

  @Override
  public void onPause() {
    super.onPause();
    this.logger.info("onPause of " + this.toString());
  }

  @Override
  public void onResume() {
    super.onResume();
    this.logger.info("onResume of " + this.toString());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    this.logger.info("onSaveInstanceState of " + this.toString());
  }

  @Override
  public void onStart() {
    super.onStart();
    this.logger.info("onStart of " + this.toString());
  }

  @Override
  public void onStop() {
    super.onStop();
    this.logger.info("onStop of " + this.toString());
  }
}
