package nz.raltaza.AMapViewer;

import app.ids.CoordinateGridOverlay;
import app.ids.GeoMath;
import app.ids.ImageIds;
import app.ids.LayoutIds;
import app.ids.MenuIds;
import common.ViewIds;

import Z.e_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import k0.c_2;
import k0.d_2;
import n0.h_2;

public class AMap extends Activity {

	Activity activity = this;

    static final List MAP_EXTENSION_LIST = Arrays.asList(MAP_EXTENSIONS);

	String mapFilePath;
	String themeFilePath;
	protected W.a_2 mapView;
	protected d_2 mapLayer;
	protected h_2 tileStore;
	String copyrightText = "";

	LocationOverlay geoUtils;
	e_2 overlayLayer;
	SharedPreferences prefs;
	boolean permissionRequested;
	
	boolean editMode;
	boolean compassOn;

	List tracks;

	GpxTrack recordingTrack, currentTrack2;
	GpxTrack previousTrack;

	boolean alwaysGps;
	TrackPoint lastPoint;

	final int[] colorValues;

	Z.a_2 gridLayer;

	boolean greenTint;

	static Handler uiHandler;
	Handler handler;

	LinearLayout trackPanel;
	View hintView;
	TextView coordsText;
	TextView allTab;
	TextView editTab;
	TextView statusText;
	ViewerHelper viewerHelper;
	int displayMode;
	c_2 tileRenderer;
	LocationRequests.Listener changeListener;

	void setMenuItemVisible(Menu menu, int id, boolean visible)
	{
		MenuItem mi = menu.findItem(id);
		if (mi != null) mi.setVisible(visible);

	}

	void mergeTracks(GpxTrack target, GpxTrack source)
	{
		target.points.addAll(source.points);
		// Flags the first appended point so the join is marked inside the merged track.
		if (source.points.size() > 0)
			((TrackPoint) source.points.get(0)).selected = true;
		target.waypoints.addAll(source.waypoints);

		String s2 = MapFileUtils.prepareTargetFile(target, target.filePath);
		if (s2 == null) {
			Toast.makeText(this, "problem saving", Toast.LENGTH_LONG).show();
			return;
		}

		// Both originals are removed from display and only the merged file is loaded, selected.
		undisplayTrack(target);
		undisplayTrack(source);
		loadTrack(s2, 0, true);
	}

	GpxTrack loadTrack(String file2, int folder2, boolean select)
	{
		GpxTrack t2;
		// Null, empty and the recorder's raw file name all give null without a message.
		if (file2 != null && !file2.equals("") && !file2.equals(GPSRecorder.rawFileName))
		{
			t2 = new GpxTrack();
			if (t2.load(this, file2))
			{
				return addTrackToList(t2, file2, folder2, select);
			}
			else{
				Toast.makeText(this, "Could not load track "+file2, Toast.LENGTH_LONG).show();
				return null;
			}
		}
		else
			return null;
	}

