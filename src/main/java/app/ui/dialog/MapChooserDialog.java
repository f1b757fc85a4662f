/*
 * Lists an online entry plus every map file that MapUtils finds, checks the one stored under
 * PrefKeys.LAST_MAP, and lets the user select or delete it. Item clicks and refreshMapList set
 * selectedMap. The Select button stores it as LAST_MAP, dismisses and notifies the listener, while
 * Delete removes the file and resets LAST_MAP to the online label. The online entry is recognised
 * by a case-insensitive name comparison with the localised Online string.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.vendor.suite.app.core.config.PrefKeys;
import app.map.MapType;
import app.map.MapUtils;
import com.vendor.suite.app.core.model.MapInfo;
import app.selection.SelectionManager;
import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MapChooserDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Logger log = LoggerFactory.getLogger(MapChooserDialog.class);

	private ListView mapList;
	private ArrayAdapter<MapInfo> mapAdapter;
	private MapSelectListener listener;
	private MapInfo selectedMap;

	public interface MapSelectListener {
		void onMapSelected(MapInfo mapInfo);
	}

	public MapChooserDialog(Context context, MapSelectListener listener) {
		super(context);
		this.listener = listener;
	}

	/**
	 * The online entry is never deleted. For a file, a failed delete is only logged, and the
	 * stored map is reset to online either way before the list is rebuilt.
	 */
	private void deleteMap(MapInfo mapInfo) {
		if (getContext().getString(StringResources.Online).equalsIgnoreCase(mapInfo.getName())) {
			Toast.makeText(getContext(), StringResources.Cannot_Delete_Online_Map, Toast.LENGTH_LONG).show();
		} else {
			try {
				FileUtils.forceDelete(new File(mapInfo.getFilePath()));
			} catch (IOException ioE) {
				log.error("Unable to delete the map " + ioE.getMessage());
			}
			SelectionManager.getInstance().storeProjectValue(PrefKeys.LAST_MAP, MapType.ONLINE.getLabel());
			refreshMapList();
		}
	}

	/**
	 * Builds one MapInfo per map file, named by the file name up to its type's extension, and
	 * sorts them by MapInfo's natural ordering.
	 */
	private List<MapInfo> loadMaps() {
		List<File> mapFiles = MapUtils.listAllMapFiles();
		List<MapInfo> mapInfos = new ArrayList<MapInfo>();

		for (File file : mapFiles) {
			MapType mT = MapType.fromFileName(file.getName());
			mapInfos.add(new MapInfo(extractMapName(file.getName(), mT), mT.getFileExtension(), file.getAbsolutePath(), false, 0, null));
		}
		Collections.sort(mapInfos);

		return mapInfos;
	}

	/**
	 * Turns the stored LAST_MAP value back into a display name: the online label as is, otherwise
	 * the file name cut at its extension. Returns null when nothing is stored.
	 */
	private String getSavedMapName() {
		String path = (String) SelectionManager.getInstance().getStoredValue(PrefKeys.LAST_MAP);
		if (path != null) {
			MapType mT = MapType.fromFileName(MapUtils.getFileName(getContext(), path));
			if (mT == MapType.ONLINE) {
				return mT.getLabel();
			} else {
				return extractMapName(new File(path).getName(), mT);
			}
		}
		return null;
	}

	/**
	 * Cuts at the first occurrence of the extension, so with extension E, "baseE" yields "base".
	 * If the extension does not occur, indexOf gives -1 and substring throws.
	 */
	private String extractMapName(String fileName, MapType mt) {
		return fileName.substring(0, fileName.indexOf(mt.getFileExtension()));
	}

	private void saveMapSelection(MapInfo mapInfo) {
		if (getContext().getString(StringResources.Online).equalsIgnoreCase(mapInfo.getName())) {
			SelectionManager.getInstance().storeProjectValue(PrefKeys.LAST_MAP, MapType.ONLINE.getLabel());
		} else {
			SelectionManager.getInstance().storeProjectValue(PrefKeys.LAST_MAP, mapInfo.getFilePath());
		}
	}

	private void refreshMapList() {
		List<MapInfo> mapInfos = new ArrayList<MapInfo>();
		// The online entry always sits at index 0, ahead of the sorted files.
		mapInfos.add(new MapInfo(getContext().getString(StringResources.Online), MapType.ONLINE.getFileExtension(), null, false, 0, null));
		mapInfos.addAll(loadMaps());
		mapAdapter = new ArrayAdapter<MapInfo>(getContext(), android.R.layout.simple_list_item_single_choice, mapInfos);
		mapList.setAdapter(mapAdapter);
		String savedMapName = getSavedMapName();
		// With nothing stored, the online entry is both checked and persisted as the choice.
		if (savedMapName == null) {
			savedMapName = mapInfos.get(0).getName();
			saveMapSelection(mapInfos.get(0));
		}
		for (int i = 0; i < mapAdapter.getCount(); i++) {
			MapInfo item = mapAdapter.getItem(i);
			// When the stored name matches no entry, no row is checked and selectedMap keeps its
			// previous value.
			if (item != null && savedMapName.equalsIgnoreCase(item.getName())) {
				selectedMap = item;
				mapList.clearChoices();
				mapList.setItemChecked(i, true);
				break;
			}
		}
	}

	/**
	 * Both buttons do nothing until a map is selected. Select persists the choice and dismisses
	 * before the listener runs.
	 */
	public void onClick(View v) {
		if (selectedMap != null) {
			if (v.getId() == ViewIds.btMapSelect) {
				saveMapSelection(selectedMap);
				this.dismiss();
				listener.onMapSelected(selectedMap);
			} else if (v.getId() == ViewIds.btMapDelete) {
				deleteMap(selectedMap);
			}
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
		setContentView(AppLayouts.map_chooser_layout);
		mapList = (ListView) findViewById(ViewIds.mapList);
		Button select = (Button) findViewById(ViewIds.btMapSelect);
		Button delete = (Button) findViewById(ViewIds.btMapDelete);
		mapList.setOnItemClickListener(this);
		select.setOnClickListener(this);
		delete.setOnClickListener(this);
		refreshMapList();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedMap = mapAdapter.getItem(position);
	}
}
