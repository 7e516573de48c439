/*
 * Settings screen that loads stored preferences into its widgets in onResume and writes the edited
 * values back in onPause. onPause maps spinner positions to stored values and clamps the GPS
 * period before applying the changes. It then points GeoMath at the elevation folder and messages
 * GPSRecorder's handler when one exists. The three folder buttons open File_picker under request
 * codes 442, 443 and 444, and onActivityResult stores each returned folder under the key for its
 * code. Two dialogs let the user release persisted storage-access URI permissions and open the
 * system battery-optimization settings.
 */
package nz.raltaza.AMapViewer;

import app.ids.GeoMath;
import app.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Settings2 extends Activity {

	/**
	 * Set in onCreate before any other lifecycle method runs; read in onResume and written by
	 * onPause and saveFolderPref.
	 */
	SharedPreferences prefs;
	/**
	 * Set to this in the constructor and used as the Context for the intents this screen starts.
	 */
	Activity activity;
	EditText gpsPeriodEdit;
	TextView elevationFolderText;
	TextView mapsFolderText;
	TextView tracksFolderText;
	Spinner mapScaleSpinner;
	View elevationFolderButton;
	View tracksFolderButton;
	View mapsFolderButton;
    View safButton;
    View permissionsButton;
	TextView permissionsText;
	CheckBox fusedLocationCheck;
	/**
	 * Computed once in onCreate. It disables the checkbox and is ANDed into both the displayed and
	 * the saved fused-location flag, so that flag can only be true when Play services report
	 * SUCCESS.
	 */
	boolean playServicesAvailable;
	Spinner gridSpinner;
	TextView batteryOkText;
	TextView batteryWarningText;
	View debugOnlyView;

	public Settings2() {
		activity = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MapFileUtils.logDebug("Settings Create");

		Context context = Settings2.this;
		// Fetched first because onResume, which runs after onCreate, reads from it straight away.
		prefs = MapFileUtils.getPrefs(context);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings3);
		MapFileUtils.enableHomeUp(this);

		playServicesAvailable = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

		elevationFolderText = (TextView) findViewById(R.id.settings3_elev_folder_text);
		mapsFolderText = (TextView) findViewById(R.id.settings3_default_map_text);
		tracksFolderText = (TextView) findViewById(R.id.settings3_tracks_folder_text);
		gpsPeriodEdit = (EditText) findViewById(R.id.settings3_gps_period_edit);
		elevationFolderButton = findViewById(R.id.settings3_elev_folder_button);
		mapsFolderButton = findViewById(R.id.settings3_map_folder_button);
		tracksFolderButton = findViewById(R.id.settings3_tracks_folder_button);
		mapScaleSpinner = (Spinner) findViewById(R.id.settings3_map_scale_spinner);
        safButton = findViewById(R.id.settings3_saf_button);
        permissionsButton = findViewById(R.id.settings3_permissions_view_button);
        permissionsText = (TextView) findViewById(R.id.settings3_permissions_text);
		debugOnlyView = findViewById(R.id.settings3_debug_only_button);
		fusedLocationCheck = (CheckBox) findViewById(R.id.settings3_fused_location_check);
		batteryOkText = (TextView) findViewById(R.id.settings3_battery_optimizations_disabled);
		batteryWarningText = (TextView) findViewById(R.id.settings3_battery_optimizations_warning);
		gridSpinner = (Spinner) findViewById(R.id.settings3_grid_spinner);

		// Only the checkbox is disabled here; onResume also unticks it, since it ANDs the stored
		// flag with playServicesAvailable.
		if (!playServicesAvailable) {
			fusedLocationCheck.setEnabled(false);
		}

		// Each picker starts File_picker with its own request code, and onActivityResult uses that
		// code to choose the preference key.
		elevationFolderButton.setOnClickListener(this::pickElevationFolder);
		tracksFolderButton.setOnClickListener(this::pickTracksFolder);
		mapsFolderButton.setOnClickListener(this::pickMapsFolder);
        safButton.setOnClickListener(this::onSafButtonClick);
        permissionsButton.setOnClickListener(this::onPermissionsButtonClick);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			if (sm != null) {
				List<StorageVolume> volumes = sm.getStorageVolumes();
				// Volume states are checked but the result is not used
				for (StorageVolume volume : volumes) {
					if (volume.isPrimary()) {
						continue;
					}
					if (!volume.getState().equals(Environment.MEDIA_MOUNTED)) {
						if (volume.getState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
							continue;
						}
					}
				}
			}

		}
		// The debug-only control stays visible only while MapFileUtils.logToFile is true.
		if (!MapFileUtils.logToFile) {
			debugOnlyView.setVisibility(View.GONE);
		}

		View batteryButton = findViewById(R.id.settings3_battery_button);
		batteryButton.setOnClickListener(this::onBatteryButtonClick);
	}

	private void pickElevationFolder(View view) {
		// Request code 442 makes onActivityResult save the picked folder under strm_folder. The
		// extras give the picker a prompt, folder mode and an .hgt filter.
		final Intent intent = new Intent(activity, File_picker.class);
		String elevationInputFolder = MapFileUtils.getStrmDir();
		intent.putExtra("prompt", "Select folder with elevation files");
		intent.putExtra("folder", true);
		intent.putExtra("extensions", ".hgt");
		startActivityForResult(intent, 442);
	}

	private void pickTracksFolder(View view) {
		final Intent intent = new Intent(activity, File_picker.class);
		intent.putExtra("prompt", "Select tracks folder");
		intent.putExtra("folder", true);
		// Among the three pickers, only the tracks picker sends the no_sd extra.
		intent.putExtra("no_sd", true);
		intent.putExtra("extensions", ".gpx");
		startActivityForResult(intent, 444);
	}

	private void pickMapsFolder(View view) {
		final Intent intent = new Intent(activity, File_picker.class);
		intent.putExtra("prompt", "Select maps folder");
		intent.putExtra("folder", true);
		// Several extensions are passed as one string separated by |.
		intent.putExtra("extensions", ".map|.mbtiles|.gemf|.amap");
		startActivityForResult(intent, 443);
	}

	private void onSafButtonClick(View view) {
		// An empty name makes startSaf leave out the extra_text extra.
		startSaf("");
	}

	private void onPermissionsButtonClick(View view) {
		showPermissionsDialog();
	}

	private void onBatteryButtonClick(View view) {
		showBatteryOptimizationDialog();
	}

	void showBatteryOptimizationDialog() {
		// isIgnoringBatteryOptimizations and the settings action it leads to need API 23. Below
		// that, the button does nothing, and updateBatteryStatus also hides the section header.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.battery_optimization_message);
		b.setPositiveButton("OK", this::openBatterySettings);
		b.show();
	}

	void startSaf(String toTaskName) {
		Intent intent = new Intent(activity, Saf.class);
		// Both null and "" skip the extra, so Saf starts without extra_text.
		if (toTaskName != null && !toTaskName.equals("")) {
			intent.putExtra("extra_text", toTaskName);
		}
		startActivity(intent);
	}

	void showPermissionsDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Current premissions");
		final ContentResolver contentResolver = getContentResolver();
		final List<UriPermission> permissions = contentResolver.getPersistedUriPermissions();
		// Labels are kept in the same index order as permissions, each being the tree document id
		// of the granted URI.
		final String[] descriptions = new String[permissions.size()];
		for (int i = 0; i < permissions.size(); i++) {
			String id = DocumentsContract.getTreeDocumentId(permissions.get(i)
					.getUri());
			descriptions[i] = id;
		}

		// Shared by the two lambdas and indexed like permissions. It starts all false, which
		// matches the null checked-items array given to setMultiChoiceItems.
		final boolean[] selected = new boolean[permissions.size()];
		b.setMultiChoiceItems(descriptions, null, (dialog, which, isChecked) -> setItemChecked(selected, dialog,
				which, isChecked
		));
		b.setPositiveButton("Revoke Selected", (dialog, which) -> revokeSelectedPermissions(permissions, selected,
				contentResolver, dialog, which
		));
		b.setNeutralButton("Cancel", null);
		b.show();
	}

	private static void setItemChecked(boolean[] selected, DialogInterface dialog, int which, boolean isChecked) {
		// which is the row index, so ticking row 2 sets selected[2].
		selected[which] = isChecked;
	}

	private void revokeSelectedPermissions(List<UriPermission> permissions, boolean[] selected,
										   ContentResolver contentResolver,
										   DialogInterface dialog, int which) {
		// Works on the permission list captured when the dialog was built and releases both read
		// and write grants for each ticked row.
		for (int i = 0; i < permissions.size(); i++) {
			if (selected[i]) {
				contentResolver.releasePersistableUriPermission(permissions.get(i)
						.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			updatePermissionsText();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks (resultCode not RESULT_OK) leave the stored folders unchanged.
		if (requestCode == 442 && resultCode == Activity.RESULT_OK) {
			saveFolderPref(data, "strm_folder");
		}

		if (requestCode == 443 && resultCode == Activity.RESULT_OK) {
			saveFolderPref(data, "PREFS_MAPS_DEFAULT_FOLDER");
		}

		if (requestCode == 444 && resultCode == Activity.RESULT_OK) {
			saveFolderPref(data, "PREFS_TRACKS_FOLDER");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Finishing the activity leads to onPause, which saves the current widget values.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		// After starting HelpWindow on Settings.html, the item is still passed to super, and
		// super's result is returned.
		if (id == R.id.settings_help_menu) {
			final Intent intent = new Intent(activity, HelpWindow.class);
			intent.putExtra("first_page", "Settings.html");
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		// Inverse of the mapping in onResume: position 1 gives 120, position 2 gives 150, and any
		// other position gives 100.
		int mapScalePercent = (mapScaleSpinner.getSelectedItemPosition() == 1) ? 120 :
				(mapScaleSpinner.getSelectedItemPosition() == 2) ? 150
						: 100;
		editor.putInt("map_scale_percent", mapScalePercent);
		editor.putInt("prefs_grid", gridSpinner.getSelectedItemPosition());
		// The fallback value passed is 2000. The result is then clamped to the range 0 to 30000
		// ms, so "45000" is stored as 30000 and "-5" as 0.
		int gpsPeriod = MapFileUtils.parseIntOr(gpsPeriodEdit.getText()
				.toString(), 2_000);
		gpsPeriod = (gpsPeriod < 0) ? 0 : gpsPeriod;
		gpsPeriod = (gpsPeriod > 30 * 1_000) ? 30 * 1_000 : gpsPeriod;
		// Stored as a string because onResume reads it back with getString.
		editor.putString("gps_period_ms", gpsPeriod + "");
		// Saved as true only when the box is ticked and Play services are available.
		editor.putBoolean("prefs_fused_location_provider", fusedLocationCheck.isChecked() && playServicesAvailable);
		editor.apply();
		MapFileUtils.logDebug("Saved settings");
		// Runs after apply, so getStrmDir sees the folder as now saved.
		GeoMath.setDataDir(MapFileUtils.getStrmDir());

		// Tell a running recorder to reload its settings
		Handler h = GPSRecorder.handler;
		// The static handler is checked first, so the message is only sent when one has been set.
		if (h != null) {
			h.sendEmptyMessage(1265);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		String elevationFolder = MapFileUtils.getStrmDir();
		elevationFolderText.setText(MapFileUtils.absoluteToLabel(elevationFolder));

		String defaultFolder = MapFileUtils.getMapsDefaultDir();
		mapsFolderText.setText(MapFileUtils.absoluteToLabel(defaultFolder));

		String tracksFolder = MapFileUtils.getTracksFolderPath();
		tracksFolderText.setText(MapFileUtils.absoluteToLabel(tracksFolder));

		// The default "2000" matches the fallback onPause uses when parsing.
		String gpsPeriodStr = prefs.getString("gps_period_ms", "2000");
		gpsPeriodEdit.setText(gpsPeriodStr);

		int mapScale = prefs.getInt("map_scale_percent", 100);
		MapFileUtils.styleSpinner(mapScaleSpinner, MapFileUtils.dpToPixels(this, 16.0));
		// Stored values other than 120 or 150 select position 0, which onPause then saves as 100.
		if (mapScale == 120) {
			mapScaleSpinner.setSelection(1);
		} else if (mapScale == 150) {
			mapScaleSpinner.setSelection(2);
		} else {
			mapScaleSpinner.setSelection(0);
		}

		updatePermissionsText();
		int gridType = prefs.getInt("prefs_grid", 0);
		MapFileUtils.styleSpinner(gridSpinner, MapFileUtils.dpToPixels(this, 16.0));
		// The grid preference is the raw spinner position that onPause saved.
		gridSpinner.setSelection(gridType);
		boolean fusedLocationProvider = prefs.getBoolean("prefs_fused_location_provider", false) && playServicesAvailable;
		fusedLocationCheck.setChecked(fusedLocationProvider);
		updateBatteryStatus();
	}

	void saveFolderPref(Intent data, String prefsKey) {
		// Returns without saving when either the intent or its data URI is null. Otherwise the URI
		// string goes through absoluteToAlias before it is stored.
		if (data == null) {
			return;
		}
		Uri uri = data.getData();
		if (uri == null) {
			return;
		}
		String uriStr = uri.toString();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefsKey, MapFileUtils.absoluteToAlias(uriStr));
		editor.apply();
	}

	void updatePermissionsText() {
		List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
		final StringBuilder display = new StringBuilder();
		// A newline is added only before the second and later entries, so there is no trailing
		// newline and an empty list gives empty text.
		for (int i = 0; i < uriPermissions.size(); i++) {
			if (i > 0) {
				display.append("\n");
			}
			String id = DocumentsContract.getTreeDocumentId(uriPermissions.get(i)
					.getUri());
			display.append(id);
		}
		permissionsText.setText(display);
	}

	void updateBatteryStatus() {
		// On API 23 and above, exactly one of the two status texts is shown, depending on whether
		// this package is exempt from battery optimization.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerSettings = (PowerManager) getSystemService(Context.POWER_SERVICE);

			boolean optimizationsIgnored = powerSettings.isIgnoringBatteryOptimizations(getApplicationContext()
					.getPackageName());
			if (optimizationsIgnored) {
				batteryOkText.setVisibility(View.VISIBLE);
				batteryWarningText.setVisibility(View.GONE);
			} else {
				batteryOkText.setVisibility(View.GONE);
				batteryWarningText.setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.settings3_battery_optimizations_header).setVisibility(View.GONE);
		}

	}

	@TargetApi(Build.VERSION_CODES.M)
	private void openBatterySettings(DialogInterface dialog, int which) {
		Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		// The intent carries FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any exception from startActivity, such as no activity handling this settings action,
		// ends in a toast instead of a crash.
		try {
			startActivity(i);
		} catch (Exception e) {
			MapFileUtils.toastOnMain("Not supported on this device");
		}
	}

}
