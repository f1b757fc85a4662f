/*
 * Collects a trimmed area name and passes it to the listener when PreferenceHelper finds it
 * ISO-8859-1 encodable; otherwise it shows a toast. The dialog closes after OK in both cases and
 * after Cancel.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import eu.alvavan.common.android.ui.util.PreferenceHelper;

public class NewAreaDialog extends Dialog {
	private NewAreaDialog.AreaNameListener listener;

	public interface AreaNameListener {
		void onAreaNameEntered(String areaName);
	}

	public NewAreaDialog(Context context, NewAreaDialog.AreaNameListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(StringResources.New_Area);
		setContentView(AppLayouts.new_area_layout);
		Button okBtn = (Button) findViewById(ViewIds.okBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The finally block closes the dialog even when the listener throws.
				try {
					EditText view = (EditText) findViewById(ViewIds.nameText);
					String areaName = view.getText().toString().trim();
					if (!PreferenceHelper.isIso88591Encodable(areaName)) {
						Toast.makeText(NewAreaDialog.this.getContext(), StringResources.Invalid_area_name, Toast.LENGTH_LONG).show();
					} else {
						listener.onAreaNameEntered(areaName);
					}
				} finally {
					NewAreaDialog.this.dismiss();
				}

			}
		});
		Button cancelBtn = (Button) findViewById(ViewIds.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewAreaDialog.this.dismiss();
			}
		});
	}
}
