package nz.raltaza.AMapViewer;

import app.R;

import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;

import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

import org.mapsforge.core.util.MercatorProjection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.map.reader.MapFile;

/**
 * Allows the user to find a place by name
 */
public class PlaceNameActivity extends Activity {

	// Reference to the map data, used to build a local index of place names.
	static WeakReference<MapFile> mapRef;
	MapFile mapFile;
	/**
	 * Used by inner classes that need the activity as a context.
	 */
	Activity activity = this;

	PlaceAdapter adapter;
	EditText searchBox;
	ListView resultList;
	LinearLayout topPanel;
	LinearLayout sortPanel;
	LinearLayout scanPanel;
	Spinner sourceSpinner;
	Spinner sortSpinner;
	Spinner detailSpinner;
	boolean useMapIndex;
	TextView statusText;
	/**
	 * After updateSearch this holds the normalised, lowercased text.
	 */
	String searchText = "";
	Handler handler;

	int resultLimit = 100;
	boolean sortByDistance;
	double originLatitude;
	double originLongitude;
	SharedPreferences prefs;

	boolean wideScan;
	boolean mediumScan;
	boolean loadingMore = false;
	Cursor cursor = null;
	SQLiteDatabase database = null;

	int scrollPos = -1;
	/**
	 * Stays null until the first index build starts.
	 */
	List<Place> allPlaces = null;
	List<Place> shownPlaces = new ArrayList<Place>();
	boolean startupPending = true;

	// Handle events from drop down boxes
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// Ignore selection events until onStart has cleared startupPending, and reports that
			// repeat the current choice, as each spinner's first layout after onStart does.
			int current = parent == sourceSpinner ? (useMapIndex ? 1 : 0)
					: parent == sortSpinner ? (sortByDistance ? 1 : 0) : (wideScan ? 2 : mediumScan ? 1 : 0);
			if (startupPending || position == current) {
				return;
			}
			if (parent == sourceSpinner) {
				// Position 1 is the map index and 0 the names database. The map index is refused
				// when there is no map data.
				if (sourceSpinner.getSelectedItemPosition() == 1) {
					if (mapFile == null) {
						return;
					}
					useMapIndex = true;
					updateSearch(searchText);
				}
				else {
					useMapIndex = false;
					updateSearch(searchText);
				}
				updateVisibility();
			}
			if (parent == sortSpinner) {
				if (sortSpinner.getSelectedItemPosition() == 1) {
					sortByDistance = true;
				} else {
					sortByDistance = false;
				}
				MapFileUtils.logDebug("Sort by distance " + sortByDistance);
				sortInBackground();
			}
			if (parent == detailSpinner) {
				int pos = detailSpinner.getSelectedItemPosition();
				MapFileUtils.logDebug("Details level " + pos);
				// 0 uses the map's most detailed zoom, 1 medium and 2 wide. The flags are exclusive,
				// and the index is rebuilt for the new level.
				if (pos == 0) {
					wideScan = false;
					mediumScan = false;
				} else if (pos == 1) {
					wideScan = false;
					mediumScan = true;
				} else if (pos == 2){
					wideScan = true;
					mediumScan = false;
				}
				buildInBackground();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * To avoid blocking the UI thread, start a sort, and create a progress indicator
	 */
	void sortInBackground() {
		if (mapFile == null) {
			return;
		}
		if (allPlaces == null) {
			allPlaces = new ArrayList<Place>();
		}
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setTitle("Please wait");
		dlgAlert.setMessage("Sorting data");
		dlgAlert.setCancelable(false);
		AlertDialog alertDialog = dlgAlert.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

		// The non-cancellable dialog blocks input until the UI-thread callback dismisses it.
		new Thread(() -> sortPlaces(alertDialog)).start();
	}

	/**
	 * To avoid blocking the UI thread, build the local index, and create a progress indicator
	 */
	void buildInBackground() {
		if (mapFile == null) {
			return;
		}
		// An empty list is set before the thread starts, so filterLocal does not trigger a second
		// build while the first is running.
		if (allPlaces == null) {
			allPlaces = new ArrayList<Place>();
		}
		// Set title etc
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setTitle("Please wait");
		dlgAlert.setMessage("Building data");
		dlgAlert.setCancelable(false);
		AlertDialog alertDialog = dlgAlert.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

		new Thread(() -> buildPlaceList(alertDialog)).start();
	}

	void showPlaceDetails(int pos) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);

