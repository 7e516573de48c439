package nz.raltaza.AMapViewer;

import P.q_2;
import P.u_2;

import Z.e_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import k0.c_2;
import k0.d_2;
import n0.h_2;

public class AMap extends Activity  {
	static int activityCount;
	LinearLayout infoPanel;
	HgtTileLayer elevationView;
	TextView statusText;
	GpxTrack currentTrack2;
	GpxTrack recordingTrack;
	SharedPreferences prefs;
	boolean creatingTrack;
	boolean compassOn;
	GpxTrack currentTrack3;
	protected W.a_2 mapView;
	protected d_2 themePrefs;
	protected h_2 styleSet;
	protected SharedPreferences appPreferences;
	LocationOverlay geoUtils;
	e_2 overlayLayer;
	e_2 tileLayer;
	String mapFilePath;					// full path of the selected map file
	String [] dataFiles;
	int tileSize;
	int cacheSize;
	boolean tracksLoaded;					// true after loading previous tracks
	SlidingMenuPanel actionBarHelper;
	boolean recording;
	Activity activity=this;
	String currentTitle="";
	String copyrightText="";			// the last copyright overlay displayed
	List tracks;
	Map activityCallbacks;
	final String[] labels;
	SeekBar.OnSeekBarChangeListener seekBarChangeListener;
	DialogQueue dialogCallbacks;
	StyleThemeCallback styleThemeCallback;
	OverlayThemeCallback overlayThemeCallback;
	b0_2.c_2 callbackHandler;
	c_2 gpsSink;
	View controlsView;
	SkyControls seekListener;

	// handles the result intent of a started activity
	static interface ActivityResultHandler {
		void handle(Intent data);
	}

