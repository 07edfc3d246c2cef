/*
 * Shows one page at a time from a Pages source and turns between pages with a vertical fold. A
 * swipe, fling or accessibility scroll builds a Scene and drives its progress from 0 to 1. On
 * release, settle animates from the current progress to 0 or 1. Then land commits the index
 * change, rebuilds the view through show and runs the settled callback. Touch, turn and the
 * animator share the busy flag, so only one scene runs at a time. At either end of the list a
 * Scene only nudges and tilts the current page and never changes the index.
 */
package com.bravonor.frontpage.tablet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

final class FeedFlipper extends FrameLayout {
	/**
	 * Page source; page may be asked for the same index twice in one turn, because Scene builds
	 * two holders from each of the current and next pages.
	 */
	interface Pages {
		int count();

		View page(int index);

		/**
		 * Called with an empty label after every show, and with an end label when a scene reaches
		 * the first or last page.
		 */
		void moved(int index, String name);

		void open(int index);
	}

	static final long MIN_TURN_MS = 150;
	/**
	 * GIVE_DP is how far, in dp, an end page slides at full pull; FLICK_DP_PER_MS is the release
	 * speed that commits a short drag.
	 */
	static final float GIVE_DP = 20f, FLICK_DP_PER_MS = .35f;
	static final float COMMIT_DP = 64f;
	/**
	 * SPAN is the fraction of height a drag covers to reach full progress; SHARE caps the commit
	 * distance as a fraction of height; END_PULL scales progress at an end; END_TILT is the end
	 * tilt in degrees at full progress.
	 */
	static final float SPAN = .65f, SHARE = .18f, END_PULL = .16f, END_TILT = 3.5f;
	static final float UNDER_SHADE = .5f;
	static final long SNAP_MS = 190, END_MS = 180, TURN_MS = 260;
	static final TimeInterpolator SETTLE = new PathInterpolator(.22f, 1f, .36f, 1f);

	final Pages pages;
	int index;
	/**
	 * dragging means this gesture owns a scene; ignore marks a gesture judged horizontal; busy
	 * blocks new turns while a scene is active.
	 */
	boolean held, dragging, ignore, busy;
	VelocityTracker velocity;
	ValueAnimator anim;
	/**
	 * Runs after every landing, and after a released touch that neither turned nor opened a page.
	 */
	Runnable settled = () -> {};
	float x0, y0;
	long t0;
	Scene scene;

	FeedFlipper(Context c, Pages p, int start) {
		super(c);
		pages = p;
		// Clamps start into 0..count-1, e.g. 9 with 5 pages gives 4; with no pages min gives -1
		// and max lifts it to 0.
		index = Math.max(0, Math.min(start, p.count() - 1));
		setClipChildren(true);
		setFocusable(true);
		setOverScrollMode(OVER_SCROLL_NEVER);
		show();
	}

	float dp(float v) {
		return v * getResources().getDisplayMetrics().density;
	}

	/**
	 * Replaces all children, including any scene views, with one holder for the current page, then
	 * reports the index and refreshes the spoken description.
	 */
	void show() {
		removeAllViews();
		scene = null;
		if (pages.count() > 0)
			addView(holder(pages.page(index)), new LayoutParams(-1, -1));
		pages.moved(index, "");
		describe();
	}

	void describe() {
		setContentDescription(pages.count() == 0 ? "No stories" :
			"Story " + (index + 1) + " of " + pages.count() + ". Swipe up or down to turn the page; double tap to open the story.");
	}

	/**
	 * Wraps a page under a black overlay tagged shade that Scene.set fades to darken folding
	 * halves. The wrapper hides its descendants from accessibility, so the flipper's own
	 * description is read instead.
	 */
	FrameLayout holder(View page) {
		FrameLayout h = new FrameLayout(getContext());
		h.addView(page, new LayoutParams(-1, -1));
		View shade = new View(getContext());
		shade.setBackgroundColor(Color.BLACK);
		shade.setAlpha(0);
		shade.setTag("shade");
		h.addView(shade, new LayoutParams(-1, -1));
		h.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		return h;
	}

	static View shade(View holder) {
		return holder.findViewWithTag("shade");
	}

