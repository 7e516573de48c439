/*
 * Shows a small dialog-styled screen whose title and message come from the "extra_title" and
 * "extra_msg" intent extras. Its close button cancels the notification whose id came in
 * "extra_close_notif", if any, and then finishes.
 */
package nz.raltaza.AMapViewer;

import app.R;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity {

    /**
     * Zero means no notification to cancel, which is also the default when the extra is missing.
     */
    int notifId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_layout);

        Button b = findViewById(R.id.closeButton);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notifId != 0) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(notifId);
                }
                finish();
            }
        });

        TextView title = findViewById(R.id.titleText);
        Intent i = getIntent();
        String extra = i.getStringExtra("extra_title");
        // When an extra is absent, the layout's own text is kept.
        if (extra != null)
            title.setText(extra);

        TextView msg = findViewById(R.id.messageText);
        extra = i.getStringExtra("extra_msg");
        if (extra != null)
            msg.setText(extra);

        // Read after the listener is set, but a click cannot reach the listener before onCreate
        // returns.
        notifId = i.getIntExtra("extra_close_notif", 0);
    }
}
