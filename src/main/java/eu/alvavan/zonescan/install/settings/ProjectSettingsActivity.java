/*
 * Shows the settings screen for one project, chosen by its operating type, and offers a Next menu
 * item that closes the screen with RESULT_OK. The project id comes from the intent; NB-IoT
 * projects get the gateway settings fragment, the others get mail settings, which are provisioned
 * if needed and then applied. When SelectionManager reports NB-IoT, Next is enabled only while the
 * stored bands, gateway address, port and APN are all non-empty. The gateway fragment reports each
 * edit through onSettingChanged, which warns about empty mandatory values and refreshes the menu.
 */
package eu.alvavan.zonescan.install.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.selection.SelectionManager;
import app.ui.base.BaseActivity;
import app.sensor.deployment.Project2;
import app.model.store.Records;
import app.db.repo.dao.RangeDao;
import app.operating.OperatingType;

import eu.alvavan.zonescan.install.InstallHelper;
import eu.alvavan.zonescan.install.MailSettingsApplier;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.gateway.GatewaySettingsFragment;

import java.util.Date;

public class ProjectSettingsActivity extends BaseActivity implements GatewaySettingsFragment.OnSettingChangedListener {
	public static String PROJECT_ID_EXTRA = "intent.project.id";

	private FragmentManager fragmentManager = getFragmentManager();
	private Integer projectId;
	private MenuItem nextMenuItem;
	
	/**
	 * The single value sets the item briefly; invalidateOptionsMenu then makes
	 * onPrepareOptionsMenu recompute it from the stored settings, which decides the final state.
	 */
	private void updateNextEnabled(String value) {
		if (nextMenuItem != null && SelectionManager.getInstance().isNbiot()) {
			nextMenuItem.setEnabled(value != null && !value.isEmpty());
		}

		invalidateOptionsMenu();
	}

	/**
	 * Reads the stored project settings, not the values on screen. Example: bands, address and
	 * port set but APN empty gives false.
	 */
	private boolean areGatewaySettingsValid() {
		RangeDao dao = SelectionManager.getInstance().getMeasStore();
		Records projectConfig = dao.getProjectSettings(projectId);
		String mobileBands = (String)projectConfig.getTypedValue("settings_nw_bands");
		String gatewayAddress = (String)projectConfig.getTypedValue("settings_gateway_address");
		String gatewayPort = (String)projectConfig.getTypedValue("settings_gateway_port");
		String gatewayApnName = (String)projectConfig.getTypedValue("settings_gateway_apn");
		return mobileBands != null && !mobileBands.isEmpty() && gatewayAddress != null && !gatewayAddress.isEmpty() && gatewayPort != null && !gatewayPort.isEmpty() && gatewayApnName != null && !gatewayApnName.isEmpty();
	}

	private void showNbIotSettings(Project2 project) {
		FragmentTransaction ftrans = fragmentManager.beginTransaction();
		GatewaySettingsFragment f = new GatewaySettingsFragment();
		f.setDevice(project);
		ftrans.replace(R.id.settings_fragment_container, f);
		ftrans.commit();
	}

	private void showGsmSettings(RangeDao dao, Project2 project) {
		Records projectConfig = dao.getProjectSettings(projectId);
		Boolean useDefaultMail = (Boolean)projectConfig.getTypedValue("settings_alvavan_mail");
		// A missing flag is treated as true, so provisioning runs unless the flag is stored as
		// false.
		if(useDefaultMail == null || useDefaultMail) {
			InstallHelper.provisionMailSettings(project, projectConfig);
		}

		// Applied in both cases, so stored mail settings are applied even when no provisioning
		// ran.
		MailSettingsApplier.applyMailSettings(this, projectConfig);
		FragmentTransaction ftrans = fragmentManager.beginTransaction();
		MailServerSettingsFragment f = new MailServerSettingsFragment();
		f.setProject(project);
		ftrans.replace(R.id.settings_fragment_container, f);
		ftrans.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.settings_layout);
		Bundle extras = this.getIntent().getExtras();
		if(extras != null) {
			// projectId stays null when the intent has no extras.
			this.projectId = extras.getInt(ProjectSettingsActivity.PROJECT_ID_EXTRA);
		}

		RangeDao<Date> dao = SelectionManager.getInstance().getMeasStore();
		Project2<Date> project = dao.getProject(projectId);
		// When no project is found, no fragment is added and the container stays empty.
		if(project != null) {
			if(project.getOperatingType() == OperatingType.NBIOT) {
				this.showNbIotSettings(project);
			} else {
				this.showGsmSettings(dao, project);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.menu_settings_next,  menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.next) {
			this.setResult(RESULT_OK);
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Takes the Next item to be the first entry of the inflated menu.
		nextMenuItem = menu.getItem(0);
		// Outside NB-IoT the item keeps the enabled state it was inflated with.
		if(SelectionManager.getInstance().isNbiot()) {
			nextMenuItem.setEnabled(areGatewaySettingsValid());
		}

		return true;
	}

	@Override
	public void onSettingChanged(String key, String value) {
		// The four mandatory keys share the same enable path; other keys change nothing here.
		switch(key) {
			case "settings_nw_bands":
				updateNextEnabled(value);
				break;
			case "settings_gateway_port":
				updateNextEnabled(value);
				break;
			case "settings_gateway_address":
				updateNextEnabled(value);
				break;
			case "settings_gateway_apn":
				updateNextEnabled(value);
				break;
		}

		// Each empty mandatory value gets its own warning toast; non-empty values show nothing.
		switch(key) {
			case "settings_nw_bands":
				if(value == null || value.isEmpty()) {
					Toast.makeText(this, R.string.Mandatory_Bands, Toast.LENGTH_SHORT).show();
				}
				break;
			case "settings_gateway_port":
				if(value == null || value.isEmpty()) {
					Toast.makeText(this, R.string.Mandatory_Port, Toast.LENGTH_SHORT).show();
				}
				break;
			case "settings_gateway_address":
				if(value == null || value.isEmpty()) {
					Toast.makeText(this, R.string.Mandatory_Gateway_Settings, Toast.LENGTH_SHORT).show();
				}
				break;
			case "settings_gateway_apn":
				if(value == null || value.isEmpty()) {
					Toast.makeText(this, R.string.Mandatory_APN, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

}