	void showFileMenu() {
		clearSelection();
			View anchor = findViewById(ViewIds.fileButton);
			PopupMenu menu = new PopupMenu( activity, anchor);
			menu.getMenuInflater().inflate(MenuIds.trackMenu, menu.getMenu());
			Menu m = menu.getMenu();
			// A file with no points is treated as a waypoint file, and the menu titles change to
			// match.
			if (currentTrack2.points.size() == 0)
			{
				if (currentTrack2.waypoints.size() > 0)
					setMenuItemTitle(m, ViewIds.undisplayWaypointsItem, "Undisplay waypoints in this file");
				setMenuItemTitle(m, ViewIds.renameFileItem, "Rename this file");
				setMenuItemTitle(m, ViewIds.deleteFileItem, "Delete this file");
			}

			prepareTrackMenu(m);
			
			String title = "XSelected Track : " + currentTrack2.name;
			if (currentTrack2.points.size() == 0) title = "XSelected file "+currentTrack2.displayName();

        Drawable icon = getTrackIcon(currentTrack2);
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        // the leading character is replaced by the track icon, or dropped when there is none
        if (icon != null) {
            builder.setSpan(new ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.replace(0, 1, "");
        }

        actionBarHelper.showWithTitle(m, builder);
	}

    protected W.a_2 createMapView() {
            AMap.this.setContentView(LayoutIds.main);
            W.a_2 mv = new W.a_2(this);
            mv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout v = (RelativeLayout) findViewById(ViewIds.mapContainer);
            // Index 0 places the map first in the container, so the other children draw over it.
            v.addView(mv, 0);
        return mv;
    }

	void showSkyline(boolean refresh) {
		MapFileUtils.logDebug("Show skyline");
		// The view and its content are created once and reused on later calls.
		if (skylineView == null) {
			skylineView = new SkylineView(this);
		}
		if (skylineContent == null) {
			View view = skylineContent = skylineView.createView(mainLayout);
			mainLayout.addView(view);
		}
		if (refresh) {
			skylineView.refresh();
		}
	}

	Location lastLocation;

	SeekBar.OnSeekBarChangeListener alphaListener;

	SlidingMenuPanel actionBarHelper;
	DialogQueue dialogCallbacks;
	public byte getLineStyle() {
		// Values outside -128..127 wrap when cast to byte.
		return (byte)lineStyle;
	}
	int lineStyle;
	int lineWidth;
	void toggleLocationUpdates() {
		// Ignored while busy.
		if (isBusy2()) return;
		if (!alwaysGps)
		{
			startGps();
		}else{
			stopGpsRequest();
		}
	}
	LinearLayout mainLayout;
	View skylineContent;
	SkylineView skylineView;
	void checkStartupTasks(int launchCount)
	{
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			boolean gotPermission = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED;

			// Defaults to true, so the dialog is queued when the permission is missing and nothing
			// is stored yet.
			boolean asked = prefs.getBoolean("prefs_granted_notification_permission", true);

			if (!gotPermission && asked) {
				// The explanation dialog is queued before the system request so it is seen first.
				dialogCallbacks.enqueue(this::showNotificationPermissionDialog);
				dialogCallbacks.enqueue(this::requestNotificationPermission);
			}

			//already got permission but stored state is wrong
			if (gotPermission && !asked) {
				saveBooleanPref("prefs_granted_notification_permission", true);
			}
		}

		int version = 3902;
		int lastVersion = prefs.getInt("current_install_version", 0);

		MapFileUtils.logDebug("Version now "+ version+ " Was "+lastVersion);

		if (version != lastVersion) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("current_install_version", version);
			edit.apply();
		}

        // Shows what's new whenever the hundreds part changes. 3902 / 100 = 39, and a fresh
        // install reads 0, so it shows too.
        if (39 != lastVersion / 100)
			dialogCallbacks.enqueue(this::showWhatsNewDialog);

		// 7 * 24 * 3600 * 1000 = 604,800,000 ms (one week), which still fits in an int.
		if (launchCount > 30 && (System.currentTimeMillis() - prefs.getLong("prefs_many_tracks", 0)) > 7 * 24 * 3600 * 1000) {
			if (!GPSRecorder.recording)
				dialogCallbacks.enqueue(this::showManyTracksDialog);
		}

		if (!prefs.getBoolean("done_suggest_download", false))
		{
			dialogCallbacks.enqueue(this::showDownloadSuggestion);
		}