		if (useMapIndex) {
			// Guards against a position past the end of the filtered list.
			if (pos >= shownPlaces.size()) {
				return;
			}
			Place match = shownPlaces.get(pos);
			dlgAlert.setTitle(match.name);
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%.6f, %.6f\n", match.latitude, match.longitude));
			for (Tag t : match.tags) {
				sb.append(t.key);
				sb.append(" : ");
				sb.append(t.value);
				sb.append('\n');
			}
			dlgAlert.setMessage(sb.toString());
		} else {
			// Database mode reads the row from the cursor at this position.
			PlaceDetails d = readPlace(pos);
			dlgAlert.setTitle(d.name);
			dlgAlert.setMessage(d.type + "\n"+ d.district + "\n" + d.latitude + ", " + d.longitude + "\n" + d.source);
		}
		// The chosen place is returned to the caller, and this activity finishes.
		dlgAlert.setPositiveButton("Show on Map", (dialog, which) -> showOnMapAt(pos, dialog, which));
		dlgAlert.setNegativeButton("Close", null);
		dlgAlert.show();
	}

	private void showOnMapAt(int pos, DialogInterface dialog, int which) {
		returnPlace(pos);
	}
	
	/**
	 * 	Display the results of the sort in the UI thread
	 */
	private void showSortedPlaces(List<Place> list, AlertDialog dialog) {
		// Runs on the UI thread. The new list replaces allPlaces, and the current search is then
		// applied to it.
		allPlaces = list;
		updateSearch(searchText);
		dialog.dismiss();
	}

	/**
	 * 	Sort the list by name or by distance
	 */
	private void sortPlaces(AlertDialog dialog) {
		// Sort a copy on the worker thread. allPlaces is replaced only on the UI thread in
		// showSortedPlaces.
		List<Place> sortedList = new ArrayList<>(allPlaces);
		if (sortByDistance == false) {
			Collections.sort(sortedList, (p1, p2) -> compareByLookupName(p1, p2));
		}
		else {
			Collections.sort(sortedList, (p1, p2) -> compareByDistanceValue(p1, p2));
		}
		runOnUiThread(() -> showSortedPlaces(sortedList, dialog));
	}

	private static int compareByLookupName(Place a, Place b) {
		return a.lookup.compareTo(b.lookup);
	}

	private static int compareByDistanceValue(Place a, Place b) {
		return (a.distance > b.distance ? 1 : (a.distance == b.distance ? 0 : -1));
	}

	/**
	 * 	Display the results of the database locations, in the UI thread
	 */
	private void showBuiltPlaces(List<Place> list, AlertDialog dialog) {
		allPlaces = list;
		updateSearch(searchText);
		dialog.dismiss();
	}

	/**
	 * 	Build the local index
	 */
	private void buildPlaceList(AlertDialog dialog) {
		// Load a list of places around the start point
		// and convert it to our format, and sort by name
		List<Place> buildPlaces = new ArrayList<>();

		byte zoom = mapFile.getMapFileInfo().zoomLevelMax;
		if (wideScan) {
			zoom = mapFile.getMapFileInfo().zoomLevelMin;
		}
		if (mediumScan) {
			// Medium scan reads at one zoom below the minimum of the interval holding the zoom
			// chosen so far.
			zoom = (byte) (mapFile.getMapFileHeader().getSubFileParameter(mapFile.getMapFileHeader().getQueryZoomLevel(zoom)).zoomLevelMin - 1);
		}
		// Tile numbers are computed at the base zoom of the interval holding the chosen zoom.
		byte baseZoom = mapFile.getMapFileHeader().getSubFileParameter(mapFile.getMapFileHeader().getQueryZoomLevel(zoom)).baseZoomLevel;
		int centreX6 = MercatorProjection.longitudeToTileX(originLongitude, baseZoom);
		int centreY6 = MercatorProjection.latitudeToTileY(originLatitude, baseZoom);
		// A 7 by 7 block of tiles around the origin, clamped to the tile range. A centre of (1,
		// 40) gives a top left of (0, 37) and a bottom right of (4, 43).
		int size = 3;
		int tl6X  = centreX6 - size;
		if (tl6X < 0) tl6X = 0;
		int tl6Y = centreY6 - size;
		if (tl6Y < 0) tl6Y = 0;
		int br6X = centreX6 + size;
		int dim = Tile.getMaxTileNumber(baseZoom);
		if (br6X > dim) br6X = dim;
		int br6Y = centreY6 + size;
		if (br6Y > dim) br6Y = dim;

		Tile tl6 = new Tile(tl6X, tl6Y, baseZoom, 256);
		Tile br6 = new Tile(br6X, br6Y, baseZoom, 256);

		// Get the named items
		MapReadResult result = mapFile.readLabels(tl6, br6);

		// Logs the zoom and item counts read for the index.
		MapFileUtils.logDebug("Building local db. Zoom " + baseZoom + " Points " + result.pointOfInterests.size() + " Ways " + result.ways.size());
		// Get places from nodes
		Place prevPlace = null;
		for (PointOfInterest point : result.pointOfInterests) {
			String name = null;
			for (Tag t : point.tags) {
				if (t.key.equals("name")) {
					name = t.value;
					break;
				}
			}
			if (name != null) {
				Place place = new Place();
				place.latitude = point.position.latitude;
				place.longitude = point.position.longitude;
				place.name = name;
				place.tags = point.tags;
				place.type = "";	// Type of place, until we either decide to not include it, or the code below detects it.
				place.ref = null;
				buildPlaces.add(place);
			}
		}
		int pointCount=0;
		// Get places from ways
		for (Way way : result.ways) {
			// Skip ways without coordinates, since the place position is taken from [0][0].
			if (way.latLongs.length == 0) {
				continue;
			}
			if (way.latLongs[0].length == 0) {
				continue;
			}
			for (int i = 0; i < way.latLongs.length; i++) {
				pointCount += way.latLongs[i].length;
			}

			String name = null;
			for (Tag t : way.tags) {
				if (t.key.equals("name")) {
					name = t.value;
					break;
				}
			}
			if (name != null) {
				Place place = new Place();
				// A way is placed at the first point of its first coordinate list. The checks
				// above make sure that point exists.
				place.latitude = way.latLongs[0][0].latitude;
				place.longitude = way.latLongs[0][0].longitude;
				place.name = name;
				place.type = "";	// Type of place, until we either decide to not include it, or the code below detects it.
				buildPlaces.add(place);
				place.tags = way.tags;
			}
		}
		MapFileUtils.logDebug("Number of points in ways " + pointCount);

		// Sort by name
		Collections.sort(buildPlaces, (p1, p2) -> compareByName(p1, p2));

		// Filter the entries, to remove the ones we expect are not useful to the user, at least for now.
		// Remove duplicates, and set the detailed type of place, based on its tags.
		List<Place> outputList = new ArrayList<>();
		for (Place place : buildPlaces) {
			boolean keep = true;
			for (Tag t : place.tags) {
				String key = t.key;
				String value = t.value;
				// For keys in this list, the tag value becomes the type and ends the scan. Other
				// keys are only used when handled specially below.
				if (!key.equals("amenity") &&
						!key.equals("place") &&
						!key.equals("tourism") &&
						!key.equals("aeroway") &&
						!key.equals("leisure") &&
						!key.equals("natural") &&
						!key.equals("landuse") &&
						!key.equals("historic") &&
						!key.equals("waterway")) {
					// Attempt to set the detailed text to describe what this is
					if (key.equals("railway")) {
						// This branch does not stop the tag scan: railway is none of building,
						// shop or highway, so control reaches the continue below. A later
						// describing tag can still replace this type.
						place.type = key + " " + value;
					}
					if (key.equals("building")) {
						if (value.equals("yes")) {
							place.type = "building";
						}
						else {
							place.type = value;
						}
					}
					else if (key.equals("shop")) {
						place.type = value + " shop";
					}
					else if (key.equals("highway")) {
						// On motorways, the same road can be often be repeated at regular intervals - so ignore it
						// A simple method to detect and ignore.
						boolean rejected = false;
						if (prevPlace != null) {
							// A road is treated as a repeat when the previous kept place has the
							// same name and a highway tag and is under 1000 m away, or when it has
							// the same ref.
							if (place.name.equals(prevPlace.name) && prevPlace.getTagValue("highway") != null) {
								// It's the same name, so it may be a repeat. Compute their distance.
								// If it's close, assume it's an overlapping repeat of the same road
								double dist = MapFileUtils.haversineMeters(place.latitude, place.longitude, prevPlace.latitude, prevPlace.longitude);
								if (dist < 1000) {
									rejected = true;
								}
								// Also check reference numbers - it could be intersecting roads.
								if (prevPlace.ref != null && prevPlace.ref.equals(place.getTagValue("ref"))) {
									// Already got this one
									rejected = true;
								}
							}
						}
						// Bus stops are always dropped, even without a repeat.
						if (value.equals("bus_stop")) {
							rejected = true;
						}

						if (rejected) {
							keep = false;
							break;
						}

						if (value.equals("path")) {
							place.type = value;
						} else {
							place.type = value + " road";
						}
					}
					else {
						// This tag does not describe the place, so look at the next one
						continue;
					}
				} else {
					place.type = value;
				}
				// The first describing tag decides the type of place
				break;
			}
			// A place with no describing tag still has type "" and is dropped. Distance and ref
			// are filled only for kept places.
			if (keep && !place.type.equals("")) {
				// Distance from the origin, used for sorting by distance and shown per row.
				place.distance = MapFileUtils.haversineMeters(place.latitude, place.longitude, originLatitude, originLongitude);
				place.ref = place.getTagValue("ref");
				outputList.add(place);
				prevPlace = place;
			}
		}

		// Build the lookup string
		for (Place p : outputList) {
			// The lookup is the name in lowercase NFD form, matched against the normalised search
			// text.
			String lookup = Normalizer.normalize(p.name, Normalizer.Form.NFD).toLowerCase();
			p.lookup = lookup;
			// Strip the combining accents, if there are any
			for (int i = 0; i < lookup.length(); i++) {
				char c = lookup.charAt(i);
				if (c >= '\u0300' && c <= '\u036f') {
					// Runs at most once per name, and only when a combining mark is present. The
					// lookup is already lowercased NFD.
					p.lookup = lookup.replaceAll("[\\u0300-\\u036F]", "");
					break;
				}
			}
		}
		// Sort using the new list
		if (sortByDistance == false) {
			Collections.sort(outputList, (p1, p2) -> compareByLookup(p1, p2));
		}
		else {
			Collections.sort(outputList, (p1, p2) -> compareByDistance(p1, p2));
		}

		runOnUiThread(() -> showBuiltPlaces(outputList, dialog));
	}

	private static int compareByName(Place a, Place b) {
		return a.name.compareTo(b.name);
	}

	private static int compareByLookup(Place a, Place b) {
		return a.lookup.compareTo(b.lookup);
	}

	private static int compareByDistance(Place a, Place b) {
		return (a.distance > b.distance ? 1 : (a.distance == b.distance ? 0 : -1));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MapFileUtils.logDebug("Placename oncreate");
		setContentView(R.layout.place_name_activity);
		handler = new Handler();

		// mapRef is static and weak. get() may still return null, which leaves mapFile null and
		// the database as the only source.
		if (mapRef == null) {
			finish();
			return;
		}
		mapFile = mapRef.get();
		prefs = MapFileUtils.getPrefs(this);

		MapFileUtils.enableHomeUp(this);
		adapter = new PlaceAdapter();
		statusText = findViewById(R.id.text_status_msg);
		resultList = (ListView) findViewById(R.id.list_place_name);
		resultList.setAdapter(adapter);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				returnPlace(pos);
			}
		});

		resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				showPlaceDetails(pos);
				return true;
			}
		});

		searchBox = (EditText) findViewById(R.id.text_place_name);
		searchBox.addTextChangedListener(new SearchWatcher());
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Execute the search
					String searchText = searchBox.getText().toString().toLowerCase();
					resultLimit = 100;
					updateSearch(searchText);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
			return false;
			}
		});

		TextView clearText = (TextView) findViewById(R.id.button_clear);
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchBox.setText("");
			}
		});
		topPanel = findViewById(R.id.linear_place_top);
		sortPanel = findViewById(R.id.linear_place_sort);
		scanPanel = findViewById(R.id.linear_place_scan);

		sourceSpinner = findViewById(R.id.spinner_choose_source);
		int px =  MapFileUtils.dpToPixels(this, 14.0);
		MapFileUtils.styleSpinner(sourceSpinner, px, 1.2f);

		sortSpinner = findViewById(R.id.spinner_choose_sort);
		MapFileUtils.styleSpinner(sortSpinner, px, 1.2f);

		detailSpinner = findViewById(R.id.spinner_choose_details);
		MapFileUtils.styleSpinner(detailSpinner, px, 1.2f);

		Intent intent = getIntent();
		searchText = prefs.getString("prefs_map_search_text", "");
		searchBox.setText(searchText);
		searchBox.setSelection(searchText.length());
		scrollPos = prefs.getInt("prefs_map_search_scroll_pos", 0);

		// Raise the first page size so a restored scroll position has rows to land on. A saved
		// position of 120 gives a limit of 130.
		if (scrollPos > resultLimit - 10) {
			resultLimit = scrollPos + 10;
		}

		originLatitude = intent.getDoubleExtra("extra_lat", 0);
		originLongitude = intent.getDoubleExtra("extra_lon", 0);
		if (prefs.getBoolean("prefs_sort_distance", false)) {
			sortByDistance = true;
			sortSpinner.setSelection(1);
		}
		if (prefs.getBoolean("prefs_scan_wide", false)) {
			wideScan = true;
			detailSpinner.setSelection(2);
		}
		else if (prefs.getBoolean("prefs_scan_medium", false)) {
			mediumScan = true;
			detailSpinner.setSelection(1);
		}

		// If start point is outside NZ, default to using map for search.
		boolean preferMapIndex = prefs.getBoolean("prefs_use_map_for_index", false);
		// Missing extras give 0, 0, which counts as outside this box, so the map index is chosen
		// whenever map data exists.
		boolean inNz = originLatitude > -50 && originLatitude < -30 && originLongitude > 160;
		useMapIndex = preferMapIndex || !inNz;
		// Without map data, only the names database can be searched.
		if (mapFile == null) {
			useMapIndex = false;
		}
		// Translate boolean to spinner position
		sourceSpinner.setSelection(useMapIndex ? 1 : 0);

		if (useMapIndex) {
			buildInBackground();
		}

		updateSearch(searchText);
		if (scrollPos > 0) {
			scrollToPosition(scrollPos);
		}

		sourceSpinner.setOnItemSelectedListener(itemSelectedListener);
		sortSpinner.setOnItemSelectedListener(itemSelectedListener);
		detailSpinner.setOnItemSelectedListener(itemSelectedListener);

		updateVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_place_activity, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		MapFileUtils.closeQuietly(cursor);
		MapFileUtils.closeQuietly(database);
		// Drop pending debounced searches so none runs after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		MapFileUtils.logDebug("placename ondestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		if (id == R.id.action_help_place) {
			Intent doc = new Intent(activity, HelpWindow.class);
			doc.putExtra("first_page", "FindPlace.html");
			startActivity(doc);
			return true;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		startupPending = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences.Editor editor = prefs.edit();
		// These values are read back in onCreate, and the spinner positions match those set there.
		editor.putInt("prefs_map_search_scroll_pos", resultList.getFirstVisiblePosition());
		editor.putString("prefs_map_search_text", searchText);
		editor.putBoolean("prefs_use_map_for_index", sourceSpinner.getSelectedItemPosition() == 1);
		editor.putBoolean("prefs_sort_distance", sortSpinner.getSelectedItemPosition() == 1);
		editor.putBoolean("prefs_scan_medium", detailSpinner.getSelectedItemPosition() == 1);
		editor.putBoolean("prefs_scan_wide", detailSpinner.getSelectedItemPosition() == 2);
		editor.apply();
	}

	/**
	 * Show or hide UI panels, depending on circumstances
	 */
	void updateVisibility() {
		if (mapFile == null) {
			topPanel.setVisibility(View.GONE);
			sortPanel.setVisibility(View.GONE);
			scanPanel.setVisibility(View.GONE);
		}
		else {
			if (useMapIndex) {
				topPanel.setVisibility(View.VISIBLE);
				sortPanel.setVisibility(View.VISIBLE);
				scanPanel.setVisibility(View.VISIBLE);
			}
			else {
				topPanel.setVisibility(View.VISIBLE);
				sortPanel.setVisibility(View.GONE);
				scanPanel.setVisibility(View.GONE);
			}
		}
	}

	void scrollToPosition(final int pos) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				resultList.setSelection(pos);
			}
		};
		resultList.post(r);
	}

	/**
	 * Do a search, either in the names database or in the local index, and update the list view.
	 */
	public void updateSearch(String search) {
		if (search != null) {
			searchText = search;
		}
		// The query gets the same treatment as Place.lookup: NFD, lowercase, then combining
		// accents (U+0300 to U+036F) removed. So "Café" matches as "cafe".
		searchText = Normalizer.normalize(searchText, Normalizer.Form.NFD);
		searchText = searchText.toLowerCase();
		searchText = searchText.replaceAll("[\\u0300-\\u036F]", "");

		if (useMapIndex) {
			// Switching to the map index closes the database and cursor. The adapter then counts
			// shownPlaces instead.
			if (database != null) {
				MapFileUtils.closeQuietly(cursor);
				MapFileUtils.closeQuietly(database);
				cursor = null;
				database = null;
			}
			filterLocal(searchText);
			return;
		}

		if (database == null) {
			// Open the database file. If missing, error and exit.
			File dbFile = new File(MapFileUtils.getInternalDataDir(), "NZnamedata.db");
			try {
				database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			} catch (Exception e) {
				Context context = getApplicationContext();
				String msg = "Could not open database file [" + dbFile.getPath() + "]";
				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
				toast.show();
				finish();
				return;
			}
		}

		int oldSize = 0;
		if (cursor != null) {
			oldSize = cursor.getCount();
			MapFileUtils.closeQuietly(cursor);
		}
		loadingMore = false;

		// Query the names containing the search text, up to the current limit
		String sql = "lookup LIKE ?";
		cursor = database.query(
				"names",		// The table to query
				new String[] { "name", "type", "district", "latitude", "longitude", "source" },	// The array of columns to return (pass null to get all)
				sql,				// The columns for the where clause
				new String[] {"%" + searchText + "%" },	// The values for the where clause
				null,				// don't group the rows
				null,				// don't filter by row groups
				null,				// The sort order
				resultLimit + ""
		);
		// A full cursor means more rows may exist, which turns on paging in getView.
		if (cursor.getCount() == resultLimit) {
			loadingMore = true;
		}
		int newSize = cursor.getCount();
		// The limit shrinks to the rows actually returned, so a search with 37 matches leaves
		// resultLimit at 37 and loadingMore false. A new query, typed (SearchWatcher) or sent
		// with the search key, resets it to 100.
		resultLimit = newSize;
		// Update only if it has changed, or when a new search query has happened
		if (search != null || newSize != oldSize) {
			adapter.notifyDataSetChanged();
		}
		int count = cursor.getCount();
		if (count == 0) {
			statusText.setText("No matches.");
		} else {
			statusText.setText("Touch an item to show it on the map. Long press for details.");
		}
	}

	/**
	 * Filter the list to reflect the search entered, using the collection in memory
	 */
	public void filterLocal(String search) {
		// When there is no index yet, a build is started. Its completion calls updateSearch, which
		// comes back here.
		if (allPlaces == null) {
			buildInBackground();
			return;
		}
		shownPlaces.clear();
		// An empty search shows every place. A match in either lookup or type is enough.
		if (search != null && !search.equals("")) {
			for (Place p : allPlaces) {
				if (p.lookup.contains(search) ||
					p.type.contains(search)) {
					shownPlaces.add(p);
				}
			}
			adapter.notifyDataSetChanged();

			int count = shownPlaces.size();
			if (count == 0) {
				statusText.setText("No matches.");
			} else {
				statusText.setText("Touch an item to show it on the map. Long press for details.");
			}
		} else {
			shownPlaces.addAll(allPlaces);
			adapter.notifyDataSetChanged();
		}
	}

	//Return the place that was clicked, to be shown on the map
	void returnPlace(int pos) {
		PlaceDetails p;
		if (useMapIndex) {
			if (pos >= shownPlaces.size()) {
				return;
			}
			// Map index results carry only coordinates, converted to strings to match database
			// rows.
			p = new PlaceDetails();
			p.latitude = String.valueOf(shownPlaces.get(pos).latitude);
			p.longitude = String.valueOf(shownPlaces.get(pos).longitude);
		} else {
			p = readPlace(pos);
		}
		if (p == null) {
			MapFileUtils.logDebug("**** Showing null place, pos = " + pos + " count = " + resultLimit);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("extra_lat", p.latitude);
		intent.putExtra("extra_lon", p.longitude);
		setResult(RESULT_OK, intent);

		// Pending searches are removed so none runs on a finishing activity.
		finish();
		handler.removeCallbacksAndMessages(null);
	}

	// Details of each match from the database
	static class PlaceDetails {
		String name;
		String source;
		String type;
		String district;
		String latitude;
		String longitude;
	}

	// Details of each match of places from the map
	static class Place {
		double latitude;
		double longitude;
		double distance;
		String name;
		String type;
		String ref;
		List<Tag> tags;
		String lookup;

		/**
		 * Returns the value of the first tag with this key, or null when there is none.
		 */
		String getTagValue(String key) {
			String ref = null;
			for (Tag t : tags) {
				if (t.key.equals(key)) {
					ref = t.value;
					break;
				}
			}
			return ref;
		}
	}

	//The adapter that fills the list of results.
	class PlaceAdapter extends BaseAdapter {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * The row count comes from whichever source is active: the filtered places or the database
		 * cursor.
		 */
		@Override
		public int getCount() {
			if (useMapIndex) {
				return shownPlaces.size();
			} else {
				if (cursor == null) {
					return 0;
				}
				return cursor.getCount();
			}
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by position. Callers read the data from shownPlaces or the
			// cursor.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private SpannableStringBuilder styled(String text, CharacterStyle span) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			applySpan(ssb, span);
			return ssb;
		}

		private void applySpan(SpannableStringBuilder ssb, CharacterStyle span) {
			ssb.setSpan(span, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_place_item, parent, false);
			}
			TextView topLine = convertView.findViewById(R.id.top_line);
			TextView bottomLine = convertView.findViewById(R.id.bottom_line);

			if (useMapIndex) {
				if (position >= shownPlaces.size()) {
					topLine.setText("");
					bottomLine.setText("");
					convertView.setBackgroundColor(0);
					return convertView;
				}
				convertView.setBackgroundColor(0);
				Place p = shownPlaces.get(position);
				String distance = MapFileUtils.formatDistanceAndBearing(p.latitude, p.longitude, originLatitude, originLongitude);
				SpannableStringBuilder ssb = styled(p.name, new StyleSpan(Typeface.BOLD));
				ssb.append("\n");
				ssb.append(styled(p.type, new ForegroundColorSpan(0xFF00C000))).append(' ').append(distance);

				topLine.setText(ssb);
				bottomLine.setText(String.format("%.2f\n%.2f", p.latitude, p.longitude));
			} else {
				PlaceDetails p = readPlace(position);
				convertView.setBackgroundColor(0);
				if (p == null) {
					topLine.setText("");
					bottomLine.setText("");
				}
				else {
					double lati = MapFileUtils.parseDouble(p.latitude);
					double loni = MapFileUtils.parseDouble(p.longitude);
					String distance = MapFileUtils.formatDistanceAndBearing(lati, loni, originLatitude, originLongitude);

					topLine.setText(Html.fromHtml("<b>" + p.name + "</b><br>" +
						"<font color=\"0x00c000\">" + p.district + " </font><font color=\"0x6060ff\"><small> " + p.type + "</small></font> " + distance));
					bottomLine.setText(truncateCoord(p.latitude,2) + "\n" + truncateCoord(p.longitude,2));
				}

				// Check if we need to load more
				if (loadingMore) {
					// Paging: when a row within 10 of the end is drawn, the limit grows by 50 and
					// the query is rerun. With limit 100, drawing row 91 makes it 150.
					if (position > resultLimit - 10) {
						resultLimit += 50;
						// A null search keeps the current searchText, and the adapter is notified
						// only if the row count changed.
						updateSearch(null);
					}
				}
			}
			return convertView;
		}
	}

	// Throw away part of a decimal coordinate.
	String truncateCoord(String coord, int places) {
		// Cuts off digits rather than rounding. "-41.28646" with 2 places gives "-41.28", "5.1"
		// stays "5.1", and text without a dot is returned unchanged.
		int pos = coord.indexOf('.');
		if (pos < 0) {
			return coord;
		}
		pos += places+1;
		if (pos > coord.length()) {
			pos = coord.length();
		}
		return coord.substring(0,pos);
	}

	//Read a Place from the cursor
	PlaceDetails readPlace(int position) {
		PlaceDetails p = null;
		try {
			cursor.moveToPosition(position);
			p = new PlaceDetails();
			p.name = cursor.getString(cursor.getColumnIndex("name"));
			p.type = cursor.getString(cursor.getColumnIndex("type"));
			p.district = cursor.getString(cursor.getColumnIndex("district"));
			p.source = cursor.getString(cursor.getColumnIndex("source"));
			p.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
			p.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
		} catch (Exception e) {
			return null;
		}
		return p;
	}
	
	//Wait a little after typing, before doing a search. Only do when the search text has been updated.
	class SearchWatcher implements TextWatcher {
		// How long to wait after user input was received to update the search.
		// Use a longer value if search is slow, and you get the results jumping around.
		private final long DELAY = 300L;

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void afterTextChanged(Editable search) {
			//Filter out the change events if several characters are entered quickly.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String name = searchBox.getText().toString().toLowerCase();
							// Requery only when the text differs. A new query starts again at 100
							// rows, scrolled to the top.
							if (!searchText.equals(name)) {
								resultLimit = 100;
								updateSearch(name);
								resultList.setSelection(0);
							}
						}
					}, DELAY
			);
		}
	}
}
