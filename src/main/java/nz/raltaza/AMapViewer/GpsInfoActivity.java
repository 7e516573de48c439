/*
 * Shows a screen comparing a centre point passed in the launch intent with the device's latest
 * location fix. It shows both positions in a chosen format, the centre's elevation, and the fix's
 * distance, bearing, altitude, speed, accuracy, satellites and time. onStart checks permission and
 * registers for updates, and onStop removes them. Each fix fills the fix fields, stores
 * lastLocation and redraws the coordinate rows through showCoordinates. The spinner calls the same
 * method and saves its index under "prefs_coords". Index 3 shows grid references from
 * Projections.nzProjection, and other indexes go through formatCoordinate; the centre button opens
 * EditPointActivity, and an OK result is handed to this activity's caller.
 */
package nz.raltaza.AMapViewer;

import app.ids.GeoMath;
import app.ids.ImageIds;
import app.ids.StringIds;

import org.mapsforge.core.model.LatLong;

import org.mapsforge.core.util.LatLongUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GpsInfoActivity extends Activity {
    /**
     * Stays null until the first fix, and until then the GPS coordinate rows keep their layout
     * text.
     */
    Location lastLocation = null;
    /**
     * Makes the permission dialog appear at most once per activity instance, even though
     * requestLocation runs again after its result.
     */
    boolean permissionRequested = false;
    /**
     * Taken from the launch intent's point extras in onCreate and not changed afterwards.
     */
    double centreLat;
    double centreLon;

    TextView altitudeText;
    TextView speedText;
    TextView northingText;
    TextView eastingText;
    TextView altNorthingText;
    TextView altEastingText;
    TextView centreElevationText;
    TextView distanceKmText;
    TextView headingText;
    TextView accuracyText;
    TextView satellitesText;
    TextView timeText;

    LocationManager locationManager;
    LocationUpdater locationListener = new LocationUpdater();
    Spinner coordFormatSpinner;
    Button centreButton;
    SharedPreferences prefs;

    /**
     * Switched between Latitude/Longitude and Northing/Easting by showCoordinates.
     */
    TextView rowLabel1;
    TextView rowLabel2;
    TextView rowLabel3;
    TextView rowLabel4;

    /**
     * "HH" gives 0–23 hours; onCreate sets the default time zone.
     */
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");   // 24 hour time
    /**
     * Reset to 0 by each requestLocation call and used by showCoordinates to colour the fix
     * fields.
     */
    int fixCount;


    /**
     * The sign picks the hemisphere letter and the magnitude is formatted. For example, -41.2865
     * as a latitude gives "41° 17.190' S" with format 1, "41° 17' 11.4\" S" with format 2 and
     * "41.286500° S" otherwise. Zero counts as N or E.
     */
    static String formatCoordinate(double coordinate, int format, boolean isLatitude) {
        String NS = isLatitude ? "N" : "E";

        if (coordinate < 0) {
            NS = isLatitude ? "S" : "W";
            coordinate = -coordinate;
        }

        String[] s = splitCoordinate(coordinate, format);

        String fullCoord;

        if (format == 1)
            fullCoord = String.format("%s\u00B0 %s' %s", s[0], s[1], NS);
        else if (format == 2)
            fullCoord = String.format("%s\u00B0 %s' %s\" %s", s[0], s[1], s[2], NS);
        else
            fullCoord = String.format("%s\u00B0 %s", s[0], NS);

        return fullCoord;
    }

    // splits a coordinate into degree, minute and second strings
    static String[] splitCoordinate(double coordinate, int format) {
        // The magnitude is taken again so the method also gives correct parts when called directly
        // with a signed value.
        if (coordinate < 0)
            coordinate = -coordinate;

        if (format == 1) {
            // rounding to 3 decimal places of minutes
            long l = Math.round(coordinate * 60000);
            int d = (int) (l / 60000); // degrees
            double m = (Math.abs(l) - Math.abs(d) * 60000) / 1000.;
            String[] s = new String[2];
            s[0] = String.format("%d", d);
            // %06.3f pads to six characters, for example "07.500", and Locale.ENGLISH keeps '.' as
            // the decimal separator.
            s[1] = String.format(Locale.ENGLISH, "%06.3f", m);
            return s;
        }
        else if (format == 2) {
            // rounding to 1 decimal place of seconds
            long l = Math.round(coordinate * 36000);
            int m;
            int d = (int) (l / 36000); // degrees
            l = Math.abs(l) - Math.abs(d) * 36000;
            // 600 tenths make one minute: 10314 gives 17 minutes and 114 tenths, which is 11.4
            // seconds.
            m = (int) (l / 600); // minutes
            double s = (l - m * 600) / 10.;
            String[] arr = new String[3];
            arr[0] = String.format("%d", d);
            arr[1] = String.format("%02d", m);
            // Seconds are padded to four characters, for example "05.3".
            arr[2] = String.format(Locale.ENGLISH, "%04.1f", s);
            return arr;
        }
        else {
            String[] arr = new String[1];
            arr[0] = String.format(Locale.ENGLISH, "%.6f", coordinate);
            return arr;
        }
    }

    /**
     * newIndex is the spinner position; 3 selects grid references and any other value is passed on
     * as the format.
     */
    void showCoordinates(int newIndex) {
        if (newIndex == 3) {
            // grid  ref   - special case
            double[] coords = Projections.nzProjection.geoToGrid(centreLon, centreLat);

            northingText.setText(String.format("%.0fmN", coords[1]));
            eastingText.setText(String.format("%.0fmE", coords[0]));

            if (lastLocation != null) {
                coords = Projections.nzProjection.geoToGrid(lastLocation.getLongitude(), lastLocation.getLatitude());

                altNorthingText.setText(String.format("%.0fmN", coords[1]));
                altEastingText.setText(String.format("%.0fmE", coords[0]));
            }

            rowLabel1.setText("Northing");
            rowLabel2.setText("Northing");
            rowLabel3.setText("Easting");
            rowLabel4.setText("Easting");
        }
        else {
            northingText.setText(formatCoordinate(centreLat, newIndex, true));
            eastingText.setText(formatCoordinate(centreLon, newIndex, false));

            if (lastLocation != null) {
                altNorthingText.setText(formatCoordinate(lastLocation.getLatitude(), newIndex, true));
                altEastingText.setText(formatCoordinate(lastLocation.getLongitude(), newIndex, false));
            }

            rowLabel1.setText("Latitude");
            rowLabel2.setText("Latitude");
            rowLabel3.setText("Longitude");
            rowLabel4.setText("Longitude");
        }

        // The fix fields stay red until the second fix since the last requestLocation, then turn
        // black; the centre rows keep their colour.
        int highlightColour = (fixCount > 1) ? Color.BLACK : Color.RED;
        altNorthingText.setTextColor(highlightColour);
        altEastingText.setTextColor(highlightColour);
        headingText.setTextColor(highlightColour);
        distanceKmText.setTextColor(highlightColour);
        altitudeText.setTextColor(highlightColour);
        speedText.setTextColor(highlightColour);
        satellitesText.setTextColor(highlightColour);
        accuracyText.setTextColor(highlightColour);
        timeText.setTextColor(highlightColour);
    }

    void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either fine or coarse permission lets updates start; the request is made only when
            // both are missing.
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // The request is made once. Its result comes back through
                // onRequestPermissionsResult into this method, and if both permissions are still
                // denied it returns without asking again.
                if (!permissionRequested) {
                    permissionRequested = true;
                    requestPermissions(AMap.getLocationPermissions(), 42);
                }
                return;
            }
        }

        // Removing before adding means repeated calls from onStart and the permission result leave
        // a single registration.
        fixCount = 0;
        LocationRequests.removeUpdates(this, locationListener);
        LocationRequests.requestUpdates(this, locationListener);
    }

    class LocationUpdater implements LocationRequests.LocationCallback {
        @Override
        public void onLocationChanged(Location location) {
            GpsInfoActivity.this.onLocationChanged(location);
        }
    }

    void onLocationChanged(Location location) {
        if (location == null)
            return;
        ++fixCount;

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        double alt = location.getAltitude();
        double speed = location.getSpeed(); // metres per second

        LatLong altPoint = new LatLong(lat, lng);
        altitudeText.setText(String.format(Locale.getDefault(),"%.0fm", alt));
        // Converts metres per second to km/h; for example, 5 m/s shows "18km/h".
        speedText.setText(String.format(Locale.getDefault(), "%.0fkm/h", (speed/1000)*3600));

        LatLong centre = new LatLong(centreLat, centreLon);
        // Both calls take the fix first and the centre second.
        double dist = LatLongUtils.sphericalDistance(altPoint, centre);
        double heading = MapFileUtils.bearingBetween(altPoint, centre);

        // Metres are shown as kilometres to three places; for example, 1500 m shows "1.500km".
        distanceKmText.setText(String.format(Locale.getDefault(), "%.3fkm", dist/1000));
        headingText.setText(String.format(Locale.getDefault(), "%.0f\u00B0", heading));
        // The accuracy field is cleared when the provider reports no accuracy, so an old value is
        // not left showing.
        if (location.hasAccuracy())
            accuracyText.setText(String.format(Locale.getDefault(), "%.1fm", location.getAccuracy()));
        else
            accuracyText.setText("");

        Bundle extras = location.getExtras();
        // The satellite count comes from the "satellites" extra only when the provider supplies
        // one.
        if (extras != null && extras.containsKey("satellites"))
            satellitesText.setText(extras.get("satellites").toString());
        else
            satellitesText.setText("");
        
        // The fix time is in milliseconds since the epoch and is shown as HH:mm:ss.
        Date netDate = new Date(location.getTime());
        timeText.setText(timeFormat.format(netDate));

        // Stored before showCoordinates so the GPS rows show this location.
        lastLocation = location;
        showCoordinates(coordFormatSpinner.getSelectedItemPosition());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 532 comes from the centre button. On OK the edited coordinates are passed
        // back to this activity's caller.
        if (requestCode == 532  && resultCode == Activity.RESULT_OK && data != null) {
            // The editor's result intent is passed on unchanged, and this screen closes.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An action bar feature has to be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(ImageIds.imageIdF);
        setTitle("Location Information");

        MapFileUtils.enableHomeUp(this);

        super.onCreate(savedInstanceState);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        prefs = MapFileUtils.getPrefs(this);

        // GNSS hardware details are only available from Android 9 and are only logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            MapFileUtils.logDebug("GPS hardware " + locationManager.getGnssHardwareModelName()
                + " Year " + locationManager.getGnssYearOfHardware());

        altNorthingText = (TextView) findViewById(StringIds.stringIdLowerG0);
        altEastingText = (TextView) findViewById(StringIds.stringIdLowerI0);
        altitudeText = (TextView) findViewById(StringIds.stringIdLowerF0);
        speedText = (TextView) findViewById(StringIds.stringIdLowerK0);
        accuracyText = (TextView) findViewById(StringIds.stringIdLowerD0);
        satellitesText = (TextView) findViewById(StringIds.stringIdLowerL0);
        northingText = (TextView) findViewById(StringIds.stringIdUpperY);
        eastingText = (TextView) findViewById(StringIds.stringIdLowerA0);
        centreElevationText = (TextView) findViewById(StringIds.stringIdUpperX);
        distanceKmText = (TextView) findViewById(StringIds.stringIdUpperW);
        headingText = (TextView) findViewById(StringIds.stringIdUpperV);
        coordFormatSpinner = (Spinner) findViewById(StringIds.stringIdLowerM0);
        timeText = (TextView) findViewById(StringIds.stringIdLowerE0);

        int textSize = MapFileUtils.dpToPixels(this, 16.0);
        MapFileUtils.styleSpinner(coordFormatSpinner, textSize);

        // Restores the saved format index, which is 0 when none has been saved.
        coordFormatSpinner.setSelection(prefs.getInt("prefs_coords", 0));
        coordFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int newIndex, long id) {
                GpsInfoActivity.this.showCoordinates(newIndex);

                // apply() saves the new index asynchronously.
                SharedPreferences.Editor prefsWriter = prefs.edit();
                prefsWriter.putInt("prefs_coords", newIndex);
                prefsWriter.apply();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        rowLabel1 = (TextView) findViewById(StringIds.stringIdUpperZ);
        rowLabel3 = (TextView) findViewById(StringIds.stringIdLowerB0);
        rowLabel2 = (TextView) findViewById(StringIds.stringIdLowerH0);
        rowLabel4 = (TextView) findViewById(StringIds.stringIdLowerJ0);

        centreButton = (Button) findViewById(StringIds.stringIdLowerC0);

        Intent launchIntent = getIntent();

        TrackPoint point = MapFileUtils.readPointExtras(launchIntent);
        centreLat = point.latitude;
        centreLon = point.longitude;

        // Drawn before any fix arrives, so at first only the centre rows are filled.
        showCoordinates(coordFormatSpinner.getSelectedItemPosition());

        String elevationText = "";

        // The elevation is truncated to whole metres, so 123.9 shows "123m".
        double elevation = GeoMath.elevationAt(centreLon, centreLat);
        // GeoMath.noDataValue means no elevation data; the field is left blank.
        if (elevation != GeoMath.noDataValue)
            elevationText = (int) elevation + "m";

        centreElevationText.setText(elevationText);

        final GpsInfoActivity activity = this;

        centreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "just_coords" and "heading" configure the editor; its result returns to
                // onActivityResult under code 532.
                Intent intent = new Intent(activity, EditPointActivity.class);
                intent.putExtra("just_coords", true);
                MapFileUtils.putPointExtras(point, intent);
                intent.putExtra("heading", "Enter Map Centre Coordinates");

                startActivityForResult(intent, 532);
            }
        });

        timeFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, and other items return false so they are handled
        // elsewhere.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();  // same as back button
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        MapFileUtils.logDebug("GPS Info onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Two permissions are asked from Android 12, and a grant of either starts updates.
        // requestLocation checks the grants again and does not ask a second time.
        if (42 == requestCode)
            requestLocation();
    }

    @Override
    protected void onStart() {
        MapFileUtils.logDebug("GPS Info onStart");
        super.onStart();
        // Called on every start, so updates resume whenever the screen becomes visible again.
        requestLocation();
    }

    @Override
    protected void onStop() {
        MapFileUtils.logDebug("GPS Info onStop");
        super.onStop();

        // Pairs with the registration in onStart, so no updates arrive while the screen is
        // stopped.
        LocationRequests.removeUpdates(this, locationListener);
    }
}
