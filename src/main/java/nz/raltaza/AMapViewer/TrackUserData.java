/*
 * Builds the editing form in code, a label and a text box for each field inside a scroll view,
 * filled from the static track. Only save changes the track, trimming each text and setting
 * RESULT_OK. Cancel and Back finish with the default cancelled result.
 */
package nz.raltaza.AMapViewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Edits the notes a GPX file keeps besides its points: the track's description and comment and the
 * file's metadata description. AMap hands the track over in the static field track (request 534)
 * and saves the file when this screen returns. Save writes the texts into the track; Cancel and
 * Back leave it unchanged.
 */
public class TrackUserData extends Activity {
    /**
     * Shared with the caller, which sets it before starting this screen and reads the edits back
     * afterwards; this screen never clears it.
     */
    static GpxTrack track;

    EditText descriptionBox;
    EditText commentBox;
    EditText metadataBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no track was handed over, the screen closes at once and the result stays cancelled.
        if (track == null) {
            finish();
            return;
        }
        setTitle(track.name);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 8 dp converted to pixels for the screen's density.
        int padding = MapFileUtils.dpToPixels(this, 8.0);
        layout.setPadding(padding, padding, padding, padding);
        descriptionBox = addField(layout, "Track description", track.trackDesc);
        commentBox = addField(layout, "Track comment", track.comment);
        metadataBox = addField(layout, "File description", track.metadataDesc);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        buttons.addView(cancel);
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(v -> save());
        buttons.addView(save);
        layout.addView(buttons);

        // The scroll view keeps long texts and the buttons reachable on small screens.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    /**
     * Appends a label and a box showing the current text, and returns the box so that save can
     * read it.
     */
    EditText addField(LinearLayout layout, String label, String text) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        layout.addView(labelView);
        EditText box = new EditText(this);
        box.setText(text);
        layout.addView(box);
        return box;
    }

    void save() {
        // All three fields are written back, trimmed, even when they are unchanged.
        track.trackDesc = descriptionBox.getText().toString().trim();
        track.comment = commentBox.getText().toString().trim();
        track.metadataDesc = metadataBox.getText().toString().trim();
        setResult(RESULT_OK);
        finish();
    }
}
