/*
 * Shows the tasks of the current ledger delivery as a centered modal card. Choices saved in
 * FeedStore hide their tasks, and the store is read again on every render. render() runs first
 * from stored data, then a FeedSync run starts. The sync's done() callback records the status,
 * prunes the store when a fresh state arrived, and renders again. A tap records a choice,
 * re-renders so the task disappears at once, then syncs. While signed out, the list offers a
 * sign-in button, and returning to the activity retries the sync.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * Lists the tasks of the current ledger edition, each with its state label and three choice boxes.
 */
public final class TaskLedgerActivity extends Activity implements FeedSync.Listener {

    /** The three boxes, left to right: the neutral act, the reminder, the do-not-show act. */
    static final String[][] BOXES = {
            {TaskLedger.DONE, "\u2713 Done"}, {TaskLedger.REMIND, "\u25F7 Remind me"}, {TaskLedger.NEVER, "\u2715 Don\u2019t show again"},
    };

    /**
     * Shared feed store: render() reads data and choices from it and tap() writes choices to it.
     */
    FeedStore store;
    /**
     * Created in onCreate with this activity as listener; stopped in onDestroy.
     */
    FeedSync sync;
    LinearLayout list;
    TextView sub;
    /**
     * Holds UNKNOWN until the first sync result arrives; render() derives the offline note and the
     * sign-in button from it.
     */
    int status = FeedData.UNKNOWN;

