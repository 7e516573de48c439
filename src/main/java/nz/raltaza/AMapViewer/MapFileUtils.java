package nz.raltaza.AMapViewer;

import app.R;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class MapFileUtils {
    /**
     * Both start as empty relative paths and get real values only from initStorageDirs, which
     * listStorageRoots calls; getBaseDir, getOrCreateDir and logDebug read them, so paths built
     * before that point are relative to the process working folder.
     */
    private static File  appDataDir = new File("");
    private static File  amapFolder = new File("");
    /**
     * Set true by listStorageRoots once storageRoots has been filled.
     */
    static boolean rootsReady = false;

    /**
     * Set by initDebugFlags; logDebug writes to logcat only when debuggable and to the log file
     * only when logToFile, and dumpIntent returns "" unless logToFile.
     */
    static boolean logToFile; static boolean debuggable;

    /**
     * Folder names created under the base folder by getDefaultTracksDir, getDefaultMapsDir and
     * getElevationDir; the maps name is also used on the SD card by getSecondaryMapsDir.
     */
    static String tracksFolderName="Tracks";
    static String mapsFolderName="Maps";
    static String elevationFolderName="elevation_files";

    static void initDebugFlags(Context ctx){
        // A debug49 folder inside the app data folder turns on both logcat and file logging;
        // without it file logging is off and logcat output follows FLAG_TEST_ONLY. initStorageDirs
        // must have run first, or the folder is looked for relative to the working folder.
        boolean opt=new File(getAppDataDir() , "debug49"  ).isDirectory();
        if (opt){
            logToFile=true; debuggable=true;
        }
        else{
            logToFile =false; debuggable =(ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_TEST_ONLY) !=0;
        }
    }

    static Paint createMarker(int color, int strokeWidth ,Style style ){
         // Each call builds a new mapsforge Paint, so callers can change their copy without
         // affecting other markers.
         Paint paint= AndroidGraphicFactory.INSTANCE.createPaint();  paint.setColor(color);paint.setStrokeWidth(strokeWidth);paint.setStyle(style);
         return paint;
    }

    static boolean isSameFile(String path1, String path2){
        // Canonical paths resolve ".", ".." and symbolic links, so "a/../b.gpx" and "b.gpx" in the
        // same folder compare equal; if canonicalization throws, the absolute paths are compared,
        // which only resolves relative paths.
        File f1 = new File(path1); File f2= new File(path2);boolean result=false;
        try{result= f1.getCanonicalPath().equals(f2.getCanonicalPath());}catch (Exception e){
            result=f1.getAbsolutePath().equals(f2.getAbsolutePath());
        }
        return result;
    }

    /** Initial bearing in degrees (0..360) from the first point to the second. */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // Spherical initial bearing from atan2 of sin(Δlon) against cos(lat1)·tan(lat2) −
        // sin(lat1)·cos(Δlon). The double modulo maps atan2's −180..180 output into 0 up to but
        // not including 360, e.g. −90 becomes (−90 + 360) % 360 = 270, due west.
        double longitude1 = Math.toRadians(lon1);
        double latitude1 = Math.toRadians(lat1);
        double longitude2 = Math.toRadians(lon2);
        double latitude2 = Math.toRadians(lat2);
        double longDiff = longitude2 - longitude1;
        double x = Math.cos(latitude1) * Math.tan(latitude2)
                - Math.sin(latitude1) * Math.cos(longDiff);
        return (Math.toDegrees(Math.atan2(Math.sin(longDiff), x)) % 360.0 + 360.0) % 360.0;
    }
    public static double bearingBetween(LatLong a, LatLong b){
        return bearing(a.getLatitude(), a.getLongitude(),b.getLatitude() ,b.getLongitude());
    }

    /**
     * Move one point some distance in a given compass bearing, to produce a new point
     * @param a reference point,
     * @param meters distance to move in metres
     * @param bearing compass bearing
     * @return new point
     */
    public static LatLong destinationPoint(LatLong a, double meters, double bearing){
        // Spherical destination formula on a sphere of radius 6,378,137 m; the travelled angle is
        // meters/radius, so 1000 m is about 0.000157 rad. Longitude is shifted by one 360° step to
        // stay within −180..180, e.g. a raw result of 180.05° is returned as −179.95°.
        final double earthRad=6.378137e6;
        bearing= Math.toRadians(bearing);
        double angle=meters /earthRad;
        double latA=Math.toRadians(a.latitude);
        double longA=Math.toRadians(a.longitude);
        double latB=Math.asin(Math.sin(latA) *Math.cos(angle) +Math.cos(latA)*Math.sin(angle)*Math.cos(bearing));
        double longB=Math.toDegrees(longA+Math.atan2(Math.sin(bearing)*Math.sin(angle)*Math.cos(latA),Math.cos(angle)-Math.sin(latA)*Math.sin(latB)));
        if (longB>180){longB-=360;}
        if (longB< -180){longB+=360;}
        return new LatLong(Math.toDegrees(latB), longB);
    }

    public static CoordinateParser.LatLonPair offsetPoint( CoordinateParser.LatLonPair a,double meters, double bearing) {
        // Same computation as destinationPoint on a LatLonPair's lat and lon fields; the result is
        // constructed with longitude as the first argument and latitude as the second.
        final double earthRadiusMeters=6.378137e6;
        bearing= Math.toRadians(bearing);
        double angle=meters /earthRadiusMeters;
        double aLat=Math.toRadians(a.lat);
        double aLon=Math.toRadians(a.lon);
        double bLat=Math.asin(Math.sin(aLat) *Math.cos(angle) +Math.cos(aLat)*Math.sin(angle)*Math.cos(bearing));
        double bLon=Math.toDegrees(aLon+Math.atan2(Math.sin(bearing)*Math.sin(angle)*Math.cos(aLat),Math.cos(angle)-Math.sin(aLat)*Math.sin(bLat)));
        if (bLon>180){bLon-=360;}
        if (bLon< -180){bLon+=360;}
        return new CoordinateParser.LatLonPair(bLon, Math.toDegrees(bLat));
    }

    /** Named compass sector (8 sectors, 45° each) of the direction between two points. */
    static String compassDirection(double latFrom, double lonFrom, double latTo, double lonTo) {
        // The bearing is taken from the second point (latTo, lonTo) back to the first, then split
        // into eight 45° sectors centred on each name: b/360·8 rounded picks the sector, e.g. 100°
        // → 2.22 → 2 → "E", and 350° → 7.78 → 8, which % 8 wraps to "N".
        double b = bearing(latTo, lonTo,latFrom, lonFrom );
        String[] dirs = {"N","NE","E","SE","S","SW","W","NW"};
        int idx = (int) Math.round(b / 360.0 *  8) % 8;
        if (idx < 0) idx += 8;
        return dirs[idx];
    }
    static String formatDistanceAndBearing(double latFrom, double lonFrom, double latTo, double lonTo){
        // A sector is added only above 0.01 km (10 m), so nearer points get none and the text ends
        // in a space. From 5 km the value is rounded to whole kilometres, below that to one
        // decimal: 12.34 km gives "12 km" and 3.21 km gives "3.2 km", each followed by the sector.
        // String.format uses the default locale, so the decimal mark may be a comma.
        final double km=haversineMeters(latFrom, lonFrom, latTo, lonTo)/1000.0;
        String dir="";
        if (km>0.01){dir=compassDirection( latFrom, lonFrom, latTo,lonTo);}
        String kmStr;
        if (km>=5){ kmStr=String.format("%.0f km %s", km ,dir  );}
        else {kmStr=String.format("%.1f km %s", km ,dir);}
        return kmStr;
    }


    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // This local R hides the resource class R for the rest of the method, so R.drawable cannot
        // be named in here.
        final double R = 6378137.0; // Earth radius in meters
        // a is the squared half-chord between the points and c the central angle in radians. Two
        // points one degree of latitude apart give c = π/180 and about 111,319 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double sin1 = Math.sin(dLat / 2.0);
        double sin2 = Math.sin(dLon / 2.0);

        double a = sin1 * sin1 + Math.cos(lat1) * Math.cos(lat2) * sin2 * sin2;
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    /** Distance in metres from a point to a line segment with known start and end points. */
    static double segmentDistance (TrackPoint p, TrackPoint a, TrackPoint b ){
        // cosLat comes from p, the point being measured, and scales longitude differences to
        // metres at that latitude.
        return Math.sqrt(squaredDistanceToSegment(p,a,b, Math.cos(Math.toRadians(p.latitude))));
    }

    /** Distance in metres between two points. */
    static double distance(TrackPoint a, TrackPoint b) {
        // The longitude scale comes from a's latitude, so distance(a, b) and distance(b, a) can
        // differ slightly when the two latitudes differ.
        return Math.sqrt(squaredDistance(a, b, Math.cos(Math.toRadians(a.latitude))));
    }

    /**
     * Compute squared distance in square metres between a point and a line segment.
     * @param p, the latitude longitude point in degrees
     * @param v, one end of the line segment
     * @param w, the other end of the line segment
     * @param cosLat cosine of latitude, scales the distance between lines of longitude
     *
     */
    static double squaredDistanceToSegment (TrackPoint p, TrackPoint v, TrackPoint w, double cosLat){
      // l2 is the squared segment length; when v equals w it is zero and the division below would
      // be by zero, so the distance to v is returned instead.
      final  double l2 = squaredDistance(v, w,cosLat);
      if (l2 == 0) return squaredDistance(p, v, cosLat);
        // t is p's projection onto the line through v and w as a fraction of the segment, 0 at v
        // and 1 at w, using the same metre scaling as squaredDistance. Example along a meridian: v
        // at 0°, w at 0.001°, p at 0.002° latitude gives t = 2, so the distance to w is returned.
        final double t = (( p.longitude - v.longitude  ) * (w.longitude - v.longitude ) * ROUGH_EARTH_METERS_PER_LN * ROUGH_EARTH_METERS_PER_LN * cosLat * cosLat
                 + (p.latitude- v.latitude) * (w.latitude - v.latitude ) * ROUGH_EARTH_METERS_PER_LN * ROUGH_EARTH_METERS_PER_LN)  /  l2;
        //if the projection is off the end of the segment, return the distance from that end.
        if (t < 0) return squaredDistance(p, v, cosLat);
        if (t > 1) return squaredDistance(p, w, cosLat);
        // Inside the segment the foot point is interpolated in degrees at fraction t and measured
        // from p in the same flat metric.
        return squaredDistanceFlat(p, v.longitude + t * (w.longitude  - v.longitude  ),
                                   v.latitude + t * (w.latitude - v.latitude   ),  cosLat);
    }
    /**
     * Equals 10,000,000 / 90; used for both axes, with longitude additionally scaled by cosLat.
     */
    static final double ROUGH_EARTH_METERS_PER_LN =111111.11111111111;  // approximate metres per degree of latitude

    /** Squared flat-earth distance in square metres between two points, longitude scaled by cosLat. */
    static double squaredDistance (TrackPoint v, TrackPoint w,double cosLat){
        // Flat-earth Pythagoras: a degree of latitude counts as 111,111 m and a degree of
        // longitude as 111,111·cosLat m, so at 60° (cosLat 0.5) one degree east is about 55,556 m.
        // The square is returned so callers can compare without a square root.
        double distLat = (v.latitude - w.latitude) * ROUGH_EARTH_METERS_PER_LN;
        double distLon = (v.longitude - w.longitude) * ROUGH_EARTH_METERS_PER_LN * cosLat;
        return (distLat * distLat + distLon * distLon);
    }
    /** returns squared distance between a point and the coordinate (x = longitude, y = latitude) */
    static double squaredDistanceFlat(TrackPoint pt, double x, double y, double cosLat) {
        // Same metric as squaredDistance, with the second point given as raw x/y degrees, as
        // squaredDistanceToSegment needs for its interpolated foot point.
        double distLat = (pt.latitude - y) * ROUGH_EARTH_METERS_PER_LN;
        double distLon = (pt.longitude - x) * ROUGH_EARTH_METERS_PER_LN * cosLat;
        return distLat * distLat + distLon * distLon;
    }



    public static void enableHomeUp (Activity act){
        // getActionBar is null for activities without an action bar, and then nothing changes.
        if (act.getActionBar()!=null){ act.getActionBar().setDisplayHomeAsUpEnabled(true);}
    }
    public static void forceOverflowMenu(Context ctx) {
        // From API 23 on, the method returns at once and leaves the menu key setting untouched.
        if (Build.VERSION.SDK_INT>=23) {return;}

        try {
            ViewConfiguration config = ViewConfiguration.get(ctx);
            if (config.hasPermanentMenuKey()) {
                // Clearing the private static flag sHasPermanentMenuKey by reflection makes
                // ViewConfiguration report no hardware menu key, so the action bar shows its
                // overflow button; any reflection failure is swallowed.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            }
        } catch (Exception ex) {
            // leave the menu key setting unchanged
        }
    }
    public static String toStorageDisplayPath(String absolutePath) {
            // Only paths strictly below the storage root change, e.g. root + "/AMap/Maps" becomes
            // "Internal Storage/AMap/Maps" or "SD Card/AMap/Maps"; the root itself and paths
            // elsewhere are returned as given.
            String prefix = Environment.getExternalStorageDirectory().getAbsolutePath();  //truncate the external storage path
            String displayName = getExternalStorageName();                                       //and replace it with "Internal Storage" or "SD Card"
            if (absolutePath.startsWith(prefix + "/")) {
                return displayName + absolutePath.substring(prefix.length());
            }

            return absolutePath;
        }

    public static String getMapsDefaultDir() {
        // A stored preference wins over the default and may be an alias such as "af/Maps", which
        // storageAliasToPath expands; the default is absolute, starts with "/" and so matches no
        // alias. The default folder is only created when no preference is stored.
        String s = getPrefs(AMapApplication.getContext()).getString("PREFS_MAPS_DEFAULT_FOLDER", null);
        String resultstr= (s==null ? getDefaultMapsDir() : s );
        // A stored preference may be in alias form.
        resultstr= MapFileUtils.storageAliasToPath(resultstr);
        return resultstr;
    }
    public static String getDefaultMapsDir() {
        return getStorageDir(mapsFolderName);
    }

    public static String getTracksFolderPath() {
        // Same pattern as getMapsDefaultDir, with the PREFS_TRACKS_FOLDER key and the Tracks
        // folder as default.
        String s = getPrefs(AMapApplication.getContext()).getString("PREFS_TRACKS_FOLDER", null);
        String resultstr= (s==null ? getDefaultTracksDir() : s );
        resultstr= MapFileUtils.storageAliasToPath(resultstr);
        return resultstr;
    }
    public static String getDefaultTracksDir() {
        return getStorageDir(tracksFolderName);
    }

    public static String getStrmDir() {
        // Same pattern, with the strm_folder key and the elevation_files folder as default.
        String s = getPrefs(AMapApplication.getContext()).getString("strm_folder", null);
        String result= (s==null ? getElevationDir() : s );
        result= MapFileUtils.storageAliasToPath(result);
        return result;
    }
    static String getElevationDir(){
            return getStorageDir(elevationFolderName);
    }

    public static String getInternalDataDir() {
        // While the legacy AMap folder is in use this returns the AMap folder itself, not a subfolder.
        if (AMapApplication.useLegacyAMapFolder) {
            return amapFolder.getAbsolutePath();
        }
        // Otherwise internal_data inside the app data folder, which getBaseDir returns in the
        // non-legacy case; it is created if missing.
        return getStorageDir("internal_data");
    }

    /** Return the full path to a top-level directory (tracks, maps, elevation) inside the base folder.
     * Creates the dir if it doesn't exist. Returns an empty string on error.*/
    public static String getStorageDir(String name){
        return getOrCreateDir(name, false);
    }

    /** Same as getStorageDir, but always inside the app data folder. */
    public static String getAppDataSubdir(String name) {
        return getOrCreateDir(name, true);
    }

    public static String getOrCreateDir(String name, boolean inAppData) {
        // The base is what getBaseDir gives (legacy AMap folder or app data folder) unless
        // inAppData forces the app data folder.
        File root;
        if (inAppData) {
            root = getAppDataDir();
        } else {
            root = getBaseDir();
        }
        File dir = new File(root, name);
        // mkdirs also creates missing parents. On failure the user sees a toast and callers get ""
        // instead of a path, so they must test for an empty result before building files under it.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logDebug("Unable to make folder " + dir.getAbsolutePath());
            toastOnMain("Unable to make folder " + dir.getAbsolutePath());
            return "";
        }
        // Catches mkdirs reporting success while no folder exists.
        if (!dir.isDirectory()) {
            logDebug("Folder unexpectedly not made " + root.getAbsolutePath());
            return "";
        }
        return dir.getAbsolutePath();
    }

    static String getExternalStorageName(){
        // Storage reported as removable is named "SD Card", anything else "Internal Storage";
        // these names feed toStorageDisplayPath and the storage root labels.
        final boolean removable= Environment.isExternalStorageRemovable();
        if (removable){return "SD Card"; }
        return "Internal Storage";
    }


    static TextView createTitleView(Activity activity, String title, String subtitle){
        final int titleSize=20;
        final int subtitleSize= 15;
        SpannableStringBuilder str = new SpannableStringBuilder(title);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold and 20 dp spans from growing over the
        // subtitle appended next.
        str.setSpan(new StyleSpan(Typeface.BOLD),  0    ,    str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new AbsoluteSizeSpan(titleSize, true),  0    ,    str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // len marks where the subtitle begins, so its 15 dp span covers only the appended text;
        // AbsoluteSizeSpan with dip true makes both sizes density-independent.
        int len=str.length();
        str.append(subtitle);
        str.setSpan(new AbsoluteSizeSpan(subtitleSize, true),  len    ,    str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView titleView = new TextView(activity);
        // 10 dp of padding on every side, converted with the activity's display density.
        final int pad=dpToPixels(activity, 10);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(pad,pad,pad,pad);titleView.setText(str);

        return titleView;
    }

    /** Append text with a relative size and a colour. */
    static void appendStyled(SpannableStringBuilder builder, String text, double scale, int color) {
        // start is recorded before appending so both spans cover only the new text and earlier
        // text keeps its styling; a scale of 0.8 draws the text at 80% of the surrounding size.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new RelativeSizeSpan((float) scale), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    static int dpToPixels(Activity act,double dp){
        // Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 px and becomes 28.
        return Math.round(dpToPx(act, dp));
    }
   static float dpToPx(Activity act,double dp){
        float d = act.getResources().getDisplayMetrics().density;
        return (float) (dp*d);
    }

    static int readUint16(byte[] buf,int pos ){
        // Big-endian: bytes 0x12, 0x34 give 0x1234 = 4660. unsignedByte is needed because Java
        // bytes are signed; a raw 0xFF byte would otherwise add −1.
        return (unsignedByte(buf[pos])<<8) + unsignedByte(buf[pos+1]);
    }
    static int readUint24(byte[] buf,int pos){
        // Same for three bytes, most significant first, giving values from 0 to 16,777,215.
        return (unsignedByte(buf[pos]) <<16) + ((unsignedByte(buf[pos +1]) <<8)) + unsignedByte(buf[pos + 2]);
    }

    /**
     * Maps −128..−1 to 128..255, e.g. −1 becomes 255; non-negative bytes are unchanged.
     */
    static   int unsignedByte(byte b){ return b<0?b+256:b; }
    /** Time zone name for an index into the name table of tz.dat, or an empty string. */
    static String getTimezoneName(int idx){
        // The first three bytes give start, the offset of a table of 3-byte name offsets; the name
        // count is taken as (first table entry − start) / 3, and any idx at or beyond it yields
        // "". A name is one length byte followed by that many bytes, decoded with the platform
        // default charset.
        int start=readUint24(tzData,0);
        if (idx>= (readUint24(tzData,start)-start)/3) return "";
        else{
            int nameStart= readUint24(tzData,start + idx *3);
            int nameLen=unsignedByte(tzData[nameStart]);
            return new String(tzData,nameStart+1,nameLen);
        }
    }
    /**
     * Filled lazily by getTimezoneNameAt from the tz.dat asset; a failed read leaves an empty
     * array, after which every lookup returns "" without reading the asset again.
     */
    static byte[] tzData;
    static int tzRowCount=678;
    /** Time zone name at a point, looked up in the quarter-degree grid of tz.dat. */
    static String getTimezoneNameAt( LatLong p){
        if (tzData==null){tzData=readAsset("tz.dat"); }

        // Cells are a quarter degree: rows count down from 85° N and columns east from −180°.
        // Example 40.1° N, −74.0°: y = (85 − 40.1)·4 = 179.6 → 179, x = 106·4 = 424. The int cast
        // truncates toward zero, so latitudes just under 85.25° still land in row 0; longitude
        // exactly 180 gives x = 1440, folded to column 0.
        int y=  (int) ((85.0- p.latitude) * 4.0);
        int x = (int) ((p.longitude +180.0) * 4.0);
        if (x==4*360){x=0;}
        // Only rows 0..679 and columns 0..1439 are looked up; any other cell yields "".
        if ((y<0) ||  (y>= 680) || (x<0) || (x>=4*360 ) ){return "";}
        try{
            // A row's offset is a 3-byte value at 3 + y·3. The row is a run-length list of 16-bit
            // entries: the top 7 bits give a run length in columns and the low 9 bits a name
            // index. Runs are summed until the total passes x or reaches 1440, and the last entry
            // read covers x. Example with x = 424 and runs of 400 and 100: after the first tot =
            // 400 ≤ 424, after the second tot = 500, so the second index is used.
            int start= readUint24(tzData,3+ y*3);
            int i=0; int tot=0; int v;
            do{
                int s=start + i *2;
                v=readUint16(tzData,s);
                tot+=v>>9;
                ++i;
            }while (tot<=x && tot!=4*360);
            return getTimezoneName(v & 511);
        }catch (Exception ex){
            // Any read past the end of the data, e.g. with an empty tzData, ends here as "".
            return "";
        }
    }

    static byte[] readAsset(String name){
        // Reads the whole asset into memory in 1 KiB chunks; on any failure the empty array is
        // returned, so callers get length 0 rather than null.
        AssetManager  assets=AMapApplication.getContext().getAssets();
        InputStream is;   ByteArrayOutputStream os=new ByteArrayOutputStream();
        byte[] result={};
        try {
            is = assets.open(name);
            byte[] buffer = new byte[1024];

            while (true) {
                int read = is.read(buffer);
                if (read < 0) break;
                if (read > 0) {os.write(buffer, 0, read);}
            }
            is.close(); result= os.toByteArray();
        }catch (Exception e) {return result;}

            return result;
    }

    /**
     * storageRoots is set only by listStorageRoots, run here when still unset. The first entry whose
     * alias matches wins, and list order puts the narrower AMap folders ahead of their storage
     * roots. For example "af/Maps" becomes the app data path followed by "/Maps".
     */
    public static String storageAliasToPath(String s){
        // s must not be null. A match needs the exact alias or the alias followed by "/", so
        // "afx/Maps" is not taken for alias "af"; strings matching no alias, such as absolute
        // paths, come back unchanged.
        String res=s;
        if (storageRoots == null) listStorageRoots(AMapApplication.getContext(), false);
        for (String[] v: storageRoots){
            if (s.equals(v[2]) || s.startsWith(v[2]+"/") ){
            res = v[0]+s.substring(v[2].length());
                break;
            }
        }
        return res;
    }

    public static String absoluteToAlias(String s){
        // The reverse of storageAliasToPath: the first root whose path equals s or is a parent of
        // s supplies its alias. Unlike storageAliasToPath this does not fill storageRoots, so
        // listStorageRoots must already have run. Since the app data entry comes before internal
        // storage, a path inside it becomes "af/..." rather than "i/...".
        String res=s;
        for (String[] v: storageRoots){
            if (s.equals(v[0]) || s.startsWith(v[0]+"/") ){
                res = v[2]+s.substring(v[0].length());
                break;
            }
        }
        return res;
    }
    public static String absoluteToLabel(String s){
        // Same search as absoluteToAlias, substituting the root's label, e.g. "AMap Folder/Maps";
        // the same precondition on storageRoots holds.
        String res=s;
        for (String[] v: storageRoots){
            if (s.equals(v[0]) || s.startsWith(v[0]+"/") ){
                res = v[1]+s.substring(v[0].length());
                break;
            }
        }
        return res;
    }


    /** Make a new non-conflicting file out of some supposed file or folder name
     *
     * @param preferredName desired path of the new file
     * @param isFile true to try the preferred name itself first, otherwise numbered names only
     * @return the first name that does not exist, or is an empty file
     */
    static String nextAvailableName(String preferredName,   boolean isFile){
        // Numbers go before the last dot: "/x/track.gpx" tries "/x/track_1.gpx", then
        // "/x/track_2.gpx", and so on, while a name without a dot gets the number at its end.
        // Without isFile counter 0 is skipped, so the plain name is never returned. A name counts
        // as free when nothing exists there or an empty regular file does, so an empty file can be
        // overwritten.
        final int lastDot= preferredName.lastIndexOf('.');
        final int dotAt=( lastDot >=0) ? lastDot : preferredName.length();
        final String suffix= preferredName.substring(dotAt),   prefix=preferredName.substring(0,dotAt);
        int counter=0;String res;
        do{
            res=prefix + "_"+ counter + suffix;
            boolean ok=false;
            boolean skip=false;
            if (counter==0){ if (isFile){res=preferredName;}else{skip=true;}}

            if (!skip) {
                File f = new File(res);
                ok=!f.exists() || (!f.isDirectory()  &&  (f.length()<=0));
            }
            if (ok) break;
            ++counter;
        }while (true);
        return res;
    }

    static String stripHtml(String s){
        // The non-greedy pattern removes each tag separately: "<b>x</b> y" gives "x y". "." does
        // not match line breaks, so a tag split over lines stays.
        return s.replaceAll("<.*?>", "");
    }

    public static void logDebug(String logMessage) {
         // Logcat output goes under the tag AMap.
         if (debuggable) { Log.e("AMap", logMessage); }
        if (logToFile) {
            // File logging appends only while the debug49 folder exists and never creates it; each
            // line starts with a month, day and time-to-milliseconds stamp in the default time
            // zone, and write errors are ignored.
            File dir = new File(MapFileUtils.getAppDataDir(), "debug49");
            if (!dir.isDirectory()) {return;}
            final File file = new File(dir, "log.txt");
            try (FileWriter writer = new FileWriter(file, file.exists())) {
                DateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss.SSS", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getDefault());
                String s = df.format(new Date());
                writer.write(s + " " + logMessage + "\n");
            } catch (Exception ignored) {
            }
        }
    }

    static String escapeXml(String value) {
        // null gives an empty string rather than an exception.
        if (value == null) return "";
        // "&" has to be replaced first. Otherwise the "&" in entities added later would be escaped
        // again, for example "&lt;" becoming "&amp;lt;".
        return value.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;") .replaceAll(">", "&gt;")
                .replaceAll("'", "&apos;") .replaceAll("\"", "&quot;");
    }

    /**
     * Read an InputStream to end and write to an OutputStream
     *
     * @param in           an InputStream.
     * @param out          an OutputStream.
     * @return             false if an exception occurred while copying
     */
    static boolean copyStreamAll(final InputStream in, final OutputStream out, ImportProgress progress) {
        // Long.MAX_VALUE as the limit means copying until end of stream or cancel; neither stream
        // is closed.
        return copyStreamLimited(in, out, progress ,Long.MAX_VALUE);
    }

    static SharedPreferences getPrefs(Context ctx) {
        // This is the file name PreferenceManager.getDefaultSharedPreferences uses, so these are
        // the app's default shared preferences.
        String name = ctx.getPackageName() + "_preferences";
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    static double parseDouble(String s) {
        // Unparseable or null input gives 0.0.
        return parseDoubleOr(s, 0.0);
    }


    static double parseDoubleOr(String s, double def) {
        try {
            // A comma is read as the decimal mark only when no dot is present: "1,5" and "1.5"
            // both give 1.5, while "1,234.5" keeps its comma, fails and returns def. A null string
            // throws inside the try and also returns def.
            if (s.contains(".") || !s.contains(",")) {
                return Double.parseDouble(s);
            } else {  //uses comma where necessary
                return Double.parseDouble(s.replace(',', '.'));
            }
        } catch (Exception e) {
            return def;
        }
    }


    static int parseIntOr(String s, int def) {
        try {
            // Surrounding whitespace is trimmed first; null, non-digits or a value outside the int
            // range give def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static long parseLongOr(String s, long def) {
        try {
            // Same rules as parseIntOr for the long range.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static int readFully(InputStream in, byte[] buf) throws IOException {
        // Returns buf.length unless the stream ends first, in which case the shorter count is
        // returned, or −1 if the stream was already at its end.
        return readUpTo(in, buf, Integer.MAX_VALUE);
    }

    // Read up to maxBytes from 'in' into 'buf', repeating reads until enough bytes arrive or the stream ends.
    // Returns total bytes read, or -1 if EOF before reading anything.
    static int readUpTo(InputStream in, byte[] buf, int maxBytes) throws IOException {
        // maxBytes is capped at buf.length. Reads are repeated so a stream that delivers data in
        // pieces still fills the request: asking for 100 bytes from a 30-byte stream returns 30,
        // and the next call returns −1. With maxBytes 0 or an empty buf the first read returns 0
        // and the result is −1, the same as end of stream.
        if (maxBytes > buf.length) maxBytes = buf.length;
        int total = 0;
        while (true) {
            int n = in.read(buf, total, maxBytes - total);
            if (n < 0) break; // end of stream
            total += n;
            if (total >= maxBytes) break; // got enough
        }
        return total == 0 ? -1 : total;
    }

    static String getDisplayName(String uriString){
        // Content URIs use the provider's DISPLAY_NAME from the first row, file URIs the last path
        // segment; other schemes, empty results and exceptions leave "Unknown".
        String result= "Unknown";
        try{Uri uri= Uri.parse(uriString);
            String scheme= uri.getScheme();
            if (  "content".equals( scheme)){
                ContentResolver cr=AMapApplication.getContext().getContentResolver();
                Cursor cursor = cr.query(uri,  new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null );
                if (cursor!=null) {
                    if (cursor.moveToNext()){
                        int indx=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (indx>=0) {
                            result= cursor.getString(indx);
                        }
                    }
                    cursor.close();
                } else{return result;}
            } else   if (  "file".equals(scheme)) {
                result=uri.getLastPathSegment();
            }
        }catch (Exception e){

            logDebug("geturidisplayname exception " + e.getMessage());
        }
        return result;

    }

    /** Gets a file's name without folder, URI parts or a trailing .gpx extension
     ** "content://relativ/thing.gpx.gpx" returns "thing.gpx"
     */
    static String getBareFileName(String filepath) {
        final String usename;
        // Plain paths use File.getName; for content URIs anything up to the last "/" in the
        // decoded last segment is dropped. The final regex is anchored and case-insensitive, so
        // only one trailing ".gpx" or ".GPX" is removed.
        if (!filepath.startsWith("content:")) {
            usename = (new File(filepath)).getName();
        } else {
            logDebug("Get bare name of " + filepath);
            Uri uri=Uri.parse(filepath);
            String fname=uri.getLastPathSegment();
            int slashPos=fname.lastIndexOf("/");
            usename=fname.substring(1+slashPos);
            logDebug("Result "+usename);
        }
        return  usename.replaceAll("(?i)\\.gpx$", "");
    }



    static String prepareTargetFile(GpxTrack tk, String wantname) {
        // With isFile false the wanted name itself is never used, only the first free numbered
        // variant such as "track_1.gpx". The track's path and name are set before save, so they
        // stay changed even when save fails and null is returned.
        String name = nextAvailableName(wantname, false);
        tk.filePath = name;
        tk.name = getBareFileName(name);
        if (tk.save()) {
            return name;
        }else{return null;}
    }

    static String dumpIntent(Intent intent) {
        // The string is only built when file logging is on; each extra is listed as "key : value",
        // with null values shown as "NULL".
        if (!logToFile) {
            return "";
        }
        String s = intent.toString();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                s = s + "\n" + k + " : " + ((v != null) ? v : "NULL");
            }
        }
        return s;
    }

    /** Letters and digits only, any character from U+00A0 upwards is kept too. */
    static String alphanumericOnly(String s) {
        return s.replaceAll("[^a-zA-Z0-9\u00a0-\uffff]", "");
    }

    /** True if the names match ignoring punctuation and case, optionally followed by a 12 digit suffix. */
    static boolean sameBaseName(String name, String candidate) {
        // Both names are reduced to lowercase letters and digits. Equal bases match; otherwise the
        // candidate may have exactly twelve extra digits, e.g. "My Track" matches
        // "my_track-123456789012", which reduces to "mytrack123456789012".
        String base = alphanumericOnly(name).toLowerCase();
        String other = alphanumericOnly(candidate).toLowerCase();
        if (other.equals(base)) {
            return true;
        }
        return other.matches(base + "[0-9]{12}");
    }


    static int selfTestCodec(String sampleString, String sampleKey){
        // Encodes and decodes the sample, logging each stage, with a marker line when the round
        // trip does not return the sample.
        logDebug("Testing " + sampleString);
        String encoded=encodeWithCrc(sampleString, sampleKey);
        logDebug("Encoded "+encoded);
        String decoded=decodeWithCrc(encoded, sampleKey);
        logDebug("Decoded "+decoded);
        if (!sampleString.equals(decoded)){ logDebug("Mismatch ***************************"); }
        return 3;
    }
    static String encodeWithCrc(String text, String key) {
        // Each output byte is the input byte plus the low 8 bits of a running CRC32 seeded with
        // the key's UTF-8 bytes and then updated with each plain byte, so every byte's shift
        // depends on the key and all earlier bytes. The bytes are then Base64 encoded without
        // padding.
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] encoded = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            encoded[i] = (byte)( bytes[i]+crc.getValue());
            crc.update(bytes[i]);
        }
        return Base64.encodeToString(encoded, Base64.NO_PADDING);
    }

    static String decodeWithCrc(String encodedText, String key) {
        try {
            // Undoes encodeWithCrc: the CRC must be seeded with the same key and fed the recovered
            // plain bytes in the same order, so a different key changes every byte. Input that is
            // not valid Base64 gives "".
            CRC32 crc = new CRC32();
            crc.update(key.getBytes(StandardCharsets.UTF_8));
            byte[] encoded = Base64.decode(encodedText, Base64.DEFAULT);
            byte[] decoded = new byte[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                byte d = (byte)(encoded[i] - crc.getValue());
                decoded[i] = d;
                crc.update(d);
            }
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    static JSONObject readJsonFile(String path) {
        // Reads the whole file into a buffer sized from its length and parses one JSON object. A
        // missing file, bad JSON or an empty file (readFully returns −1, which makes the String
        // constructor throw) all log and return null.
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) file.length()];
            int read = readFully(in, buf);
            String text = new String(buf, 0, read, StandardCharsets.UTF_8);
            return new JSONObject(new JSONTokener(text));
        } catch (Exception e) {
            logDebug("Exception : " + e.getMessage());
            return null;
        }
    }


    static String detectMapFormat(String fileName) {
        // Only the first read of up to 256 bytes is examined, and fewer than 20 bytes gives "".
        // Checks run in order: leading bytes 0, 0, 0, 4 mean ".gemf"; "sqlite" in any case means
        // ".mbtiles"; "mapsforge" means ".map"; text whose first non-blank character is "{" means
        // ".amap"; anything else falls back to the name's lowercased extension. Open or read
        // errors give "".
        File f=new File(fileName);
        int toRead=256;
        byte[] buf = new byte[toRead];
        try (FileInputStream in = new FileInputStream(f)) {
            String result= "";
            Charset chset= StandardCharsets.UTF_8;
            int read = in.read(buf);
            if (read>= 20) {
                if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 4) {
                    result= ".gemf";
                } else {
                    String s = new String(buf, 0, 6,chset);
                    if (s.toLowerCase(Locale.ENGLISH).equals("sqlite")) {
                        result= ".mbtiles";
                    } else {
                        String s2 = new String(buf, 0, 9,chset);
                        if (s2.toLowerCase(Locale.ENGLISH).equals("mapsforge")) {
                            result= ".map";
                        } else {
                            String chunk = new String(buf, 0,  read,chset).trim();
                            if (chunk.startsWith("{")) {
                                result= ".amap";
                            }else{ result= lowerExtension(fileName);}
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    static String formatDuration(double millis) {
        // Milliseconds are rounded to whole minutes first: 29,999 ms gives "0min", and 5,400,000
        // ms (90 min) gives "1h 30min".
        int minutes = (int) Math.round(millis / 60000.0);
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (hours == 0) {
            return String.format("%dmin", mins);
        }
        return String.format("%dh %dmin", hours, mins);
    }

    static String formatDurationClock(double millis) {
        // Same rounding; under an hour "%dmin", otherwise hours:minutes with two minute digits,
        // e.g. 90 min → "1:30" and 65 min → "1:05".
        int minutes = (int) Math.round(millis / 60000.0);
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (hours == 0) {
            return String.format("%dmin", mins);
        }
        return String.format("%d:%02d", hours, mins);
    }

    static ContentCompare compareStreamToFile(InputStream in,  File file, ImportProgress progress) {
        // The comparison runs in 32 KiB chunks; result.buffer keeps the last chunk read from the
        // stream, so importEntry can write it later without reading the stream again.
        ContentCompare result = new ContentCompare();
        int sz = 32 * 1024;
        result.buffer=new byte[sz];
        try (FileInputStream f = new FileInputStream(file)) {
            byte[] fileBuf = new byte[sz];
            do {
                // A cancel returns the result with identical still false.
                if (progress!=null){ if (progress.cancelled){return result;}}
                result.lastRead = readFully(in, result.buffer);
                if (result.lastRead > 0) {
                    if (progress!=null){progress.bytesDone+=result.lastRead;}
                    // The file is read in the same chunk size, so when the stream's final chunk is
                    // short but the file has more, the counts differ and the compare stops at
                    // once.
                    int fileLast = readFully(f, fileBuf);
                    if (result.lastRead != fileLast) {
                        logDebug("Length Difference");
                        return result;
                    }
                    for (int i = 0; i < result.lastRead; i++) {
                        if (result.buffer[i] != fileBuf[i]) {
                            logDebug("Difference after " + (result.matchedBytes + i) + " bytes");
                            return result;
                        }
                    }
                    // matchedBytes grows only by whole equal chunks, so after a mismatch it is the
                    // start of the differing chunk, not of the differing byte. Example: a first
                    // difference at byte 40,000 leaves matchedBytes = 32,768 with buffer holding
                    // the second chunk and lastRead = 32,768.
                    result.matchedBytes += result.lastRead;
                    // A short chunk means the stream ended; a stream ending exactly on a chunk
                    // boundary is ended instead by the next readFully returning −1, which the loop
                    // condition catches.
                    if (result.lastRead < sz) {
                        break;
                    }
                }
            } while (result.lastRead >= 0);
        } catch (Exception e) {
            return result;
        }
        // Identical only when the whole stream matched and the file has no further bytes, e.g. a
        // longer file against a stream ending on a chunk boundary fails here; lastRead is then set
        // to 0 so importEntry writes no buffered data.
        if (file.length() == result.matchedBytes) {
            result.identical = true;
            return result;
        }
        logDebug("Abnormal length difference");
        result.lastRead=0;
        return result;

    }

    /** Copy a stream into folder/name. If such a file exists with the same content nothing is written and
     * "|" + path is returned, otherwise the path written, or null on failure or cancel. */
     static String importEntry(InputStream  in,  final String name,   final String folder,     ImportProgress progress){
        // Only the last path segment of name is used, so "a/b/c.gpx" is written directly into
        // folder as "c.gpx"; "", "." and ".." are refused.
        final String fileName = plainFileName(name);
        if (fileName == null) {
            logDebug("Import file : unusable name " + name);
            return null;
        }
        File existingFile = new File(folder, fileName);

        String safeName = existingFile.getPath();
         OutputStream out;
        boolean copied = true;
        // The comparison consumes part of in, so a file that differs is rebuilt in three parts:
        // the equal leading chunks copied from the existing file, then the buffered chunk that
        // differed, then the rest of in.
        if (existingFile.exists()) {
            logDebug("Import file already present, checking if different:  " + name + " to " + safeName);
            ContentCompare result = compareStreamToFile(in, existingFile, progress);
            if (progress != null) {
                if (progress.cancelled) {
                    return null;
                }
            }
            if (result.identical) {
                logDebug("Is exactly the same content");
                return "|" + safeName;
            } else {
                logDebug("Is different");
                // With isFile false a numbered name such as "c_1.gpx" is chosen, leaving the
                // existing file intact.
                safeName = nextAvailableName(safeName, false);
                out = Saf.openOutputStream(safeName);
                if (out == null) {
                    return null;
                }
                logDebug("Copying " + result.matchedBytes + " bytes from existing file");
                if (progress != null) {
                    // bytesDone restarts so progress counts the rebuilt file from its first byte.
                    progress.bytesDone=0;
                }
                copied = copyExistingPrefix(existingFile, out, result.matchedBytes, progress);
                // lastRead is −1 or 0 when nothing is buffered (stream ended on a chunk boundary,
                // or the length check failed), and then only the prefix and the rest of the stream
                // are written.
                if (result.lastRead > 0) {
                    if (progress == null || !progress.cancelled) {
                        ByteArrayInputStream memStream = new ByteArrayInputStream(result.buffer, 0, result.lastRead);
                        copied = copied && copyStreamAll(memStream, out, progress);
                    }
                }
            }
        }else{
            // No existing file: the output is opened directly, and a null stream ends the import
            // with null.
            out= Saf.openOutputStream(safeName);
            if (out==null){return null;}
        }
        logDebug("Import file : copying "+ name + " to "+safeName);
        if (progress==null || !progress.cancelled){
         copied = copied && copyStreamAll(in,out,progress);
         }
        // The output is closed on every path that opened it, before any delete; the input stream
        // stays open for the caller.
        closeQuietly(out);
        // A failed or cancelled import removes the partly written file and reports null.
        if (!copied || progress!=null && progress.cancelled){
            new File(safeName).delete(); return null;}
        return safeName;
    }


    /** The last path segment of a name, or null if it does not name a file. */
    private static String plainFileName(String name) {
        // A null name gives null.
        if (name == null) return null;
        String base = new File(name).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
        return base;
    }

    /** Copy the first matchedBytes of the given existing file to out before writing any replacement data, when it
     * was decided that the file on input wasn't identical
     *
     * @param existing
     * @param out
     * @param matchedBytes
     * @param cancelBox
     * @return false if the copy failed
     */
    static boolean copyExistingPrefix(File existing, OutputStream out, long matchedBytes, ImportProgress cancelBox) {
        // A mismatch in the first chunk leaves nothing to copy; true lets the caller carry on.
        if (matchedBytes == 0) return true;
        logDebug("Import file : copying equal part of existing" + existing.getAbsolutePath());
        try (FileInputStream fis = new FileInputStream(existing)) {
            // Copies exactly matchedBytes unless the file is shorter or the import is cancelled,
            // adding them to bytesDone.
            return copyStreamLimited(fis, out, cancelBox, matchedBytes);
        } catch (Exception e) {e.printStackTrace(); return false;}
    }

    /** Extract every entry of a zip file into targetFolder, keeping the folders named in the zip. */
    static void unzipImport(Context context, Uri uri, ImportProgress progress, String targetFolder) {
        ContentResolver cr = context.getContentResolver();
        // Without a caller's progress a new one is made so counters and the cancel flag can be
        // used without null checks.
        if (progress == null) {
            progress = new ImportProgress();
        }
        try (InputStream in = cr.openInputStream(uri);
             BufferedInputStream bis = new BufferedInputStream(in);
             ZipInputStream zis = new ZipInputStream(bis)) {
            // Cancel is checked before each entry; an entry being copied stops through
            // importEntry's own checks.
            while (!progress.cancelled) {
                ZipEntry entry = zis.getNextEntry();
                if (entry == null) {
                    break;
                }
                logDebug("Unzip " + entry.getName() + " Size " + entry.getSize());
                // Folder entries are skipped; folders are made from each file entry's parent path
                // instead.
                if (entry.isDirectory()) {
                    continue;
                }
                // The entry's time is set on the written file at the end, so extracted files keep
                // the archive's modification times.
                long time = entry.getTime();
                progress.entrySize = entry.getSize();
                String name = entry.getName();
                // Names starting with "/" or "..", or containing "/../", are counted as errors and
                // not written.
                if (name.startsWith("/") || name.startsWith("..") || name.contains("/../")) {
                    progress.errorCount++;
                    continue;
                }
                // Parent folders from the entry name are made under targetFolder, e.g.
                // "tiles/z10/a.png" is written to targetFolder/tiles/z10/a.png.
                File entryFile = new File(name);
                String baseName = entryFile.getName();
                String parent = entryFile.getParent();
                File folder = new File(targetFolder);
                if (parent != null && parent.length() > 0) {
                    folder = new File(targetFolder, parent);
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        progress.errorCount++;
                        continue;
                    }
                }
                progress.extractingName = baseName;
                progress.bytesDone = 0;
                // zis itself is passed as the input; ZipInputStream reports end of stream at the
                // end of the current entry, so importEntry reads only this entry. A result
                // starting with "|" marks an identical file that was skipped.
                String copiedName = importEntry(zis, baseName, folder.getAbsolutePath(), progress);
                if (copiedName == null) {
                    progress.errorCount++;
                    continue;
                }
                if (copiedName.startsWith("|")) {
                    progress.skippedCount++;
                    continue;
                }
                progress.copiedCount++;
                progress.resultPaths.add(copiedName);
                new File(copiedName).setLastModified(time);
            }
        } catch (Exception e) {
            // A stream error ends the whole archive with one extra error; entries already written
            // stay in place.
            logDebug("Import zip stream exception " + e.getMessage());
            progress.errorCount++;
        }
    }

    /** Copy a file to a path that may need the storage access framework. */
    static boolean copyFile(String source, String target) {
        // A null output stream falls through to the log and toast; a false result from
        // copyStreamAll is returned directly, without this toast.
        try (InputStream fis = new FileInputStream(source)) {
            try (OutputStream fos = Saf.openOutputStream(target)) {
                if (fos != null) {
                    return copyStreamAll(fis, fos, null);
                }
            }
        } catch (Exception ex) {
            logDebug("Exception copying stream " + ex.getMessage());
        }
        logDebug("Failed to open output stream");
        toastOnMain("Failed to copy file " + source);
        return false;
    }

    /**
     * Called with the set of written paths when a batch finishes.
     */
    interface ImportCallback{
         void onFilesImported(Set<String> files);}



    /**
     * Copy up to maxBytes from in to out, do not close. Stops early at end of stream or on cancel.
     * @return false if an exception occurred
     */
    static boolean copyStreamLimited(InputStream in, OutputStream out, ImportProgress cancelBox, long maxBytes){
        try {
            // The 0x80000-byte buffer is 512 KiB. Each pass reads the smaller of that and what
            // remains of maxBytes, e.g. a limit of 600,000 reads 524,288 bytes and then 75,712.
            int sz=0x80000;       // copy buffer size
            byte[] buffer = new byte[sz];
            int bytesRead;
            // The loop ends when maxBytes have been copied, on cancel (checked before each read)
            // or when readUpTo returns −1 at end of stream, and all three return true; callers
            // check the cancel flag separately, as importEntry does.
            for (long toread = maxBytes; toread > 0 && (cancelBox == null || !cancelBox.cancelled); toread -= bytesRead) {
                bytesRead= readUpTo(in, buffer, toread < sz ? (int)  toread:sz);
                if (bytesRead<0){return true;}
                if (bytesRead>0) {out.write(buffer, 0, bytesRead);
                    if (cancelBox!=null){cancelBox.bytesDone+=bytesRead;}}
            }
            return true;
        } catch (Exception e) {
            logDebug("Exception copying stream " + e.getMessage());
            toastOnMain("Failed to copy stream");
            return false;
        }
    }

    static String nullToEmptyTrim(String str){ return ((str==null) ? "" :str).trim(); }

    static boolean hasAMapFolder(){
            // True only when an AMap folder exists at the external storage root.
            final File sdcard=Environment.getExternalStorageDirectory();
            if (sdcard !=null) {
                final File test = new File(sdcard, "AMap");
                return test.isDirectory();
            }else {
                return false;
            }
        }

    public static File getAppDataDir(){
            return appDataDir;
        }

    public static File getAMapFolder(){
        return amapFolder;
    }

    public static File getBaseDir(){
        // useLegacyAMapFolder selects the AMap folder at the storage root, otherwise the
        // app-specific external files folder.
        if (AMapApplication.useLegacyAMapFolder){ return getAMapFolder(); }
        else {return getAppDataDir();}
    }

    public static String lowerExtension(String path){
        // Lowercased with the default locale; "" when getExtension finds no extension.
        return MapFileUtils.getExtension(path).toLowerCase();
    }

    static void initStorageDirs(Context ctx){
        // getExternalFilesDir returns null when storage is unavailable; the path is then built as
        // Android/data/<package>/files under the storage root, with a fixed storage path when even
        // that is null. Nothing is created here.
        File externalFiles = ctx.getExternalFilesDir(null);
        if ( externalFiles==null) {
            File sd = Environment.getExternalStorageDirectory();
            if (sd == null) {
                sd = new File("/storage/emulated/0");
            }
            externalFiles = new File(sd, "Android/data/" + ctx.getPackageName() + "/files");
        }
        appDataDir = externalFiles;
        File sd = Environment.getExternalStorageDirectory();
        if (sd == null) {
            sd = new File("/storage/emulated/0");
        }
        // The legacy AMap path is set whether or not the folder exists; hasAMapFolder and
        // listStorageRoots check for it.
        amapFolder = new File(sd, "AMap");
    }

    // Tests whether a file can be written into the folder, directly or through the storage access framework
    public static boolean canWriteFolder(String folder , boolean usingSaf) {
            // A null or empty folder is reported as not writable.
            if (folder == null || folder.equals("")) {return false;}
            final File  f = new File(folder, "AMap_test_3124.356");
            // A leftover test file is removed first; if it cannot be removed the folder counts as
            // not writable, since the one-byte length check would not prove a new write.
            if (f.exists()) {
                if (usingSaf){ Saf.deletePath(f.getAbsolutePath());}else{ f.delete();}
                if (f.exists()) {
                    return false;
                }
            }
            boolean res=false;
            // Writes one byte, through the storage access framework or plain file IO per usingSaf,
            // and requires the file to exist with length exactly 1.
            try (OutputStream fos = usingSaf ? Saf.openOutputStream(f.getAbsolutePath()) : new FileOutputStream(f, false)) {
                if (fos==null){
                    return false;}          //some kind of error opening it

                fos.write(2);
                fos.close();
                res = f.exists() && f.length() == 1;
            } catch (Exception e) {
                // not writable
            }
            // The test file is always removed; if it remains, false is returned even when the
            // write worked.
            if (usingSaf){  Saf.deletePath(f.getAbsolutePath());}else {  f.delete();}
            if (f.exists()) {
                return false;
            }
            return res;
    }

    static void startCopyDialog(Activity act, List<Uri> uris, String targetFolder, boolean move, ImportCallback importCallback) {
        if (uris.size() < 1){
            return;
        }

        // A move with an empty target folder is treated as a delete.
        final boolean deleting = move && targetFolder.length() == 0;
        final ImportProgress progress = new ImportProgress();
        progress.totalFiles = uris.size();
        final Handler uiHandler = new Handler(act.getMainLooper());
        final AlertDialog.Builder dlg = new AlertDialog.Builder(act);

        // Cancel only sets the volatile flag; the worker notices it before reads and between
        // files.
        dlg.setNegativeButton("Cancel", (d, w) -> cancelImport(progress, d, w));
        final String verb = deleting ? "Deleting" : (move ? "Moving" : "Copying");

         final int height=dpToPixels(act, 80);
        final TextView titleView= new TextView(act);
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        titleView.setMaxHeight(height);       titleView.setMinHeight(height);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTextColor(Color.BLACK);       final int pad=dpToPixels(act,5);titleView.setPadding(pad,pad,pad,pad);
        titleView.setText(verb);

        dlg.setTitle(verb);
        dlg.setView(titleView);

        // Back key and outside touches cannot close the dialog, so the Cancel button is the only
        // way to stop the batch from it.
        final AlertDialog dialog = dlg.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The batch runs through CopyService with a DialogTask holding the same values runCopyTask
        // takes.
        CopyService.runInService(
                act,
                new DialogTask(act , uris,progress, deleting , move , targetFolder , uiHandler, dialog, importCallback),
                "AMap " + verb,
                true
        );

        // Re-posts itself every 200 ms on the main looper to redraw the text from progress, which
        // the worker updates; finishCopy stops it by removing all callbacks from uiHandler.
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                    updateProgressText(titleView, progress, verb);
                    uiHandler.postDelayed(this, 200);
            }
        };
        uiHandler.postDelayed(ticker, 200);   //fire every 200 ms
    }

    public static String getExtension(String fileName){
        // Only a dot in the last path part counts, and it is included: "a/track.gpx" → ".gpx",
        // "maps.d/file" → "", "file" → "".
        if (fileName ==null ){return "";}
        int idx=fileName.lastIndexOf(".");
        if (idx<0 || idx<fileName.lastIndexOf("/")){return "";}
        return fileName.substring(idx);
    }

    public static void runCopyTask(
            Activity act, List<Uri> uris, ImportProgress progress,
            boolean delete, boolean move, String targetFolder,
            Handler uiHandler, AlertDialog dialog, ImportCallback importCallback) {
        // Runs the whole batch on the calling thread and returns when it ends; finishCopy is then
        // posted to the UI thread.
        runCopyInBackground(act, uris, progress, delete, move, targetFolder, uiHandler, dialog, importCallback);
    }

    private static void runCopyInBackground(
            Activity act, List<Uri> uris, ImportProgress progress,
            boolean delete, boolean move, String targetFolder,
             Handler uiHandler, AlertDialog dialog, ImportCallback importCallback) {


        // A partial wake lock keeps the CPU running during long copies with the screen off; it has
        // a one-hour timeout and is not reference counted, so the single release in finally frees
        // it.
        final PowerManager.WakeLock wakeLock = ((PowerManager) act.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AMap::FileImportWakelock");
        try {
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60 * 60 * 1000L);
            for (Uri uri : uris) {
                if (progress.cancelled){break;}
                // Per-file progress fields are reset, and fileIndex counts from 1 for the "File n
                // of total" line.
                progress.extracting=false;
                progress.bytesDone=0;
                progress.fileBytes=0;
                ++progress.fileIndex;
                final String srcUriString = uri.toString();
                final String srcName = getDisplayName(srcUriString);        //name has extension
                progress.currentName= srcName;

                String scheme = uri.getScheme();
                boolean isContentScheme= ContentResolver.SCHEME_CONTENT.equals(  scheme);
                String srcPath = null;

               // Only file URIs have a path that can be deleted or renamed directly; content URIs
               // always go to the copy below.
               if ("file".equals(scheme)) {
                    srcPath = uri.getPath();
                    if (srcPath==null){continue;}

                    progress.fileBytes = (new File(srcPath)).length();
                    // Delete mode never copies: each file URI is deleted through Saf and counted
                    // as copied or as an error.
                    if (delete) {
                        if (Saf.deletePath(srcPath)) {
                           ++progress.copiedCount;
                        } else {
                            ++progress.errorCount;
                        }
                        continue;
                    } else if (move && plainFileName(srcName) != null) {

                        // A file: move first tries a rename. If the rename fails, or another file
                        // of that name is there (a rename would replace it), it falls through to a
                        // copy.
                        File src = new File(srcPath);
                        File target = new File(targetFolder, plainFileName(srcName));

                        progress.renaming = true;
                        // The rename is tried only when the target name is free or resolves to the
                        // source itself, compared as canonical files.
                        boolean ok = (!target.exists() || target.getCanonicalFile().equals(src.getCanonicalFile())) && src.renameTo(target);
                        if (ok) {
                            ++progress.copiedCount;
                            progress.resultPaths.add(target.getAbsolutePath());
                            progress.renaming = false;
                            continue;
                        }
                        progress.renaming = false;
                    }
                }

                // Zip extraction applies only to content URIs; a .zip given as a file URI is
                // copied as one file.
                String extension=lowerExtension( srcName);
                final ContentResolver cr = act.getContentResolver();
                logDebug("Copying file "+srcUriString);
                // Open input stream from either file or content URI
                if (      (".zip").equals(extension)  && isContentScheme) {
                    progress.extracting = true;
                    unzipImport(act, uri, progress, targetFolder);
                } else {
                    // For file streams the channel size gives the total shown in progress; content
                    // streams leave fileBytes at 0, so no total is shown.
                    try (InputStream fis = isContentScheme ? cr.openInputStream(uri) : new FileInputStream(uri.getPath())) {
                        progress.bytesDone = 0;
                        progress.currentName =srcName;
                        if (fis instanceof FileInputStream) {
                            progress.fileBytes = ((FileInputStream) fis).getChannel().size();
                        }
                        // Writing straight to targetFolder as a document URI happens only when it
                        // is a content URI and there is exactly one source; otherwise targetFolder
                        // is a folder path for importEntry.
                        if (!targetFolder.startsWith("content:") || uris.size() != 1) {
                            String copiedName=importEntry(fis, srcName, targetFolder, progress);
                            if (copiedName==null){
                                ++progress.errorCount;
                                continue;
                            } else {
                                if (copiedName.startsWith("|")) { ++progress.skippedCount; } else{
                                    ++progress.copiedCount;
                                    progress.resultPaths.add(copiedName);
                                }
                            }
                        } else {
                            try (OutputStream outs = cr.openOutputStream(Uri.parse(targetFolder))) {
                                // A null stream or a failed copy counts one error and moves on to
                                // the next URI.
                                if (outs == null || !copyStreamAll(fis, outs, progress)) {
                                    ++progress.errorCount;
                                    continue;
                                }
                                ++progress.copiedCount;
                            }
                        }
                    } catch (Exception copyEx) {
                        logDebug("Could not open stream or copy error "+copyEx.getMessage());
                        ++progress.errorCount;
                        continue;
                    }
                }
                // After a move only file-URI sources are deleted, and only when the copy above
                // succeeded, since error paths continue before reaching here; zip sources are
                // content URIs, so srcPath is null for them.
                if (srcPath != null && move) {
                    new File(srcPath).delete();
                }

           }
        } catch (Exception ignored) {
            // an unexpected error ends the batch; the result is still reported
        } finally {
            // isHeld is checked because the one-hour timeout may already have released the lock.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        logDebug("Done copy");
        // The result is always delivered on the UI thread, including after cancel or an unexpected
        // error.
        act.runOnUiThread(() -> finishCopy(uiHandler, dialog, move, targetFolder, act, progress, importCallback));
    }

    private static void cancelImport( ImportProgress progress, DialogInterface d, int w){progress.cancelled=true;}




    private static void finishCopy(Handler uiHandler, AlertDialog dialog,
                                   boolean move, String targetFolder, Activity act, ImportProgress progress,
                                   ImportCallback importCallback) {
        // Removing every callback and message on uiHandler stops the 200 ms progress ticker.
        uiHandler.removeCallbacksAndMessages(null);
        dialog.dismiss();
        final String resultVerb;
        if (move) {
            // An empty target with move is the delete case.
            resultVerb = targetFolder.length() == 0 ? " deleted" : " moved";
        } else {
            resultVerb = " copied";
        }
        // A clean run shows no summary; the callback receives the written paths in sorted order.
        showImportResult(act, progress, resultVerb);
        if (importCallback!=null){
            importCallback.onFilesImported(progress.resultPaths);
        }
    }

    private static void showImportResult(Activity act, ImportProgress progress, String actionWord) {
        // A summary is shown only when something was skipped or failed: a count line, then a line
        // for skipped identical files and a line for errors when those are non-zero, plus a note
        // when cancelled.
        if (progress.errorCount != 0 || progress.skippedCount != 0) {
            final AlertDialog.Builder result = new AlertDialog.Builder(act);
            StringBuilder stb = new StringBuilder();
            stb.append( progress.copiedCount ).append(" File" ).append( progress.copiedCount == 1 ? " " :"s "  ).append( actionWord );
            if (progress.skippedCount!=0){
                stb.append( "\n").append(progress.skippedCount).append(" skipped").append(" : identical file already present");
            }
            if (progress.errorCount!=0){
                stb.append( "\n").append(progress.errorCount).append(" error").append((progress.errorCount==1)?"":"s");
            }
            if (progress.cancelled) {stb.append("\n*** Cancelled before completion ***"); }
            result.setMessage(stb.toString());
            result.setNeutralButton("OK", null);
            result.show();
        }
    }

    static String sanitizeFileName(String fileStr){
        // Each of > < | / \ ? * : ; , + becomes "_", then one leading "-" and then one leading "."
        // are removed: "-.a/b" → "-.a_b" → ".a_b" → "a_b".
        return  fileStr .replaceAll("[><|/\\\\?*:;,+]", "_") .replaceAll("^-", "") .replaceAll("^\\.", "");
    }

    static String formatSize(long size) {
        final String result;
        // Integer division truncates: 20,000 bytes → "19kB", 15,000,000 → "14MB"; switching units
        // at 10 kB and 10 MB keeps kB and MB values at two digits or more.
        if (size >= 10 * 1024 * 1024) {
            result = (size / (1024 * 1024)) + "MB";
        } else if (size >= 10 * 1024) {
            result = (size / 1024) + "kB";
        } else {
            result = size + "B";
        }
        return result;
    }

    public static void putPointExtras(TrackPoint p,Intent intent){
        // Keys match readPointExtras; name and description are added only when non-null so the
        // reader can leave them unset.
        intent.putExtra("latitude",p.latitude);
        intent.putExtra("longitude", p.longitude);
        intent.putExtra("elevation",p.altitude);
        intent.putExtra("accuracy", p.accuracy);
        intent.putExtra("new_segment", p.newSegment);
        intent.putExtra("time", p.time);
        String name =p.name; String descr=p.description;
        if (name!=null){intent.putExtra("name", name);}
        if (descr!=null){intent.putExtra("description", descr);}
    }

    public static TrackPoint readPointExtras(Intent intent){
        // Missing extras read as 0 or false, so an intent without them yields a point at 0°, 0°.
        TrackPoint p=new TrackPoint(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude",0));
        p.altitude= intent.getDoubleExtra("elevation", 0);
        p.time= intent.getLongExtra("time",0);
        p.accuracy= intent.getDoubleExtra("accuracy", 0);
        p.newSegment= intent.getBooleanExtra("new_segment",false);
        if (intent.hasExtra("name")){p.name= intent.getStringExtra("name");}
        if (intent.hasExtra("description")){p.description= intent.getStringExtra("description"); }
        return p;
    }



    // SUBCLASSES & INTERFACES
    static class ImportProgress {
        /**
         * Shared by the copy worker, which writes it, and the UI ticker and finishCopy, which read
         * it; fileBytes is the current source's size when known, else 0.
         */
        long fileBytes;
        long bytesDone;
        /**
         * Taken from ZipEntry.getSize, which is −1 when the archive does not record it, so no
         * total is shown then.
         */
        long entrySize;
        int totalFiles = 0;
        int fileIndex = 0;
        int copiedCount = 0;
        int spareCount = 0;
        int skippedCount = 0;
        int errorCount = 0;
        String currentName = "";
        /**
         * Volatile because the Cancel button sets it on the UI thread while the worker reads it.
         */
        volatile boolean cancelled = false;
        boolean extracting = false;
        String extractingName = "";
        /**
         * A TreeSet, so the callback gets written paths sorted with duplicates merged.
         */
        Set<String> resultPaths = new TreeSet<>();
        /**
         * True while a rename is attempted, so the progress text can mention it.
         */
        boolean renaming = false;
    }

    static class ContentCompare{
        /**
         * matchedBytes is the length of the equal leading chunks, buffer the last chunk read from
         * the stream, lastRead its valid byte count (−1 at end of stream, 0 after an unexpected
         * length), and identical is true only when stream and file are equal.
         */
        long   matchedBytes;
        byte[]  buffer;
        int lastRead;
        boolean  identical;
    }

   public static List listStorageRoots(Context ctx,boolean onlyLegacyRoots ){
        // Each entry is {absolute path, label, alias, display path}; the two plain storage roots
        // have no display path. initStorageDirs runs first to refresh appDataDir and amapFolder.
        initStorageDirs(ctx);
        List<String[]> roots=new ArrayList<>();
        if (getAMapFolder().isDirectory()){   // see if the AMap folder in sdcard root exists
            roots.add(new String[]{getAMapFolder().getAbsolutePath(), "AMap Legacy Base", "atlf",getExternalStorageName()+"/Amap"  });
        }
        String internalStorage=Environment.getExternalStorageDirectory().getAbsolutePath();
        String internalAmap    = getAppDataDir().getAbsolutePath();
        // Pattern.quote keeps characters in the storage path from acting as regex syntax, so its
        // prefix is replaced literally by "Internal Storage" or "SD Card".
        String displayAmap = internalAmap.replaceAll("^" + Pattern.quote(internalStorage), getExternalStorageName());
        roots.add(new String[]{internalAmap,  "AMap Folder", "af", displayAmap.startsWith(internalStorage)? displayAmap.substring(internalStorage.length()): displayAmap});
        roots.add(new String[]{internalStorage ,getExternalStorageName(), "i" });
        int len=roots.size();
        // len marks where any SD card entries begin, so onlyLegacyRoots can cut them off.
        String secondaryStorage= getSecondaryStorage(ctx);
        if (secondaryStorage!=null){
            // The card's app folder is split at "/Android/": "<card>/Android/data/<package>/files"
            // gives the root "<card>" and the display "SD Card/Android/data/<package>/files".
            String[] parts=secondaryStorage.split("/Android/");
            String sdCard=parts[0];
            roots.add(new String[]{secondaryStorage , "SD Card AMap Folder", "asd", parts.length > 1 ? "SD Card/Android/" + parts[1]  : ""});
            roots.add(new String[]{sdCard , "SD Card", "rsd" });
        }
       storageRoots=roots;
       // The legacy list is the first entries up to and including internal storage, leaving out
       // both SD card entries. subList returns a view of roots, which is also stored in storageRoots.
       List result = onlyLegacyRoots ? roots.subList(0,len ) : roots;
       rootsReady=true;

        return result;
    }

    static String getSecondaryStorage(Context ctx){
        // Index 0 of getExternalFilesDirs is primary storage and index 1 the first secondary
        // volume; entries are null for volumes that are not mounted, so null is returned then, as
        // when there is no second volume.
        File[] externalFiles = ctx.getExternalFilesDirs(null);
        if (externalFiles !=null  &&   externalFiles.length >=2){
            File sdCard = externalFiles[1];
            if (sdCard!=null){
                return sdCard.getAbsolutePath();
            }
        }
        return null;
    }
    static String getSecondaryMapsDir( Context ctx){
        String base= getSecondaryStorage(ctx);
        if (base==null){return null;}
        File s=new File(base, mapsFolderName);
     // Creates the Maps folder on the card when it is missing.
     if (!s.isDirectory()){ s.mkdirs();}
     return s.getPath();
    }

    /**
     * null until listStorageRoots runs.
     */
    private static List<String[]> storageRoots;

    static void updateProgressText(TextView titleView, ImportProgress progress, final String verb) {
        updateProgressView(titleView, progress, verb);
     }

    private static void updateProgressView(TextView titleView, ImportProgress p, String verb) {
        // Byte counts appear only above 1,000,000 bytes; extraction shows the entry total and
        // plain copies the file total, each only when known.
        String text = verb + " " + p.currentName
                +"\nFile " + p.fileIndex + " of " + p.totalFiles;
        if (p.extracting) {
            text += "\nExtracting " + p.extractingName;
            if (p.bytesDone > 1_000_000) {
                text += "\nDone " + formatSize(p.bytesDone);
                if (p.entrySize > 0) text += " of " + formatSize(p.entrySize);
            }
        } else {
            if (p.bytesDone > 1_000_000) {
                text += "\nDone " + formatSize(p.bytesDone);
                if (p.fileBytes > 0) text += " of " + formatSize(p.fileBytes);
            }
            if (p.renaming){
                text+="Renaming file";
            }

        }

        titleView.setText(text);
    }
    static void closeQuietly(Closeable c){
            // null is allowed and close errors are ignored.
            try { if (c!=null){ c.close();  }} catch (Exception ignored) { }
    }
    static void closeZip(ZipFile zip){
            try{if (zip!=null){zip.close();  }}catch (Exception ignored) {  }
    }
    static void toastOnMain(String message) {
         Context appctx = AMapApplication.getContext();
        if (appctx == null) {logDebug("getappcontext null ");
            return;
        }
        // Toasts are shown from the main looper, so calls from worker threads such as the copy
        // batch are posted there.
        final boolean isMainThread =Looper.getMainLooper().getThread() == Thread.currentThread();
        if (isMainThread) {
            Toast.makeText(appctx, message, Toast.LENGTH_LONG).show();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appctx, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    static IconSpinnerAdapter styleSpinner(Spinner spinner, int textSize) {
        // A dropdownScale of 1.0 makes dropdown text the same size as the closed spinner's.
        return styleSpinner(spinner, textSize, 1.0F);
    }

    /** Replace a spinner's adapter with one showing the same items as plain text with a dropdown arrow. */
    static IconSpinnerAdapter styleSpinner(Spinner spinner, int textSize, float dropdownScale) {
        // Items are read once as strings via toString, so later changes to the old adapter are not
        // picked up; textSize is used in pixels by the new adapter.
        spinner.setBackground(null);
        int count = spinner.getAdapter().getCount();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        IconSpinnerAdapter adapter = new IconSpinnerAdapter(spinner.getContext(), items, textSize, dropdownScale);
        spinner.setAdapter(adapter);
        return adapter;
    }

    static class  IconSpinnerAdapter extends BaseAdapter {
        Context context; List items; Drawable drawable;    float dropdownScale;   float density;  final float textSize;
        IconSpinnerAdapter(Context context, List items,float textSize,float dropdownScale) {
            this.context = context;
            this.items = items;
            // mutate keeps state changes to this drawable from reaching others loaded from the
            // same resource. Its height becomes 10 dp with width keeping the intrinsic ratio, e.g.
            // an intrinsic 24×48 drawable ends up half as wide as it is high.
            drawable=context.getResources().getDrawable(R.drawable.f).mutate();
            density =context.getResources().getDisplayMetrics().density;
            this.dropdownScale= dropdownScale;
            this.textSize= textSize;
            final int desiredHeightPx= scaled(10);
            drawable.setBounds(0,0,drawable.getIntrinsicWidth() * desiredHeightPx / drawable.getIntrinsicHeight(),desiredHeightPx);
        }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) { return view(position, convertView, parent,false); }
        @Override public View getDropDownView(int position, View convertView, ViewGroup parent){ return view(position, convertView, parent,true); }
        private View view(int position, View convertView, ViewGroup parent,boolean dropdown) {
            TextView t;
            boolean forSpinner=(parent instanceof Spinner);
            // A recycled view is reused only when it is a TextView; otherwise a new one with black
            // text is built.
            if (!(convertView instanceof TextView)){
                t=new TextView(context);
                ViewGroup.LayoutParams tlp= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                t.setLayoutParams(tlp);
                t.setTextColor(Color.BLACK);
            }else {
                t=(TextView) convertView;
            }
            t.setText((CharSequence) items.get(position));
            final int size= scaled(2);

            // The closed spinner shows the drawable at the right with 2 dp left and 4 dp other
            // padding at textSize pixels; dropdown rows drop the drawable, get 10 dp padding and
            // text scaled by dropdownScale. Each branch sets every property it changes because
            // views are recycled between the two uses.
            if (!dropdown){
                int v=scaled(4);
                t.setCompoundDrawables(null, null, drawable,null);
                t.setPadding( size, v, v, v);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }else{
                int v=scaled(10);
                t.setCompoundDrawables(null, null, null, null);
                t.setPadding( v, v, v, v);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize* dropdownScale);
            }
            return t;
        }
        /**
         * Converts dp to whole pixels with the context's density.
         */
        int scaled (int toScale){  return Math.round(toScale*density);}
    }

    static class ListDialogBuilder  extends AlertDialog.Builder{
         /**
          * labels, itemValues and itemActions are parallel lists, so the position AlertDialog
          * reports indexes all three.
          */
         private List<CharSequence> labels   = new ArrayList<>();
         private List<Integer> itemValues = new ArrayList<>();
         private List<Runnable> itemActions=new ArrayList<>();
        /**
         * checkedItem and textScale are applied as each item is added, so setCheckedItem and
         * setTextScale must be called before the add calls they should affect.
         */
        private int                  checkedItem = -1;
         private  Activity  activity;
         private ItemClickListener clickListener;
         private RelativeSizeSpan  sizeSpan;   private double  textScale=1.0;
         /**
          * −1 means no anchor; anchorTo stores a non-negative offset.
          */
         private int          anchorY     = -1;
        private int            spare       = 0;

        ListDialogBuilder(Activity act) {
            super(act);
            this.activity = act;
        }

        private  void               addItem(CharSequence text, int value, Runnable action) {
            CharSequence label = text;
            if (textScale!=1){
                    // Scaling applies from the first line break on, so only the second and later
                    // lines change size; a label without a break, or starting with one, stays
                    // unscaled.
                    int newline= text.toString().indexOf("\n");
                    if (newline>0){ SpannableString sp= new SpannableString(text); sp.setSpan(sizeSpan, newline , sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); label=  sp; }
            }
            // The item whose value equals checkedItem gets " ✔" appended to its label.
            if (value == checkedItem) label = new SpannableStringBuilder(label).append(" \u2714");
            labels.add(label);
            itemValues.add(value);
            itemActions.add(action);
        }

        void                        addValueItem(CharSequence text, int value) { addItem(text, value, null); }
        void                      addActionItem(CharSequence text, Runnable action) { addItem(text, -1576, action); }
         void                        onItemChosen(DialogInterface dialog, int which) {
             // An item's action takes priority; only items without one report their value, and
             // with no listener the choice does nothing further.
             Runnable action=itemActions.get(which);
             if (action!=null){ action.run(); return; }
             int v = itemValues.get(which);
             if (clickListener != null) clickListener.onItemSelected(v); }
         void   setItemClickListener(ItemClickListener l){clickListener=l;}

        void setTextScale(double scale) {
            // Items added afterwards share this new RelativeSizeSpan.
            textScale=scale; sizeSpan= new RelativeSizeSpan((float) scale);
        }
        void setCheckedItem(int value) {
            checkedItem = value;
        }

        void setTitleWithSubtitle(String title, String subtitle) {
            // createTitleView supplies a bold 20 dp title and a 15 dp subtitle.
            setCustomTitle(createTitleView(activity, title, subtitle));
        }
        /**
         * Place the dialog just below 'anchor', measured from the nearest enclosing FrameLayout.
         * Call before show().
         */
        void anchorTo(View anchor) {
            // The anchor's y is measured from the nearest FrameLayout ancestor, or from the root
            // view when there is none, and its height is added so the dialog's top meets the
            // anchor's bottom. Example: anchor at 300 px, frame at 75 px, height 48 px gives
            // anchorY = 273.
            int[] anchorLoc = new int[2];
            anchor.getLocationInWindow(anchorLoc);
            int[] rootLoc = new int[2];
            anchor.getRootView().getLocationInWindow(rootLoc);
            ViewParent contentFrame = anchor.getParent();
            while (contentFrame != null) { if (contentFrame instanceof FrameLayout) { break; } contentFrame = contentFrame.getParent(); }
            if (contentFrame != null) {
                ((FrameLayout) contentFrame).getLocationInWindow(rootLoc);
            }
            int anchorYInContent=anchorLoc[1]-rootLoc[1];
            anchorY = anchorYInContent + anchor.getHeight();
        }
        @Override public AlertDialog show() {
            // Items are attached only here, so items added after show are not in the shown dialog.
            setItems(labels.toArray(new CharSequence[labels.size()]), this::onItemChosen);
            AlertDialog dialog = create();
            // With an anchor the window gets top-right gravity and y = anchorY; without one the
            // dialog keeps its default placement.
            if (anchorY >= 0 ) {
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.y = anchorY;
            }
            dialog.show();
            return dialog;
        }

        interface ItemClickListener {
            /**
             * Receives the value given to addValueItem for the chosen item.
             */
            void onItemSelected(int value);
        }
    }
}
