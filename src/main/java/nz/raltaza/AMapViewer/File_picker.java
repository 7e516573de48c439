/*
 * Lets the user browse the file system to pick one or more files or a folder, or to manage files
 * by copying, moving, deleting, renaming, zipping, sharing and importing them. onCreate turns
 * intent extras into mode flags, builds the shortcut list, then either opens a start folder or
 * shows the shortcut (roots) view. navigateTo lists a folder on a single-thread executor; the
 * result returns to the UI thread, is filtered by the search text, shown at once, and then sorted
 * in the background before FileAdapter renders the sorted array. Most methods share currentFiles,
 * allFiles, selectedPaths and the mode flags, and updateButtons must run after any of these
 * change. Results go back to the caller through setResult and finish.
 */
package nz.raltaza.AMapViewer;

import app.R;

import org.mapsforge.core.model.LatLong;

import org.mapsforge.core.util.LatLongUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class File_picker extends Activity
{

    /**
     * Debounces the search box. Each edit cancels pending callbacks and schedules applySearch for
     * 500 ms later, so the filter runs only after the user pauses typing.
     */
    class SearchWatcher implements TextWatcher {
        private final long delayMs = 500;

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

        @Override
        public void afterTextChanged(final Editable s) {
            // Clears every pending message on the shared handler, not only earlier searches, so
            // anything else posted there that has not yet run is dropped as well.
            handler.removeCallbacksAndMessages(null);

            handler.postDelayed(() -> runSearch(), delayMs);
        }

        private void runSearch() {
            applySearch();
        }
    }
    /**
     * Static flag that is true between onStart and onStop. The zip progress poller checks it
     * before writing to its TextView.
     */
    static boolean started;
    /**
     * Handles only request code 9, which ensureWritePermission sends. When the single permission
     * is granted, it opens the folder that ensureWritePermission stored in pendingPermissionFile
     * before asking. A denial or any other code does nothing beyond logging.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        MapFileUtils.logDebug("Permission grant result " + requestCode + " length "
                + results.length);
        if (results.length >= 1) MapFileUtils.logDebug("result " + results[0]);
        if (9 == requestCode)
        {
            if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
                final File parentFile = pendingPermissionFile;
                currentFolder = parentFile;
                navigateTo(parentFile, false);
            }
        }
    }

    /**
     * Reference to this activity, used as the Context inside lambdas and inner classes.
     */
    final Activity activity = this;
    EditText searchBox;

    /**
     * Active name filter, trimmed by applySearch. An empty string means no filter. It is also
     * stored in savedSearches so the next picker opened with the same key starts with it.
     */
    String searchText = "";

    /**
     * Null while the roots view is shown. showNewFolderDialog, selectFolder and applySearch check
     * for null before using it.
     */
    File currentFolder;



    boolean gpxMode = false;
    /**
     * The array FileAdapter renders. List click positions index into it, so it is replaced only on
     * the UI thread, followed by notifyDataSetChanged.
     */
    File[] currentFiles;

    /**
     * Static, so it outlives this activity instance within the process. Keys come from the
     * "save_search" intent extra and values are the last search text.
     */
    static Map savedSearches = new TreeMap();

    String savedSearchKey;

    /**
     * True while the list shows shortcuts instead of a folder. setFileList then ignores late
     * listing or sort results, and selectItem treats rows as shortcuts.
     */
    boolean showingRoots;

    FileAdapter adapter;
    LatLong origin;
    /**
     * Number of typical-folder shortcuts at the front of the shortcuts list. Entries from this
     * index onward are storage roots and "/", and they are the only entries shortcutLabel
     * searches.
     */
    int shortcutCount;

    List<Shortcut> shortcuts = new ArrayList<>();


    ListView fileList;
    ProgressBar progressBar;

    /**
     * Folder recorded by ensureWritePermission so that onRequestPermissionsResult can open it once
     * permission is granted.
     */
    File pendingPermissionFile;
    /**
     * "|"-separated list of extensions from the intent, such as ".map|.hgt". An empty string shows
     * every file name in blue instead of greying out non-matching files.
     */
    String extensions;
    String title;
    TextView statusText;
    TextView pathLabel;
    boolean folderMode;

    boolean noSdCard;

    boolean pasteMode;
    boolean hasGpxFiles;
    View searchPanel;



    View searchButton;
    boolean moveMode;

    boolean selectMode;

    boolean manageOnly;

    boolean pickMode;
    TextView shareButton;
    View clearSearchButton;
    String[] extensionList;

    View copyButton;
    View deleteButton;
    TextView pasteButton;
    View cancelButton;
    View cutButton;
    View closeButton;
    String kindLabel = "";
    /**
     * Read by the comparator in sortFiles and by FileAdapter to choose what the detail line shows.
     * It is saved and restored through the instance state bundle.
     */
    int sortMode = SORT_BY_NAME;
    /**
     * SORT_NAME_ASC and SORT_BY_NAME share the value 2, so both mean ascending name order, and the
     * sort menu's checked item matches either one.
     */
    private static final int SORT_NAME_ASC = 2;

    private static final int SORT_NAME_DESC = 3;

    private static final int SORT_DATE_ASC = 4;
    private static final int SORT_DATE_DESC = 5;

    private static final int SORT_TRACK_DATE_ASC = 6;

    private static final int SORT_TRACK_DATE_DESC = 7;

    private static final int SORT_CLOSE_FIRST = 8;

    private static final int SORT_CLOSE_LAST = 9;
    private static final int SORT_BY_NAME = 2;

    /**
     * Per-file GPX summaries keyed by file name only, not full path. navigateTo clears it on each
     * navigation so entries from one folder never apply to another. Sort jobs fill it on the
     * executor thread while the adapter reads it on the UI thread.
     */
    Map fileInfoCache = new ConcurrentHashMap();

    /**
     * Absolute paths from the "highlight_file" extra. FileAdapter draws these rows in red with the
     * highlight icon.
     */
    Set highlightNames = new HashSet();
    /**
     * Paths written by the last copy, import or paste. FileAdapter shows these names in bold.
     */
    Set recentFiles = new HashSet();

    /**
     * Absolute path strings of the selected items. navigateTo clears it only when the folder
     * actually changes.
     */
    Set selectedPaths = new HashSet();

    /**
     * Snapshot of selectedPaths taken on copy or cut, so changing the selection afterwards does
     * not change what gets pasted.
     */
    List clipboard = new ArrayList();
    /**
     * A single worker thread, so listings and sorts run one at a time in submission order. The
     * result of the last job submitted is the one shown last.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    LinearLayout breadcrumbLayout;
    View optionsButton;
    View chooseFolderButton;
    View rootsButton;
    View newFolderButton;
    Handler handler;
    HorizontalScrollView breadcrumbScroll;
    /**
     * List index of the last single select or deselect, or -1 for none. A long press extends a
     * range from the anchor of the same kind. setFileList resets both anchors because indices
     * change when the list is replaced.
     */
    int selectAnchor = -1;
    int deselectAnchor = -1;
    /**
     * Unfiltered listing of currentFolder, or the shortcut files in the roots view. applySearch
     * filters from this array, so removing search text restores files without listing the folder
     * again.
     */
    File[] allFiles;

    /**
     * Renames only when exactly one item is selected. The count is the value captured when the
     * options menu was built.
     */
    private void renameSelected(int n)
    {
        if (n == 1) renameFile((String) selectedPaths.iterator().next());
    }

    private void selectAll()
    {
        // Adds only files. Folders are never added by Select All.
        for (File f : currentFiles) if (!f.isDirectory()) selectedPaths.add(f.getPath());
        selectMode = true;
        updateButtons();
        adapter.notifyDataSetChanged();
    }

    private void selectNone()
    {
        // Removes only entries currently shown, so selections hidden by the search filter stay
        // selected.
        for (File f : currentFiles) selectedPaths.remove(f.getPath());
        selectMode = true;
        updateButtons();
        adapter.notifyDataSetChanged();
    }

    private void displayTracks()
    {
        // Returns every selected path to the caller and finishes. The options menu offers this
        // only for 1 to 10 selected files in GPX mode.
        returnSelectedPaths((String[]) selectedPaths.toArray(new String[0]));
    }

    private void showHelp()
    {
        Intent helpIntent = new Intent(activity, HelpWindow.class);
        helpIntent.putExtra("first_page", "FileBrowser.html");
        startActivity(helpIntent);
    }

    private void setSortMode(int sort)
    {
        sortMode = sort;
        refreshFileList();
    }

    /**
     * Runs on the UI thread after a background sort and hides the progress bar that
     * sortInBackground showed.
     */
    private void showLoadedFiles(File[] files, boolean keepSelection)
    {
        setFileList(files, keepSelection);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on the executor thread. The array is sorted there, then handed to the UI thread for
     * display.
     */
    private void sortAndShowFiles(File[] files, boolean keepSelection)
    {
        sortFiles(files);
        runOnUiThread(() -> showLoadedFiles(files, keepSelection));
    }

    private void confirmUseFolder(DialogInterface dlg, int which)
    {
        returnFolderResult();
    }

    private void openBreadcrumb(File crumbFolder, View v)
    {
        // keepSelection true reaches onFilesListed, where it only changes how a failed listing is
        // handled. The selection is cleared here as well, even when the crumb is the current
        // folder.
        navigateTo(crumbFolder, true);
        selectedPaths.clear();
    }

    private void scrollBreadcrumbEnd()
    {
        breadcrumbScroll.scrollTo(breadcrumbScroll.getWidth(), 0);
    }

    private void renameWithSuffix(File file, String base, String suffix)
    {
        renameTo(file, base + suffix);
    }

    private void renameFileOnly(File file, String name)
    {
        renameTo(file, name);
    }

    /**
     * Callback from the copy dialog. It leaves paste mode, marks the new paths as recent so they
     * show in bold, and relists the current folder.
     */
    private void onCopyDone(List files, Set pendingPaths)
    {
        MapFileUtils.logDebug("Done copy " + files.size() + " file" + pluralSuffix(files.size()));
        pasteMode = false;
        recentFiles = pendingPaths;
        selectedPaths.clear();
        refreshCurrentFolder();
    }

    private void onDeleteDone(Set pendingPaths)
    {
        selectedPaths.clear();
        recentFiles.clear();
        refreshCurrentFolder();
    }

    /**
     * Index 0 is the "Delete" item. Deletion goes through the same copy dialog helper that
     * copyFiles uses, with an empty target path and the flag that copyFiles passes as isMove set
     * to true.
     */
    private void deleteConfirmed(Set files, DialogInterface dlg, int which)
    {
        if (which == 0)
        {
            List uriList = new ArrayList();
            for (String p : (Set<String>) files)
                uriList.add(Uri.fromFile(new File(p)));
            MapFileUtils.startCopyDialog(activity, uriList, "", true, pendingPaths -> onDeleteDone(pendingPaths));
        }
    }

    private void onPasteDone(Set pendingPaths)
    {
        recentFiles = pendingPaths;
        refreshCurrentFolder();
    }

    /**
     * Runs on the UI thread once the summary is built. It shows the confirmation dialog, then
     * dismisses the wait dialog.
     */
    private void onImportPrepared(List uris, AMap.FileSummary s, AlertDialog alert)
    {
        showImportConfirm(uris, s);
        alert.dismiss();
    }

    /**
     * Runs on the plain thread started by importFiles, because building FileSummary from the URIs
     * happens off the UI thread. The result is posted back to the UI thread.
     */
    private void prepareImport(List uris, AlertDialog alert)
    {
        final AMap.FileSummary s = new AMap.FileSummary(uris, activity);
        activity.runOnUiThread(() -> onImportPrepared(uris, s, alert));
    }

    private void onImportDone(Set pendingPaths)
    {
        recentFiles = pendingPaths;
        refreshCurrentFolder();
    }

    private void importConfirmed(List uris, DialogInterface dlg, int which)
    {
        // Copies, never moves, the chosen URIs into currentFolder. The callback marks the new
        // files as recent.
        MapFileUtils.startCopyDialog(activity, uris, currentFolder.getAbsolutePath(), false, pendingPaths -> onImportDone(pendingPaths));
    }

    private void createFolder(EditText box, DialogInterface dlg, int w)
    {
        // The name is sanitized first. If nothing remains, the dialog closes without creating
        // anything.
        final String name = MapFileUtils.sanitizeFileName(box.getText().toString());
        if (name.length() == 0) return;
        File dir = new File(currentFolder, name);
        // Creation goes through Saf.createFolder. On success the picker clears the selection and
        // opens the new folder.
        if (Saf.createFolder(dir.getAbsolutePath()))
        {
            selectedPaths.clear();
            navigateTo(dir, false);
        }
        else MapFileUtils.toastOnMain("Unable to make folder");
        hideKeyboard(box);
    }

    private void cancelCreateFolder(EditText box, DialogInterface dlg, int w)
    {
        hideKeyboard(box);
    }

    private void onSortButtonClick(View v)
    {
        showSortMenu();
    }

    private void showSearchBar(View v)
    {
        searchPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Always returns true, so a long press never also fires the click handler. In select or pick
     * mode it is a range select. Otherwise a long press on a file enters select mode with only
     * that file selected, while folders, paste mode and folder mode ignore it.
     */
    private boolean onItemLongPress(AdapterView<?> l, View v, int p, long id)
    {
        if (pasteMode) return true;
        if (selectMode || pickMode)
        {
            selectItem(p, true);
            return true;
        }
        hideKeyboard(null);
        File sel = currentFiles[p];
        if (sel.isDirectory()) return true;
        if (pickMode || pasteMode || folderMode) return true;
        selectedPaths.clear();
        selectedPaths.add(sel.getAbsolutePath());
        selectMode = true;
        updateButtons();
        adapter.notifyDataSetChanged();
        return true;
    }

    private void onItemPress(AdapterView<?> l, View v, int pos, long id)
    {
        selectItem(pos, false);
    }

    private void onRootsClick(View v)
    {
        showRoots();
    }

    private void onNewFolderClick(View v)
    {
        showNewFolderDialog();
    }

    private void onChooseFolderClick(View v)
    {
        selectFolder();
    }

    private void fetchUris(String[] uris)
    {
        importUris(uris);
    }

    private void onOptionsClick(View v)
    {
        showOptionsMenu();
    }

    /**
     * Copy keeps the originals: moveMode false makes the paste button read "Paste here" and
     * pasteClipboard copy rather than move.
     */
    private void onCopyClick(View v)
    {
        clipboard = new ArrayList(selectedPaths);
        pasteMode = true;
        moveMode = false;
        updateButtons();
    }

    /**
     * Cut works like copy but sets moveMode, so the paste button reads "Move here" and the files
     * are moved.
     */
    private void onCutClick(View v)
    {
        clipboard = new ArrayList(selectedPaths);
        pasteMode = true;
        moveMode = true;
        updateButtons();
    }

    private void onDeleteClick(View v)
    {
        confirmDelete(selectedPaths);
    }

    private void onShareClick(View v)
    {
        showShareMenu();
    }

    private void onPasteClick(View v)
    {
        pasteClipboard();
    }

    /**
     * The first press leaves paste mode and keeps the selection. A press outside paste mode leaves
     * select mode and drops the selection.
     */
    private void onCancelClick(View v)
    {
        if (pasteMode) pasteMode = false;
        else
        {
            selectMode = false;
            selectedPaths.clear();
            adapter.notifyDataSetChanged();
        }
        updateButtons();
    }

    private void onCloseClick(View v)
    {
        finish();
    }

    /**
     * Runs on the UI thread after listFilesInBackground. A null allFiles means the folder could
     * not be listed, so it becomes an empty array to keep later filtering working. When
     * keepSelection is set, ensureWritePermission may also ask for storage permission and later
     * reopen the folder.
     */
    private void onFilesListed(boolean keepSelection, File folder)
    {
        progressBar.setVisibility(View.GONE);
        if (allFiles == null)
        {
            allFiles = new File[0];
            MapFileUtils.getPrefs(activity);
            if (keepSelection)
            {
                if (ensureWritePermission(folder))
                {
                    MapFileUtils.toastOnMain("Permission Denied");
                }
            }
            else
            {
                MapFileUtils.toastOnMain("Permission Denied");
            }
        }
        // filterAndShow returns the filtered listing unsorted for immediate display and queues the
        // sorted version, which replaces it when the sort finishes.
        showFiles(filterAndShow(allFiles));
    }

    /**
     * Runs on the executor thread. It writes allFiles, and through listFolderFiles also
     * hasGpxFiles, before the UI thread reads them in onFilesListed.
     */
    private void listFilesInBackground(File folder, boolean keepSelection)
    {
        allFiles = listFolderFiles(folder);
        runOnUiThread(() -> onFilesListed(keepSelection, folder));
    }

    private void scrollListToTop()
    {
        fileList.setSelection(0);
    }

    /**
     * Handles the rename dialog. An empty or unchanged name does nothing. When the old name had an
     * extension and the new one does not end with the same extension, the user chooses between
     * appending the old extension and keeping the name as typed. For example, renaming a.gpx to b
     * opens that choice.
     */
    private void applyRename(EditText box, File target, String ext, DialogInterface dlg, int which)
    {
        String newName = box.getText().toString().trim();
        hideKeyboard(box);
        if (newName.equals("")) return;
        newName = MapFileUtils.sanitizeFileName(newName);
        if (newName.equals(target.getName())) return;
        String newExt = MapFileUtils.getExtension(newName);
        if (ext.equals("") || newExt.equals(ext)) renameFileOnly(target, newName);
        else showExtensionClarify(target, ext, newName);
    }

    private void onRenameDismissed(DialogInterface dlg)
    {
        MapFileUtils.logDebug("Cancelled ");
        hideKeyboard(null);
    }

    private void zipChosenFiles()
    {
        zipFiles(false);
    }

    private void zipChosenFilesFew()
    {
        zipFiles(false);
    }

    private void zipChosenFilesMany()
    {
        zipFiles(false);
    }

    /**
     * Sets the flag that writeZipFile checks after each entry. The zip stops after the current
     * file and its partial output is deleted.
     */
    private static void cancelZip(MapFileUtils.ImportProgress progress, DialogInterface d, int w)
    {
        progress.cancelled = true;
    }

    private void onZipReady(File zip)
    {
        shareZipFile(zip);
    }

    /**
     * Runs as the job given to CopyService.runInService. After writing, it stops the progress
     * poller and dismisses the dialog. It shares the zip only when the job succeeded without
     * cancellation, shows a toast only on a real failure, and stays silent on cancellation.
     */
    private void onZipFinished(File zip, List paths, MapFileUtils.ImportProgress progress, Handler handler, AlertDialog alert)
    {
        boolean success = writeZipFile(zip, paths, progress);
        handler.removeCallbacksAndMessages(null);
        alert.dismiss();
        if (!progress.cancelled && success)
        {
            runOnUiThread(() -> onZipReady(zip));
        }
        if (!success && !progress.cancelled) MapFileUtils.toastOnMain("Error zipping files");
    }

    /**
     * Entering select mode also leaves paste mode, so the paste button hides and the selection
     * buttons show.
     */
    private void enterSelectMode()
    {
        selectMode = true;
        pasteMode = false;
        updateButtons();
    }

    private void zipWholeFolder()
    {
        zipFiles(true);
    }

    /**
     * Fills shortcuts for the roots view. One group of typical folders is added per file kind
     * requested by extensions (maps, elevation, tracks) or all three when manageOnly is set,
     * followed by storage roots and the filesystem root. The first entry of each group carries the
     * section header.
     */
    void buildShortcuts()
    {
        final List roots = MapFileUtils.listStorageRoots(activity, noSdCard);

        // Becomes false on API 23+ when write permission is missing, all three data folders lie in
        // app-specific storage, and the legacy base folder does not exist. Legacy folder shortcuts
        // and roots outside app storage are then left out.
        boolean legacyAccessible = true;
        if (Build.VERSION.SDK_INT >= 23 )
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // Without permission the legacy folders are left out when all data already lives in app storage
                if(isOnExternalStorage(MapFileUtils.getMapsDefaultDir())
                        && isOnExternalStorage(MapFileUtils.getTracksFolderPath())
                        && isOnExternalStorage(MapFileUtils.getStrmDir())
                        && !MapFileUtils.getAMapFolder().isDirectory()
                )
                {
                    legacyAccessible = false;
                }
            }
        }

        // This block only logs which storage conditions hold.
        if (legacyAccessible && Build.VERSION.SDK_INT >= 23)
        {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                logDebug("Has write permission");
            }
            if (!isOnExternalStorage(MapFileUtils.getMapsDefaultDir())) logDebug("Maps folder legacy");
            if (!isOnExternalStorage(MapFileUtils.getTracksFolderPath())) logDebug("Tracks folder legacy");
            if (!isOnExternalStorage(MapFileUtils.getStrmDir())) logDebug("Elevation folder legacy");
            if (MapFileUtils.getAMapFolder().isDirectory()) logDebug("legacy base exists");
        }

        if (extensions.contains(".map") || manageOnly)
        {
            final String current = MapFileUtils.getMapsDefaultDir();
            String s = new File(MapFileUtils.getAMapFolder(), MapFileUtils.mapsFolderName).getAbsolutePath();
            // The legacy folder is listed if it is reachable and exists, or whenever it is the
            // configured current folder.
            boolean showLegacy = (legacyAccessible && new File(s).isDirectory()) || s.equals(current);
            if (showLegacy)
            {
                addShortcut(s, "Legacy maps folder", "", current, 0xffd0ffd0);
            }
            String standard = new File(MapFileUtils.getAppDataDir(), MapFileUtils.mapsFolderName).getAbsolutePath();
            addShortcut(standard, showLegacy ? "New standard maps folder"
                    : "Standard maps folder", "", current, 0xffd0ffd0);

            String sdCard = MapFileUtils.getSecondaryMapsDir(activity);
            if (sdCard!=null)
            {
                addShortcut(sdCard, "Standard SD Card maps folder", "", current, 0xffd0ffd0);
            }

            // The current folder is added only when it differs from every folder already listed,
            // so the same path never appears twice. addShortcut marks the matching entry as
            // current.
            if (!current.equals(s) && !current.equals(standard) && !current.equals(sdCard)) {
                addShortcut(current, "Current maps folder", "", current, 0xffd0ffd0);
            }
            // With manageOnly all three blocks run, so the last one wins and the header says
            // "tracks".
            kindLabel = "maps";
        }
        if (extensions.contains(".hgt") || manageOnly)
        {
            final String current = MapFileUtils.getStrmDir();
            String s = new File(MapFileUtils.getAMapFolder(), MapFileUtils.elevationFolderName).getAbsolutePath();
            boolean showLegacy = (legacyAccessible && new File(s).isDirectory()) || s.equals(current);
            if (showLegacy)
            {
                addShortcut(s, "Legacy elevation files folder", "", current, 0xffd0ffd0);
            }
            String standard = new File(MapFileUtils.getAppDataDir(), MapFileUtils.elevationFolderName).getAbsolutePath();
            addShortcut(standard, showLegacy ? "New standard elevation files folder"
                    : "Standard elevation files folder", "", current, 0xffd0ffd0);
            if (!current.equals(s) && !current.equals(standard))
            {
                addShortcut(current, "Current elevation files folder", "", current, 0xffd0ffd0);
            }
            kindLabel = "elevation files";
        }
        if (extensions.contains(".gpx") || manageOnly)
        {
            final String current = MapFileUtils.getTracksFolderPath();
            String s = new File(MapFileUtils.getAMapFolder(), MapFileUtils.tracksFolderName).getAbsolutePath();
            boolean showLegacy = (legacyAccessible && new File(s).isDirectory()) || s.equals(current);
            if (showLegacy)
            {
                addShortcut(s, "Legacy tracks folder", "", current, 0xffd0ffd0);
            }
            String standard = new File(MapFileUtils.getAppDataDir(), MapFileUtils.tracksFolderName).getAbsolutePath();
            addShortcut(standard, showLegacy ? "New standard tracks folder"
                    : "Standard tracks folder", "", current, 0xffd0ffd0);
            if (!current.equals(s) && !current.equals(standard))
            {
                addShortcut(current, "Current tracks folder", "", current, 0xffd0ffd0);
            }
            kindLabel = "tracks";
        }
        if (shortcuts.size() > 0)
        {
            shortcuts.get(0).header = "Typical and current "
                    + kindLabel + " folders";
        }
        // Everything added after this point is a storage base. shortcutLabel and the breadcrumb
        // walk rely on that boundary.
        shortcutCount = shortcuts.size();

        for (final String[] root : (List<String[]>) roots)
        {
            if (!legacyAccessible && !isOnExternalStorage(root[0])) continue;
            // Each root array holds a path at index 0 and a label at index 1, plus an optional
            // label prefix at index 3. Otherwise the label itself is used as the prefix. A
            // non-empty prefix leaves isCurrent false.
            addShortcut(root[0], root[1], root.length > 3 ? root[3] : root[1], null, 0xffffffff);
        }

        String filesystem = "/";

        // listFiles returns null or an empty array when "/" cannot be read.
        File[] rootFiles = new File("/").listFiles();
        if (rootFiles != null && rootFiles.length > 0)
        {
            // Only offer the filesystem root when it can be listed
            addShortcut(filesystem, "File System Root (" + filesystem + ")", "", null, 0xffffffff);
        }

        // Puts the header on the first storage base. If neither roots nor "/" were added, no
        // header is set.
        if (shortcuts.size() > shortcutCount)
        {
            shortcuts.get(shortcutCount).header = "Storage Base(s)";
        }
    }

    /**
     * Keeps the drawable's aspect ratio for a given height. For example, an intrinsic size of
     * 40×20 at a target height of 30 gives 30 × 40 / 20 = 60.
     */
    int scaledWidth(Drawable d, int targetHeight)
    {
        return targetHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
    }

    void hideKeyboard(View v)
    {
        // Falls back to statusText, which is only needed to obtain a window token.
        if (v == null) v = statusText;
        if (v != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        else
        {
            MapFileUtils.logDebug("Hide keyboard : View is null");
        }
    }

    /**
     * Shows a non-cancelable wait dialog while a plain background thread examines the shared URIs.
     * prepareImport dismisses the dialog once the confirmation is ready.
     */
    void importFiles(final List sharedUris)
    {
        MapFileUtils.logDebug("Import file list");
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(this);
        progressBuilder.setMessage( "Please wait, fetching/examining files");
        progressBuilder.setCancelable( false);
        AlertDialog progressAlert = progressBuilder.create();
        progressAlert.show();
        new Thread(() -> prepareImport(sharedUris, progressAlert)).start();
    }

    void showImportConfirm(final List uris, AMap.FileSummary s)
    {
        AlertDialog.Builder ab =  new AlertDialog.Builder(this);
        // The title uses the file count from the summary, for example "Import 3 Files to this
        // folder?".
        ab.setTitle("Import " + s.totalCount + " File" + pluralSuffix(s.totalCount)
                + " to this folder?");
        ab.setMessage( s.summary);
        ab.setPositiveButton("OK", (dlg, which) -> importConfirmed(uris, dlg, which));
        ab.setNegativeButton("Cancel",null);
        ab.show();
    }

    /**
     * Opens the system content chooser for any type, allowing several files and hiding this app.
     * Request code 123 is matched in onActivityResult, which turns the result into an import.
     */
    void pickFilesToImport()
    {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.putExtra("android.content.extra.SHOW_ADVANCED", true);
        i.putExtra("android.content.extra.FANCY", true);
        i.putExtra("android.content.extra.SHOW_FILESIZE", true);
        i.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);
        MapFileUtils.logDebug("Calling create chooser");
        startActivityForResult(Intent.createChooser(i, "Choose files"), 123);
    }

    /**
     * True when the path lies within any of this app's external files directories, as decided by
     * AMap.isPathWithin. Entries that getExternalFilesDirs returns as null, such as unavailable
     * volumes, are skipped.
     */
    boolean isOnExternalStorage(String path)
    {
        for (File f : getExternalFilesDirs(null))
        {
            if (f != null && AMap.isPathWithin(f.getAbsolutePath(), path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Main tap handler. In the roots view, a shortcut path that is not yet a directory is created
     * first, and nothing happens if that fails. Tapping a folder opens it with name sort and the
     * current search text. A file toggles in select or pick mode, is ignored in folder mode, and
     * otherwise is returned to the caller at once.
     */
    void selectItem(int index, boolean rangeSelect)
    {
        hideKeyboard(null);
        File target = currentFiles[index];
        if (showingRoots && !target.isDirectory())
        {
            if (!target.mkdirs()) return;
        }
        if (target.isDirectory())
        {
            // A range press landing on a folder is ignored instead of opening it.
            if (rangeSelect) return;
            if (showingRoots) showingRoots = false;
            sortMode = SORT_BY_NAME;
            searchText = searchBox.getText().toString();
            selectedPaths.clear();
            navigateTo(target, true);
            return;
        }
        if (folderMode) return;
        String selectedPath = target.getAbsolutePath();
        if (selectMode || pickMode)
        {
            if (selectedPaths.contains(selectedPath))
            {
                // Long-pressing a selected item removes everything between it and the last
                // deselect anchor, inclusive. For example, with deselectAnchor 3 and index 6, rows
                // 3 to 6 are removed.
                if (rangeSelect && deselectAnchor >= 0)
                {
                    int start = Math.min(index, deselectAnchor);
                    int end = Math.max(index, deselectAnchor);
                    for (int i = start; i <= end; i++)
                    {
                        String p = currentFiles[i].getAbsolutePath();
                        selectedPaths.remove(p);
                    }
                }
                else
                {
                    selectedPaths.remove(selectedPath);
                }
                // Each toggle resets the other kind's anchor, so a range always extends from the
                // most recent action of the same kind.
                deselectAnchor = index;
                selectAnchor = -1;
            }
            else
            {
                // Long-pressing an unselected item adds every row between it and the last select
                // anchor. For example, after selecting row 2, a long press on row 5 adds rows 2 to
                // 5, including any folders in that span, and row 5 becomes the new anchor.
                if (rangeSelect && selectAnchor >= 0)
                {
                    int start = Math.min(index, selectAnchor);
                    int end = Math.max(index, selectAnchor);
                    for (int i = start; i <= end; i++)
                    {
                        String p = currentFiles[i].getAbsolutePath();
                        selectedPaths.add(p);
                    }
                }
                else
                {
                    selectedPaths.add(selectedPath);
                }
                selectAnchor = index;
                deselectAnchor = -1;
            }
            updateButtons();
            adapter.notifyDataSetChanged();
        }
        else
        {
            // Outside select and pick modes, a plain tap returns the single file and finishes the
            // activity.
            returnSelectedPaths(new String[]{selectedPath});
        }
    }

    void logDebug(String msg)
    {
        Log.d("AMaplog", msg);
    }

    /**
     * Requires an open folder, because the new folder is created inside currentFolder.
     */
    void showNewFolderDialog()
    {
        if (currentFolder == null)
        {
            MapFileUtils.toastOnMain("Navigate to a parent folder first");
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Folder name");
        final EditText folderEdit = createTextField("");
        b.setView(folderEdit);
        b.setPositiveButton("OK",(dlg, which) -> createFolder(folderEdit, dlg, which));
        b.setNegativeButton("Cancel",(dlg, which) -> cancelCreateFolder(folderEdit, dlg, which));
        b.show();
    }

    /**
     * Opens the first selected file, the only one when this menu item is offered, through a
     * content URI from AMapProvider with read permission granted. On API 24+ this app's Landing
     * activity is left out of the chooser. If no app can open it, a toast appears.
     */
    void openWithOtherApp()
    {
        Uri fileUri = AMapProvider.getUriForFile(this, "nz.raltaza.AMapViewer.fileprovider",
                new File(
                        (String) selectedPaths.iterator().next()));
        MapFileUtils.logDebug("View URI : " + fileUri);
        Intent view = new Intent();
        view.setAction(Intent.ACTION_VIEW);
        view.setData(fileUri);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MapFileUtils.logDebug("intent " + MapFileUtils.dumpIntent(view));
        Intent chooser = Intent.createChooser(view, "View with");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{new ComponentName(getPackageName(), Landing.class.getName())});
        }
        try
        {
            startActivity(chooser);
        }
        catch (Exception e)
        {
            MapFileUtils.toastOnMain( "No app found");
        }
    }

    /**
     * Returns the paths to the caller. The first one is also set as the intent data, parsed from a
     * plain path with no scheme. The full list goes in the "files" extra.
     */
    void returnSelectedPaths(String[] paths)
    {
        Intent result = new Intent();
        if (paths.length > 0)
        {
            result.setData(Uri.parse(paths[0]));
        }
        result.putExtra("files", paths);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Opens a folder and lists it in the background. The selection and recent marks are dropped
     * only when the folder changes, so relisting the same folder after a rename or copy keeps
     * them.
     */
    void navigateTo(File folder, boolean keepSelection)
    {
        if (!folder.equals(currentFolder))
        {
            selectedPaths.clear();
            recentFiles.clear();
        }
        currentFolder = folder;
        String p = folder.getAbsolutePath();
        String label = "";
        hasGpxFiles = false;
        showingRoots = false;
        // The path label comes from the first shortcut whose path equals the folder or contains
        // it. For example, a shortcut "/storage/x" with prefix "Internal" turns folder
        // "/storage/x/Download" into "Internal/Download". An empty prefix gives an empty label.
        for (int i = 0; i < shortcuts.size(); i++)
        {
            String sp = shortcuts.get(i).path;
            if (p.equals(sp))
            {
                label = shortcuts.get(i).relativePath;
                break;
            }
            else if (p.startsWith(sp + "/"))
            {
                String prefix = shortcuts.get(i).relativePath;
                String rest = p.substring(sp.length() + 1);
                if (prefix.length() > 0)
                {
                    label = prefix + "/" + rest;
                }
                break;
            }
        }
        updateBreadcrumbs();
        pathLabel.setText(label);
        // Cleared because cache keys are bare file names, which repeat across folders.
        fileInfoCache.clear();
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(() -> listFilesInBackground(folder, keepSelection));
    }

    void pasteClipboard()
    {
        // The move flag counts only while pasting. pasteMode itself is cleared later by
        // onCopyDone.
        copyFiles(clipboard, currentFolder, moveMode && pasteMode);
        moveMode = false;
    }

    String pluralSuffix(int n)
    {
        return n == 1 ? "" : "s";
    }

    void showFiles(File[] files)
    {
        setFileList(files, false);
    }

    /**
     * Replaces the displayed array on the UI thread. It resets both range anchors because row
     * indices change, and it scrolls to the top once the list has been laid out.
     */
    void setFileList(File[] files, boolean keepSelection)
    {
        // A listing or sort that ends after the roots view opened is not shown.
        if (showingRoots) return;
        currentFiles = files;
        adapter.notifyDataSetChanged();
        fileList.post(() -> scrollListToTop());
        updateButtons();
        selectAnchor = -1;
        deselectAnchor = -1;
        // The search panel stays open after a search or while filter text is set, and is never
        // shown in folder mode.
        searchPanel.setVisibility((!folderMode && (keepSelection || searchText.length() > 0)) ? View.VISIBLE : View.GONE);
        if (searchPanel.getVisibility() == View.GONE) hideKeyboard(searchPanel);
    }

    /**
     * Shows the shortcut list. currentFiles is built in the same order as shortcuts, so
     * FileAdapter can use a row position to index shortcuts directly. currentFolder becomes null,
     * which disables folder-only actions.
     */
    void showRoots()
    {
        selectedPaths.clear();
        recentFiles.clear();
        showingRoots = true;
        searchPanel.setVisibility(View.GONE);
        hideKeyboard(searchPanel);
        updateBreadcrumbs();
        SpannableStringBuilder msg = new SpannableStringBuilder();
        if (folderMode)
        {
            msg.append(
                    "Touch a folder to open it, then you can select that folder or a sub-folder\n");
        }
        else
        {
            msg.append(
                    "Touch a folder to open it\n");
        }
        pathLabel.setText(msg);
        currentFiles = new File[shortcuts.size()];
        for (int i = 0; i < shortcuts.size(); i++)
        {
            currentFiles[i] = new File(shortcuts.get(i).path);
        }
        // allFiles also points at the shortcut files, so the filter and the empty-folder check see
        // the shortcut list while this view is shown.
        allFiles = currentFiles;
        currentFolder = null;
        adapter.notifyDataSetChanged();
        fileList.setSelection(0);
        updateButtons();
    }

    void refreshCurrentFolder()
    {
        // When no folder is open, the roots view is rebuilt instead.
        if (currentFolder == null) showRoots();
        else navigateTo(currentFolder, false);
    }

    void renameFile(String p)
    {
        File target = new File(p);
        String name = target.getName();
        showRenameDialog(target, name);
    }

    /**
     * Builds a one-line rename dialog prefilled with name. renameTo reuses it to ask again,
     * prefilled with the rejected name, when the target already exists. The extension of the
     * current name is captured for applyRename to compare against.
     */
    void showRenameDialog(File target, String name)
    {
        String ext = MapFileUtils.getExtension(target.getName());
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        String title = "Rename";
        b.setCustomTitle(MapFileUtils.createTitleView(this,
                title, "\nRename " + target.getName() + " to"));
        final EditText editBox = createTextField(name);
        b.setView(editBox);
        b.setPositiveButton("Rename",(dlg, which) -> applyRename(editBox, target, ext, dlg, which));
        b.setNegativeButton("Cancel",null);
        b.setOnDismissListener(dlg -> onRenameDismissed(dlg));
        b.show();
    }

    void saveSearchText()
    {
        // Saved only when the caller gave a "save_search" key.
        if(savedSearchKey !=null)savedSearches.put(savedSearchKey, searchText);
    }

    /**
     * Asks the system document UI where to save a copy of the single selected file, with a GPX
     * MIME type for .gpx files. Request code 124 is handled in onActivityResult, which copies the
     * file to the chosen document.
     */
    void saveToSharedStorage()
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (selectedPaths.size() != 1) return;
        String selectedPath = (String) selectedPaths.iterator().next();
        saveIntent.setType("application/octet-stream");
        if (selectedPath.toLowerCase().endsWith(".gpx"))
        {
            saveIntent.setType("application/gpx+xml");
        }
        saveIntent.putExtra(Intent.EXTRA_TITLE, new File(selectedPath).getName());
        saveIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3ADownload"));
        startActivityForResult(Intent.createChooser(saveIntent, "Select Save Location"), 124);
    }

    /**
     * Runs on the executor thread. It returns null when the folder cannot be listed, including on
     * a SecurityException. It sets hasGpxFiles at the first .gpx name, which unlocks the
     * track-based entries in the sort menu; navigateTo resets the flag first.
     */
    File[] listFolderFiles(File folder)
    {
        File[] f = null;
        try
        {
            f = folder.listFiles();
            if (f != null)
            {
                for (File value : f)
                {
                    if (MapFileUtils.lowerExtension(value.getName()).equals(".gpx"))
                    {
                        hasGpxFiles = true;
                        break;
                    }
                }
            }
            else
            {
                MapFileUtils.logDebug("Scan files null return");
            }
        }
        catch (SecurityException ex)
        {
            MapFileUtils.logDebug("Scan files exception");
        }
        return f;
    }

    /**
     * Returns currentFolder as the result data, parsed from its plain absolute path, and finishes.
     */
    void returnFolderResult()
    {
        Intent result = new Intent();
        result.setData(Uri.parse(currentFolder.getAbsolutePath()));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Shares every selected file as a content URI. The same URIs go into both ClipData and
     * EXTRA_STREAM, so the read grant flag covers each of them. In pick mode the intent becomes
     * the activity result instead of opening a chooser.
     */
    void shareSelectedFiles()
    {

        ArrayList shareUris = new ArrayList();
        for (String p : (Set<String>) selectedPaths)
        {
            Uri fileUri = AMapProvider.getUriForFile(this, "nz.raltaza.AMapViewer.fileprovider",
                    new File(p));
            shareUris.add(fileUri);
        }
        if (pickMode && shareUris.size() == 0)
        {
            finish();
            return;
        }
        ClipData clipData = new ClipData("Files", new String[]{"*/*"}, new ClipData.Item((Uri) shareUris.get(0)));
        for (int i = 1; i < shareUris.size(); i++)
        {
            clipData.addItem(new ClipData.Item((Uri) shareUris.get(i)));
        }
        Intent send = new Intent();
        send.setClipData(clipData);

        send.setAction(Intent.ACTION_SEND_MULTIPLE);
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
        send.setType("*/*");
        MapFileUtils.logDebug("Type " + send.getType());
        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String title = "Files from AMap";
        // The subject is the file name when exactly one file is shared, otherwise the generic
        // title.
        if (selectedPaths.size() == 1)
        {
            String path = (String) selectedPaths.iterator().next();
            title = new File(path).getName();
        }
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        if (pickMode)
        {
            setResult(RESULT_OK, send);
            MapFileUtils.logDebug("Setting result " + send + send.getExtras());
            finish();
            return;
        }
        startShareChooser(send);
    }

    /**
     * Only acts in folder mode with a folder open. If the folder is not writable, as checked
     * through the document API when Saf says that is needed, a warning appears. "Use anyway" is
     * offered there only when the folder listing has entries.
     */
    void selectFolder()
    {
        if (!folderMode) return;
        if (currentFolder == null) return;
        boolean useSaf = Saf.needsDocumentApi(currentFolder.getAbsolutePath());
        if (currentFolder.isDirectory()
                && MapFileUtils.canWriteFolder(currentFolder.getAbsolutePath(), useSaf))
        {
            returnFolderResult();
        }
        else
        {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            String title = "Permission Problem";
            String msg = "You dont have permission to write to this directory"
                    + " so will be unable to download / create new files. Choose another directory";
            b.setTitle(title);
            b.setMessage(msg);
            b.setPositiveButton("OK", null);
            if (currentFiles.length > 0)
            {
                b.setNegativeButton("Use anyway",(dlg, which) -> confirmUseFolder(dlg, which));
            }
            b.show();
        }
    }

    /**
     * The choices depend on the selection size. One file can also be opened elsewhere or saved to
     * shared storage. From 2 to 6 files, sending them individually or as a zip is offered. Above
     * 6, for example 7, the zip option is marked as recommended.
     */
    void showShareMenu()
    {
        if (selectedPaths.size() == 0)
        {
            MapFileUtils.toastOnMain( "You must select one or more files first");
            return;
        }
        MapFileUtils.ListDialogBuilder menu = new MapFileUtils.ListDialogBuilder(this);
        String title = "Share "
                + selectedPaths.size()
                + " file"
                + ((selectedPaths.size() != 1) ? "s" : "");

        menu.setTitle(title);
        menu.setNeutralButton("Cancel", null);
        if (selectedPaths.size() == 1)
        {
            menu.addActionItem("Send as is", this::shareSelectedFiles);
            menu.addActionItem("Send as Zip file", () -> zipChosenFiles());
            menu.addActionItem("Open in another app", this::openWithOtherApp);
            menu.addActionItem("Save in Shared storage", this::saveToSharedStorage);
        }
        else if (selectedPaths.size() <= 6)
        {
            menu.addActionItem("Send individually", this::shareSelectedFiles);
            menu.addActionItem("Send Zip file", () -> zipChosenFilesFew());
        }
        else
        {
            menu.addActionItem("Send individually", this::shareSelectedFiles);
            menu.addActionItem("Send Zip file (Recommended)", () -> zipChosenFilesMany());
        }

        menu.show();
    }

    /**
     * Adds a folder's files before recursing into its subfolders, so the output lists each level's
     * files ahead of deeper ones. Unlistable folders are skipped without notice.
     */
    void collectFilePaths(File folder, List paths)
    {
        List folders = new ArrayList();
        File[] entries = folder.listFiles();
        if (entries == null) return;
        for (File f : entries)
        {
            if (f.isDirectory())
            {
                folders.add(f);
            }
            else
            {
                paths.add(f.getAbsolutePath());
            }
        }

        for (Iterator iterator = folders.iterator(); iterator.hasNext(); )
        {
            File subfolder = (File) iterator.next();
            collectFilePaths(subfolder, paths);
        }
    }

    /**
     * Zips either the selection or every file under currentFolder into the external cache
     * directory, then shares the result. The dialog shows progress that a handler on this thread
     * polls every 200 ms until onZipFinished removes its callbacks.
     */
    void zipFiles(boolean entireFolder)
    {
        List paths;
        if (entireFolder)
        {
            paths = new ArrayList();
            collectFilePaths(currentFolder, paths);
        }
        else
        {
            paths = new ArrayList(selectedPaths);
        }
        if (paths.size() == 0)
        {
            MapFileUtils.toastOnMain( "No files to zip");
            return;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getDefault());
        // The prefix depends only on the first path. For a selection that is iteration order of a
        // HashSet, so with mixed file types which one comes first is not fixed.
        String name = ((String) paths.iterator().next()).endsWith(".gpx") ? "AMap_Tracks_"
                : "AMap_";
        // The timestamp uses seconds in the default time zone, for example
        // AMap_2020-01-02_03-04-05.zip, so zips made in the same second share a name.
        name += df.format(new Date()) + ".zip";
        File zip = new File(getExternalCacheDir(), name);
        Handler progressHandler = new Handler();
        final MapFileUtils.ImportProgress progress = new MapFileUtils.ImportProgress();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Zipping selected files");
        b.setNegativeButton("Cancel", (dlg, which) -> cancelZip(progress, dlg, which));
        // The value is used as the status view's fixed height.
        int statWidth = dp(80);
        final TextView statusText = new TextView(this);
        statusText.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statWidth));
        statusText.setMaxHeight(statWidth);
        statusText.setMinHeight(statWidth);
        statusText.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, 14.f);
        statusText.setTextColor(Color.BLACK);
        int pad = dp(5);
        statusText.setPadding(pad, pad, pad, pad);
        b.setView(statusText);
        final AlertDialog alert = b.create();
        alert.show();
        CopyService.runInService(this, () -> onZipFinished(zip, paths, progress, progressHandler, alert),
                "Zipping files", false);
        progressHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                String msg = "Zipping file " + progress.fileIndex + " of "
                        + progress.totalFiles;
                msg += "\n" + progress.currentName + " done " + MapFileUtils.formatSize(progress.bytesDone)
                        + " of "
                        + MapFileUtils.formatSize(progress.fileBytes);
                if (File_picker.started) statusText.setText(msg);
                progressHandler.postDelayed(this, 200);
            }
        }, 200);
    }

    /**
     * isCurrent is computed only for entries with an empty prefix, which are the typical-folder
     * entries. Roots pass a non-empty prefix or null as current, so they stay false.
     */
    void addShortcut(String path, String label, String prefix, String current, int color)
    {
        Shortcut s = new Shortcut();
        s.path = path;
        s.label = label;
        if ("".equals(prefix)) s.isCurrent = path.equals(current);
        s.relativePath = prefix;
        s.color = color;
        shortcuts.add(s);
    }

    /**
     * Outside pick mode this offers the zip through the share chooser. In pick mode it returns it
     * as the activity result instead, using a package-prefixed action and a zip MIME type.
     */
    void shareZipFile(File zip)
    {
        Uri fileUri = AMapProvider.getUriForFile(this, "nz.raltaza.AMapViewer.fileprovider", zip);
        Intent select = new Intent();

        select.putExtra(Intent.EXTRA_STREAM, fileUri);
        select.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        select.setAction(Intent.ACTION_SEND);
        if (pickMode)
        {
            select.setAction(getPackageName() + ".ACTION_RETURN_FILE");
            select.setDataAndType(fileUri, "application/zip");
            setResult(RESULT_OK, select);
            MapFileUtils.logDebug("Setting result " + select + select.getExtras());
            finish();
            return;
        }

        select.putExtra(Intent.EXTRA_STREAM, fileUri);
        select.setType("application/zip");

        startShareChooser(select);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops pending debounced searches so none run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        started = false;
    }

    /**
     * Rebuilds the breadcrumb bar after its first child. Starting from currentFolder, it walks up
     * through parents until it reaches a folder that has a storage-base label, runs out of
     * parents, or holds 14 entries. Each crumb gets a ">" separator; the last crumb is bold and
     * not clickable.
     */
    void updateBreadcrumbs()
    {
        int end = breadcrumbLayout.getChildCount();
        if (end > 1)
        {
            breadcrumbLayout.removeViews(1, end - 1);
        }
        ArrayDeque parts = new ArrayDeque();
        File f = currentFolder;
        if (!showingRoots && f != null)
        {
            int depth = 0;
            for (;;)
            {
                parts.addFirst(f);
                // The check runs after the folder is added, so the labelled base becomes the first
                // crumb. depth is tested before incrementing, which makes the limit 14 entries.
                if (depth++ > 12 || shortcutLabel(f).length() > 0)
                {
                    break;
                }
                f = f.getParentFile();
                if (f == null) break;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
            for (File p : (ArrayDeque<File>) parts)
            {
                TextView sep = new TextView(this);
                sep.setText(">");
                sep.setLayoutParams(lp);
                breadcrumbLayout.addView(sep);
                TextView tv = new TextView(this);
                tv.setMinWidth(dp(36));
                tv.setGravity(Gravity.CENTER);
                String label = shortcutLabel(p);
                if (label.length() == 0) label = p.getName();
                Spannable s = new SpannableString(label);
                if (p == parts.getLast())
                {
                    s.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tv.setText(s);
                tv.setTextColor(Color.BLACK);
                tv.setLayoutParams(lp);
                tv.setBackground(getResources().getDrawable(R.drawable.breadcrumb_background));
                if (p != parts.getLast())
                {
                    tv.setOnClickListener(v -> openBreadcrumb(p, v));
                }
                breadcrumbLayout.addView(tv);
            }
            // Posted so the scroll happens after the new crumbs have been laid out, keeping the
            // current folder visible.
            breadcrumbScroll.post(() -> scrollBreadcrumbEnd());
        }
    }

    int dp(int px)
    {
        return MapFileUtils.dpToPixels(this, px);
    }

    /**
     * Derives every button's visibility and enabled state from the mode flags and selection size,
     * so it must run after any of them change. In manage-only mode the close button stays and
     * cancel stays hidden even while selecting.
     */
    void updateButtons()
    {
        boolean showSelMode = (selectMode && !pasteMode && !pickMode && !folderMode && !showingRoots);
        newFolderButton.setVisibility((!showingRoots && (folderMode || pasteMode)) ? View.VISIBLE : View.GONE);
        chooseFolderButton.setVisibility((folderMode && !showingRoots) ? View.VISIBLE : View.GONE);
        searchButton.setVisibility((!selectMode && !folderMode && !showingRoots) ? View.VISIBLE : View.GONE);
        sortButton.setVisibility((!selectMode && !folderMode && !showingRoots) ? View.VISIBLE : View.GONE);
        int visibility = (showSelMode && !pasteMode) ? View.VISIBLE : View.GONE;
        copyButton.setVisibility(visibility);
        cutButton.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
        shareButton.setVisibility((!showingRoots && pickMode) ? View.VISIBLE : View.GONE);
        pasteButton.setVisibility((!showingRoots && pasteMode) ? View.VISIBLE : View.GONE);
        pasteButton.setText(moveMode ? "Move here" : "Paste here");
        closeButton.setVisibility((selectMode && !manageOnly || pasteMode) ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility((selectMode && !manageOnly || pasteMode) ? View.VISIBLE : View.GONE);
        deleteButton.setEnabled(selectedPaths.size() > 0);
        shareButton.setEnabled(selectedPaths.size() > 0);
        copyButton.setEnabled(selectedPaths.size() > 0);
        cutButton.setEnabled(selectedPaths.size() > 0);
        // The status line shows the clipboard count while pasting, the selection count or a prompt
        // while selecting, and the caller's title otherwise.
        if (selectMode && pasteMode)
        {
            statusText.setText(
                    clipboard.size() + " file" + pluralSuffix(clipboard.size())
                            + " on Clipboard");
        }
        else if (selectMode)
        {
            int count = selectedPaths.size();
            if (count > 0)
            {
                statusText.setText(count + " file" + pluralSuffix(count)
                        + " selected");
            }
            else
            {
                statusText.setText("Touch to select files");
            }
        }
        else
        {
            statusText.setText(title);
        }
    }

    /**
     * Returns the filtered listing unsorted for immediate display and queues a sort of a copy,
     * which replaces it when done.
     */
    File[] filterAndShow(File[] all)
    {
        File[] filtered = filterByName(all);
        // sort job will show the filtered set when it completes
        sortInBackground(filtered, false);
        return filtered;
    }

    /**
     * Folders always pass. Files pass when the lower-cased search text appears anywhere in the
     * lower-cased name, for example "rid" matches "Ride.gpx". An empty search keeps every file.
     */
    File[] filterByName(File[] files)
    {
        List filtered = new ArrayList(files.length);
        String needle = searchText.toLowerCase();
        for (File f : files)
        {
            if (f.isDirectory())
            {
                filtered.add(f);
                continue;
            }
            String name = f.getName().toLowerCase();
            if (needle.equals("") || name.contains(needle)) filtered.add(f);
        }
        return (File[]) filtered.toArray(new File[0]);
    }

    /**
     * Parses each GPX file only once per folder visit. Other files get a distance of 1e9 m, which
     * is larger than any distance on Earth, so nearest-first sorting puts them after every track.
     */
    FileInfo getFileInfo(File f)
    {
        String name = f.getName();
        FileInfo info = (FileInfo) fileInfoCache.get(name);
        if (info == null)
        {
            if (MapFileUtils.lowerExtension(name).equals(".gpx")) info = readGpxInfo(f);
            else
            {
                info = new FileInfo();
                info.distance = 1e9;
            }
            fileInfoCache.put(name, info);
        }
        return info;
    }

    /**
     * Single-line plain text field used by the new-folder and rename dialogs.
     */
    EditText createTextField(String content)
    {
        EditText editBox = new EditText(this);
        editBox.setMaxLines(1);
        editBox.setInputType(InputType.TYPE_CLASS_TEXT);
        editBox.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        editBox.setText(content);
        return editBox;
    }

    /**
     * Searches only the storage-base shortcuts, those at or after shortcutCount. The app's own
     * base folder never gets a label, so the breadcrumb walk continues above it.
     */
    String shortcutLabel(File f)
    {
        for (int i = shortcutCount; i < shortcuts.size(); i++)
        {
            if (!f.getAbsolutePath()
                    .equals(MapFileUtils.getAMapFolder().getAbsolutePath()))
            {
                if (f.getAbsolutePath().equals(shortcuts.get(i).path))
                {
                    return shortcuts.get(i).label;
                }
            }
        }
        return "";
    }

    /**
     * Uses the first waypoint, or if there is none the first track point, or failing both a point
     * at 0,0. The distance from that point to the origin is in metres, and the adapter divides it
     * by 1000 to show km.
     */
    FileInfo readGpxInfo(File f)
    {
        GpxTrack.GpxParseResult result = GpxTrack.readGpxStart(f);
        TrackPoint point = result.firstWaypoint;
        if (point == null) point = result.firstTrackPoint;
        if (point == null) point = new TrackPoint(0, 0);
        double d = LatLongUtils.sphericalDistance(point, origin);
        FileInfo info = new FileInfo();
        info.trackTime = point.time;
        info.distance = d;
        info.latitude = point.latitude;
        info.longitude = point.longitude;
        info.hasWaypoint = result.firstWaypoint != null;
        info.hasTrack = result.firstTrackPoint != null;
        return info;
    }

    /**
     * On API 24+ the chooser excludes this app's Landing activity, so files cannot be shared back
     * into the app itself.
     */
    void startShareChooser(Intent send)
    {
        final Intent chooser = Intent.createChooser(send, "Send To");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{new ComponentName(getPackageName(), Landing.class.getName())});
        }
        startActivity(chooser);
        MapFileUtils.logDebug("Sharing " + send + send.getExtras());
    }

    /**
     * Converts the paths to file URIs for the copy helper. When it finishes, onCopyDone leaves
     * paste mode and marks the pasted files as recent.
     */
    void copyFiles(final List paths, final File target, final boolean isMove)
    {
        List uriList = new ArrayList();
        for (String p : (List<String>) paths)
        {
            uriList.add(Uri.fromFile(new File(p)));
        }
        MapFileUtils.startCopyDialog(this, uriList, target.getAbsolutePath(), isMove, pendingPaths -> onCopyDone(paths, pendingPaths));
    }

    void confirmDelete(final Set files)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Confirm delete " + selectedPaths.size() + " file"
                + pluralSuffix(selectedPaths.size()));
        // Index 0 is "Delete". Choosing "Cancel" reaches deleteConfirmed with index 1, which does
        // nothing.
        b.setItems(new String[]{"Delete", "Cancel"},(dlg, which) -> deleteConfirmed(files, dlg, which));

        b.show();
    }

    /**
     * The options menu offers this only when the open folder's listing is empty. Afterwards the
     * picker opens the parent, or the roots view when there is no parent.
     */
    void deleteFolder()
    {
        File parent = currentFolder.getParentFile();
        Saf.deletePath(currentFolder.getAbsolutePath());
        if (parent != null)
        {
            navigateTo(parent, true);
        }
        else
        {
            showRoots();
        }
    }

    /**
     * Code 123 brings files chosen for import. A single data URI takes precedence; otherwise every
     * ClipData item is used. Code 124 brings a document chosen by saveToSharedStorage, and the
     * single selected file is copied to it.
     */
    @Override
    public void onActivityResult(int reqCode, int result, Intent data)
    {
        if (reqCode == 123)
        {
            if (result != RESULT_OK) return;
            if (data == null) return;
            MapFileUtils.logDebug("Activity result after select files");
            List uriList = new ArrayList();
            ClipData clipData = data.getClipData();
            if (data.getData()!= null) uriList.add(data.getData());
            else if (clipData != null)
            {
                for (int i = 0; i < clipData.getItemCount(); i++)
                {
                    Uri u = clipData.getItemAt(i).getUri();
                    uriList.add(u);
                }
            }
            importFiles(uriList);
        }
        if (reqCode == 124)
        {
            if (result != RESULT_OK) return;
            if (data == null) return;
            if (selectedPaths.size() != 1) return;
            Uri saveUri = data.getData();
            if (saveUri == null) return;
            List uriList = new ArrayList();
            uriList.add(
                    Uri.parse(new File((String) selectedPaths.iterator().next()).toURI()
                            .toString()));
            MapFileUtils.logDebug("Saving to " + uriList.get(0).toString());
            MapFileUtils.startCopyDialog(this, uriList, saveUri.toString(), false, null);
        }
    }

    /**
     * Back first leaves paste mode, then leaves select mode unless the picker was opened for
     * management only, and only then closes the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (selectMode && pasteMode)
        {
            pasteMode = false;
            updateButtons();
            return;
        }
        if (selectMode && !manageOnly)
        {
            selectMode = false;
            selectedPaths.clear();
            updateButtons();
            adapter.notifyDataSetChanged();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reads the intent to set modes. "manage" sets both selectMode and manageOnly, so management
     * starts in select mode. ACTION_GET_CONTENT enables pick mode and defaults the result to
     * cancelled. latitude and longitude give the origin for distance sorting. Shortcuts are built
     * before any navigation because the labels and breadcrumbs depend on them.
     */
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.file_picker);
        handler = new Handler();
        Intent intent = getIntent();
        folderMode = intent.getBooleanExtra("folder", false);
        noSdCard = intent.getBooleanExtra("no_sd", false);
        selectMode = manageOnly = intent.getBooleanExtra("manage", false);
        pickMode = Intent.ACTION_GET_CONTENT.equals(intent.getAction());
        double pointLat = intent.getDoubleExtra("latitude", 0d);
        double pointLon = intent.getDoubleExtra("longitude", 0d);
        origin = new LatLong(pointLat, pointLon);
        extensions = intent.getStringExtra("extensions");
        if (extensions == null) extensions = "";
        if (extensions.equals(".gpx")) gpxMode = true;
        extensionList = extensions.toLowerCase().split("\\|");
        if(pickMode) {
            MapFileUtils.logDebug("received intent "+intent+intent.getExtras());
            title = "Choose file(s) to send";
            setResult(RESULT_CANCELED);
        }
        else title = intent.getStringExtra("prompt");
        buildShortcuts();
        sortButton = findViewById(R.id.sortButton);
        sortButton.setOnClickListener(v -> onSortButtonClick(v));
        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(v -> showSearchBar(v));
        breadcrumbScroll = findViewById(R.id.breadcrumbScroll);
        breadcrumbLayout = findViewById(R.id.breadcrumbLayout);
        statusText = ((TextView) findViewById(R.id.statusText));
        newFolderButton = findViewById(R.id.newFolderButton);
        chooseFolderButton = findViewById(R.id.chooseFolderButton);
        searchBox = findViewById(R.id.searchBox);
        rootsButton = findViewById(R.id.rootsButton);
        clearSearchButton = findViewById(R.id.clearSearchButton);
        optionsButton = findViewById(R.id.optionsButton);
        optionsButton.setOnClickListener(v -> onOptionsClick(v));
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(50);
        progressBar.setVisibility(View.GONE);
        pathLabel = findViewById(R.id.pathLabel);
        fileList = findViewById(R.id.fileList);
        copyButton = findViewById(R.id.copyButton);
        copyButton.setOnClickListener(v -> onCopyClick(v));
        cutButton = findViewById(R.id.cutButton);
        cutButton.setOnClickListener(v -> onCutClick(v));
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(v -> onShareClick(v));
        pasteButton = findViewById(R.id.pasteButton);
        pasteButton.setOnClickListener(v -> onPasteClick(v));
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> onCloseClick(v));
        searchPanel = findViewById(R.id.searchPanel);
        updateButtons();
        // Set before the adapter is created, because getCount reads currentFiles.
        currentFiles = new File[0];
        adapter = new FileAdapter();
        fileList.setAdapter(adapter);
        fileList.setOnItemLongClickListener((l, v, p, id) -> onItemLongPress(l, v, p, id));
        fileList.setOnItemClickListener((l, v, p, id) -> onItemPress(l, v, p, id));
        chooseFolderButton.setOnClickListener(v -> onChooseFolderClick(v));
        newFolderButton.setOnClickListener(v -> onNewFolderClick(v));
        rootsButton.setOnClickListener(v -> onRootsClick(v));
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    handler.removeCallbacksAndMessages(null);
                    hideKeyboard(null);
                    applySearch();
                    handled = true;
                }
                return handled;
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (searchBox.getText().toString().trim().length() == 0)
                {
                    searchPanel.setVisibility(View.GONE);
                    hideKeyboard(searchBox);
                }
                else
                {
                    searchBox.setText("");
                }
            }
        });
        // The saved search is restored before the text watcher is attached, so filling the box
        // here does not schedule a search.
        savedSearchKey = intent.getStringExtra("save_search");
        String lastSearch = savedSearchKey !=null ? (String) savedSearches.get(savedSearchKey): null;
        if (lastSearch == null) lastSearch = "";
        searchBox.setText(lastSearch);
        searchText = lastSearch;
        if (lastSearch.length() > 0) searchPanel.setVisibility(View.VISIBLE);
        if (title == null)
        {
            if (folderMode) setTitle("Pick folder");
            else setTitle("Pick file");
        }
        else setTitle(title);

        highlightNames.clear();
        File startFolder;
        if (!pickMode)
        {
            String startPath = intent.getStringExtra("start_folder");
            String targetPath = intent.getStringExtra("highlight_file");
            // "highlight_file" holds newline-separated paths. Without "start_folder", the picker
            // opens the parent of the first highlighted path.
            String[] highlightPaths = null;
            if (targetPath != null)
            {
                highlightPaths = targetPath.split("\n");
                int i = 0;
                for (int length = highlightPaths.length; i < length; i++)
                {
                    String name = highlightPaths[i];
                    highlightNames.add(name);
                }
            }
            if (startPath == null)
            {
                startFolder = (highlightPaths == null || highlightPaths.length <= 0) ? null
                        : new File(highlightPaths[0]).getParentFile();
            }
            else startFolder = new File(startPath);
        }
        else startFolder = new File(MapFileUtils.getTracksFolderPath());

        if (startFolder != null && startFolder.isDirectory())
        {
            navigateTo(startFolder, false);
            MapFileUtils.logDebug("Opening " + startFolder.getAbsolutePath());
        }
        else showRoots();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        searchBox.addTextChangedListener(new SearchWatcher());
        MapFileUtils.initDebugFlags(this);
        // The restored sort takes effect because the first sort is queued only after the listing
        // posts back to the UI thread once onCreate has returned.
        if (b != null)
        {
            sortMode = b.getInt("sort", 0);
        }
        final String[] fetchUris = intent.getStringArrayExtra("fetch");
        if (fetchUris != null)
        {
            // Posted so the import of the "fetch" URIs starts after onCreate has finished setting
            // up the activity.
            handler.post(() -> fetchUris(fetchUris));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        bundle.putInt("sort", sortMode);
        super.onSaveInstanceState(bundle);
    }

    View sortButton;

    /**
     * Copies the given URI strings into currentFolder through the copy dialog and marks the new
     * files as recent.
     */
    void importUris(final String[] uriStrings)
    {
        List uriList = new ArrayList();
        for (String s : uriStrings)
            uriList.add(Uri.parse(s));
        MapFileUtils.startCopyDialog(activity, uriList, currentFolder.getAbsolutePath(), false, pendingPaths -> onPasteDone(pendingPaths));
    }

    /**
     * Shows a copy of the current list at once and sorts another copy in the background, so a new
     * sort mode applies without listing the folder again.
     */
    void refreshFileList()
    {
        if (showingRoots) return;
        File[] files = currentFiles.clone();
        sortInBackground(files, false);
        showFiles(files);
    }

    /**
     * Trims and saves the search text, then refilters from allFiles and queues a sort.
     * keepSelection true keeps the search panel open. In the roots view only the text is saved.
     */
    public void applySearch()
    {
        searchText = searchBox.getText().toString().trim();
        saveSearchText();
        if (currentFolder == null) return;
        File[] files = filterByName(allFiles);
        sortInBackground(files, true);
        setFileList(files, true);
    }

    /**
     * Builds the options menu from the mode flags. The selection count is captured once here and
     * used by the Rename and Display Tracks items.
     */
    void showOptionsMenu()
    {
        MapFileUtils.ListDialogBuilder menu = new MapFileUtils.ListDialogBuilder(this);
        menu.setTextScale(0.75d);
        int count = selectedPaths.size();
        if (!selectMode && !pickMode && !folderMode && !showingRoots)
        {
            menu.addActionItem("Organise files\nCopy, delete, share, etc", () -> enterSelectMode());
        }
        if (!showingRoots && selectMode && !pickMode && !pasteMode && !folderMode)
        {
            String title = count + " file" + pluralSuffix(count);
            title = "Share\nSend " + title + " to email, cloud, other app etc";
            menu.addActionItem(title, this::showShareMenu);
        }
        if ((pickMode || !pasteMode && !folderMode) && !showingRoots)
        {
            menu.addActionItem( "Send / Share All\nIncluding sub folders", () -> zipWholeFolder());
        }
        if (selectMode && !pickMode && !pasteMode && count == 1 && !showingRoots)
        {
            menu.addActionItem("Rename", () -> renameSelected(count));
        }
        if (!pasteMode && !folderMode && !showingRoots)
        {
            menu.addActionItem("Select All", () -> selectAll());
        }
        if (!pasteMode && !folderMode && !showingRoots)
        {
            menu.addActionItem("Select None", () -> selectNone());
        }
        if (!pickMode && !folderMode && !showingRoots)
        {
            menu.addActionItem("Import new files\nGet files from other apps, any storage",
                    this::pickFilesToImport);
        }
        if (selectMode && !pickMode && !pasteMode && count > 0 && count <= 10
                && !showingRoots && gpxMode)
        {
            menu.addActionItem( "Display Tracks\nDisplay " + count + " selected track"
                    + pluralSuffix(count), () -> displayTracks());
        }
        // Offered only when the open folder's listing is empty, since only an empty folder can be
        // deleted from here.
        if (selectMode && !pickMode && allFiles != null && allFiles.length == 0 && !showingRoots)
        {
            menu.addActionItem("Delete Folder\nDelete this folder", this::deleteFolder);
        }
        if (!pickMode && !showingRoots && !folderMode && !pasteMode)
        {
            menu.addActionItem("New Folder\nCreate new folder here", this::showNewFolderDialog);
        }
        if (!pickMode)
        {
            menu.addActionItem("Help", () -> showHelp());
        }
        menu.anchorTo(optionsButton);
        menu.show();
    }

    /**
     * Offers the typed name with the old extension appended, marked as recommended, or the name
     * exactly as typed.
     */
    void showExtensionClarify(File target, String ext, String cleanName)
    {
        MapFileUtils.ListDialogBuilder dialog = new MapFileUtils.ListDialogBuilder(this);
        String title = "Clarify";
        String msg = "\nYou have omitted or changed the extension";
        dialog.setTitleWithSubtitle(title, msg);
        SpannableStringBuilder recommendText = new SpannableStringBuilder(
                "Recommended : Rename to ");
        int start = recommendText.length();
        recommendText.append(cleanName + ext);
        recommendText.setSpan(new StyleSpan(Typeface.BOLD), start, recommendText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.addActionItem(recommendText,
                () -> renameWithSuffix(target, cleanName, ext));
        SpannableStringBuilder customText = new SpannableStringBuilder("Rename to ");
        start = customText.length();
        customText.append(cleanName);
        customText.setSpan(new StyleSpan(Typeface.BOLD), start, customText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.addActionItem(customText,
                () -> renameFileOnly(target, cleanName));
        dialog.show();
    }

    /**
     * Lists the sort modes with the current one checked. Track date and distance orders appear
     * only in GPX mode or when the folder contains .gpx files.
     */
    void showSortMenu()
    {
        MapFileUtils.ListDialogBuilder menu = new MapFileUtils.ListDialogBuilder(this);
        menu.setTitle("Sort by");
        menu.setCheckedItem(sortMode);
        menu.addValueItem("Name A - Z", SORT_NAME_ASC);
        menu.addValueItem("Name Z - A", SORT_NAME_DESC);
        menu.addValueItem("File Date oldest first", SORT_DATE_ASC);
        menu.addValueItem("File Date newest first", SORT_DATE_DESC);
        if ((gpxMode || hasGpxFiles))
        {
            menu.addValueItem("Track Date oldest first", SORT_TRACK_DATE_ASC);
            menu.addValueItem("Track Date newest first", SORT_TRACK_DATE_DESC);
            menu.addValueItem("Starts nearest to cursor first", SORT_CLOSE_FIRST);
            menu.addValueItem("Starts nearest to cursor last", SORT_CLOSE_LAST);
        }
        menu.setItemClickListener(sort -> setSortMode(sort));
        menu.anchorTo(sortButton);
        menu.show();
    }

    /**
     * Returns true on API levels below 23, when write permission is already granted, or when the
     * folder lies in app-specific storage, which needs no permission. Otherwise it records the
     * folder, requests permission with code 9 and returns false.
     */
    boolean ensureWritePermission(File folder)
    {
        if (Build.VERSION.SDK_INT < 23) return true;
        if (checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        pendingPermissionFile = folder;
        if (isOnExternalStorage(folder.getAbsolutePath())) return true;
        MapFileUtils.logDebug("Requesting storage permission");
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
        return false;
    }

    /**
     * Shows the progress bar until sortAndShowFiles reports back.
     */
    void sortInBackground(final File[] files, final boolean keepSelection)
    {
        progressBar.setVisibility(View.VISIBLE);
        // The job sorts a copy: the array given may be on screen meanwhile.
        executor.submit(() -> sortAndShowFiles(files.clone(), keepSelection));
    }

    int compareModified(File a, File b)
    {
        return Long.compare(a.lastModified(), b.lastModified());
    }

    /**
     * Folders always come first and are ordered by name in every mode. Files follow the chosen
     * mode, and any other value compares as equal, which leaves the listing order because object
     * sorting in Arrays.sort is stable.
     */
    void sortFiles(File[] files)
    {
        Arrays.sort(files, new Comparator()
        {
            public int compareFiles(File aFile, File bFile)
            {
                boolean aDir = aFile.isDirectory();
                boolean bDir = bFile.isDirectory();
                if (aDir && !bDir) return -1;
                if (!aDir && bDir) return 1;
                if (sortMode == SORT_BY_NAME || aDir) return compareName(aFile, bFile);
                else if (sortMode == SORT_NAME_DESC)
                {
                    return compareName(bFile, aFile);
                }
                else if (sortMode == SORT_DATE_ASC)
                {
                    return compareModified(aFile, bFile);
                }
                else if (sortMode == SORT_DATE_DESC)
                {
                    return compareModified(bFile, aFile);
                }
                else if (sortMode == SORT_TRACK_DATE_ASC)
                {
                    return compareTrackDate(aFile, bFile);
                }
                else if (sortMode == SORT_TRACK_DATE_DESC)
                {
                    return compareTrackDate(bFile, aFile);
                }
                else if (sortMode == SORT_CLOSE_FIRST)
                {
                    return compareTrackStart(aFile, bFile);
                }
                else if (sortMode == SORT_CLOSE_LAST)
                {
                    return compareTrackStart(bFile, aFile);
                }
                return 0;
            }

            @Override
            public int compare(Object a, Object b)
            {
                return compareFiles((File) a,
                        (File) b);
            }
        });
    }

    /**
     * Compares GPX start times. A trackTime of 0 means no time was found, so the file's
     * modification time is used instead.
     */
    int compareTrackDate(File a, File b)
    {
        FileInfo infoA = getFileInfo(a);
        FileInfo infoB = getFileInfo(b);
        long ta = infoA.trackTime == 0 ? a.lastModified() : infoA.trackTime;
        long tb = infoB.trackTime == 0 ? b.lastModified() : infoB.trackTime;
        return Long.compare(ta, tb);
    }

    /**
     * Runs off the UI thread. It fills progress for the poller, writes each path as an entry
     * timestamped with the file's modification time, returns false on cancellation or any
     * exception, and deletes the partial zip in the finally block when cancelled.
     */
    boolean writeZipFile(File zip, List paths, MapFileUtils.ImportProgress progress)
    {
        progress.totalFiles = paths.size();
        progress.fileIndex = 0;
        int baseLength = currentFolder.getAbsolutePath().length();
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String path : (List<String>) paths) {
                progress.fileIndex++;
                File f = new File(path);
                progress.fileBytes = f.length();
                progress.bytesDone = 0;
                progress.currentName = f.getName();
                // Entry names are paths relative to currentFolder, so every path must lie below
                // it. For example, with currentFolder "/sdcard/Tracks" (14 characters) the path
                // "/sdcard/Tracks/a/b.gpx" becomes the entry "a/b.gpx"; the separating slash is
                // dropped, also when currentFolder is "/".
                String name = f.getAbsolutePath().substring(baseLength).replaceFirst("^/", "");
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(f.lastModified());
                stream.putNextEntry(entry);
                FileInputStream stm = new FileInputStream(f);
                MapFileUtils.copyStreamAll(stm, stream, progress);
                MapFileUtils.closeQuietly(stm);
                stream.closeEntry();
                // A cancelled zip counts as not written
                if (progress.cancelled) {
                    stream.close();
                    return false;
                }
            }
        } catch (Exception ex) {
            MapFileUtils.logDebug("Exception zipping files "
                    + ex.getMessage());
            return false;
        } finally {
            if (progress.cancelled) zip.delete();
        }
        return true;
    }

    /**
     * Orders files by distance from origin to their first point. Non-GPX files sit at 1e9 m.
     */
    int compareTrackStart(File a, File b)
    {
        FileInfo infoA = getFileInfo(a);
        FileInfo infoB = getFileInfo(b);
        return Double.compare(infoA.distance, infoB.distance);
    }

    /**
     * Case-insensitive name order, using the default locale's lower-casing.
     */
    int compareName(File a, File b)
    {
        String na = a.getName().toLowerCase();
        String nb = b.getName().toLowerCase();
        return na.compareTo(nb);
    }

    /**
     * Stays in the same folder. If the target name exists, the rename dialog reopens with that
     * name. On success the new path becomes the only selection and the folder is relisted, which
     * keeps the selection because the folder is unchanged.
     */
    void renameTo(File src, String newName)
    {
        File dst = new File(src.getParentFile(), newName);
        if (dst.exists())
        {
            Toast.makeText(activity, "File exists", Toast.LENGTH_SHORT).show();
            showRenameDialog(src, newName);
            return;
        }
        if (!Saf.renamePath(
                src.getAbsolutePath(),
                newName))
        {
            Toast.makeText(activity, "Rename failed", Toast.LENGTH_SHORT).show();
            return;
        }
        selectedPaths.clear();
        selectedPaths.add(dst.getAbsolutePath());
        MapFileUtils.logDebug(
                "Renamed file (should be selected) " + dst.getAbsolutePath());
        refreshCurrentFolder();
    }

    /**
     * One roots-view row. path is opened on tap. label is shown in red. relativePath prefixes the
     * path label built by navigateTo. header, when set, appears above the row. color is the row
     * background.
     */
    static class Shortcut
    {
        String path;
        String label;

        String relativePath;
        boolean isCurrent;
        String header;
        int color;
    }

    /**
     * GPX summary used for sorting and the detail line. distance is in metres from origin;
     * trackTime is 0 when unknown. The two flags record whether a waypoint or track point was
     * found.
     */
    static class FileInfo
    {
        double distance;
        long trackTime;
        double latitude;
        double longitude;
        boolean hasWaypoint;
        boolean hasTrack;
    }

    /**
     * Renders currentFiles, one row per entry. In the roots view the same position also indexes
     * shortcuts, because showRoots builds both in one order.
     */
    class FileAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        Drawable gpxIcon;
        Drawable highlightIcon;
        Drawable mapIcon;
        Drawable elevationIcon;

        FileAdapter()
        {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            highlightIcon = getResources().getDrawable(R.drawable.highlight_icon);
            gpxIcon = getResources().getDrawable(R.drawable.gpx_icon);
            elevationIcon = getResources().getDrawable(R.drawable.elevation_icon);
            mapIcon = getResources().getDrawable(R.drawable.map_icon);
            // setCompoundDrawables needs explicit bounds. Type icons are scaled to 20 dp high
            // keeping their aspect ratio; the highlight icon keeps its intrinsic size.
            int pxSize = dp(20);
            gpxIcon.setBounds(0, 0, scaledWidth(gpxIcon, pxSize), pxSize);
            elevationIcon.setBounds(0, 0, scaledWidth(elevationIcon, pxSize), pxSize);
            mapIcon.setBounds(0, 0, scaledWidth(mapIcon, pxSize), pxSize);
            highlightIcon.setBounds(0, 0, highlightIcon.getIntrinsicWidth(),
                    highlightIcon.getIntrinsicHeight());
        }

        @Override
        public int getCount()
        {
            return currentFiles.length;
        }

        @Override
        public Object getItem(int pos)
        {
            // The item is just its position; callers read currentFiles directly.
            return Integer.valueOf(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        /**
         * Rows are recycled, so every view property that any branch may change is reset here:
         * header hidden, compound drawables cleared, backgrounds overwritten.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
            {
                row = inflater.inflate(R.layout.file_picker_row, parent, false);
            }
            row.setBackgroundColor(Color.YELLOW);
            TextView nameView = (TextView)row.findViewById(R.id.rowName);
            ImageView icon = (ImageView)row.findViewById(R.id.rowIcon);
            TextView extraView = (TextView)row.findViewById(R.id.rowDetails);
            TextView headerView = (TextView)row.findViewById(R.id.rowHeader);
            headerView.setVisibility(View.GONE);
            nameView.setBackgroundColor(0);
            extraView.setBackgroundColor(0);
            File[] files = currentFiles;
            // A position beyond the array, possible while the array is being replaced, shows a
            // "Please wait" placeholder.
            File f = position < files.length ? files[position] : null;
            if (f == null)
            {
                nameView.setText("Please wait");
                icon.setVisibility(View.GONE);
                extraView.setVisibility(View.GONE);
                return row;
            }
            Calendar cal = Calendar.getInstance();
            nameView.setCompoundDrawables(null, null, null, null);
            if (showingRoots)
            {
                Shortcut s = shortcuts.get(position);
                String label = s.label;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                MapFileUtils.appendStyled(sb, label, 1, Color.RED);
                sb.append("\n");
                MapFileUtils.appendStyled(sb, MapFileUtils.toStorageDisplayPath(s.path), 0.8d, Color.BLACK);
                if (s.isCurrent)
                {
                    sb.append("\n");
                    MapFileUtils.appendStyled(sb, "[currently selected folder]", 1,
                            0xff0000c0);
                }

                nameView.setText(sb);
                row.setBackgroundColor(s.color);
                if (s.header != null)
                {
                    headerView.setText(s.header);
                    headerView.setVisibility(View.VISIBLE);
                }
                icon.setVisibility(View.VISIBLE);
                extraView.setVisibility(View.GONE);
                icon.setColorFilter(0xff80c0ff, PorterDuff.Mode.SRC_IN);

            }
            else if (!f.isDirectory())
            {
                // GPX files are parsed for icons and distances only in GPX mode.
                FileInfo info = gpxMode ? getFileInfo(f) : null;
                String name = f.getName();
                boolean markAsNew = recentFiles.contains(f.getAbsolutePath());
                String ext = MapFileUtils.lowerExtension(name);
                // Files whose extension is in extensionList, or every file when no extensions were
                // given, are blue; others are grey. For example, with ".map|.hgt", a.hgt is blue
                // and a.txt is grey. Highlighted files are red.
                int textColor = extensions.equals("") ? Color.BLUE : 0xff707070;
                for (String allowed : extensionList)
                {
                    if (ext.equals(allowed))
                    {
                        textColor = Color.BLUE;
                        break;
                    }
                }
                Drawable highIcon = null;
                if (highlightNames.contains(f.getAbsolutePath()))
                {
                    highIcon = highlightIcon;
                    highIcon.setTint(0x40ff0000);
                    textColor = Color.RED;
                }
                SpannableStringBuilder sb = new SpannableStringBuilder("");
                Drawable typeIcon = null;
                if (info != null)
                {
                    // The row icon encodes what the GPX file contains: both a track and a
                    // waypoint, only a track, or only a waypoint.
                    if (info.hasTrack && info.hasWaypoint) typeIcon = gpxIcon;
                    else if (info.hasTrack) typeIcon = elevationIcon;
                    else if (info.hasWaypoint) typeIcon = mapIcon;
                }

                int start = sb.length();
                sb.append(name);

                sb.setSpan(new ForegroundColorSpan(textColor), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (markAsNew)
                {
                    sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                nameView.setText(sb);
                nameView.setCompoundDrawables(typeIcon, null, highIcon, null);

                if ((selectMode || pickMode) && selectedPaths.contains(f.getAbsolutePath()))
                {
                    row.setBackgroundColor(0xffa0a0a0);
                }
                else
                {
                    row.setBackgroundColor(0xffdfdfdf);
                }
                long date;
                icon.setVisibility(View.GONE);

                String detailText;
                // GPX rows show distance and track date in GPX mode unless sorting by file date,
                // or in the track-date sorts. Other rows show size and modification date.
                if (((gpxMode && sortMode != SORT_DATE_ASC && sortMode != SORT_DATE_DESC)|| sortMode == SORT_TRACK_DATE_ASC|| sortMode == SORT_TRACK_DATE_DESC)
                        && ext.equals(".gpx") && info != null)
                {
                    date = info.trackTime;
                    if (date == 0) date = f.lastModified();
                    double km = info.distance / 1000d;
                    // Distances of 10 km and over drop decimals, for example 12.7 gives 12km,
                    // while smaller ones keep one, for example 3.46 gives 3.5km. A compass
                    // direction is added only beyond 10 m.
                    detailText = (km >= 10 ? "" + (int) km : String.format("%.1f", km))
                            + "km ";
                    if (km > 0.01)
                    {
                        detailText += MapFileUtils.compassDirection(info.latitude, info.longitude,
                                        origin.latitude, origin.longitude);
                    }
                }
                else
                {
                    date = f.lastModified();
                    detailText = MapFileUtils.formatSize(f.length());
                }
                cal.setTimeInMillis(date);
                // Calendar months count from zero, hence the +1 to give dates like 2020/3/7.
                String dateStr = cal.get(Calendar.YEAR) + "/"
                        + (cal.get(Calendar.MONTH) + 1) + "/"
                        + cal.get(Calendar.DAY_OF_MONTH);

                extraView.setText(Html.fromHtml(detailText + "<br>" + dateStr));
                extraView.setVisibility(View.VISIBLE);
            }
            else
            {
                // The folder name is HTML-escaped before being wrapped in a font tag, so
                // characters such as "<" in names display literally.
                nameView.setText(Html.fromHtml("<font color='#ff0000'>"
                        + TextUtils.htmlEncode(f.getName()) + "</font>"));
                row.setBackgroundColor(0xffdfdfdf);
                icon.setVisibility(View.VISIBLE);
                icon.setColorFilter(0xff80c0ff, PorterDuff.Mode.SRC_IN);
                extraView.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
