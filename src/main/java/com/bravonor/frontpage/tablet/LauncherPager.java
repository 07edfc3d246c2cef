/*
 * Lays six full-size page frames side by side in a ring and moves between them by a horizontal
 * swipe or select(), while an upward swipe runs openApps. Touch handling is a small state machine:
 * begin() records the down point, inspect() classifies the move once it leaves the slop, and
 * onTouchEvent applies the drag offset and decides what happens on release. position() sets every
 * page's translation from page and offset, and hides off-screen pages from accessibility and
 * focus. settle() clears the offset and calls position(). changed runs after every page change
 * made through select().
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Six launcher pages in a ring. Slide carries both panes; taps and the mounted page stay. */
final class LauncherPager extends FrameLayout {
    /**
     * Gesture states: PENDING until the finger leaves the slop, PASS hands the rest of the gesture
     * to a page's own views, and BLOCKED means the pager claims the events but ignores them.
     */
    static final int PENDING = 0, HORIZONTAL = 1, UP = 2, BLOCKED = 3, PASS = 4;

    final FrameLayout[] pages = new FrameLayout[6];
    int page;
    /**
     * Drag displacement in pixels added to every page's translation; clamped to plus or minus the
     * width while dragging and reset to 0 by settle() and select().
     */
    float offset;
    /**
     * Uptime in milliseconds until which moving() still reports true after an animated slide.
     */
    long settleUntil;
    /**
     * x and y hold the down point in pager coordinates; every delta is measured from them.
     */
    float x;
    float y;
    int gesture;
    boolean dragging;
    /**
     * Set whenever the gesture is not horizontal, including passed and blocked gestures.
     */
    boolean vertical;
    /**
     * True when the down point lies within 24dp of any side; such gestures are never claimed or
     * acted on.
     */
    boolean edge;
    // Page that handles its own gestures; a second pointer or vertical move passes to it.
    int scrolling = -1;
    // Page whose scrollable descendants are probed before claiming a vertical gesture.
    int scrollAware = -1;
    /**
     * Hooks the host replaces: changed runs after select() moves to a new page, and openApps runs
     * after a completed upward swipe.
     */
    Runnable changed = () -> {};
    Runnable openApps = () -> {};