    @Override
    public void onCreate(Bundle saved) {
        ThemeSurface.prepare(this);
        super.onCreate(saved);
        // Screen width in pixels, used below to cap the card's width.
        float screen = getResources().getDisplayMetrics().widthPixels;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        // The card: dark, rounded, with a thin stroke.
        android.graphics.drawable.GradientDrawable frame = new android.graphics.drawable.GradientDrawable();
        frame.setColor(0xF2100709);
        frame.setCornerRadius(dp(18));
        frame.setStroke(dp(1), 0x73D8261B);
        card.setBackground(frame);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = text("AI Tasks", 22, 0xFFF3E9E6);
        title.setTag("ledger-title");
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titles.addView(title);
        sub = text("", 13, 0xFFA8918C);
        sub.setTag("ledger-status");
        titles.addView(sub);
        // Zero width with weight 1 gives the titles all the row space the Close button does not
        // take, so Close keeps its natural size at the right end.
        head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(this);
        close.setText("Close");
        close.setContentDescription("Close AI Tasks");
        close.setOnClickListener(v -> finish());
        head.addView(close);
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(this);
        scroll.setTag("ledger-scroll");
        list = new LinearLayout(this);
        list.setTag("ledger-list");
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(8), 0, dp(8));
        scroll.addView(list);
        // Zero height with weight 1 lets the scroll area fill the card's height below the header.
        card.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // A centered modal, budgeted inside visible bounds with a bounded width; touching the
        // transparent outer area dismisses it.
        FrameLayout root = new FrameLayout(this);
        root.setOnClickListener(v -> finish());
        // Keeps taps inside the card from falling through to the root, whose click closes the
        // activity.
        card.setClickable(true);
        // Width is min(screen - 32dp, 860dp); at density 2 on a 1600 px screen that is min(1536,
        // 1720) = 1536 px, and on a 2400 px screen it is 1720 px.
        FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(
                (int) Math.min(screen - dp(32), dp(860)), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);
        size.setMargins(0, dp(12), 0, dp(12));
        root.addView(card, size);
        // Pad the root by the system bar and display cutout insets.
        root.setOnApplyWindowInsetsListener((v, windowInsets) -> {
            android.graphics.Insets safe = windowInsets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                            | android.view.WindowInsets.Type.displayCutout());
            // Padding the root keeps the card clear of system bars and cutouts; the insets are
            // returned unconsumed.
            v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return windowInsets;
        });
        ThemeSurface.apply(this, root);
        setContentView(root);

        store = FeedStore.shared(this);
        sync = new FeedSync(store, this);
        // Rendering before the sync shows the stored edition immediately instead of an empty card.
        render();
        sync.run();
    }

    /** Render the current edition, hiding tasks that already have a choice. */
    void render() {
        // Clears the previous pass, since render() runs again after every tap and sync result.
        list.removeAllViews();
        FeedData data = store.load();
        Map<String, String> choices = store.choices();
        FeedData.Delivery current = TaskLedger.current(data);
        // The status note is added only when the last sync status counts as offline; fetchedAt
        // falls back to 0 when nothing is stored.
        boolean gone = FeedData.offline(status);
        long fetchedAt = data == null ? 0L : data.fetchedAt;
        String note = gone ? " \u00B7 " + FeedData.pill(status,
                fetchedAt, store.queued(), 0, System.currentTimeMillis()) : "";

        // No current delivery: the wording separates never downloaded (no data) from data without
        // a ledger.
        if (current == null) {
            sub.setText((data == null ? "Not downloaded yet" : "No ledger in the Feed right now") + note);
            TextView empty = text(data == null
                    ? "The task ledger hasn't been downloaded yet."
                    : "There's no task ledger in the Feed right now. The nightly ledger shows here as "
                            + "soon as it's posted.", 16, 0xFFA8918C);
            empty.setTag("ledger-empty");
            list.addView(empty);
            if (status == FeedData.SIGNED_OUT) {
                list.addView(signIn());
            }
            return;
        }

        // Counts cover every topic, including hidden ones, so saving a choice does not change
        // them. A topic matching neither test counts in neither: 3 not done, 1 done and 1 other
        // give "3 not done · 1 done".
        int open = 0, cleared = 0;
        for (FeedData.Topic topic : current.topics) {
            if (TaskLedger.notDone(topic.text)) {
                open++;
            } else if (TaskLedger.done(topic.text)) {
                cleared++;
            }
        }
        int shown = 0;
        for (FeedData.Topic topic : current.topics) {
            if (TaskLedger.choice(current, topic, choices) != null) {
                continue;                  // a task with a recorded choice is hidden
            }
            shown += 1;
            list.addView(card(current, topic));
        }
        String dated = TaskLedger.edition(current);
        sub.setText(((dated != null ? dated + " \u00B7 " : "") + open + " not done \u00B7 "
                + cleared + " done") + note);
        // Also shown when the edition has no topics at all.
        if (shown == 0) {
            TextView none = text("Every task in this edition has been cleared.", 16, 0xFFA8918C);
            none.setTag("ledger-cleared");
            list.addView(none);
        }
        if (status == FeedData.SIGNED_OUT) {
            list.addView(signIn());
        }
    }

    /** One task: the declarative state label over the ledger's own wording, three boxes beneath. */
    View card(FeedData.Delivery delivery, FeedData.Topic topic) {
        // Selects the red stroke and chip colors; DONE and plain TASK cards share the green ones.
        boolean unresolved = TaskLedger.notDone(topic.text);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag("ledger-task-" + topic.id);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        android.graphics.drawable.GradientDrawable frame = new android.graphics.drawable.GradientDrawable();
        frame.setCornerRadius(dp(14));
        frame.setColor(0xFF1B0E10);
        frame.setStroke(dp(1), unresolved ? 0x99D8261B : 0x9945B36B);
        card.setBackground(frame);

        TextView tag = text(unresolved ? "NOT DONE"
                : TaskLedger.done(topic.text) ? "DONE" : "TASK",
                12, unresolved ? 0xFFFF6B5E : 0xFF7EE39B);
        tag.setTag("ledger-chip");
        tag.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        card.addView(tag);

        TextView body = text(TaskLedger.body(topic.text), 16, 0xFFF3E9E6);
        body.setTag("ledger-text");
        body.setPadding(0, dp(4), 0, dp(8));
        card.addView(body);

        LinearLayout boxes = new LinearLayout(this);
        boxes.setOrientation(LinearLayout.HORIZONTAL);
        // One button per BOXES entry, each tagged with its choice key; zero width with weight 1
        // makes the three equally wide.
        for (String[] box : BOXES) {
            Button button = new Button(this);
            button.setText(box[1]);
            button.setTag("ledger-box-" + box[0]);
            // The spoken label names the action and the task it applies to.
            button.setAllCaps(false);
            button.setContentDescription(box[1] + ": " + TaskLedger.body(topic.text));
            // The lambda captures this card's delivery and topic, so each button records against
            // its own task.
            button.setOnClickListener(v -> tap(delivery, topic, box[0]));
            boxes.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        }
        card.addView(boxes);

        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(-1, -2);
        margin.setMargins(0, dp(5), 0, dp(5));
        // Margins are set on the card itself because render() adds it without layout params.
        card.setLayoutParams(margin);
        return card;
    }

    /** Persist the choice, re-render, then sync. */
    void tap(FeedData.Delivery delivery, FeedData.Topic topic, String choice) {
        try {
            // When the store is full it throws IllegalStateException; the tap then stops with a
            // message, no render or sync runs, and the task stays visible.
            store.record(delivery.id, topic.id, choice);
        } catch (IllegalStateException full) {
            Toast.makeText(this, "That tap couldn't be saved. Try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // Re-rendering before the sync hides the chosen task at once.
        render();
        sync.run();
    }

    Button signIn() {
        Button button = new Button(this);
        button.setTag("ledger-sign-in");
        button.setText("Sign in to refresh");
        button.setOnClickListener(v -> {
            try {
                // If no activity can be opened, the exception is swallowed and the tap does
                // nothing.
                startActivity(new Intent(this, FeedSignInActivity.class));
            } catch (ActivityNotFoundException ignored) {
                // Nothing to open; the tap is ignored.
            }
        });
        return button;
    }

    // ---- FeedSync.Listener ----

    @Override
    public void syncing(int queued) {
    }

    @Override
    public void done(FeedSync.Result result) {
        // A result can arrive after the activity is closing; its views are then left alone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        status = result.status;
        // Prunes only when the result carries a state, using the freshly reloaded data.
        if (result.state != null) {
            FeedData fresh = store.load();
            if (fresh != null) {
                store.prune(fresh);
            }
        }
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start status is still UNKNOWN unless a result has already arrived, so this adds
        // no second sync to onCreate's.
        if (status == FeedData.SIGNED_OUT) {
            sync.run();       // retry once back from the sign-in screen
        }
    }

    @Override
    protected void onDestroy() {
        // sync is null if onCreate ended before creating it.
        if (sync != null) {
            sync.stop();
        }
        super.onDestroy();
    }

    TextView text(String value, float sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    int dp(float value) {
        // Rounds to the nearest pixel: 5dp at density 1.75 is 8.75 + 0.5, truncated to 9 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
