/*
 * Asks whether to use an online or offline map and reports the answer as a boolean. The
 * preselected radio button depends on whether MapUtils accepts the stored LAST_MAP path as a valid
 * map file.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vendor.suite.app.core.config.PrefKeys;
import app.map.MapUtils;
import app.selection.SelectionManager;
import app.resources2.AppLayouts;
import app.resources2.ViewIds;

public class MapTypeDialog extends Dialog implements View.OnClickListener {

	private RadioGroup typeGroup;
	private MapTypeListener listener;

	public interface MapTypeListener {
		void onMapTypeChosen(boolean online);
	}

	public MapTypeDialog(Context context, MapTypeListener listener) {
		super(context);
		this.listener = listener;
	}

	private boolean hasNoSavedMap() {
		String path = (String) SelectionManager.getInstance().getStoredValue(PrefKeys.LAST_MAP);
		return !MapUtils.isValidMapFile(getContext(), path);
	}

	/**
	 * Every click dismisses the dialog, and only Select reports. It passes true unless the offline
	 * button is checked, so a group with nothing checked also counts as online.
	 */
	public void onClick(View v) {
		this.dismiss();
		if (v.getId() == ViewIds.btMapSelect) {
			int id = typeGroup.getCheckedRadioButtonId();
			listener.onMapTypeChosen(id != ViewIds.rbOffline);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = this.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		setContentView(AppLayouts.map_chooser_dialog_q);
		typeGroup = (RadioGroup) findViewById(ViewIds.rgMapType);
		Button select = (Button) findViewById(ViewIds.btMapSelect);
		Button cancel = (Button) findViewById(ViewIds.btMapCancel);
		select.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// Preselect the first option when no valid saved map file exists, otherwise the second.
		boolean noMap = hasNoSavedMap();
		// The child order in the layout decides which option each index selects.
		int childIndex = noMap ? 0 : 1;
		((RadioButton) typeGroup.getChildAt(childIndex)).setChecked(true);
	}
}
