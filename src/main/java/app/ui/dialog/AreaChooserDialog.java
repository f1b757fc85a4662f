/*
 * Lets the user pick, create, rename or delete an area of the current project. Every list and
 * change goes through the day stats held by the SelectionManager singleton. The chosen area is
 * tracked by its id in selectedAreaId: onCreate seeds it from the singleton, and refreshAreaList
 * uses it to restore the list check after each rebuild. New names come from a NewAreaDialog, while
 * renames and deletions go through AlertDialogs. The OK button records the checked area's name in
 * the singleton and then hands the area to the listener set via setAreaListener.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.selection.SelectionManager;
import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.operating.AreaRecord;
import app.sensor.deployment.Area2;

import eu.alvavan.common.android.ui.util.PreferenceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AreaChooserDialog extends Dialog {
	private final Logger log = LoggerFactory.getLogger(AreaChooserDialog.class);

	private ListView areaList;
	private ArrayAdapter<Area2> adapter;
	private AreaSelectListener areaListener;
	/**
	 * Area to select after a confirmed deletion, computed by findNextArea when Delete is pressed
	 * and read by the confirmation's OK handler.
	 */
	private Area2 selectedArea;
	private Button deleteButton;
	private Button editButton;
	/**
	 * Id of the area to keep checked across list rebuilds; null means there is nothing to restore.
	 */
	private Integer selectedAreaId;

	public interface AreaSelectListener {
		void onAreaSelected(Area2 area);
	}

	public AreaChooserDialog(Context context) {
		super(context);
	}

	/**
	 * Points selectedAreaId at the project's area with this exact name, creating that area first
	 * when none matches, so entering an existing name selects it rather than adding a second one.
	 * A null or empty name changes nothing.
	 */
	private void selectOrCreateArea(String areaName) {
		if (areaName != null && !areaName.isEmpty()) {
			AreaRecord existingArea = SelectionManager.getInstance().getDayStats().findAreaForProjectAndName(SelectionManager.getInstance().getProjectId(),
					areaName);
			if (existingArea == null) {
				Area2 newArea = SelectionManager.getInstance().getDayStats().createArea(SelectionManager.getInstance().getProjectId(), areaName);
				selectedAreaId = newArea.getId();
			} else {
				selectedAreaId = existingArea.getId();
			}
		}
	}

	// Returns the area that follows the selected one in name order, wrapping around to the first.
	private Area2 findNextArea() {
		List<? extends Area2> areaList = SelectionManager.getInstance().getDayStats().findAreasForProject(SelectionManager.getInstance().getProjectId());
		// Uses the same name comparison as refreshAreaList, so "next" follows the order the user
		// sees.
		Collections.sort(areaList, (area1, area2) -> area1.getName().compareTo(area2.getName()));

		if (selectedAreaId != null) {
			for (int i = 0; i < areaList.size(); i++) {
				AreaRecord current = areaList.get(i);
				if (selectedAreaId.equals(current.getId())) {
					// Example: with areas A, B, C and C selected, index 2 is the last, so A is
					// returned; with a single area, that same area comes back.
					if (i == (areaList.size() - 1)) {
						return areaList.get(0);
					} else {
						return areaList.get(i + 1);
					}
				}
			}
			// Null when the selected id matches none of the project's areas.
			return null;
		}
		return null;
	}

	private String getResString(int resId) {
		return getContext().getResources().getString(resId);
	}

	/**
	 * Enables Edit and Delete only while the project has areas and a list row is checked. Nothing
	 * happens until onCreate has looked up both buttons.
	 */
	private void updateButtonStates() {
		if ((deleteButton != null) && (editButton != null)) {
			deleteButton.setEnabled(true);
			editButton.setEnabled(true);
			// Reads the ListView field; the local list declared on the next line shadows that name
			// only from there on.
			int pos = areaList.getCheckedItemPosition();
			List<? extends Area2> areaList = SelectionManager.getInstance().getDayStats().findAreasForProject(SelectionManager.getInstance().getProjectId());
			if (areaList.isEmpty() || pos == ListView.INVALID_POSITION) {
				deleteButton.setEnabled(false);
				editButton.setEnabled(false);
			}
		}
	}

	/**
	 * Rejects empty names and names that PreferenceHelper reports as not encodable in ISO-8859-1,
	 * showing a long toast and returning false for each.
	 */
	private boolean validateAreaName(String areaName) {
		if (areaName.isEmpty()) {
			Toast.makeText(getContext(), StringResources.Area_Name_Empty, Toast.LENGTH_LONG).show();
			return false;
		}

		if (!PreferenceHelper.isIso88591Encodable(areaName)) {
			Toast.makeText(getContext(), StringResources.Invalid_area_name, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Asks before deleting. On OK the area is removed through the day stats, and when a follow-up
	 * area was computed, its id becomes the selection, the list is rebuilt and getCheckedArea
	 * syncs the singleton's area.
	 */
	private void confirmDeleteArea(Area2 area) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(StringResources.Delete_Area)
				.setMessage(String.format(getResString(StringResources.Delete_area_measurements), "'" + area.getName() + "'"))
				.setPositiveButton(StringResources.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("deleting area " + area.getName());
						SelectionManager.getInstance().getDayStats().deleteArea(area.getId());

						if (selectedArea != null) {
							selectedAreaId = selectedArea.getId();
							updateButtonStates();
							refreshAreaList();
							getCheckedArea();
						}
					}
				}).setNegativeButton(StringResources.Cancel, null).create().show();
	}

	/**
	 * Returns the checked list entry and mirrors its name into SelectionManager; with no checked
	 * row it clears the singleton's area and returns null.
	 */
	private Area2 getCheckedArea() {
		Area2 area = null;
		int selection = areaList.getCheckedItemPosition();

		if (selection != AdapterView.INVALID_POSITION) {
			area = adapter.getItem(selection);
			if (area != null) {
				SelectionManager.getInstance().setArea(area.getName());
			}
		} else {
			SelectionManager.getInstance().setArea(null);
			area = null;
		}
		return area;
	}

	/**
	 * Rebuilds the adapter from a fresh, name-sorted copy of the project's areas and re-checks the
	 * row whose id equals selectedAreaId.
	 */
	private void refreshAreaList() {
		List<Area2> areas = new ArrayList<>(SelectionManager.getInstance().getDayStats().findAreasForProject(SelectionManager.getInstance().getProjectId()));
		Collections.sort(areas, (area1, area2) -> area1.getName().compareTo(area2.getName()));
		// ArrayAdapter renders each Area2 through its toString in a single-choice row.
		adapter = new ArrayAdapter<Area2>(getContext(), android.R.layout.simple_list_item_single_choice, areas);
		areaList.setAdapter(adapter);
		if (selectedAreaId != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Area2 item = adapter.getItem(i);
				if (item != null && selectedAreaId.equals(item.getId())) {
					areaList.clearChoices();
					areaList.setItemChecked(i, true);
					break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeded before the first refreshAreaList so the stored area comes up pre-checked.
		selectedAreaId = SelectionManager.getInstance().getAreaId();

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppLayouts.area_chooser_layout);

		areaList = (ListView) findViewById(ViewIds.areaList);
		// A tap only moves selectedAreaId and the button states; the singleton is updated later,
		// by OK.
		areaList.setOnItemClickListener((parent, view, position, id) -> {
			Area2 area = adapter.getItem(position);
			selectedAreaId = area.getId();
			updateButtonStates();
		});

		refreshAreaList();

		Button newButton = (Button) findViewById(ViewIds.newAreaBtn);
		newButton.setOnClickListener(view -> {
			// The callback validates the name again, then selects or creates the area and rebuilds
			// the list so that entry is checked.
			NewAreaDialog newDialog = new NewAreaDialog(getContext(), areaName -> {
				if (validateAreaName(areaName)) {
					selectOrCreateArea(areaName);
					refreshAreaList();
					updateButtonStates();
				}
			});
			newDialog.show();
		});

		Button okButton = (Button) findViewById(ViewIds.okBtn);
		// The finally block dismisses the dialog even if the listener throws; a null area is
		// passed on when no row is checked.
		okButton.setOnClickListener(view -> {
			try {
				Area2 area = getCheckedArea();
				if (areaListener != null) {
					areaListener.onAreaSelected(area);
				}
			} finally {
				dismiss();
			}
		});

		editButton = (Button) findViewById(ViewIds.editAreaBtn);
		editButton.setOnClickListener(new View.OnClickListener() {
			// Opens an edit box prefilled with the area's name. A valid trimmed name is written
			// onto the same Area2 object, saved with updateArea, and then the list is rebuilt.
			private void showEditDialog(final Area2 area) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View alertView = inflater.inflate(AppLayouts.edit_dialog, null);
				alert.setView(alertView);
				final EditText nameEdit = (EditText) alertView.findViewById(ViewIds.editAreaName);
				nameEdit.setText(area.getName());
				alert.setTitle(StringResources.Edit_Area);
				alert.setPositiveButton(StringResources.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String newName = nameEdit.getText().toString().trim();
						if (validateAreaName(newName)) {
							area.setName(newName);
							SelectionManager.getInstance().getDayStats().updateArea(area);
							refreshAreaList();
						}
					}
				}).setNegativeButton(StringResources.Cancel, null).create().show();
			}

			@Override
			public void onClick(View view) {
				// Edits the area found by selectedAreaId rather than the checked row; with no id,
				// nothing opens.
				if (selectedAreaId != null) {
					Area2 area = SelectionManager.getInstance().getDayStats().findAreaForProjectAndId(SelectionManager.getInstance().getProjectId(), selectedAreaId);
					showEditDialog(area);
				}
			}
		});

		deleteButton = (Button) findViewById(ViewIds.deleteAreaBtn);
		// Runs only after both buttons are assigned, since updateButtonStates does nothing while
		// either is null.
		updateButtonStates();

		deleteButton.setOnClickListener(view -> {
			// The follow-up area is computed before the confirmation appears, while the area to
			// delete is still in the project's list.
			int pos = areaList.getCheckedItemPosition();
			Area2 area = adapter.getItem(pos);
			selectedArea = findNextArea();
			confirmDeleteArea(area);
		});
	}

	public AreaChooserDialog setAreaListener(AreaSelectListener listener) {
		this.areaListener = listener;
		return this;
	}
}
