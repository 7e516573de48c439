/*
 * Drives the place search screen end to end under Robolectric. AMap is started through Landing
 * with a .map remembered in the preferences, and the search menu row starts PlaceNameActivity for
 * a result. The test types into the search box, lets the typing pause pass with settle, and reads
 * the list back through names. A clicked row sets the screen's result intent, which is handed back
 * to AMap by hand, and the map centre is then compared with the place. The same screen is opened
 * twice: once on the bundled names database, then on the named items of the open map after
 * switching the source spinner.
 */
package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.ElevationJobsTest.settle;
import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import app.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Place search in the bundled names database and in the open .map; the chosen place centres the map. */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest {

    /**
     * Reads each row as the screen draws it: the adapter builds a fresh view for every position,
     * and only the first line of its top_line text is kept, so the comparisons see the name alone
     * and not any further lines the row shows.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            TextView top = list.getAdapter().getView(i, null, list).findViewById(R.id.top_line);
            names.add(top.getText().toString().split("\n")[0]);
        }
        return names;
    }

    /**
     * Ends every screen this test opened, latest first, so map drawing is paused and nothing
     * carries into the next test.
     */
    @After
    public void close() throws Exception {
        endScreens();
    }

    @Test
    public void findPlaceInNamesDatabaseAndMapCentresTheMap() throws Exception {
        DownloadJobsTest.host(null);
        File map = new File(MapFileUtils.getMapsDefaultDir(), "nz.map");
        // The test map is copied into the default maps folder, replacing any copy an earlier test
        // left, so the path stored below points at a real file.
        Files.copy(new File("target/test-data/nz.map").toPath(), map.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the map the user had open last time opens again at start
        RuntimeEnvironment.getApplication().getSharedPreferences("AMap", 0).edit().putString("PREFS_LAST_FILE", map.getAbsolutePath()).commit();
        AMap amap = startThroughLanding(launcher()).get();
        // startThroughLanding has already run the looper for a second, so the remembered path must
        // have been reopened by now.
        assertEquals(map.getAbsolutePath(), amap.mapFilePath);

        // the bundled names database: Wellington is in New Zealand, so it is searched first
        menu(amap, R.id.place_search);
        // The menu row starts the search screen for a result; the request code is checked so a
        // change in the code AMap expects back is caught here.
        ShadowActivity.IntentForResult search = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(526, search.requestCode);
        PlaceNameActivity places = open(PlaceNameActivity.class, search.intent).get();
        ListView list = places.findViewById(R.id.list_place_name);
        places.searchBox.setText("Whanga");
        // Setting the text only schedules a search after a typing pause; settle lets that pause
        // pass and the background results post back to the list.
        settle(400);
        assertEquals(List.of("Whangārei", "Whanganui"), names(list));
        places.searchBox.setText("zzz");
        settle(400);
        // A text that matches nothing leaves the list empty and the status line says so.
        assertEquals("No matches.", places.statusText.getText().toString());
        // new text sent with the search key before the typing pause ends
        places.searchBox.setText("welling");
        // The search key runs the search at once, so the new text is searched although the pause
        // that would start it has not ended.
        places.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(400);
        assertEquals(List.of("Wellington"), names(list));
        // The centre is moved away first, so the equality below proves the chosen place moved it.
        amap.mapView.setCenter(new LatLong(-41.35, 174.85));
        list.performItemClick(null, 0, 0);
        // Robolectric does not route a finished screen's result back by itself, so the result
        // intent the click set is passed to AMap as the system would.
        shadowOf(amap).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        // LatLong equality is exact here, so the place's stored coordinates must reach the map
        // unrounded.
        assertEquals(new LatLong(-41.2865, 174.7762), amap.mapView.getModel().mapViewPosition.getCenter());

        // the named items of the open map, sorted by name or by distance, filtered, one chosen
        amap.mapView.setCenter(new LatLong(-41.3, 174.8));
        menu(amap, R.id.place_search);
        search = shadowOf(amap).getNextStartedActivityForResult();
        places = open(PlaceNameActivity.class, search.intent).get();
        list = places.findViewById(R.id.list_place_name);
        // Position 1 of the source spinner switches to the open map; its items load in the
        // background, so the wait polls until useMapIndex is set and allPlaces holds items.
        places.sourceSpinner.setSelection(1);
        // An effectively final copy that the lambdas below can read.
        PlaceNameActivity shown = places;
        waitFor(() -> shown.useMapIndex && shown.allPlaces != null && !shown.allPlaces.isEmpty());
        // (the road is read once from each map tile it crosses)
        assertEquals(List.of("Kilbirnie", "Main Road", "Mount Kaukau", "Wellington"), names(list).stream().distinct().collect(Collectors.toList()));
        // The name-sorted list is kept so the wait can tell when sorting by distance has replaced
        // it with a new list.
        List<PlaceNameActivity.Place> byName = places.allPlaces;
        places.sortSpinner.setSelection(1);
        waitFor(() -> shown.allPlaces != byName);
        List<String> byDistance = names(list);
        // From the centre set above, Kilbirnie is expected first, and Wellington comes before
        // Mount Kaukau.
        assertEquals("Kilbirnie", byDistance.get(0));
        assertTrue(byDistance.indexOf("Wellington") < byDistance.indexOf("Mount Kaukau"));
        // Distances must never drop along the list, which is ascending order; equal distances are
        // allowed.
        for (int i = 1; i < places.allPlaces.size(); i++)
            assertTrue(places.allPlaces.get(i - 1).distance <= places.allPlaces.get(i).distance);
        // The filter matches more than the name: "peak" keeps Mount Kaukau, although its name does
        // not contain the word.
        places.searchBox.setText("peak");
        settle(400);
        assertEquals(List.of("Mount Kaukau"), names(list));
        list.performItemClick(null, 0, 0);
        shadowOf(amap).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        LatLong centre = amap.mapView.getModel().mapViewPosition.getCenter();
        // Coordinates read from the map file are compared within 1e-5 degrees.
        assertEquals(-41.26, centre.latitude, 1e-5);
        assertEquals(174.74, centre.longitude, 1e-5);
    }
}
