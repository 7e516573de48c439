/*
 * Shows a Menu as a panel that slides in from the left over a dimmed full-screen overlay placed in
 * the parent layout; showWithTitle reuses the same overlay and views to show any Menu as a centred
 * popup instead. TouchInterceptLayout watches each gesture on the open side panel and decides
 * whether it is a leftward swipe, a tap or a scroll; once it claims a swipe, the overlay's touch
 * listener drags the panel and either closes it or lets it slide back. Item views remove the
 * overlay and then forward clicks to the MenuCallback. The flags open, contextMode, dragging,
 * tracking and gestureCancelled are shared by these handlers and by the delayed overlay removal in
 * close(), and savedScrollY carries the side panel's scroll position from one opening to the next.
 */
package nz.raltaza.AMapViewer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SlidingMenuPanel {

    /**
     * onPrepareMenu runs in open() before the item views are built, so changes it makes to
     * visibility, enabled state or titles show up; the click callbacks run after the overlay has
     * already been removed.
     */
    interface MenuCallback {
        void onPrepareMenu(Menu subMenu);

        void onItemClick(MenuItem item);

        void onItemLongClick(MenuItem item);
    }

    Activity activity;
    MenuCallback callback;

    /**
     * View tree: overlay holds scrollView, which holds menuContainer; only the overlay is added to
     * and removed from parentLayout.
     */
    TouchInterceptLayout overlay;
    LinearLayout menuContainer;
    ScrollView scrollView;
    RelativeLayout parentLayout;

    /**
     * Bound to the thread that constructs the panel, which must have a Looper; it runs close()'s
     * delayed overlay removal.
     */
    Handler handler = new Handler();
    /**
     * Recomputed by open() and showWithTitle(); close() divides by it only when open is true,
     * which only open() sets after computing it.
     */
    int panelWidth = 0;
    boolean open = false;
    /**
     * dragging is set once a leftward swipe is claimed; tracking covers the span from ACTION_DOWN
     * to ACTION_UP or ACTION_CANCEL.
     */
    boolean dragging = false;
    boolean tracking = false;
    // true while a menu is shown with showWithTitle
    boolean contextMode = false;
    // save scrollY whilst the overlay is not shown
    int savedScrollY = 0;

    Menu menu;
    /**
     * Set by the TouchInterceptLayout constructor, which runs inside this class's constructor.
     */
    int touchSlop;
    /**
     * Set when a finger moves past touchSlop without starting a swipe; the item click and
     * long-click listeners then ignore the gesture.
     */
    boolean gestureCancelled;
    float touchStartX, touchStartY;

    SlidingMenuPanel(Activity activity, int menuId, RelativeLayout parentLayout, MenuCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.parentLayout = parentLayout;

        MenuInflater inflater = activity.getMenuInflater();
        // The PopupMenu only supplies a Menu instance to inflate into; it is not shown here.
        PopupMenu menuPopup = new PopupMenu(this.activity, parentLayout);
        inflater.inflate(menuId, menuPopup.getMenu());
        menu = menuPopup.getMenu();

        overlay = new TouchInterceptLayout(activity);
        overlay.setClickable(true);
        // ARGB black at alpha 0x80, which dims the content behind the panel.
        overlay.setBackgroundColor(0x80000000);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the dimmed area closes the panel; in context mode close() removes the
                // overlay at once.
                close();
            }
        });
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the side panel is dragged; in context mode open is false, so events fall
                // through to the click listener.
                if (open) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_MOVE) {
                        // The touch started on the dimmed area to the right of the panel: the
                        // panel edge follows the finger only once it crosses into the panel, e.g.
                        // panelWidth 500 with the finger at 300 gives translation -200, and it
                        // closes once the finger is left of 150.
                        if (touchStartX > panelWidth) {
                            float swipeX = event.getRawX() - panelWidth;
                            if (swipeX > 0) return false;
                            dragging = true;
                            scrollView.setTranslationX(swipeX);
                            if (swipeX < -(panelWidth * 0.7)) {
                                close();
                                return true;
                            }
                        } else {
                            // The touch started on the panel: it moves by the finger's travel,
                            // clamped so it never moves right, e.g. start 400 and now 100 gives
                            // -300, which is not past the -350 close point.
                            float swipeX = event.getRawX() - touchStartX;
                            if (swipeX > 0) swipeX = 0;
                            scrollView.setTranslationX(swipeX);
                            if (swipeX < -(panelWidth * 0.7)) {
                                close();
                                return true;
                            }
                        }
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        // catch up from onInterceptTouchEvent...
                        if (!dragging) {
                            // if the finger travelled too far, consume the event so no click fires
                            if (Math.abs(event.getRawX() - touchStartX) > touchSlop)
                                return true;
                            // Without a drag, a finger that travelled beyond touchSlop consumes
                            // the release so the overlay's click doesn't close the menu; a still
                            // tap returns false and closes it.
                            return Math.abs(event.getRawY() - touchStartY) > touchSlop;
                        }
                        // a swipe either closes the panel or lets it slide back in
                        if (open) {
                            // Capping the start at panelWidth measures both start cases from the
                            // panel edge, e.g. panelWidth 500, start 450 and release at 200 give
                            // -250, past -200, so the panel closes.
                            float swipeX = event.getRawX() - Math.min(touchStartX, panelWidth);
                            if (swipeX < -(panelWidth * 0.4)) {
                                close();
                                return true;
                            }
                            // slide back in, the duration depending on the distance left:
                            float duration = Math.abs((300 * (panelWidth + swipeX) / panelWidth));
                            ObjectAnimator a = ObjectAnimator.ofFloat(scrollView, "translationX", 0);
                            a.setDuration((long) (duration));
                            a.start();
                            tracking = false;
                            dragging = false;
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        menuContainer = new LinearLayout(activity);
        menuContainer.setOrientation(LinearLayout.VERTICAL);

        scrollView = new ScrollView(activity);
        scrollView.addView(menuContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overlay.addView(scrollView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * This one LayoutParams instance is passed to every addView of items, headings, separators and
     * the title.
     */
    LinearLayout.LayoutParams ItemParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    RelativeSizeSpan subtitleSpan = new RelativeSizeSpan(0.8f);

    /**
     * Removes the overlay immediately, with no close animation, and clears open and contextMode
     * first so that a pending removal from close() and later gestures see the menu as closed.
     */
    View.OnClickListener viewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Also drops taps that the intercept marked as moved beyond touchSlop.
            if (!v.isEnabled()) return;
            if (gestureCancelled) return;
            // save scrolly position:
            if (open) savedScrollY = scrollView.getScrollY();
            parentLayout.removeView(overlay);
            open = false;
            contextMode = false;
            MenuItem item = (MenuItem) v.getTag();
            callback.onItemClick(item);
        }
    };

    View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!v.isEnabled()) return false;
            if (gestureCancelled) return false;
            // save scrolly position:
            if (open) savedScrollY = scrollView.getScrollY();
            parentLayout.removeView(overlay);
            open = false;
            contextMode = false;
            MenuItem item = (MenuItem) v.getTag();
            // handle long press:
            callback.onItemLongClick(item);
            return false;
        }
    };

    /**
     * Flattens the menu into container. A sub menu becomes a heading followed by its own items
     * inline, framed by 2 dp black separators, and addedSeparator stops two separators from
     * appearing back to back. For example, A, Sub1{x}, Sub2{y}, B renders as A, sep, Sub1, x, sep,
     * Sub2, y, sep, B.
     */
    void addMenuItems(Activity activity, Menu subMenu, int level, LinearLayout container) {
        boolean addedSeparator = false;
        for (int index = 0; index < subMenu.size(); index++) {
            MenuItem item = subMenu.getItem(index);
            // Hidden items are skipped without changing addedSeparator.
            if (!item.isVisible()) continue;
            int indentPad = MapFileUtils.dpToPixels(activity, 8.0);
            if (!item.hasSubMenu()) {
                TextView view = new TextView(activity);
                // allow sub-titles using the two line text
                SpannableString text = new SpannableString(item.getTitle());
                // A title that starts with the newline gets no span, because sepAt must be above
                // zero.
                int sepAt = text.toString().indexOf("\n");
                if (sepAt > 0) {
                    // make the text after the \n to be smaller.
                    text.setSpan(subtitleSpan, sepAt, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                view.setText(text);
                // Disabled items keep the text colour the TextView uses in its disabled state.
                if (!item.isEnabled()) view.setEnabled(false);
                else view.setTextColor(Color.BLACK);

                view.setPadding(indentPad, indentPad, indentPad, indentPad);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                view.setOnClickListener(viewClick);
                view.setOnLongClickListener(itemLongClick);
                view.setTag(item);
                view.setBackgroundColor(Color.WHITE);
                view.setGravity(Gravity.CENTER_VERTICAL);

                // check if we need to show an icon:
                Drawable icon = item.getIcon();
                if (null != icon) {
                    int sz = MapFileUtils.dpToPixels(activity, 32.0);
                    icon.setBounds(0, 0, sz, sz);
                    // Disabled icons are tinted light grey and fully opaque enabled icons dark
                    // grey, replacing their colours.
                    if (!item.isEnabled())
                        icon.setColorFilter(0xffc0c0c0, PorterDuff.Mode.SRC_IN);
                    else if (icon.getAlpha() == 255)
                        icon.setColorFilter(0xff404040, PorterDuff.Mode.SRC_IN);
                    // icons that are not fully opaque keep their colours
                    view.setCompoundDrawables(icon, null, null, null);
                    view.setCompoundDrawablePadding(MapFileUtils.dpToPixels(activity, 3.0));
                }
                container.addView(view, ItemParams);
                addedSeparator = false;
            } else {
                // sub menu: a heading and its items between separators
                TextView view = new TextView(activity);
                if (!addedSeparator) {
                    TextView vsep;
                    vsep = new TextView(activity);
                    int sepHeight = MapFileUtils.dpToPixels(activity, 2.0);
                    vsep.setHeight(sepHeight);
                    vsep.setBackgroundColor(Color.BLACK);
                    container.addView(vsep, ItemParams);
                }
                view.setText(item.getTitle());
                view.setBackgroundColor(Color.WHITE);
                view.setPadding(indentPad, 0, 0, 0);
                container.addView(view, ItemParams);
                // The recursion writes into the same container, so nesting is flattened and only
                // marked by the separators; each call keeps its own addedSeparator.
                addMenuItems(activity, item.getSubMenu(), level + 1, container);
                TextView vsep;
                vsep = new TextView(activity);
                int sepHeight = MapFileUtils.dpToPixels(activity, 2.0);
                vsep.setHeight(sepHeight);
                vsep.setBackgroundColor(Color.BLACK);
                container.addView(vsep, ItemParams);
                addedSeparator = true;
            }
        }
    }

    /**
     * An inner class, so it reads and writes the panel's gesture fields directly.
     */
    class TouchInterceptLayout extends RelativeLayout {
        /* Full-screen overlay that detects swipes across the menu panel */

        TouchInterceptLayout(Context context) {
            super(context);
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // let the main panel handle the event
            if (!open) return false;
            // intercept leftward swipes, but allow taps on the items.
            int action = event.getActionMasked();
            // Each gesture ends with the flags cleared, so the next ACTION_DOWN starts fresh.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                tracking = false;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                gestureCancelled = false;
                tracking = true;
            }
            // After a true return the rest of the gesture goes to the overlay's touch listener and
            // the touched item gets ACTION_CANCEL; the dragging check is a guard.
            if (action == MotionEvent.ACTION_MOVE && tracking) {
                if (dragging) return true;
                float swipeX = event.getRawX() - touchStartX;
                float swipeY = event.getRawY() - touchStartY;
                // Avoids dividing by zero in the ratio below.
                if (swipeY == 0) swipeY = 1;
                // A swipe is claimed only when it moves left beyond touchSlop and more across than
                // down, e.g. slop 16, swipeX -30 and swipeY 10 give a ratio of 3, so it is a drag;
                // swipeY 40 gives 0.75, so it is not.
                if (swipeX < -touchSlop) {
                    float sweepAngle = Math.abs(swipeX / swipeY);
                    if (sweepAngle > 1) {
                        dragging = true;
                        return true;
                    }
                }
                // Travel on both axes added together; past the slop, a gesture that isn't a left
                // swipe stops counting as a tap.
                float swipeDistance = Math.abs(swipeX) + Math.abs(swipeY);
                if (swipeDistance > touchSlop) {
                    // cancel the tap
                    gestureCancelled = true;
                    // Returning false leaves the events to the children, so the ScrollView can
                    // still scroll vertically.
                    return false;
                }
            }
            return super.onInterceptTouchEvent(event);
        }
    }

    /**
     * Returns whether a menu was closed: the side panel animates out, and a context menu or a
     * non-open panel has its overlay removed at once.
     */
    boolean close() {
        tracking = false;
        dragging = false;
        gestureCancelled = false;
        if (open) {
            float start = scrollView.getTranslationX();
            ObjectAnimator a = ObjectAnimator.ofFloat(scrollView, "translationX", -(panelWidth) * 0.9f);
            // The duration scales with the distance left, e.g. panelWidth 500 at translation -200
            // gives 300 * 300 / 500 = 180 ms, and from rest it is 300 ms.
            long duration = (long) (300 * (panelWidth + start) / panelWidth);
            a.setDuration(duration);
            a.start();
            // The overlay is removed after the animation ends. It is kept if showWithTitle reused
            // it in the meantime and set contextMode, or open() showed the menu again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // remove the overlay if we are not in context menu mode nor open again
                    if (!contextMode && !open) parentLayout.removeView(overlay);
                }
            }, duration);
            open = false;
            // Stored here so the next open() can restore this scroll position.
            savedScrollY = scrollView.getScrollY();
        } else {
            if (contextMode) {
                parentLayout.removeView(overlay);
                contextMode = false;
                // return true when a menu is closed
                return true;
            }
            parentLayout.removeView(overlay);
            // return false when no menu was closed
            return false;
        }
        // return true if a menu was closed
        return true;
    }

    void open() {
        // 70% of the parent's shorter side, e.g. 1080 x 1920 gives 756.
        panelWidth = (int) (Math.min(parentLayout.getWidth(), parentLayout.getHeight()) * 0.7);
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        callback.onPrepareMenu(menu);
        menuContainer.removeAllViews();
        addMenuItems(this.activity, menu, 0, menuContainer);
        // Removing first keeps addView from failing when the overlay is still attached from an
        // earlier show.
        parentLayout.removeView(overlay);
        parentLayout.addView(overlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // It starts from 90% hidden, the same place close() animates to.
        ObjectAnimator a = ObjectAnimator.ofFloat(scrollView, "translationX", -(panelWidth) * 0.9f, 0);
        a.setDuration(300);
        a.start();
        open = true;
        contextMode = false;
        // Posted so the scroll is restored after the freshly added items have been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setScrollY(savedScrollY);
            }
        });
    }

    /**
     * Sets contextMode and clears open, so the swipe handlers stay off, a tap on the dimmed area
     * goes through close()'s context branch, and a delayed removal from an earlier close() leaves
     * the overlay in place.
     */
    void showWithTitle(Menu subMenu, final CharSequence title) {
        contextMode = true;
        open = false;
        // setup panelwidth to be the same as the main menu:
        panelWidth = (int) (Math.min(parentLayout.getWidth(), parentLayout.getHeight()) * 0.7);
        // also the height is smaller c.f. main menu, so we need to adjust the scrollview params
        final int maxHeight = (int) (parentLayout.getHeight() * 0.7);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        scrollView.setLayoutParams(params);
        menuContainer.removeAllViews();
        // add a title unless it is empty
        if (!"".equals(title)) {
            TextView view = new TextView(activity);
            view.setText(title);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(0xFFD0D0D0);
            int titlePad = MapFileUtils.dpToPixels(activity, 5.0);
            view.setPadding(titlePad, titlePad, titlePad, titlePad);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            menuContainer.addView(view, ItemParams);
        }
        addMenuItems(this.activity, subMenu, 0, menuContainer);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parentLayout.removeView(overlay);
        parentLayout.addView(overlay, rp);
        // Clears any translation left by a side-panel swipe and starts the list at its top.
        scrollView.setTranslationX(0);
        scrollView.setScrollY(0);
        // limit the size to the maximum height
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView.getHeight() > maxHeight) {
                    params.height = maxHeight;
                    scrollView.setLayoutParams(params);
                }
            }
        });
    }

}
