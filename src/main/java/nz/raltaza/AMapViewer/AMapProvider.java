/*
 * Content provider that maps a URI's path straight back to a file path. getUriForFile puts the
 * absolute path into a content URI, and openFile, query and getType read the same path out again.
 * Files open read-only whatever mode is asked for, query answers the standard openable name and
 * size columns, and every write throws.
 */
package nz.raltaza.AMapViewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's files to other apps as content URIs (content://authority/absolute/path),
 * read-only, to those the sending intent grants access. Registered under
 * nz.raltaza.AMapViewer.fileprovider.
 */
public class AMapProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .path(file.getAbsolutePath()).build();
    }

    /**
     * Inverse of getUriForFile: the URI path is taken as the file's absolute path.
     */
    private static File fileFor(Uri uri) {
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; every call works from the URI alone.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        // With no projection given, both the display name and the size are returned.
        if (projection == null)
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        // Always exactly one row; requested columns other than name and size stay null.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // File.length gives 0 for a file that does not exist, so a missing file still gets a
            // row.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i]))
                row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The extension is taken from the file URI, e.g. track.GPX gives GPX, which is lower-cased
        // before the lookup.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fileFor(uri)).toString());
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        // MimeTypeMap may have no entry for gpx, so it gets its own type here; any other unknown
        // extension falls back to a generic binary type.
        if (type == null && "gpx".equalsIgnoreCase(ext))
            type = "application/gpx+xml";
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