    LauncherPager(Context context) {
        super(context);
        setClipChildren(true);
        setClickable(true);
        for (int index = 0; index < pages.length; index++) {
            pages[index] = new FrameLayout(context);
            addView(pages[index], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    void select(int target, boolean animated) {
        // Wraps any integer into 0..5, including negatives: target -1 gives ((-1 % 6) + 6) % 6 =
        // 5.
        int requested = ((target % pages.length) + pages.length) % pages.length;
        if (requested == page) {
            settle();
            return;
        }

        for (FrameLayout frame : pages) frame.animate().cancel();
        // Direction is 1 only when the target is the next page forward; any other jump, including
        // one three pages away, slides as if going back.
        int direction = ((requested - page + pages.length) % pages.length) == 1 ? 1 : -1;
        float current = offset + direction * (float) getWidth();
        int previous = page;
        page = requested;
        offset = 0;
        position();
        if (animated) {
            // Puts the outgoing page where the finger left it and the incoming page one width
            // beyond it, then both animate to their ring slots. Example: width 1000, offset -300,
            // forward: the previous page goes from -300 to -1000 and the new page from 700 to 0.
            pages[previous].setTranslationX(current - direction * (float) getWidth());
            pages[page].setTranslationX(current);
            // The settle window marks the pager as moving during the slide.
            settleUntil = SystemClock.uptimeMillis() + 160L;
            int[] moving = { previous, page };
            for (int frame : moving) {
                pages[frame].animate().translationX(relative(frame) * (float) getWidth())
                        .setDuration(160L).start();
            }
        }
        changed.run();
    }

    @Override
    protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        settle();
    }

    /**
     * Ring slot relative to the current page: 0 is the current page, -1 the page before, and 1 to
     * 4 the pages after. With page 0, index 5 gives -1 and index 3 gives 3.
     */
    int relative(int index) {
        int delta = ((index - page + pages.length) % pages.length);
        if (delta == pages.length - 1) return -1;
        return delta;
    }

    void position() {
        for (int index = 0; index < pages.length; index++) {
            pages[index].setTranslationX(relative(index) * (float) getWidth() + offset);
            // Only the current page is reachable by accessibility and focus, because the other
            // pages stay attached, only translated off-screen.
            pages[index].setImportantForAccessibility(index == page
                    ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            pages[index].setDescendantFocusability(index == page
                    ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
        }
    }

    boolean moving() {
        return dragging || SystemClock.uptimeMillis() < settleUntil;
    }

    void settle() {
        offset = 0;
        settleUntil = 0;
        for (FrameLayout frame : pages) frame.animate().cancel();
        position();
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    void begin(MotionEvent event) {
        settle();
        x = event.getX();
        y = event.getY();
        gesture = PENDING;
        dragging = false;
        vertical = false;
        float inset = dp(24f);
        edge = x < inset || x > getWidth() - inset || y < inset || y > getHeight() - inset;
    }

    /**
     * Returns whether the pager should own the event; both interception and the pager's own touch
     * handling call it.
     */
    boolean inspect(MotionEvent event) {
        // Edge touches and gestures already passed to a page are never claimed.
        if (edge || gesture == PASS) return false;
        if (event.getPointerCount() != 1) {
            // A second pointer passes to a page that handles its own gestures; otherwise
            // it blocks the gesture.
            if (page == scrolling && gesture == PENDING) {
                gesture = PASS;
                return false;
            }
            block();
            return true;
        }
        if (gesture != PENDING) return true;
        float horizontal = event.getX() - x;
        float vertical = event.getY() - y;
        // Moves within 24dp on both axes stay PENDING, so children still receive taps.
        if (Math.max(Math.abs(horizontal), Math.abs(vertical)) <= dp(24f)) return false;
        // Only a clearly dominant axis counts; anything diagonal is blocked.
        gesture = Math.abs(horizontal) > Math.abs(vertical) * 1.5f
                ? HORIZONTAL : vertical < 0 && -vertical > Math.abs(horizontal) * 1.5f
                ? UP : BLOCKED;
        // Examples of the classification above: dx 60 and dy 30 give HORIZONTAL because 60 > 45;
        // dx 20 and dy -40 give UP because 40 > 30; dx 30 and dy -40 give BLOCKED.
        if (gesture != HORIZONTAL && (page == scrolling || listScrolls(vertical))) {
            // A scrollable descendant owns the conversation from the first sample after
            // slop.
            gesture = PASS;
            this.vertical = true;
            dragging = false;
            return false;
        }
        this.vertical = gesture != HORIZONTAL;
        // Only HORIZONTAL and UP count as dragging, so a BLOCKED gesture is intercepted but never
        // moves pages.
        dragging = gesture == HORIZONTAL || gesture == UP;
        return true;
    }

    boolean listScrolls(float vertical) {
        // Only the page marked scrollAware is probed. A finger moving up (negative delta) asks
        // whether content can scroll further down, direction 1.
        if (page != scrollAware || vertical == 0) return false;
        FrameLayout frame = pages[page];
        // Converts the down point into the page frame's coordinates by removing its position and
        // translation.
        return scrollsAt(frame, x - frame.getLeft() - frame.getTranslationX(),
                y - frame.getTop() - frame.getTranslationY(), vertical < 0 ? 1 : -1);
    }

    /**
     * Depth-first hit test: true if any visible view under the point, starting with this one, can
     * scroll vertically in the given direction.
     */
    static boolean scrollsAt(View view, float x, float y, int direction) {
        if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0
                || x >= view.getWidth() || y >= view.getHeight()) return false;
        if (view.canScrollVertically(direction)) return true;
        if (!(view instanceof ViewGroup)) return false;

        ViewGroup parent = (ViewGroup) view;
        // Children are visited last to first, so views drawn on top are checked first; each
        // child's point accounts for the parent's scroll and the child's offset and translation.
        for (int index = parent.getChildCount() - 1; index >= 0; index--) {
            View child = parent.getChildAt(index);
            float childX = x + view.getScrollX() - child.getLeft() - child.getTranslationX();
            float childY = y + view.getScrollY() - child.getTop() - child.getTranslationY();
            if (scrollsAt(child, childX, childY, direction)) return true;
        }
        return false;
    }

    void block() {
        gesture = BLOCKED;
        vertical = true;
        dragging = false;
        settle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(event);
                return false; // Let the first child start its ordinary gesture.
            case MotionEvent.ACTION_MOVE:
                return inspect(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                if (edge || gesture == PASS) return false;
                if (page == scrolling && gesture != HORIZONTAL) {
                    gesture = PASS;
                    return false;
                }
                block();
                return true;
            default:
                // For up, cancel and other actions, intercept only when a gesture was decided and
                // not handed to a page.
                return !edge && gesture != PENDING && gesture != PASS;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a horizontal drag moves the pages with the finger.
                if (inspect(event) && gesture == HORIZONTAL) {
                    // Clamped to one width either way so the neighbouring page never passes its
                    // own slot.
                    offset = Math.max(-getWidth(), Math.min(getWidth(),
                            event.getX() - x));
                    position();
                }
                return true;
            case MotionEvent.ACTION_UP:
                float horizontal = event.getX() - x;
                float vertical = event.getY() - y;
                int completed = gesture;
                gesture = PENDING;
                dragging = false;
                // A page change needs at least 72dp of travel and a horizontal move still 1.5
                // times the vertical one at release; a leftward swipe (negative dx) goes to the
                // next page.
                if (!edge && completed == HORIZONTAL && Math.abs(horizontal) >= dp(72f)
                        && Math.abs(horizontal) > Math.abs(vertical) * 1.5f) {
                    select(page + (horizontal < 0 ? 1 : -1), true);
                } else {
                    settle();
                    // The apps action needs the same 72dp and 1.5x rule on the upward axis,
                    // checked after the pages settle back.
                    if (!edge && completed == UP && -vertical >= dp(72f)
                            && -vertical > Math.abs(horizontal) * 1.5f) {
                        openApps.run();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture as BLOCKED and snaps the pages back to their slots.
                block();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                block();
                return true;
            default:
                return true;
        }
    }

}
