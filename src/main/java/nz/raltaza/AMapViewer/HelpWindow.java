/*
 * Shows HTML help pages bundled as app assets in a scrolling text view, with links between pages
 * and a back stack. loadPage reads an asset and keeps only its body. It then converts the body to
 * styled text, with ListTagHandler drawing the bullets, and rewrites each link so that scheme-less
 * links load another asset here while web links go to another app. The history deque holds every
 * loaded filename with the current page last; loadPage always pushes, so going back pops two
 * entries and reloads the second. onCreate needs a "first_page" extra naming the starting asset.
 */
package nz.raltaza.AMapViewer;

import app.R;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.XMLReader;

public class HelpWindow extends Activity {
	Activity activity;
	TextView contentView;
	ScrollView scrollView;
	String firstPage;
	String pageSource;
	/**
	 * Filenames of loaded pages, oldest first; the last entry is the page on screen.
	 */
	Deque<String> history = new ArrayDeque<>();

	private void scrollToTop() {
		scrollView.scrollTo(0,0);
	}

	void loadPage(String filename) {
		history.addLast(filename);
		AssetManager mngr = getAssets();
		InputStreamReader reader = null;
		char[] cbuf = new char[4096];
		int read;
		StringBuilder pageBuf = new StringBuilder();
		InputStream stream = null;
		try {
			stream = mngr.open(filename);
			reader = new InputStreamReader(stream);
			// read returns -1 at end of stream, which ends the loop; the reader decodes with the
			// platform default charset.
			while ((read = reader.read(cbuf)) > 0) {
				pageBuf.append(cbuf, 0, read);
			}
			pageSource = pageBuf.toString();
			MapFileUtils.closeQuietly(reader);
			MapFileUtils.closeQuietly(stream);
		} catch (Exception ex) {
			// Any read error leaves the current text in place and only shows a toast.
			MapFileUtils.toastOnMain("Failed to read file " + filename);
			MapFileUtils.closeQuietly(reader);
			MapFileUtils.closeQuietly(stream);
			return;
		}
		// Rename list tags so that they reach the custom tag handler
		String html = pageBuf.toString()
				.replaceFirst("(?s)^.*<body>", "")
				.replaceFirst("(?s)</body>.*$", "")
				.replaceAll("<li>", "<li1>")
				.replaceAll("</li>", "</li1>")
				.replaceAll("<ul>", "<ul1>")
				.replaceAll("</ul>", "</ul1>");

		Spanned spanned;
		// The fromHtml overload with a mode flag exists from API 24; older devices use the
		// two-argument form with the same image getter and tag handler.
		if (Build.VERSION.SDK_INT >= 24)
			spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler());
		else
			spanned = Html.fromHtml(html, null, new ListTagHandler());

		// Copied into a mutable builder so that link spans can be swapped in place.
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
		URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
		for (URLSpan span : urls) {
			replaceLinkSpan(strBuilder, span);
		}
		contentView.setText(strBuilder);
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		// Posted so that the scroll runs after the view has laid out the new text rather than
		// against the old content.
		scrollView.post(() -> scrollToTop());
	}

	/**
	 * Turns the renamed list tags into lines carrying bullet spans. itemStart is kept between the
	 * opening and closing li1 calls, so each item's span starts where its opening tag was seen.
	 */
	static class ListTagHandler implements Html.TagHandler {
		int itemStart=0;

		@Override


		public void handleTag(boolean opening, String tag, Editable output,
							  XMLReader xmlReader) {

			if (tag.equals("ul1") && !opening) output.append("\n");
			if (tag.equals("li1") && opening) {
				// Starts each item on its own line unless the output is empty or already ends with
				// a newline.
				if (output.length() > 0 && output.charAt(output.length() - 1) != '\n'){
					output.append("\n");
				}
				itemStart=output.length();

			}
			if (tag.equals("li1") && !opening) {
				// The trailing newline falls inside the span, so the bullet covers the whole item
				// paragraph.
				output.append("\n");
				int len=output.length();
				// The constructor that takes a bullet radius (8 here) exists from API 28; earlier
				// versions get the default radius with the same 30-pixel gap.
				if (Build.VERSION.SDK_INT>=28){
					output.setSpan(new BulletSpan(30,Color.BLACK,8),itemStart,len,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					output.setSpan(new BulletSpan(30,Color.BLACK),itemStart, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

	}


	/**
	 * Swaps the URLSpan for a ClickableSpan over the same range and flags, so links with a path
	 * and without an http or https scheme load another help asset in this window.
	 */
	protected void replaceLinkSpan(SpannableStringBuilder strBuilder, URLSpan span) {
		// Range and flags are read before the old span is removed, because a removed span no
		// longer has a start or end in the builder.
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan myNewSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Uri uri = Uri.parse(span.getURL());
				// "https" also starts with "http". A link like "Other.html" has no scheme, and its
				// path is opened as an asset. One without a path, such as mailto:, goes to an app.
				if ((uri.getScheme() == null || !(uri.getScheme().startsWith("http"))) && uri.getPath() != null) {
					// Missing scheme, must be internal.
					loadPage(uri.getPath());
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		};

		strBuilder.setSpan(myNewSpan, start, end, flags);
		strBuilder.removeSpan(span);
	}


	@Override
	public void onBackPressed() {
		// Example: history [A, B, C] drops C, then B, and loadPage(B) pushes B back, leaving [A,
		// B] with B shown. With one entry left, the window closes.
		if (history.size() > 1) {
			history.removeLast();
			loadPage(history.removeLast());
		} else {
			finish();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		MapFileUtils.logDebug("Help Window onCreate");
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.help);
		MapFileUtils.enableHomeUp(this);
		contentView = (TextView) findViewById(R.id.help_content);
		scrollView = (ScrollView) findViewById(R.id.help_scroll);

		Intent starter = getIntent();
		firstPage = starter.getStringExtra("first_page");
		// Without a starting page there is nothing to show, so the window closes at once.
		if (firstPage == null) {
			MapFileUtils.toastOnMain("first_page undefined");
			finish();
			return;
		}
		loadPage(firstPage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}else if (id == R.id.action_back) {
			onBackPressed();
		} else if (id == R.id.action_help_main) {
			// Clearing first makes the main page the only entry, so a later back closes the
			// window.
			history.clear();
			loadPage("HelpMain.html");
		} else {
			return false;
		}
		return true;
	}



}
