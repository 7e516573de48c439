/*
 * Edits one track point or waypoint that arrives as intent extras and hands the edited point back
 * as the activity result. Working coordinates live in latitude and longitude as signed decimal
 * degrees. updateFields writes them into the boxes in one of four formats, and validateInput reads
 * edited boxes back into them. The shared text watcher and spinner listener flag which axis was
 * edited and enable the save item, while updateDepth mutes them during programmatic updates. save
 * checks coordinates, elevation, precision, date and new-waypoint naming in turn, then builds a
 * new TrackPoint. Back and home go through confirmExit, which asks before dropping enabled
 * changes.
 */
package nz.raltaza.AMapViewer;

import app.R;

import org.mapsforge.core.model.LatLong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class EditPointActivity extends Activity
{
    /**
     * Preference key for the chosen coordinate format index; read in onCreate and written whenever
     * the format spinner changes successfully.
     */
    private static final String STR_COORDS = "prefs_coords";

    /**
     * Counter, not a flag: the text watcher, spinner listener and checkbox listener ignore events
     * while it is above zero, and nested increments around programmatic setText or setSelection
     * calls unwind correctly.
     */
    int updateDepth; //Guards against reacting to our own field changes

    /**
     * Read from the "waypoint" extra; it hides the time row and decides whether name and
     * description are copied into the result.
     */
    boolean isWaypoint; //Setting name and description
    /**
     * The point as received; its altitude, time, accuracy and newSegment seed the fields, and its
     * accuracy and newSegment also feed the TrackPoint constructor in save.
     */
    TrackPoint p;
    /**
     * Signed decimal degrees; negative means S or W. An axis whose boxes were never edited keeps
     * this value at full precision rather than the rounded display.
     */
    double latitude;
    double longitude;

    EditText elevation;
    /**
     * 0 is decimal degrees, 1 degrees and minutes, 2 degrees, minutes and seconds, 3
     * northing/easting grid; the same index is the position in coordsSpinner.
     */
    int coordFormat=0;
    EditText nameBox;
    EditText descriptionBox;
    EditText year,month,day,hour,minute,second;
    EditText accuracy;
    Spinner lat_sphere;
    Spinner lon_sphere;
    CheckBox selectedBox;
    View timeRow;
    View justCoordsRow;
    View waypointSection;
    /**
     * From the "is_new" extra; when set, save demands a non-empty name whose .gpx file does not
     * yet exist.
     */
    boolean isNew;

    /**
     * Milliseconds east of UTC at the point's original time, computed in onCreate and reused in
     * save to read the edited time.
     */
    int utcOffset;
    TextView time_label;

    /**
     * Shared by the formatting in onCreate and the parsing in save, so each of them sets its time
     * zone before use.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

    TextView headingText;
    EditText latBox,lonBox,latMinutesBox,lonMinutesBox,latSecondsBox,lonSecondsBox;
    TextView latUnitLabel,lonUnitLabel,longitude_label,latitude_label;
    View latMinutesMark,lonMinutesMark,latSecondsMark,lonSecondsMark;
    TimeZone timeZone;
    boolean dirty;
    EditText[] allFields;
    /**
     * Set by the watcher or a hemisphere change, and cleared only when validateInput succeeds. An
     * axis whose flag is clear is not reparsed, so its value is not replaced by the rounded text.
     */
    boolean latChanged, lonChanged;
    Spinner coordsSpinner;
    SharedPreferences pref;
    /**
     * Null until onCreateOptionsMenu runs, which is why enableSave checks it before enabling.
     */
    MenuItem saveItem;
    /**
     * Mirrors the enabled state of saveItem; confirmExit uses it to decide between asking and
     * closing at once.
     */
    boolean saveEnabled = false;
    /**
     * Compared by reference against the focused view to tell which axis an edit belongs to.
     */
    EditText[] latBoxes, lonBoxes;
    /**
     * Choosing Yes runs save, which can fail with a toast and leave the activity open. Discard
     * finishes without setting a result, and Cancel only dismisses the dialog.
     */
    void confirmExit()
    {
        if (saveEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Apply Changes");
            builder.setMessage("Do you want to apply the changes you have made?");
            builder.setPositiveButton("Yes", this::onApplyClicked);
            builder.setNegativeButton("Discard changes", this::onDiscardClicked);
            builder.setNeutralButton("Cancel", EditPointActivity::onCancelClicked);
            builder.show();
        } else {
            //Nothing has changed, just close
            finish();
        }
    }

    private void onDiscardClicked(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Deliberately empty; the dialog dismisses itself when a button is pressed.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
    }

    private void onApplyClicked(DialogInterface dialog, int which) {
        save();
    }

    /**
     * Each check shows a toast and returns without finishing. The activity closes only once every
     * field passes, with the coordinates folded in first by validateInput.
     */
    private void save() {
        String message = validateInput();
        // validateInput returns "" on success; any other text is the error shown to the user.
        if (message!=null && message.length()>0) {
            Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
            return;
        }

        // NaN is the parse-failure marker here, so a blank or malformed elevation is reported as a
        // syntax error before the range check of -1000 to 10000.
        double ele= MapFileUtils.parseDoubleOr(textOf(elevation),Double.NaN);
        if (Double.isNaN(ele)) {
            Toast.makeText(this,"Syntax Error in elevation",Toast.LENGTH_SHORT).show();
            return;
        }else {
            if (ele>10000.0 || ele<-1000.0) {
                Toast.makeText(this,"Range Error in elevation",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Same pattern for precision, with an accepted range of -1000 to 1000.
        double acc= MapFileUtils.parseDoubleOr(textOf(accuracy),Double.NaN);
        if (Double.isNaN(acc)) {
            Toast.makeText(this,"Syntax Error in precision",Toast.LENGTH_SHORT).show();
            return;
        }else {
            if (acc>1000.0 || acc<-1000.0) {
                Toast.makeText(this,"Range Error in precision",Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A two-digit year is taken as this century, so "24" becomes "2024". A year that parses
        // above 2200 is replaced by "2200" before the date is parsed.
        String y = textOf(year);
        if (y.length()==2)
            y = "20"+y;

        long yL = MapFileUtils.parseLongOr(y,0L);
        if (yL > 2200) y = "2200";

        // Assembled to match dateFormat's pattern, for example "05/03/2024 14:07:09".
        String tstr = textOf(day)+"/"+textOf(month)+"/"+y+" "+textOf(hour)+":"+textOf(minute)+":"+textOf(second);

        Date timeStamp = null;
        try {
            // The edited time is read with the fixed offset the point had, not with the zone's
            // daylight-saving rules. Non-lenient parsing rejects values such as 31/02 or an hour
            // of 25 instead of rolling them over.
            TimeZone tz = new SimpleTimeZone(utcOffset,"My TimeZone");
            dateFormat.setTimeZone(tz);
            dateFormat.setLenient(false);
            timeStamp = dateFormat.parse(tstr);
        } catch (Exception e) {
            //leave null
        }

        if (timeStamp==null) {
            Toast.makeText(this,"Error in date or time", Toast.LENGTH_SHORT).show();
            return;
        }

        // A new standalone waypoint becomes its own file named from the sanitized name plus
        // ".gpx". An empty name or a clash with an existing file in the tracks folder stops the
        // save.
        if (isNew) {
            String name = textOf(nameBox).trim();
            if (name.length()==0) {
                MapFileUtils.toastOnMain("Waypoint must have a name");
                return;
            }
            String filename = MapFileUtils.sanitizeFileName(name)+".gpx";
            File existingFile = new File(MapFileUtils.getTracksFolderPath(), filename);
            if (existingFile.exists()) {
                MapFileUtils.toastOnMain("File "+filename+" exists. Choose another name for this new standalone waypoint");
                return;
            }
        }

        // p.accuracy and p.newSegment only fill the constructor; both are replaced by the edited
        // values below.
        TrackPoint newPoint = new TrackPoint(latitude, longitude, ele, p.accuracy, timeStamp.getTime(), p.newSegment);
        newPoint.accuracy = acc;
        newPoint.newSegment = selectedBox.isChecked();

        if (isWaypoint) {
            newPoint.name = textOf(nameBox);
            newPoint.description = textOf(descriptionBox);
        }
        // The caller receives the point as extras, plus the waypoint and is_new flags, so it knows
        // what kind of point was edited.
        Intent i = new Intent();
        MapFileUtils.putPointExtras(newPoint, i);
        i.putExtra("waypoint",isWaypoint);
        i.putExtra("is_new",isNew);

        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Uses == rather than equals, because the question is whether this exact view instance is in
     * the array.
     */
    boolean containsIdentity(Object[] objects, Object o) {
        for (Object object : objects) {
            if (object == o) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects an edit when the resulting text would hold two separators or any character besides
     * digits, '.' and ','. Returning "" drops the insertion and null keeps it, so typing "." into
     * "41.5" is refused.
     */
    static class CoordinateInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
            String s = source.toString().substring(start, end);
            if (s.matches(".*[.,].*[.,].*")) {
                return "";
            }
            s = dest.toString().substring(0, dstart) + s + dest.toString().substring(dend);
            if (s.matches(".*[.,].*[.,].*")) {
                return "";
            }
            if (s.matches(".*[^0-9,.].*")) {
                // Non-numeric
                return "";
            }
            return null;
        }
    }
    InputFilter[] inputFilters = {new CoordinateInputFilter()};

    /**
     * Applies the same two-separator and digits-only rule to the text that would result. Because
     * '-' is not accepted, the sign of a coordinate can only come from a hemisphere spinner.
     */
    static class CoordinateKeyListener extends DigitsKeyListener {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String s = source.toString().substring(start, end);
            s = dest.toString().substring(0, dstart) + s + dest.toString().substring(dend);
            if (s.matches(".*[.,].*[.,].*")) {
                return "";
            }
            if (s.matches(".*[^0-9,.].*")) {
                // Non-numeric
                return "";
            }
            return null;
        }

        @Override
        protected char[] getAcceptedChars() {
            return "0123456789.,".toCharArray();
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    }
    DigitsKeyListener digitsListener = new CoordinateKeyListener();


    /**
     * Only turns save on, never off. Edits made before the menu exists leave saveEnabled false.
     */
    void enableSave() {
        if (saveItem!=null && !saveEnabled) {
            MapFileUtils.logDebug("Enabled save");
            saveItem.setEnabled(true);
            saveEnabled = true;
        }
    }

    /**
     * Folds edited boxes into latitude and longitude for the current format. It returns an error
     * message, or "" after clamping and clearing the change flags. An error part way through can
     * leave one axis already updated while both flags stay set.
     */
    String validateInput() {
        // Northing and easting together determine both latitude and longitude, so the watcher sets
        // both flags in this format and both boxes are converted together.
        if (coordFormat==3) {
            if (latChanged || lonChanged) {
                double n = MapFileUtils.parseDouble(latBox.getText().toString());
                double e = MapFileUtils.parseDouble(lonBox.getText().toString());
                if (n < 4000000 || n > 6500000)
                    return "Northing must be 4000000 to 6500000";
                if (e < 800000 || e > 2200000)
                    return "Easting must be 800000 to 2200000";
                // The northing comes from latBox and the easting from lonBox, mirroring how
                // updateFields fills them.
                LatLong grid = Projections.nzProjection.gridToGeo(e, n);
                latitude = grid.latitude;
                longitude = grid.longitude;
            }
        } else {
            // The degree boxes hold a magnitude only; position 1 of a hemisphere spinner (S or W)
            // makes it negative.
            if (latChanged) {
                double lat = MapFileUtils.parseDouble(textOf(latBox));
                if (lat > 85 || lat < 0)
                    return "Latitude must be 0 to 85";
                latitude = lat;
                if (lat_sphere.getSelectedItemPosition() == 1) {
                    latitude = -latitude;
                }
            }
            if (lonChanged) {
                double lon = MapFileUtils.parseDouble(textOf(lonBox));
                if (lon > 180 || lon < 0)
                    return "Longitude must be 0 to 180";
                longitude = lon;
                if (lon_sphere.getSelectedItemPosition() == 1) {
                    longitude = -longitude;
                }
            }
        }
        // Minutes and seconds take the sign of the hemisphere spinner, e.g. 41 S with 30 minutes
        // gives -41 - 30/60 = -41.5, and 0 S with 30 minutes gives -0.5.
        if (coordFormat==1 || coordFormat==2) {
            if (latChanged) {
                double minutes = MapFileUtils.parseDouble(textOf(latMinutesBox));
                // Sixty or more minutes is rejected rather than carried into the degrees.
                if (minutes >= 60) {
                    return "Lat minutes must be less than 60";
                }
                latitude = latitude + (lat_sphere.getSelectedItemPosition() == 1 ? -minutes : minutes) / 60;
            }
            if (lonChanged) {
                double minutes = MapFileUtils.parseDouble(textOf(lonMinutesBox));
                if (minutes >= 60) {
                    return "Lon minutes must be less than 60";
                }
                longitude = longitude + (lon_sphere.getSelectedItemPosition() == 1 ? -minutes : minutes) / 60;
            }
        }
        if (coordFormat==2) {
            if (latChanged) {
                double seconds = MapFileUtils.parseDouble(textOf(latSecondsBox));
                if (seconds >= 60) {
                    return "Lat seconds must be less than 60";
                }
                // For example 41° 30' 36" S gives -41 - 30/60 - 36/3600 = -41.51.
                latitude = latitude + (lat_sphere.getSelectedItemPosition() == 1 ? -seconds : seconds) / 3600.0;
            }
            if (lonChanged) {
                double seconds = MapFileUtils.parseDouble(textOf(lonSecondsBox));
                if (seconds >= 60) {
                    return "Lon seconds must be less than 60";
                }
                longitude = longitude + (lon_sphere.getSelectedItemPosition() == 1 ? -seconds : seconds) / 3600.0;
            }
        }
        // The clamp to ±180 and ±85 applies to every path, including grid conversions and values
        // that were not edited.
        if (longitude<-180) longitude = -180;
        if (longitude>180) longitude = 180;
        if (latitude>85) latitude = 85;
        if (latitude<-85) latitude = -85;
        // Clearing here keeps a later call, such as save after a format switch, from reparsing
        // boxes that updateFields has since rewritten.
        latChanged = false;
        lonChanged = false;
        return "";
    }
    String textOf(EditText e) {
        return e.getText().toString().trim();
    }
    /**
     * One watcher serves every field, and afterTextChanged does not say which field changed, so
     * the focused view is used instead. An edit in a field without focus enables save but flags
     * neither axis.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable editable) {
            // Skips the setText calls made by onCreate and updateFields, which are not user edits.
            if (updateDepth>0)
                return;
            View changedView = getCurrentFocus();
            if (containsIdentity(latBoxes, changedView)) {
                latChanged = true;
                if (coordFormat==3)
                    lonChanged = true;
            }
            if (containsIdentity(lonBoxes, changedView)) {
                lonChanged = true;
                if (coordFormat==3)
                    latChanged = true;
            }
            enableSave();
            dirty = true;
        }
    };

    /**
     * One listener serves all three spinners; the parent argument tells them apart.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
            if (updateDepth>0)
                return;
            // The current boxes are first read under the old format, and only then redisplayed in
            // the new one. If they are invalid, the spinner is set back inside an updateDepth
            // guard so this listener ignores its own revert.
            if (parent == coordsSpinner) {
                String errMsg = validateInput(); //Save value and check
                if (errMsg.equals("")) {
                    coordFormat = pos;
                    updateFields();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt(STR_COORDS, coordFormat);
                    editor.apply();
                } else {
                    MapFileUtils.toastOnMain(errMsg);
                    updateDepth++;
                    coordsSpinner.setSelection(coordFormat); //Puts it back to old value. Guard our change using updateDepth
                    updateDepth--;
                }
            }
            if (parent == lat_sphere) {
                // Flags the axis only when the selection disagrees with the stored sign. For
                // example, latitude -41.5 shows S at position 1; choosing N sets latChanged, so
                // validateInput reparses it as positive.
                if (pos != (latitude < 0.0 ? 1 : 0)) {
                    latChanged = true;
                    enableSave();
                }
            }
            if (parent == lon_sphere) {
                if (pos != (longitude < 0.0 ? 1 : 0)) {
                    lonChanged = true;
                    enableSave();
                }
            }
        }
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * Rewrites every coordinate box, visibility, input type, label and weight for coordFormat from
     * latitude and longitude, inside updateDepth so the writes are not seen as edits.
     */
    void updateFields() {
        updateDepth++;
        if (coordFormat==0) {
            // Shows the magnitude to six places and leaves the sign to the spinner: -41.283333
            // shows as "41.283333" with S.
            latBox.setText(String.format(Locale.ENGLISH,"%.6f", Math.abs(latitude)));
            lonBox.setText(String.format(Locale.ENGLISH,"%.6f", Math.abs(longitude)));
            lat_sphere.setSelection(latitude >= 0.0 ? 0 : 1);
            lon_sphere.setSelection(longitude >= 0.0 ? 0 : 1);
            latMinutesBox.setVisibility(View.GONE);
            latMinutesMark.setVisibility(View.GONE);
            lonMinutesBox.setVisibility(View.GONE);
            lonMinutesMark.setVisibility(View.GONE);
            latSecondsBox.setVisibility(View.GONE);
            latSecondsMark.setVisibility(View.GONE);
            lonSecondsBox.setVisibility(View.GONE);
            lonSecondsMark.setVisibility(View.GONE);
            lon_sphere.setVisibility(View.VISIBLE);
            lat_sphere.setVisibility(View.VISIBLE);
            setDecimalInput(latBox);
            setDecimalInput(lonBox);
            latUnitLabel.setText("°");
            lonUnitLabel.setText("°");
            latitude_label.setText("Latitude");
            longitude_label.setText("Longitude");
            setWeight(latitude_label,3);
            setWeight(longitude_label,3);
        }

        //Format 1 is degrees + minutes
        if (coordFormat==1) {
            // The appended hemisphere letter is not used here; the spinners are set from the sign
            // on their own.
            String[] parts = splitCoordinate(latitude, coordFormat, true);
            latBox.setText(parts[0]);
            latMinutesBox.setText(parts[1]);

            parts = splitCoordinate(longitude, coordFormat, false);
            lonBox.setText(parts[0]);
            lonMinutesBox.setText(parts[1]);

            lat_sphere.setSelection     (latitude >= 0.0 ? 0 : 1);
            lon_sphere.setSelection(longitude >= 0.0 ? 0 : 1);

            latMinutesBox.setVisibility(View.VISIBLE);
            latMinutesMark.setVisibility(View.VISIBLE);
            lonMinutesBox.setVisibility(View.VISIBLE);
            lonMinutesMark.setVisibility(View.VISIBLE);
            latSecondsBox.setVisibility(View.GONE);
            latSecondsMark.setVisibility(View.GONE);
            lonSecondsBox.setVisibility(View.GONE);
            lonSecondsMark.setVisibility(View.GONE);

            lon_sphere.setVisibility(View.VISIBLE);
            lat_sphere.setVisibility(View.VISIBLE);

            // Whole degrees only in this format; any fraction goes in the minutes box.
            latBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            lonBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            setDecimalInput(latMinutesBox);
            setDecimalInput(lonMinutesBox);
            latUnitLabel.setText("°");
            lonUnitLabel.setText("°");
            latitude_label.setText("Latitude");
            longitude_label.setText("Longitude");
            setWeight(latMinutesBox,3);
            setWeight(lonMinutesBox,3);
            setWeight(latitude_label,3);
            setWeight(longitude_label,3);
        }

        //Format 2 is degrees + minutes + seconds
        if (coordFormat==2) {
            String[] parts = splitCoordinate(latitude, coordFormat, true);
            latBox.setText(parts[0]);
            latMinutesBox.setText(parts[1]);
            latSecondsBox.setText(parts[2]);

            parts = splitCoordinate(longitude, coordFormat, false);
            lonBox.setText(parts[0]);
            lonMinutesBox.setText(parts[1]);
            lonSecondsBox.setText(parts[2]);

            lat_sphere.setSelection     (latitude >= 0.0 ? 0 : 1);
            lon_sphere.setSelection(longitude >= 0.0 ? 0 : 1);

            latMinutesBox.setVisibility(View.VISIBLE);
            latMinutesMark.setVisibility(View.VISIBLE);
            lonMinutesBox.setVisibility(View.VISIBLE);
            lonMinutesMark.setVisibility(View.VISIBLE);
            latSecondsBox.setVisibility(View.VISIBLE);
            latSecondsMark.setVisibility(View.VISIBLE);
            lonSecondsBox.setVisibility(View.VISIBLE);
            lonSecondsMark.setVisibility(View.VISIBLE);
            lon_sphere.setVisibility(View.VISIBLE);
            lat_sphere.setVisibility(View.VISIBLE);

            latBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            lonBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            latMinutesBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            lonMinutesBox.setInputType(InputType.TYPE_CLASS_NUMBER);

            setDecimalInput(latSecondsBox);
            setDecimalInput(lonSecondsBox);
            latUnitLabel.setText("°");
            lonUnitLabel.setText("°");
            latitude_label.setText("Latitude");
            longitude_label.setText("Longitude");
            setWeight(latMinutesBox,2);
            setWeight(lonMinutesBox,2);
            setWeight(latitude_label,4);
            setWeight(longitude_label,4);
        }

        //Format 3 is a northing/easting grid
        if (coordFormat==3) {
            // The projection result is read as easting at index 0 and northing at index 1, rounded
            // to whole metres for display.
            double[] nz = Projections.nzProjection.geoToGrid(longitude, latitude);
            latBox.setText(String.format("%.0f", nz[1]));
            lonBox.setText(String.format("%.0f", nz[0]));
            latMinutesBox.setVisibility(View.GONE);
            latMinutesMark.setVisibility(View.GONE);
            lonMinutesBox.setVisibility(View.GONE);
            lonMinutesMark.setVisibility(View.GONE);
            latSecondsBox.setVisibility(View.GONE);
            latSecondsMark.setVisibility(View.GONE);
            lonSecondsBox.setVisibility(View.GONE);
            lonSecondsMark.setVisibility(View.GONE);
            lon_sphere.setVisibility(View.GONE);
            // Grid values carry no hemisphere, so the sign spinners are hidden.
            lat_sphere.setVisibility(View.GONE);
            latBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            lonBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            latUnitLabel.setText("mN");
            lonUnitLabel.setText("mE");
            latitude_label.setText("Northing");
            longitude_label.setText("Easting");
            setWeight(latitude_label,3);
            setWeight(longitude_label,3);
        }
        updateDepth--;
        dirty = false;
    }

    void setDecimalInput(EditText e) {
        e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * Only views inside a LinearLayout have a weight; for any other parent this does nothing.
     */
    void setWeight(View v, double weight) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).weight = (float) weight;
        }
    }

    /**
     * Back follows the same confirm-or-close path as the home button.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);
        pref = MapFileUtils.getPrefs(this);

        // Mutes the listeners while the fields are filled; it returns to zero only at the end of
        // this method.
        updateDepth = 1;
        latBox = findViewById(R.id.v1);
        lonBox = findViewById(R.id.v2);
        latMinutesBox = findViewById(R.id.v3);
        lonMinutesBox = findViewById(R.id.f1);
        latSecondsBox = findViewById(R.id.s1);
        lonSecondsBox = findViewById(R.id.s2);

        latUnitLabel = findViewById(R.id.g1);
        latMinutesMark = findViewById(R.id.y1);
        latSecondsMark = findViewById(R.id.i1);
        lonUnitLabel = findViewById(R.id.g2);
        lonMinutesMark = findViewById(R.id.y2);
        lonSecondsMark = findViewById(R.id.i2);
        latitude_label = findViewById(R.id.ll1);
        longitude_label = findViewById(R.id.longitude_label);

        elevation = findViewById(R.id.elevation);

        year = findViewById(R.id.year);
        month = findViewById(R.id.month);
        day = findViewById(R.id.day);
        hour = findViewById(R.id.hour);
        minute = findViewById(R.id.minute);
        second = findViewById(R.id.second);

        accuracy = findViewById(R.id.accuracy);
        descriptionBox = findViewById(R.id.descriptionBox);
        selectedBox = findViewById(R.id.selectedBox);
        timeRow = findViewById(R.id.time_row);
        time_label = findViewById(R.id.time_label);
        justCoordsRow = findViewById(R.id.just_coords);
        waypointSection = findViewById(R.id.waypoint_section);
        lat_sphere = findViewById(R.id.latSphere);
        lon_sphere = findViewById(R.id.lonSphere);
        coordsSpinner = findViewById(R.id.coordsSpinner);
        int textSize = MapFileUtils.dpToPixels(this, 16.0);
        MapFileUtils.styleSpinner(coordsSpinner, textSize);
        // The stored index is both the format and the spinner position, defaulting to decimal
        // degrees.
        coordFormat = pref.getInt(STR_COORDS, 0);
        coordsSpinner.setSelection(coordFormat);

        MapFileUtils.styleSpinner(lat_sphere, textSize);
        MapFileUtils.styleSpinner(lon_sphere, textSize);

        headingText = findViewById(R.id.heading_text);
        Intent i = getIntent();
        // A missing or empty heading extra hides the heading view.
        String heading = i.getStringExtra("heading");
        if (heading == null || heading.equals("")) {
            headingText.setVisibility(View.GONE);
        } else {
            headingText.setText(heading);
        }
        isNew = i.getBooleanExtra("is_new",false);

        // latitude and longitude must be set before updateFields, which only displays these two
        // fields.
        p = MapFileUtils.readPointExtras(i);
        latitude = p.getLatitude();
        longitude = p.getLongitude();
        updateFields();

        elevation.setText(String.format("%.0f", p.altitude));

        // The time is shown in the zone of the point's location. The substrings rely on the fixed
        // "dd/MM/yyyy HH:mm:ss" layout, such as "05/03/2024 14:07:09", where text up to the space
        // is dropped to leave the time.
        timeZone = GpxTrack.timeZoneAt(p);
        dateFormat.setTimeZone(timeZone);
        String tim = dateFormat.format(p.time);

        year.setText(tim.substring(6,10));
        month.setText(tim.substring(3,5));
        day.setText(tim.substring(0,2));
        String t = tim.replaceFirst(".* ","");
        hour.setText(t.substring(0,2));
        minute.setText(t.substring(3,5));
        second.setText(t.substring(6,8));

        accuracy.setText(String.format("%.0f",p.accuracy));
        selectedBox.setChecked(p.newSegment);

        // getOffset includes daylight saving at that instant. For example 46800000 ms is 780
        // minutes, giving "Time (UTC+1300)", and -330 minutes gives "Time (UTC-0530)".
        utcOffset = timeZone.getOffset(p.time); //Millis
        int utcOffsetMin = (utcOffset / 1000 / 60);
        time_label.setText(String.format("Time (UTC%+03d%02d)", utcOffsetMin / 60, Math.abs(utcOffsetMin % 60)));

        nameBox = findViewById(R.id.nameBox);

        setTitle("");
        MapFileUtils.enableHomeUp(this);
        MapFileUtils.forceOverflowMenu(this);

        isWaypoint = i.getBooleanExtra("waypoint",false);

        timeRow.setVisibility(isWaypoint ? View.GONE : View.VISIBLE);

        // With just_coords, both the just-coords row and the waypoint section are hidden. A
        // waypoint gets its name and description filled, and a plain track point hides only the
        // just-coords row.
        if (i.getBooleanExtra("just_coords",false)) {
            justCoordsRow.setVisibility(View.GONE);
            waypointSection.setVisibility(View.GONE);
        } else if (isWaypoint) {
            if (p.name!=null) {
                nameBox.setText(p.name);
            }

            if (p.description!=null) {
                descriptionBox.setText(p.description);
            }
        } else {
            justCoordsRow.setVisibility(View.GONE);
        }

        // Every editable field shares the watcher, so any edit enables save; only the coordinate
        // boxes set the axis flags.
        allFields = new EditText[] { elevation, descriptionBox, nameBox, year, month, day, accuracy, hour, minute, second };
        latBoxes = new EditText[]{latBox, latMinutesBox, latSecondsBox};
        lonBoxes = new EditText[]{lonBox, lonMinutesBox, lonSecondsBox};
        for (EditText e : allFields) {
            e.addTextChangedListener(textWatcher);
        }
        for (EditText e : latBoxes) {
            e.addTextChangedListener(textWatcher);
        }
        for (EditText e : lonBoxes) {
            e.addTextChangedListener(textWatcher);
        }

        selectedBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked was called before this listener was attached, so only user taps reach
                // it.
                if (updateDepth==0) {
                    enableSave();
                }
            }
        });
        // If the spinners report their starting selection once attached, the sign spinners already
        // match the stored signs and flag nothing. The format spinner then just redisplays the
        // same format.
        coordsSpinner.setOnItemSelectedListener(itemSelectedListener);
        lat_sphere.setOnItemSelectedListener(itemSelectedListener);
        lon_sphere.setOnItemSelectedListener(itemSelectedListener);
        updateDepth = 0;
    }

    /**
     * Save starts disabled and is enabled by the first user edit after the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_point, menu);

        MapFileUtils.logDebug("Disabled save");
        saveItem = menu.findItem(R.id.action_save);
        saveItem.setEnabled(false);
        return true;
    }

    /**
     * Home asks through confirmExit, Cancel closes without asking, and Save runs save. Any other
     * item returns false so the framework can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            confirmExit();
        } else if (id == R.id.action_cancel) {
            finish();
        }else if (id == R.id.action_save) {
            save();
        } else{
            return false;
        }
        return true;
    }

    // Splits into display parts and appends the hemisphere letter
    static String[] splitCoordinate(double coordinate, int coordFormat, boolean isLatitude) {
        // The sign becomes a letter and the value is made non-negative before splitting. The
        // letter is then appended after whatever parts GpsInfoActivity.splitCoordinate returns.
        String s = isLatitude ? "N" : "E";
        if (coordinate < 0) {
            s = isLatitude ? "S" : "W";
            coordinate = -coordinate;
        }
        String[] parts = GpsInfoActivity.splitCoordinate(coordinate, coordFormat);
        String[] result = Arrays.copyOf(parts, parts.length+1);
        result[result.length-1] = s;
        return result;
    }
}
