package app.ids;

import android.text.style.BulletSpan;

/**
 * Creates BulletSpan instances.
 *
 * @see BulletSpan
 */
public abstract class BulletSpans {

    /**
     * Every call creates a new span. No instance is cached or shared.
     */
    public static BulletSpan createBulletSpan(int gapWidth, int color, int radius) {
        return new BulletSpan(gapWidth, color, radius);
    }
}
