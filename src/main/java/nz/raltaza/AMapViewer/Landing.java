/*
 * Trampoline that inspects the Intent that started it, forwards what it carries to AMap, and then
 * finishes itself. onCreate tests the Intent in order: geo links, which are logged and dropped;
 * send actions with clip data; a data URI of exactly "dc", which asks AMap for download control;
 * any other data URI; and a plain launch. dispatchIntent builds the forwarding Intent for either a
 * URI or clip data.
 */
package nz.raltaza.AMapViewer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// Examine the initiating Intent and translate it so that AMap is launched
// with an intent with CLIPDATA containing URI's of files for download, or to display.
public class Landing extends Activity {
	Intent intent;
	void dispatchIntent(Uri uri, ClipData clipData) {
		Intent viewIntent = new Intent(getApplicationContext(), AMap.class);
		if (uri != null) {
			viewIntent.setData(uri);
			MapFileUtils.logDebug("GPXOpen URI : " + uri.toString());
			MapFileUtils.logDebug("GPXOpen Task ID " + getTaskId() + " AMap task ID " + AMap.rootTaskId);
			// Only file and content URIs are forwarded; any other scheme finishes without starting
			// AMap.
			if ("file".equals(uri.getScheme()))
				MapFileUtils.logDebug("Path : " + uri.getPath());
			else if ("content".equals(uri.getScheme()))
				MapFileUtils.logDebug("uri : " + uri.toString());
			else {
				finish();
				return;
			}

		} else if (clipData != null) {
			int count = clipData.getItemCount();
			// Items are logged only when file logging is on, with any text cut to its first 100
			// characters.
			if (MapFileUtils.logToFile) {
				MapFileUtils.logDebug("Received " + count + " clip items");
				for (int i = 0; i < count; i++) {
					ClipData.Item item = clipData.getItemAt(i);
					String txt = "";
					if (item.getText() != null) {
						txt = item.getText().toString();
						if (txt.length() > 100) txt = txt.substring(0, 100);
						txt = " text " + txt;
					}
					MapFileUtils.logDebug("Item : uri " + item.getUri() + txt);
				}
			}
			viewIntent.setClipData(clipData); // if it exists
		}
		// SINGLE_TOP with CLEAR_TOP hands the Intent to a running AMap at the top of its task
		// instead of stacking a new one; the grant passes read access to the URIs in the data and
		// clip data.
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// A failure to start AMap is ignored, and onCreate still finishes this activity.
		try {
			startActivity(viewIntent);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();
		Uri uri = intent.getData();
		// Compares the whole URI string, so only the bare data "dc" counts.
		boolean downloadControl = uri != null && uri.toString().equals("dc");
		MapFileUtils.logDebug("AMap landing started with intent " + MapFileUtils.dumpIntent(intent));

		if ("geo".equals(intent.getScheme())) {
			MapFileUtils.logDebug("Got geo intent " );
			if (intent.getData() != null && intent.getData().getPath() != null)
				MapFileUtils.logDebug("Path is " + intent.getData().getPath());
			finish();
			return;
		} else if ((Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
				|| Intent.ACTION_SEND.equals(intent.getAction()))
				&& intent.getClipData() != null) {
			dispatchIntent(null, intent.getClipData());
		} else if (downloadControl) {
			MapFileUtils.logDebug("Landing trigger download control");
			Intent viewIntent = new Intent(this, AMap.class);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MapFileUtils.logDebug(String.format("Intent Flags %08x", viewIntent.getFlags()));

			viewIntent.putExtra("dc", true);
			viewIntent.setAction(Intent.ACTION_MAIN);
			viewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(viewIntent);
		} else if (uri != null) {
			dispatchIntent(uri, null);
		} else {
			// Only launch AMap when this activity is the root of its task
			if (isTaskRoot()) {
				Intent viewIntent = new Intent(this, AMap.class);
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				viewIntent.setAction(Intent.ACTION_MAIN);
				viewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(viewIntent);
			} else
				MapFileUtils.logDebug("AMap already running");
		}
		// Reached after every branch except geo, which has already finished and returned.
		finish();
	}
}
