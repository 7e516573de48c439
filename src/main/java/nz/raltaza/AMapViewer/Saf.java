package nz.raltaza.AMapViewer;

import app.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * File operations that go through the Storage Access Framework where the File API
 * cannot reach a path, and the activity that asks the user for access to a document tree.
 */
public class Saf extends Activity {
	Button nextButton;
	Button cancelButton;
	TextView messageView;
	TextView instructionsView;
	String rootPath;
	/**
	 * When set, every path goes through the document API, even paths the File API can reach.
	 */
	static boolean safEnabled;
	Intent treeIntent = null;

	/**
	 * True for File API paths; otherwise true only when a persisted tree grant covers the path's
	 * document id.
	 */
	static boolean canAccessPath(String path){
		if (path == null || "".equals(path)) return false;
		if (!needsDocumentApi(path)) {
			// app has the file permission
			return true;
		}
		Uri uri = findPersistedUri(toDocumentId(path));
		if (uri != null)
			return true;
		return false;
	}

	static boolean createFolder(String folderPath) {
		MapFileUtils.logDebug("Create folder "+folderPath);
		if (!needsDocumentApi(folderPath)) {
			File newDir = new File(folderPath );
			try {
				// mkdirs also returns false when the folder already exists.
				return (newDir.mkdirs());
			} catch (Exception ex) {
				return false;
			}
		}

		ContentResolver resolver = AMapApplication.getContext().getContentResolver();
		// folderPath == /storage/SDEVICE/some/where/newdir
		// foldername = newdir
		File thisFolder = new File(folderPath);
		// The new folder is created inside its parent's document, so the grant must cover the
		// parent, not the new folder.
		String parentPath = thisFolder.getParent(); //  /storage/SDEVICE/some/where
		if (parentPath == null) return false;
		String parentDocument = toDocumentId(parentPath);
		if (parentDocument == null) return false;
		String folderName = thisFolder.getName();
		Uri root_uri = findPersistedUri(parentDocument);
		if (root_uri == null) return false;  // No permission
		try {
			// Addresses the parent document through the granted tree URI, the form createDocument
			// is given here.
			Uri folder_uri = DocumentsContract.buildDocumentUriUsingTree(root_uri, parentDocument);

			if (folder_uri == null) {
				MapFileUtils.logDebug("Make folder : Could not create documenturiusingtree = ");
				return false;
			}
			Uri folder_uri2 = DocumentsContract.createDocument(resolver, folder_uri, DocumentsContract.Document.MIME_TYPE_DIR, folderName);
			if (folder_uri2 == null)
				MapFileUtils.logDebug("Could not create folder");
			return folder_uri2 != null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Both branches return false for a path that java.io.File does not report as existing.
	 */
	static boolean deletePath(String sourcePath) {
		MapFileUtils.logDebug("Delete "+sourcePath);
		if (sourcePath == null) return false;
		if (!needsDocumentApi(sourcePath)) {
			// app has the file permission
			File oldFile = new File(sourcePath);
			if (!oldFile.exists()) return false;
			try {
				return oldFile.delete();
			} catch (Exception ex) {
				return false;
			}
		}
		File sourceFile = new File(sourcePath);
		if (sourceFile.exists()) {
			ContentResolver resolver = AMapApplication.getContext().getContentResolver();
			String sourceDocument = toDocumentId(sourcePath);
			if (sourceDocument == null) {
				return false;
			}
			Uri root_uri = findPersistedUri(sourceDocument);
			if (root_uri == null) {
				return false;  // No permission
			}
			try {
				Uri file_uri2 = DocumentsContract.buildDocumentUriUsingTree(root_uri, sourceDocument);
				if (DocumentsContract.deleteDocument(resolver, file_uri2))
					return true;
				MapFileUtils.logDebug("File not deleted " + file_uri2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * The argument is a document id such as SDEVICE:some/where, not a file path. The first
	 * persisted grant that covers it wins: a grant ending in ':' is a whole volume and matches by
	 * prefix; otherwise the id must equal the grant or lie below it. Example: a grant for
	 * SDEVICE:maps matches SDEVICE:maps and SDEVICE:maps/nz, but not SDEVICE:mapsold.
	 */
	static Uri findPersistedUri(String path) {
		ContentResolver cr = AMapApplication.getContext().getContentResolver();
		List<UriPermission> uris = cr.getPersistedUriPermissions();
		// iterate over the list and take the persisted uri
		for (UriPermission uriP : uris) {
			String permittedRootId = DocumentsContract.getTreeDocumentId(uriP.getUri());
			if (permittedRootId.endsWith(":")) {
				// Complete partition
				if (path.startsWith(permittedRootId))
					return uriP.getUri();
			} else if (permittedRootId.equals(path))
				// Exact folder
				return uriP.getUri();
				// Folder and below
			else if (path.startsWith(permittedRootId + "/"))
				return uriP.getUri();
		}
		// The path does not appear in any persisted permission.
		MapFileUtils.logDebug("No permission found for "+path);
		return null;
	}

	/**
	 * Returns null on any failure; the caller owns the returned stream and must close it.
	 */
	static OutputStream openOutputStream(String targetPath) {
		MapFileUtils.logDebug("Open for write "+targetPath);
		if (!needsDocumentApi(targetPath)) {
			File newFile = new File(targetPath);
			try {
				return new FileOutputStream(newFile);
			} catch (Exception ex){
				return null;
			}
		}
		// Any existing file is removed first so that createDocument makes the document under
		// targetName; the result is ignored, so a missing file is fine.
		deletePath(targetPath);

		ContentResolver resolver = AMapApplication.getContext().getContentResolver();
		// targetPath == /storage/SDEVICE/some/where/FileName
		// targetName = FileName
		File targetFile = new File(targetPath);
		String targetDocument = toDocumentId(targetFile.getParent());
		//  SDEVICE:some/where (that is, relative to partition)
		if (targetDocument == null)
			return null;
		String targetName = targetFile.getName();
		Uri partitionUri = findPersistedUri(targetDocument);
		if (partitionUri == null)
			return null;  // No permission
		try {
			Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(partitionUri, targetDocument);
			Uri targetUri = DocumentsContract.createDocument(resolver, treeUri, "application/octet-stream", targetName);
			if (targetUri == null) {
				MapFileUtils.logDebug("Could not create document folder_uri2 = " + treeUri);
				return null;
			}
			// Mode "w" opens the newly created document for writing.
			return resolver.openOutputStream(targetUri,"w");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private void onNextClicked(View view) {
		startActivityForResult(treeIntent, 999);
	}

	private void onCancelClicked(View view) {
		finish();
	}

	/**
	 * Maps a file path to an external-storage document id: volume, a colon, then the relative
	 * path. Example: extStorRoot + "/Maps/nz" gives primary:Maps/nz, /storage/SDEVICE/some/where
	 * gives SDEVICE:some/where, /storage/SDEVICE gives SDEVICE:, and /storage alone gives null.
	 */
	static String toDocumentId(String path) {
		StringBuilder builder = new StringBuilder();
		String extStorRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		String[] parts;
		int relStart;
		if (path.equals(extStorRoot)) {
			return "primary:";
		} else if (path.startsWith(extStorRoot + "/")) {
			builder.append("primary:");
			// Splitting "/Maps/nz" yields "", Maps and nz, so the relative parts start at index 1.
			parts = path.substring(extStorRoot.length()).split("/");
			relStart = 1;
		} else {
			// /storage/Serial/Path/to/folder splits to: 0 "", 1 storage, 2 Serial, 3 Path ...
			parts = path.split("/");
			if (parts.length <= 2) {
				return null;
			}
			builder.append(parts[2]).append(":");
			relStart = 3;
		}
		// relStart skips the leading empty and volume parts, so only the relative folders are
		// joined with '/'.
		for (int i = relStart; i < parts.length; i++) {
			if (i > relStart)
				builder.append("/");
			builder.append(parts[i]);
		}
		return builder.toString();
	}

	/**
	 * newName is a bare name; both branches keep the file in its current folder.
	 */
	static boolean renamePath(String sourcePath, String newName) {
		MapFileUtils.logDebug("Rename "+sourcePath+ " to " + newName);
		if (!needsDocumentApi(sourcePath)) {
			MapFileUtils.logDebug("No saf");
			// app has the file permission
			File targetFile = new File(sourcePath);
			if (!targetFile.exists()) return false;
			try {
				File newPath = new File(targetFile.getParent(), newName);
				return targetFile.renameTo(newPath);
			} catch (Exception ex) {
				return false;
			}
		}
		ContentResolver resolver = AMapApplication.getContext().getContentResolver();
		String sourceDocument = toDocumentId(sourcePath);
		if (sourceDocument == null) {
			return false;
		}
		Uri partitionUri = findPersistedUri(sourceDocument);
		if (partitionUri == null) {
			return false;  // No permission
		}
		try {
			Uri file_uri2 = DocumentsContract.buildDocumentUriUsingTree(partitionUri, sourceDocument);
			MapFileUtils.logDebug("file_uri2 " + file_uri2);
			Uri target_uri = DocumentsContract.renameDocument(resolver, file_uri2, newName);
			if (target_uri != null) {
				return true;
			}
			MapFileUtils.logDebug("File not renamed " + file_uri2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	static boolean renameOverwrite(String sourcePath, String newName) {
		File target = new File(sourcePath);
		// Any file already named newName in the same folder is deleted first, with the result
		// ignored, so that the rename can take that name.
		deletePath(new File(target.getParent(),newName).getAbsolutePath());
		return renamePath(sourcePath,newName);
	}

	static boolean needsDocumentApi(String filePath) {
		if (safEnabled) return true;
		String extStorRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (filePath.equals(extStorRoot) ||
		    filePath.startsWith(extStorRoot+"/"))
			// Primary storage is reached through the File API
			return false;
		// App-specific folders on secondary volumes are also reached through the File API
		File[] potentialExternals = AMapApplication.getContext().getExternalFilesDirs(null);
		// Index 0 is the app folder on primary storage, already covered above, so the loop starts
		// at 1; an entry is null when its volume is not available.
		for (int i=1;i<potentialExternals.length;i++) {
			File potential = potentialExternals[i];
			if (potential == null) continue;
			String potentialPath = potential.getAbsolutePath();
			if (filePath.equals(potentialPath) || filePath.startsWith(potentialPath + "/"))
				return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancel, a missing result or another request code just closes this activity.
		if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
			// Here we got the permission. Keep it in mind.
			if (requestCode == 999) {
				// The picker's returned flags must include a read or write grant before a
				// persistable grant is taken. It then asks for both, which findPersistedUri later
				// finds.
				int permFlags = intent.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_READ_URI_PERMISSION);

				if (permFlags == 0) {
					finish();
					return;
				}
				getContentResolver().takePersistableUriPermission(intent.getData(),
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Path of the secondary volume; without one there is nothing to grant, so the activity
		// closes.
		rootPath = MapFileUtils.getSecondaryStorage(this);
		if (rootPath == null) {
			finish();
			return;
		}
		String[] parts = rootPath.split("/");

		if (treeIntent == null) {
			treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			treeIntent.putExtra("android.provider.extra.SHOW_ADVANCED", true);
			// For /storage/SDEVICE the volume name is parts[2]; the picker then opens at that
			// volume's root, with %3A as the encoded colon of its document id.
			if (parts.length >= 3) {
				treeIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/root/" + parts[2] + "%3A"));
			}
		}
		MapFileUtils.logDebug("Open Doc tree intent "+ MapFileUtils.dumpIntent(treeIntent));
		setContentView(R.layout.saf);
		MapFileUtils.enableHomeUp(this);
		nextButton = (Button)findViewById(R.id.saf_next);
		cancelButton = (Button)findViewById(R.id.choose_cancel);
		instructionsView = (TextView)findViewById(R.id.saf_instructions);

		String instructions =  "Touch 'Next' then on the next screen\n" +
                    "\n" +
                    "(1) If the SD Card is not already selected, touch the three bars in the top left, then touch " +
                    "'SD Card' (or touch the serial number or volume name of the SD card, whatever your device displays).\n" +
                    "\n" +
                    "(2) If the SDCard is not visible touch the three dots in the top right. Touch 'Show SD Card' and go back to step 1.\n" +
                    "\n";


		instructions += "(3) Touch 'Select' (or 'Allow Access to SDCard' etc) in the bottom.";
		instructionsView.setText(instructions);
		messageView = (TextView)findViewById(R.id.saf_message);
		// Optional text from the caller explaining why access is needed.
		String explanation = getIntent().getStringExtra("extra_text");
		if (explanation != null)
			messageView.setText(explanation);
		else
			messageView.setText("");

		// Next starts the picker with request code 999, which onActivityResult checks.
		nextButton.setOnClickListener((view) -> onNextClicked(view));
		cancelButton.setOnClickListener((view) -> onCancelClicked(view));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the activity without asking for access.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