		// Only the first queued dialog starts here.
		dialogCallbacks.runNext();
	}

        void postMapRedraw() {
            runOnUiThread(this::showThemeError);
        }

    static WeakReference activityRef;
    static boolean activityStarted;
    static WeakReference currentInstance;

    static Uri lastUri;
    static ClipData clipData;
	static int activityCount;
	static int startCount;

	int tileSize;
	/** Minimum tile cache size for the current display */
	int getMinCacheSize()
	{
		// Without a map view there is nothing to size, so the minimum is 1.
		if (mapView == null) return 1;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int hpx = dm.heightPixels;
		int wpx = dm.widthPixels;
		double ml = mapView.getModel().b.m();
		int expectedTiles = V.b_2.b(tileSize, ml, wpx, hpx);
		MapFileUtils.logDebug("Min cache required "+expectedTiles);
		return expectedTiles;
	}

	void saveWaypoint(TrackPoint wpt) {
		GpxTrack t = currentTrack2;
		if (currentTrack2 == null) return;
		// Finds the slot by lastPoint, not wpt. If lastPoint is not a waypoint, wpt is appended
		// instead of replacing.
		int existing = currentTrack2.waypoints.indexOf(lastPoint);
		if (existing < 0) {
			// The undo entry is pushed before the list changes so it captures the prior state.
			currentTrack2.pushUndo("Add waypoint");
			if (t.waypoints == null)
				t.waypoints = new Vector<TrackPoint>();
			currentTrack2.waypoints.add(wpt);
		} else {
			currentTrack2.pushUndo("Edit waypoint");
			currentTrack2.waypoints.set(existing, wpt);
		}
		showTrack(currentTrack2, -1, false);
		this.mapView.setCenter(wpt);
		// The recording track is not written from here.
		if (t != recordingTrack)
			t.save();
	}
	public byte getLineWidth() {
		// Values outside -128..127 wrap when cast to byte.
		return (byte)lineWidth;
	}

	EditText createEditText(String text) {
		EditText editText = new EditText(this);
		editText.setMaxLines(1);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		editText.setText(text);
		return editText;
	}

	void replaceWaypoint(TrackPoint wpt) {
		int idx = currentTrack2.selectedIndex;
		if (idx < 0) return;
		// This replaces the entry in points, not waypoints, at the selected index. It is a no-op
		// when nothing is selected.
		currentTrack2.points.set(idx, wpt);
		selectPoint(currentTrack2, currentTrack2.selectedIndex);
		currentTrack2.unsaved = true;
	}

	void selectPoint(GpxTrack track, int i) {
		showTrack(track, i, true);
	}
        void showLanguageDialog2() {
            String existingLangCode;
            if (dataFiles == null) return;
            existingLangCode = prefs.getString("PREFS_MAP_LANGUAGE", "");
            // The check mark goes only on the displayed copy, so the stored choice still comes
            // from the unmarked dataFiles entry.
            String na[] = dataFiles.clone();
            for (int i=0; i<na.length; i++) {
                if (na[i].equals(existingLangCode))
                    na[i] = "\u2714 " + existingLangCode;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select map language");
            builder.setItems(na, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("PREFS_MAP_LANGUAGE", dataFiles[which]);
                    edit.apply();
                    tryLoadTheme(AMap.this, mapFilePath);
                }
            });
            builder.show();
        }
        String[] dataFiles;
        void openFilePicker() {
            Intent i = new Intent(this, File_picker.class);
            String mapFile = mapFilePath;
            if (mapFile != null && !mapFile.equals("")) {
                String s = mapFile;
                String appInfo = copyrightText;
                if (!"".equals(appInfo)) s += "\n" + appInfo;
                i.putExtra("highlight_file", s);
            }
		i.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
		i.putExtra("prompt", "Select map file");
		i.putExtra("extensions", ".map|.mbtiles|.gemf|.amap");
		i.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
		// Request code 524 is for map files and 523 for theme files.
		startActivityForResult(i, 524);
	}

	/** Icon showing whether the track has points, waypoints or both, tinted in the track colour */
	Drawable getTrackIcon(GpxTrack t) {
        int px = dpToPx(20);
        Drawable icon = null;
        if (t.waypoints.size() > 0) {
            if (t.points.size() > 0)
                icon = getResources().getDrawable(ImageIds.trackAndWaypointsIcon).mutate();
            else
                icon = getResources().getDrawable(ImageIds.waypointsIcon).mutate();
        } else if (t.points.size() > 0)
            icon = getResources().getDrawable(ImageIds.trackIcon).mutate();
        if (icon != null) {
            // Keeps the aspect ratio at a fixed height. For example, a 48x32 image at px = 60
            // gives width 90.
            int width = px * icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
            int height = px;
            icon.setBounds(0, 0, width, height);
            icon.setColorFilter(t.colour, PorterDuff.Mode.SRC_IN);
        }
        return icon;
    }
    void setMenuItemTitle(Menu m, int id, CharSequence title) {
		MenuItem mi = m.findItem(id);
		if (mi == null) return;
		mi.setTitle(title);
	}
	void showTrack(final GpxTrack t, int selectedPointIndex, boolean reposto) {
		MapFileUtils.logDebug("Show track " + t.name + " pt index "+selectedPointIndex+" posto "+reposto);

        applyOrientation(getResources().getConfiguration());

		clearSelection();
		// Edit mode only survives when reselecting the same, non-recording track.
		if (t == recordingTrack || t != currentTrack2) {
			editMode = false;
		}
		
		// Only t ends up displayed with a selection; every other track is reset first.
		for (GpxTrack track : (List<GpxTrack>) tracks) {
			track.displayed = false;
			track.selectedIndex = -1;			
		}

		if (selectedPointIndex < 0 && !editMode) {
			//show track
			compassOn = false;
			editMode = false;
		}

		if (selectedPointIndex >= 0) {
			//showing a point
			compassOn = true;
		}
		
		if (compassOn) {
			if (editMode) {
				editTab.setSelected(true);
				coordsText.setSelected(false);
				allTab.setSelected(false);
			} else {
				editTab.setSelected(false);
				coordsText.setSelected(true);
				allTab.setSelected(false);
			}
		} else {
			//show track
			editTab.setSelected(false);
			coordsText.setSelected(false);
			allTab.setSelected(true);
		}
		
		// The recording track cannot be edited from the panel.
		editTab.setEnabled(t != recordingTrack);
		
		currentTrack2 = t;

		// Clamps to the last point. On a track with no points this gives -1, even though compassOn
		// was already set for a point.
		if (selectedPointIndex >= t.points.size()) selectedPointIndex = t.points.size() - 1;
		
		t.selectedIndex = selectedPointIndex;
		t.displayed = true;
		int displayedCentreIndex = selectedPointIndex >= 0 ? selectedPointIndex : 0;
		// Recentres only when the target point lies outside the current view. With no points the
		// index check skips this.
		if (reposto && displayedCentreIndex < t.points.size() && !mapView.getBoundingBox().b((R.c_2) t.points.get(displayedCentreIndex))) {
			// move centre
				this.mapView.setCenter((R.c_2) t.points.get(displayedCentreIndex));
		}
		// Removing before adding puts the overlay in once, at 40, even when it is already present.
		removeLayer(t.overlay);
		addLayer(t.overlay, 40);
		final int pointCount = t.points.size();
		// The hint is hidden for skyline mode and for files that hold only waypoints.
		if (t.skylineMode || pointCount == 0 && t.waypoints.size() > 0) {
			hintView.setVisibility(View.GONE);
		} else {
			hintView.setVisibility(View.VISIBLE);
		}
		View prev = trackPanel.findViewById(ViewIds.prevButton);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				int i = t.selectedIndex;
				if (i > 0)
					selectPoint(t, i - 1);
			}
		});
		prev.setVisibility(compassOn ? View.VISIBLE : View.GONE);
		prev.setEnabled( t.selectedIndex > 0);
		
		View next = trackPanel.findViewById(ViewIds.nextButton);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				if (t.selectedIndex < t.points.size() - 1)
					selectPoint(t, t.selectedIndex + 1);
			}
		});
		next.setVisibility(compassOn ? View.VISIBLE : View.GONE);
		next.setEnabled( t.selectedIndex < t.points.size() - 1);

		View edit = trackPanel.findViewById(ViewIds.editPointButton);
		edit.setVisibility((editMode && !t.skylineMode)? View.VISIBLE : View.GONE);
		edit.setEnabled(t.selectedIndex >= 0 && t.selectedIndex < t.points.size()); 
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AMap.this.startEditPoint((TrackPoint) t.points.get(t.selectedIndex), "Edit point in track " + t.name);
			}
		});

		View file = trackPanel.findViewById(ViewIds.fileButton);
		file.setVisibility(View.VISIBLE);
		file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showFileMenu();
			}
		});

		View insertLater1 = trackPanel.findViewById(ViewIds.insertTimedButton);
		insertLater1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addTimedPoint();
			}
		});
		insertLater1.setVisibility((editMode && !t.skylineMode && pointCount > 0) ? View.VISIBLE : View.GONE);

		TextView insert = (TextView) trackPanel.findViewById(ViewIds.insertButton);
		insert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				addTrackpoint();
			}

		});

		if (editMode) {
			insert.setText(pointCount > 0 ? "Add after" : "Add first point");
		}

		insert.setVisibility((editMode && !t.skylineMode) ? View.VISIBLE : View.GONE);

		View delete = trackPanel.findViewById(ViewIds.deletePointButton);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				deleteSelectedPoint();
			}

		});
		delete.setVisibility((editMode && !t.skylineMode && pointCount > 0) ? View.VISIBLE : View.GONE);

		View move = trackPanel.findViewById(ViewIds.movePointButton);
		move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				moveWaypoint();
			}

		});
		move.setVisibility((editMode && !t.skylineMode && pointCount > 0) ? View.VISIBLE : View.GONE);

		View deselect = trackPanel.findViewById(ViewIds.closeTrackButton);
		deselect.setVisibility(View.VISIBLE);
		deselect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p1) {
				closeCurrentTrack();
			}

		});

		View stats = trackPanel.findViewById(ViewIds.statsButton);
		stats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				if (t.points.size() > 0) {
					showTrackStats(t);
				}
			}
		});

		coordsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				if (t.selectedIndex < 0 && t.points.size() > 0) {
					t.selectedIndex = 0;
				}
				// For the recording track, the latest recorded point wins over any earlier
				// selection.
				if (t == recordingTrack && recordingTrack.points.size() > 0) {
					t.selectedIndex = recordingTrack.points.size() - 1;
				}
				compassOn = true;
				editMode = false;
				AMap.this.selectPoint(t, t.selectedIndex);
			}
		});

		editTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				if (t.selectedIndex < 0 && t.points.size() > 0) {
					t.selectedIndex = 0;
				}
				compassOn = true;
				editMode = true;
				AMap.this.selectPoint(t, t.selectedIndex);
			}
		});

		allTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				editMode = false;
				compassOn = false;

				R.a_2 bb = mapView.getBoundingBox();
				boolean isInView = false;
				for(TrackPoint tp: (List<TrackPoint>) t.points)
					if (bb.b(tp)) {
						isInView = true;
						break;
					}

				// recentre only when no point of the track is in view
				showTrack(t, -1, !isInView);
			}
		});

		TextView infoText = (TextView) trackPanel.findViewById(ViewIds.trackInfoText);
		infoText.setText(Html.fromHtml(t.describe(editMode, false)));
		infoText.setCompoundDrawables(getTrackIcon(t), null, null, null);
		trackPanel.setVisibility(View.VISIBLE);        
		t.buildSkyline();

		redrawLayers();
	}

	void openThemePicker() {
		// Theme files apply only to .map files, so other map types return here.
		if (!mapFilePath.endsWith(".map"))
			return;
		Intent i = new Intent(this, File_picker.class);
		if (!TextUtils.isEmpty(themeFilePath) && new File(themeFilePath).exists()) {
			i.putExtra("highlight_file", themeFilePath);
		} else {
			i.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
		}
		i.putExtra("prompt", "Select theme file");
		i.putExtra("extensions", ".xml");
		startActivityForResult(i, 523);
	}

	Z.c_2 getLayerManager() {
		return  mapView.getLayerManager().g();
	}

	void moveWaypoint() {
		if (currentTrack2.selectedIndex < 0) return;
		R.c_2 centre = mapView.getModel().d.o();
		TrackPoint wpt = getSelectedWaypoint();
		if (wpt == null) return;
		currentTrack2.pushUndo("Move point");
		// The old altitude is kept unless the elevation lookup returns a real value.
		wpt = new TrackPoint(centre.a, centre.b, wpt.altitude, 1.0, wpt.time, wpt.selected);
		double alt2 = GeoMath.elevationAt(centre.b, centre.a);
		if (alt2 != GeoMath.NO_ELEVATION)
			wpt.altitude = alt2;

		replaceWaypoint(wpt);

		// Times are re-spread after the point has moved, so it runs after replaceWaypoint.
		interpolateTimes(currentTrack2.points, currentTrack2.selectedIndex);
	}

	void splitTrack(GpxTrack t, int selectedIndex) {
		if (selectedIndex < 0)
		{
			Toast.makeText(this, "No point selected", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (t.filePath == null)
			return;
		GpxTrack newtrack = new GpxTrack();

		GpxTrack svTrack = newtrack;
		svTrack.waypoints = t.waypoints;
		svTrack.points.clear();
		// subList end is exclusive, so the + 1 keeps the selected point in the first half.
		svTrack.points.addAll(t.points.subList(0, selectedIndex + 1));

		// svTrack is refilled right after this call, so the first half has to be handed over here,
		// before its points are replaced.
		String file1 = MapFileUtils.prepareTargetFile(svTrack, t.filePath);

		// the split point ends the first part and starts the second
		svTrack.points.clear();
		// With 10 points and selectedIndex 4, the first file gets points 0 to 4 (5 points) and the
		// second gets points 4 to 9 (6 points). Both parts share the original waypoints list.
		svTrack.points.addAll(t.points.subList(selectedIndex, t.points.size()));

		String file2 = MapFileUtils.prepareTargetFile(svTrack, t.filePath);

		if (file1 == null || file2 == null) {
			Toast.makeText(this, "problem saving", Toast.LENGTH_LONG).show();
			return;
		}
		undisplayTrack(t);
		loadTrack(file1, 0, false);
		loadTrack(file2, 0, true);
	}

	boolean ensureDataFiles() {
		int dataVersion = prefs.getInt("data_ver", 1);

		File dbF = new File(MapFileUtils.getInternalDataDir(), "NZnamedata.db");
		String mapsDir = MapFileUtils.getMapsDir();
		File worldF = new File(mapsDir, "WorldLowRes.mbtiles");

		// Extraction is triggered by an old data version or either file being absent.
		if (dataVersion < 2 || !dbF.exists() || !worldF.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Extracting files from new installation.\nPlease wait (a few seconds).");
			builder.setCancelable(false);
			// The dialog cannot be cancelled, so the user waits for extraction to finish.
			AlertDialog dialog = builder.show();

			// Extraction runs off the UI thread. The caller gets false and must not continue until
			// it ends.
			new Thread(()-> migrateDataFiles(worldF, dialog, dbF)).start();

			return false;
		}

		return true;
	}

	void showTrackFromList(GpxTrack track) {
		clearSelection();
		removeLayer(track.overlay);
		insertLayer(track.overlay, 40);
		closeCurrentTrack();
	}

	void requestLocation() {
		// The listener is registered only once. Without fine location on API 23 and later, GPS is
		// stopped instead.
		if (!permissionRequested) {
			if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				stopGpsRequest();
				return;
			}
			LocationRequests.v(this, changeListener);
			permissionRequested = true;
			setButtonTint(0xFFFF0000);
		}
		updateButtonBackground();
	}

	void selectGridLayer() {
		int gridPref = prefs.getInt("prefs_grid", 0);
		if (gridPref == 1)  {
			// Returns early if the same kind of grid is already shown, so it is not rebuilt.
			if (gridLayer instanceof CoordinateGridOverlay && ((CoordinateGridOverlay)gridLayer).isUseDms())  return;
			removeTrackOverlay();
			// Spacings in degrees. 1/60 is one arcminute and 1/3600 is one arcsecond.
			double[] deg = {90, 45, 30, 15,
					10, 5, 2, 1,
					0.5, 1/3d, 1/6d, 1/12d,
					1/30d, 1/60d, 1/120d, 1/180d,
					1/360d, 1/720d, 1/1800d, 1/3600d};
			addLayer(gridLayer = new CoordinateGridOverlay(T.d_2.c, mapView.getModel().a, deg, mapView, true), 30);
			return;
		}
		if (gridPref == 3)  {
			if (gridLayer instanceof CoordinateGridOverlay && !((CoordinateGridOverlay)gridLayer).isUseDms())  return;
			removeTrackOverlay();
			double[] deg = {90, 45, 30, 15,
				10, 5, 2, 1,
			0.5, 0.2, 0.1, 0.05,
			0.05, 0.02, 0.01, 0.005,
			0.002, 0.001, 0.0005};
			addLayer(gridLayer = new CoordinateGridOverlay(T.d_2.c, mapView.getModel().a, deg, mapView, false), 30);
			return;
		}
		if (gridPref == 2)  {
			if (gridLayer instanceof GridOverlay)  return;
			removeTrackOverlay();
			int[] nz = {0, 0, 0, 0, 0,
			0, 0, 0, 0, 0,
			0, 5000, 5000, 1000,
			1000, 500, 200, 100, 50};
			addLayer(gridLayer = new GridOverlay(T.d_2.c, mapView.getModel().a, nz, mapView), 30);
			return;
		}
		// Any other preference value just removes the grid.
		removeTrackOverlay();
	}

	int nextColour()
	{
		// Steps on from the last stored index, wrapping round, and skips any colour whose alpha
		// byte is not 0xFF. With 8 colours and a stored 7, it tries 0 next.
		int c = prefs.getInt("prefs_last_map_colour", 0);
		do {
			c++;
			c = c % colorValues.length;
		} while ((colorValues[c] & 0xFF000000) != 0xFF000000); //only fully opaque colours

		// The chosen index is stored so the next track gets the following colour.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("prefs_last_map_colour", c);
		editor.apply();
        return colorValues[c];
    }

}