	/**
	 * dir is +1 for the next page and -1 for the previous. At an end it animates 0 to 0, which
	 * only lands and reruns show; otherwise it plays the full fold and commits.
	 */
	void turn(int dir) {
		if (busy || getHeight() == 0 || pages.count() == 0)
			return;
		Scene s = new Scene(dir);
		if (s.end) {
			settle(s, 0, 0, false);
			return;
		}
		busy = true;
		scene = s;
		settle(s, 0, 1, true);
	}

	void settle(Scene s, float from, float to, boolean commit) {
		busy = true;
		// Cancelling an earlier animator ends it, so its end listener lands its scene before this
		// one starts.
		if (anim != null) anim.cancel();
		anim = ValueAnimator.ofFloat(from, to);
		anim.setInterpolator(SETTLE);
		// A committed turn shortens with the progress already made: from 0 it takes 260 ms; from
		// 0.5 it takes 260*(1-0.225)=201 ms; from 1 it would be 143, raised to MIN_TURN_MS 150.
		anim.setDuration(s.end ? END_MS :
			to == 0 ? SNAP_MS :
			Math.max(MIN_TURN_MS, Math.min(TURN_MS, (long) (TURN_MS * (1 - .45f * from)))));
		anim.addUpdateListener(v -> s.set((float) v.getAnimatedValue()));
		anim.addListener(new AnimatorListenerAdapter() {
			boolean done;

			@Override
			public void onAnimationEnd(Animator a) {
				// Ensures a scene lands only once, even if the end callback arrives more than
				// once.
				if (done)
					return;
				done = true;
				// Forces the exact final value, since the last frame may stop short of to.
				s.set(to);
				land(s, commit);
			}
		});
		anim.start();
	}