	void showTrackpointDeleteDialog() {
	  if (currentTrack2==null) return;
	  int selPt=currentTrack2.selectedIndex;				// index of the selected trackpoint
	  if (selPt<0 || selPt>=currentTrack2.points.size()) return;
	  AlertDialog.Builder alert=new AlertDialog.Builder(this);
	  alert.setTitle("Delete Trackpoints");
	  int os, oe;														// number of points to delete
	  os=currentTrack2.selectedIndex; oe=currentTrack2.points.size()-currentTrack2.selectedIndex;
	  String [] actions={"Delete "+os+" Points before selected point",
			  "Delete "+oe+" Points after selected point","Cancel"};

	  alert.setItems(actions, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// The end defaults to the list size, so "after" removes from the point after the
			// selection through to the last point.
			int s=0, e=currentTrack2.points.size();		// range of points to delete
			if (whichButton==0) {						// start, Trim Start at current point
				currentTrack2.pushUndo("Delete Start");
				s=0;
				e=currentTrack2.selectedIndex;
				// The selected point becomes index 0 because everything before it is removed. For
				// example, with 10 points and index 3 selected, points 0 to 2 go and the selection
				// moves to 0.
				currentTrack2.selectedIndex=0;				// currently selected point is now element 0
			}
			else if (whichButton==1) {					// end, trim end at current point
				currentTrack2.pushUndo("Delete End");
				s=currentTrack2.selectedIndex+1;
			}
			else {
				return;
			}
			// An empty range, such as deleting the start while point 0 is selected or the end
			// while the last point is selected, leaves the list and file untouched.
			if (e<=s) return;
			// Clearing the subList view removes the range [s, e) from the track's own point list.
			currentTrack2.points.subList(s, e).clear();
			showTrack(currentTrack2,currentTrack2.selectedIndex,false);
			currentTrack2.save();	// save points to the file
		}});
	  alert.show();
	}

	// true if the path lies within one of the app's external files folders
	boolean isOnExternalStorage(String path) {
		for (File f :getExternalFilesDirs(null)) {
			// Entries from getExternalFilesDirs can be null when a storage volume is not
			// available.
			if (f==null) continue;
			if (isPathWithin(f.getAbsolutePath(), path)) return true;
		}
		return false;
	}

	// copies an asset out to the given file
	void installAsset(String inZip, File out) {
		try (InputStream f = getAssets().open(inZip);
			 OutputStream o = new FileOutputStream(out.getAbsolutePath())) {
			MapFileUtils.logDebug("extracting " + out);
			MapFileUtils.copyStreamAll(f, o, null);
		} catch (Exception e) {
			MapFileUtils.toastOnMain("Failed to install assets");
		}
	}

	// asks before deleting a track file
	void confirmTrackRemoval(GpxTrack trackDelete) {
		AlertDialog.Builder alert;
		alert=new AlertDialog.Builder(this);
		File targetFile=new File(trackDelete.filePath);
		alert.setTitle("Confirm");
		alert.setMessage("Delete track file " +targetFile.getName());
		alert.setPositiveButton("Delete", (dialog, whichButton) -> onTrackRemoveConfirmed(trackDelete, dialog, whichButton));
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	// remember the loaded tracks and their colours in the preferences
	void saveLoadedTracks() {
		// Writing before the previous tracks are loaded would overwrite the saved list with an
		// incomplete one.
		if (!tracksLoaded) return;
		// One line per track, as path, tab, colour. Recording, dashed, view-trace and empty tracks
		// are never written.
		StringBuilder stLoaded=new StringBuilder();			// file path and colour of each loaded track
		for (GpxTrack t:(List<GpxTrack>) tracks) {
			if (t==recordingTrack) continue;
			if (t.filePath==null||t.dashed) continue;
			if (t.skylineMode) continue;								// don't save the view trace
			if (t.waypoints.size()>0 || t.points.size()>0) {		// only tracks with points are remembered
				stLoaded.append(t.filePath).append("\t").append(t.colour).append("\n");
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("loaded_tracks", stLoaded.toString());
	    editor.apply();
	}

	void removeTrackFile(GpxTrack trackDelete) {
		Saf.deletePath(trackDelete.filePath);
		undisplayTrack(trackDelete);
	}

	void takeScreenshot() {
		mapView.getFrameBuffer().h.incrementAndGet();
		final P.b_2 fd=mapView.getFrameBuffer().i();
		Dialog snack=new AlertDialog.Builder(this).setMessage("Please wait, encoding file").show();
		// Encoding runs off the UI thread, with the wait dialog passed along to the worker.
		new Thread(()->saveScreenshot(fd,snack)).start();
	}

	void confirmDeleteWaypoint(GpxTrack t, TrackPoint w) {
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Confirm");
		alert.setMessage("Please confirm that you want to delete the waypoint "+w.name);
		alert.setPositiveButton("Delete Waypoint", (dialog,whichButton)-> deleteWaypointFromTrack(t,w,dialog,whichButton));
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	void showShareOptions(File out) {
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Image captured");
		String [] actions={"Share / Send it","Save it to an arbitrary location","Cancel"};
		alert.setItems(actions, (dialog,whichButton)-> onShareOptionChosen(out,dialog,whichButton));
		alert.show();
	}

	// create a new track and start editing it
	void createNewTrack() {
		compassOn=true;
		creatingTrack=true;
		String trackFolder=MapFileUtils.getTracksFolderPath();
		File writeFile=new File(trackFolder,"Design.gpx");				// our output file
		String writePath=writeFile.getAbsolutePath();
		// Picks a free name so an existing Design.gpx is not overwritten.
		writePath=MapFileUtils.nextAvailableName(writePath,false);
		try {
			// If the empty file cannot be created, no track is added or selected.
			new FileWriter(writePath).close();				//write a blank file
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		GpxTrack nt=new GpxTrack();
		nt.filePath=writePath;
		nt.name=MapFileUtils.getBareFileName(writePath);
		addTrackLayer(nt,nextColour(),false);
		currentTrack2=nt;			//setup for editing
		selectPoint(currentTrack2,-1);
	}

	// save the current track if it has unsaved changes
	void saveTrackIfDirty() {
		if (currentTrack2==null) return;
		if (currentTrack2.unsaved&& currentTrack2!=recordingTrack && currentTrack2.filePath!=null) {
			currentTrack2.needsReload=true;
			currentTrack2.name=MapFileUtils.getBareFileName(currentTrack2.filePath);
			currentTrack2.save();	// save points to the file
		}
		// The flag is cleared even when nothing was written, as for the recording track or a track
		// without a path.
		currentTrack2.unsaved=false;
	}

	void showMessage(CharSequence title, CharSequence text) {
		AlertDialog.Builder msg=new AlertDialog.Builder(this);
		msg.setTitle(title).setMessage(text);
		msg.setPositiveButton("OK", null);
		msg.show();
	}

	void requestSaveTrack() {
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/gpx+xml");
		intent.putExtra(Intent.EXTRA_TITLE,currentTrack2.displayName());
		intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload"));
		startActivityForResult(Intent.createChooser(intent, "Select Save Location"), 544);
		// The handler is looked up by request code 544 in onActivityResult, and runs only for
		// RESULT_OK with data.
		activityCallbacks.put(544,(ActivityResultHandler) result-> onSaveTrackResult(result));
	}

	// shows a trace given as longitude, latitude, altitude triples
	void displayTrace(double [] pts) {
		GpxTrack trk = null;
		boolean updating = false;
		// An existing view trace is reused in place, so repeated calls replace its points rather
		// than add another layer.
		if (currentTrack2 != null && currentTrack2.skylineMode) { //reuse existing track, reload points from the new data
			trk=currentTrack2;
			trk.points.clear();
			updating = true;
		}
		else {
			undisplayMarkedTracks();
			trk = new GpxTrack();
			trk.skylineMode=true;
		}
		// At least two triples (6 values) are needed to draw a trace.
		if (pts==null ||pts.length<6) return;
		for (int i=0; i<pts.length; i+=3){
				// Input order is longitude, latitude, altitude, while TrackPoint takes latitude
				// first. For example, 9 values give 3 points, and index 2 is selected.
				TrackPoint tp = new TrackPoint(pts[i+1],pts[i]);
			tp.altitude=pts[i+2];
			tp.name="";
			trk.points.add(tp);		// points belong to track
		}
		trk.name="View Trace";
		trk.filePath="View Trace";
		// make a layer from the points
		if (!updating) addTrackLayer(trk,0xffff0000,false);		// first time only
		TrackPoint p=(TrackPoint) trk.points.get(trk.points.size()-1);		// the end point of the trace
		selectPoint(trk,trk.points.size()-1);
	}

	void showThemePicker() {
		String savedTheme=themePrefs.e("PREFS_LAST_THEME","");
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Select Theme");
		String [][] themes=ThemeCatalog.themes;
		// The default points at "Choose External File", so it gets the tick when the saved theme
		// is not in the catalog. If several entries match, the last one wins.
		int sel=themes.length;
		String [] actions=new String[themes.length+1];
		for (int i=0; i<themes.length; i++) {
			actions[i]=themes[i][0];
			String fn=themes[i][1];
			if (fn.equalsIgnoreCase(savedTheme)) sel=i;
		}
		actions[themes.length]="Choose External File";
		actions[sel]="\u2714 "+actions[sel];
		alert.setItems(actions, (dialog,whichButton)-> onThemeSelected(dialog, whichButton));
		alert.setNegativeButton("Cancel", null);
		alert.create().show();
	}

	void addTrackLayer(GpxTrack t, int col, boolean centreOnTrack) {
		t.colour=col;
		int strokeWidth=dpToPx(3);				// line width in dp
		// Dashed tracks are drawn with a thinner line than solid ones.
		q_2 mPathA= MapFileUtils.createMarker(col,t.dashed?(dpToPx(2.0999999999999996)):strokeWidth, u_2.STROKE);
		int dashLength=dpToPx(3);
		// The dash pattern is on for one dash length and off for two.
		if (t.dashed) mPathA.p(new float [] {dashLength, dashLength*2});
		TrackOverlay pl=new TrackOverlay(mPathA, T.d_2.c, dpToPx(100), getTrackIcon());
		t.overlay =pl;
		pl.setPath(t);
		pl.lineWidth=dpToPx(10);
		addLayer(pl,40);
		// Centres on the first track point, or else on the first waypoint. A track with neither
		// leaves the map where it is.
		if (centreOnTrack) {
			if (t.points.size()!=0) {
				mapView.setCenter((R.c_2) t.points.get(0));
			} else if (t.waypoints.size()>0) {
				mapView.setCenter((R.c_2) t.waypoints.get(0));
			}
		}
		tracks.add(t);
		t.buildSkyline();
		redrawLayers();
	}

	protected void setupLayout() {
		V.b_2.c(mapView, q0.e_2.a,null);
	}

	void chooseFiles(List lst, String folder, boolean map, boolean recursive, boolean deleteAfterCopy)  {		// call with map=true to choose map file
		if (lst.size()==0) return;
		// Recursive or delete-after-copy requests copy the files instead of opening the picker.
		if (recursive||deleteAfterCopy){			// copy files
			MapFileUtils.startCopyDialog(this,lst,folder,false, p -> ignoreSet(p));
			return;
		}
		List<String> vl = new ArrayList<>();
		for (Uri u : (List<Uri>) lst) vl.add(u.toString());
		Intent fpIntent = new Intent(activity, File_picker.class);
		fpIntent.putExtra("prompt", "Select track file");
		fpIntent.putExtra("extensions", ".gpx");				// default is to allow tracks only
		fpIntent.putExtra("latitude", mapView.getModel().d.o().c());
		fpIntent.putExtra("longitude", mapView.getModel().d.o().d());
		// Request code 525 returns tracks and 524 returns a map file. Both are handled in
		// onActivityResult.
		int code=525;
		if (map) {
			code=524;
			if (mapFilePath!=null && !mapFilePath.equals("")) fpIntent.putExtra("highlight_file", mapFilePath);
			fpIntent.putExtra("prompt", "Select map file");
			fpIntent.putExtra("extensions", ".map|.mbtiles|.gemf|.amap");
		}
		fpIntent.putExtra("fetch", vl.toArray(new String[0]));
		fpIntent.putExtra("start_folder", folder);
		startActivityForResult(fpIntent, code);
	}

	void setStatusLine(String label, String url) {
		// An earlier click listener stays when no url is given.
		if (TextUtils.isEmpty(label)) return;			// don't hide the bar, just don't update it
		statusText.setText(label);
		statusText.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(url)) return;
		statusText.setOnClickListener(s -> openUrl(url,s));
	}

	@Override
	public void onActivityResult(int rqCode, int resultCode, Intent data) {
		// Handled before the result check, so the dialog queue advances even when the started
		// activity was cancelled.
		if (rqCode==543) {
			dialogCallbacks.runNext();
			return;
		}
		if (resultCode!=Activity.RESULT_OK || data==null)
			return;
		// Handlers registered at runtime take precedence over the fixed request codes below.
		ActivityResultHandler handler = (ActivityResultHandler) activityCallbacks.get(rqCode);
		if (handler!=null) {
			handler.handle(data);
			return;
		}
		if (rqCode==542) {
			MapFileUtils.logDebug("source selected "+data.getDataString());
			return;
		}
		if (rqCode==524 &&data.getData()!=null) {		// map file result returned
			try {
				String nf=data.getData().toString();
				askChangeMapsFolder(nf);
			}
			catch(Exception e){
				Log.i("AMap","Could not open map file "+e.getMessage());
				StackTraceElement [] sts=e.getStackTrace();
				for (StackTraceElement st:sts) Log.i("AMap",st.toString());
			}
			redrawLayers();
		}
		if (rqCode==541) {			// new map file downloaded
			// A redraw request carries no data URI, so it is handled before the null check.
			if (data.getBooleanExtra("redraw_sky", false)) {		// asking for redraw
				showSkyline(false);
				seekListener.skyView.post(() -> closeTrackManager());
				return;
			}
			if (data.getData()==null) return;
			try {
				String newFile= data.getData().toString();
				MapFileUtils.logDebug("Just opened download "+newFile);
				// Files whose name contains "overlay" replace the current overlay instead of
				// loading as the map.
				if (newFile.toLowerCase().contains("overlay")) {
					clearOverlay();
					addOverlay(newFile);
				} else {
					loadFile(newFile);
				}
			}
			catch(Exception e){
				Log.i("AMap","Could not open downloaded map file "+e.getMessage());
			}
			redrawLayers();
		}
		if (rqCode==527&&data.getData()!=null) {
			try {
				String nf=data.getData().toString();
				addOverlay(nf);
			}
			catch(Exception e){
				Log.i("AMap","Could not open map file "+e.getMessage());
			}
			redrawLayers();
		}
		if (rqCode==523 &&data.getData()!=null) {		// theme file result returned
			String nf=data.getData().toString();
			loadTheme(nf);
			MapFileUtils.logDebug("Loading new render theme "+nf );
			// The current map is reloaded so the new theme is applied.
			loadFile(mapFilePath);
			redrawLayers();
		}
		// loading the tracks
		if (rqCode==525|| rqCode==531) {								// file result returned
			String [] files=data.getStringArrayExtra("files");
			if (files==null || files.length==0) return;
			// A single file is loaded directly and centred. Several files are loaded in the
			// background.
			if (files.length==1) {
				try {
					loadTrack(files[0],0,true);
				} catch (Exception e) {
					MapFileUtils.logDebug("Could not load track " + e.getMessage());
				}
			}
			else {
				loadInBackground(files,true);
			}
		}
		if (rqCode==526) {		// centre the map on a returned location
			try {
				String lat=data.getStringExtra("extra_lat");
				String lon=data.getStringExtra("extra_lon");
				// Missing or malformed coordinates are ignored and the map is not moved.
				R.c_2 centre = new R.c_2(Double.parseDouble(lat), Double.parseDouble(lon));
				mapView.setCenter(centre);
			}
			catch(Exception e){
			}
		}
		if (rqCode==528) {	//  edited trackpoint in waypoint editor
			if (currentTrack2==null) return;
			TrackPoint wp = MapFileUtils.readPointExtras(data);
			currentTrack2.pushUndo("Edit trackpoint");
			replaceWaypoint(wp);
		}
		if (rqCode==540) {	// new or edited waypoint
			TrackPoint wp = MapFileUtils.readPointExtras(data);
			boolean isNewTrack= data.getBooleanExtra("is_new", false);
			if (isNewTrack) {		// make a new file and track with it
				File wpFile=new File(MapFileUtils.getTracksFolderPath(), wp.name+".gpx");
				// An existing file is never overwritten, and the waypoint is dropped.
				if (wpFile.exists()) {
					MapFileUtils.toastOnMain("File exists");
					return;				// tell user to choose another name
				}
				String wpPath=wpFile.getAbsolutePath();
				GpxTrack wt=new GpxTrack();
				wt.filePath=wpPath;
				wt.name=wp.name;
				wt.pushUndo("Edit waypoint");
				wt.waypoints.add(wp);
				wt.save();
				addTrackLayer(wt,this.nextColour(),false);
				showTrack(wt,-1,false);
				mapView.setCenter(wp);
			}
			else {
				if (currentTrack2==null) return;
				// Unnamed waypoints get a placeholder name before being saved.
				if (wp.name==null||wp.name.equals("")) wp.name="No name";
				saveWaypoint(wp);				// connect to current track
			}
		}
		// a selected point index returned for the chosen track
		if (rqCode==530) {
			int selPt=data.getIntExtra("sel_pt",-1);
			if (currentTrack3==null) return;
			// On the recording track, index 0 or below is not selectable.
			if (currentTrack3==recordingTrack&&selPt<=0) return;
			if (selPt<0||selPt>=currentTrack3.points.size()) return;
			selectPoint(currentTrack3,selPt);
		}
		if (rqCode==532) {
			TrackPoint wp = MapFileUtils.readPointExtras(data);
			mapView.setCenter(wp);
		}
		if (rqCode==533) {
			String fn=data.getStringExtra("file");
			if (fn!=null) {
				loadFile(fn);
			} else {
				Intent download = new Intent(this, DownloadControl.class);
				startActivityForResult(download, 541);
			}
		}
		if (rqCode==534) {
			if (currentTrack2!=null) {
				currentTrack2.unsaved=true;
				saveTrackIfDirty();
			}
		}
		// keep the granted access to the returned document
		if (rqCode==535) {
			if (data.getData()==null) return;
			ContentResolver resolver = getContentResolver();
			// Persisting the grant keeps access to the document after the app restarts.
			resolver.takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			List<UriPermission> persistedPermissions=resolver.getPersistedUriPermissions();
			for (UriPermission up: persistedPermissions) {
				MapFileUtils.logDebug("Permission " + up.getUri());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost UI first: menu, GPS layer, info panel or guide, then controls.
		// Only after all of these does it offer to exit.
		if (actionBarHelper.close()) return;
		if (elevationView!=null) {
			removeGpsLayer();
			return;
		}
		if (infoPanel!=null && infoPanel.getVisibility()==View.VISIBLE) {
			// A view trace with the guide open closes the guide but keeps the trace.
			if (currentTrack2!=null &&currentTrack2.skylineMode && controlsView!=null) {
				dismissGuide();
				return;
			}
			closeCurrentTrack();
			return;
		}
		if (controlsView!=null) {
			dismissGuide();
			return;
		}
		boolean downloading=download.running;
		CharSequence [] actions={"Exit", "Show Device Home Screen", "Cancel"};
		// The recording label is set last, so it replaces the greyed label when both apply.
		if (downloading) actions[0]=Html.fromHtml("<font color='#a0a0a0'>Exit</font>"); // warn about possible loss
		if (recording) actions[0]=Html.fromHtml("<b>Stop Recording</b> and Exit"); // warn about possible loss
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Exit AMap?");
		alert.setItems(actions, (dialog, whichButton)->onExitChoice(downloading,dialog,whichButton));
		alert.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		applyOrientation(newConfig);
		super.onConfigurationChanged(newConfig);
		if (TextUtils.isEmpty(mapFilePath)) return;
		// The map is reloaded only when the new orientation needs a larger cache than the current
		// one.
		if (getMinCacheSize() > cacheSize) {
			loadFile(mapFilePath);
			// Reloading the map removes the overlay, so the last one shown is added back.
			if (!TextUtils.isEmpty(copyrightText)) {
				clearOverlay();
				addOverlay(copyrightText);
			}
		}
		if (seekListener!=null && controlsView!=null) {
			seekListener.onConfigurationChanged(newConfig);
		}
	}
}