	void land(Scene s, boolean commit) {
		// busy is cleared before show so input is accepted again; index moves by dir only for a
		// committed scene that is not at an end.
		busy = false;
		anim = null;
		if (commit && !s.end)
			index += s.dir;
		show();
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		settled.run();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Claims every touch, so child page views never receive one; taps reach the pages only
		// through performClick.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				held = true;
				ignore = false;
				dragging = false;
				x0 = e.getX();
				y0 = e.getY();
				t0 = e.getEventTime();
				if (velocity != null)
					velocity.recycle();
				velocity = VelocityTracker.obtain();
				velocity.addMovement(e);
				// Keeps outer scrolling containers from taking over the vertical drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (velocity != null)
					velocity.addMovement(e);
				// Moves are skipped once the gesture is horizontal, or while an animation runs
				// that this gesture did not start.
				if (ignore || busy && !dragging)
					return true;
				float dx = e.getX() - x0, dy = e.getY() - y0;
				if (!dragging) {
					// No decision is made until the finger has moved 8 dp; after that, a mostly
					// sideways move marks the whole gesture as ignored.
					if (Math.hypot(dx, dy) < dp(8)) return true;
					if (Math.abs(dy) < Math.abs(dx)) {
						ignore = true;
						return true;
					}
					dragging = true;
					// An upward drag (negative dy) turns to the next page, dir 1; a downward drag
					// turns back, dir -1.
					scene = new Scene(dy < 0 ? 1 : -1);
					busy = true;
				}
				// pull is positive toward the turn. At height 1000 px, a pull of 325 px gives
				// 325/650 = 0.5. At an end with density 2, a pull of 40 px gives 0.16.
				float pull = -dy * scene.dir;
				scene.set(Math.max(0, Math.min(1,
					scene.end ? END_PULL * pull / dp(GIVE_DP) : pull / Math.max(1, getHeight() * SPAN))));
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				held = false;
				boolean cancelled = e.getActionMasked() == MotionEvent.ACTION_CANCEL;
				float totalY = e.getY() - y0;
				if (velocity != null) {
					velocity.addMovement(e);
					// A unit of 1 gives pixels per millisecond, which matches FLICK_DP_PER_MS
					// after dp().
					velocity.computeCurrentVelocity(1);
				}
				float speed = velocity == null ? 0 : velocity.getYVelocity();
				if (velocity != null) {
					velocity.recycle();
					velocity = null;
				}
				// A gesture that never started a drag is a tap. It only runs settled instead if it
				// was cancelled, sideways, started during an animation, or there are no pages.
				if (!dragging) {
					if (cancelled || ignore || busy || pages.count() <= 0)
						settled.run();
					else
						performClick();
					return true;
				}
				dragging = false;
				Scene s = scene;
				float distance = -totalY * s.dir;
				// Recomputes progress at the release point with the same formulas used during
				// moves.
				float from = Math.max(0, s.end ? Math.min(1, END_PULL * distance / dp(GIVE_DP)) : Math.min(1, distance / Math.max(1, getHeight() * SPAN)));
				// Commit when pulled far enough or flicked fast enough toward the next page
				boolean keep = !cancelled && !s.end && distance > 0 &&
					(distance > Math.min(dp(COMMIT_DP), getHeight() * SHARE) || -speed * s.dir > dp(FLICK_DP_PER_MS));
				// With density 2 and height 1000 px, the distance threshold is min(128, 180) = 128
				// px and the flick threshold is 0.7 px/ms toward the new page; cancelled and end
				// scenes always snap back to 0.
				settle(s, from, keep ? 1 : 0, keep);
				return true;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		pages.open(index);
		return true;
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
		if (index < pages.count() - 1)
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
		if (index > 0)
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle args) {
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
			turn(1);
			return true;
		}
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
			turn(-1);
			return true;
		}
		return super.performAccessibilityAction(action, args);
	}

	/**
	 * Sets up one turn in direction dir. At an end it keeps the existing holder; otherwise it
	 * swaps the children for four holders.
	 */
	final class Scene {
		final int dir;
		final boolean end;
		FrameLayout front, back, under, stay, only;

		Scene(int dir) {
			this.dir = dir;
			int next = index + dir;
			// An end scene is one whose neighbour index falls outside 0..count-1.
			end = next < 0 || next >= pages.count();
			int width = getWidth(), height = getHeight(), half = height / 2;
			if (end) {
				only = (FrameLayout) getChildAt(0);
				pages.moved(index, dir > 0 ? "End of section" : "First story");
				return;
			}
			removeAllViews();
			// The next page lies underneath; the current page is split into a fixed half and a folding half
			under = holder(pages.page(next));
			stay = holder(pages.page(index));
			front = holder(pages.page(index));
			back = holder(pages.page(next));
			// For dir 1, the top half of the current page stays put while its bottom half folds
			// up, and the back shows the next page's top half; dir -1 mirrors this.
			Rect top = new Rect(0, 0, width, half), bottom = new Rect(0, half, width, height);
			stay.setClipBounds(dir > 0 ? top : bottom);
			front.setClipBounds(dir > 0 ? bottom : top);
			back.setClipBounds(dir > 0 ? top : bottom);
			// Later children draw on top, so the folding halves cover stay and under.
			for (View v : new View[] {under, stay, front, back})
				addView(v, new LayoutParams(-1, -1));
			// A large camera distance keeps the 180-degree rotation from flaring in perspective.
			float camera = dp(11200);
			for (View v : new View[] {front, back}) {
				v.setPivotX(width / 2f);
				v.setPivotY(half);
				v.setCameraDistance(camera);
			}
			set(0);
		}

		/**
		 * p runs 0..1. front turns to dir*180 and back arrives from -dir*180; they swap visibility
		 * at 0.5, when both are edge-on. At p 0.25 the under shade is 0.375, the front shade 0.25
		 * and the back shade 0.5.
		 */
		void set(float p) {
			if (end) {
				if (only != null) {
					// Slides the page up to GIVE_DP against dir and tilts it up to END_TILT
					// degrees; touch input keeps p at or below 1.
					only.setTranslationY(-dir * dp(GIVE_DP) * p);
					only.setRotationX(dir * END_TILT * p);
				}
				return;
			}
			front.setRotationX(dir * 180 * p);
			back.setRotationX(-dir * 180 * (1 - p));
			front.setVisibility(p < .5f ? VISIBLE : INVISIBLE);
			back.setVisibility(p < .5f ? INVISIBLE : VISIBLE);
			shade(under).setAlpha(UNDER_SHADE * (1 - p));
			shade(front).setAlpha(.5f * Math.min(1, 2 * p));
			shade(back).setAlpha(.5f * Math.min(1, 2 * (1 - p)));
		}
	}
}
