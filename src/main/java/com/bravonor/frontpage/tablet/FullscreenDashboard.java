/*
 * Runs a fullscreen, edge-to-edge home screen whose six-page LauncherPager shows three
 * snapshot-rendered dashboard pages (indices 0 to 2) alongside native Remote, ArtCraft and Feed
 * pages. When the host view changes size, renderForSize resets the per-page state, renders page 0
 * on the spot through DashboardBridge, and queues pages 1 and 2 through requestPage on the single
 * inflater thread. Results are posted back to the main-looper watcher handler and land in receive,
 * which drops stale replies by comparing per-page tokens, then reapplies or installs the
 * RemoteViews. A 30-second theme check, preference listeners, onResume and onNewIntent all lead
 * into refreshPages. An apps drawer overlay, a swap to the older remote and a one-time
 * default-home prompt cover the rest of the control flow.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FullscreenDashboard extends Activity {
    /**
     * ARTCRAFT, FEED and REMOTE index pager.pages; indices 0 to 2 are the snapshot pages whose
     * per-page state sits in the parallel arrays below.
     */
    static final int ARTCRAFT = 4;
    /**
     * Used for selectionId when a page-0 reply carries no "widget" value.
     */
    static final int DASHBOARD_ID = 1879048191;
    static final int FEED = 5;
    static final int REMOTE = 3;
    /**
     * Only the length of this array is read here: it bounds the loops over snapshot pages and the
     * launcher_page values that applyEntry accepts.
     */
    static final String[] PAGES = {
            "com.harbor.frontpage.tablet",
            "com.familyhq.widgetprototype.tablet",
            "com.harbor.workpage.tablet"};
    /**
     * Delay after a render before preloadFeed builds the Feed page, if entering the page or
     * touching the pager has not already built it.
     */
    static final long FEED_PRELOAD_MS = 600L;
    /**
     * Preference files that themeChanged watches while the drawer is open; the second file also
     * carries the picked listener for the whole life of the activity.
     */
    static final String[] THEME_PREFS = {
            "complete-theme", "tablet-theme-selection"};
    /**
     * Main-looper handler for every delayed or posted callback; onDestroy clears all of its
     * pending work at once.
     */
    final Handler watcher = new Handler(android.os.Looper.getMainLooper());
    /**
     * Revision last installed for each snapshot page, sent as the known revision with the next
     * request; an empty string marks a page with nothing installed at the current size.
     */
    final String[] revisions = {"", "", ""};
    /**
     * Id of the newest request for each page; receive and the failure path ignore any result whose
     * token no longer matches, so a resize or a newer request supersedes older work.
     */
    final String[] tokens = {"", "", ""};
    /**
     * Options intent from each page's latest install, launched by pageOptions; it stays null until
     * that page has installed once.
     */
    final PendingIntent[] options = new PendingIntent[3];
    /**
     * True while a page request is outstanding, which makes requestPage return early; it is
     * cleared on receive, on render failure, on a rejected submit, on resize and by the Retry
     * button.
     */
    final boolean[] busy = new boolean[3];
    int selectionId;
    /**
     * Last rendered size in pixels; a width of zero means nothing has been rendered yet, which
     * turns refreshPages and requestPage into no-ops.
     */
    int renderedWidth;
    int renderedHeight;
    LauncherPager pager;
    FeedPage feed;
    NativeRemotePage remote;
    ArtCraftPage artcraft;
    FrameLayout host;
    /**
     * Non-null exactly while the apps overlay is attached to host; drawerTab 0 is the Apps tab,
     * and Back returns other tabs to it.
     */
    View drawer;
    View drawerPage;
    int drawerTab;
    /**
     * While true, immersive leaves the system bars alone; onResume resets it to false.
     */
    boolean systemBarsShown;
    AlertDialog homeSetup;
    /**
     * A single daemon thread, so snapshot renders run one at a time off the main thread; after
     * shutdownNow in onDestroy, execute throws RejectedExecutionException, which requestPage
     * catches.
     */
    final ExecutorService inflater = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "home-page-inflate");
        worker.setDaemon(true);
        return worker;
    });


    /**
     * Reschedules itself every 30 seconds; onPause removes the pending tick, and the finishing
     * check ends the chain.
     */
    final Runnable checkTheme = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            refreshPages();
            watcher.postDelayed(this, 30_000L);
        }
    };

    final Runnable preloadFeed = () -> {
        if (!isFinishing() && !isDestroyed()) feed();
    };

    /**
     * Reads the host's size when it runs rather than when it was posted, so a burst of size
     * changes renders only the final size.
     */
    final Runnable resize =
            () -> { if (host != null && host.getWidth() > 0 && host.getHeight() > 0) renderForSize(host.getWidth(), host.getHeight()); };
    /**
     * Rebuilds the open drawer so it picks up a theme change. The tab and search text are read
     * before showApps, because closeDrawer resets drawerTab and discards the old view; they are
     * then restored on the new drawer.
     */
    final Runnable retheme = () -> {
        if (drawer == null || isDestroyed()) return;
        int tab = drawerTab;
        String query = ((android.widget.EditText) drawer.findViewWithTag("app-search")).getText().toString();
        showApps();
        ((android.widget.EditText) drawer.findViewWithTag("app-search")).setText(query);
        if (tab != 0) showDrawerTab(tab);
    };
    /**
     * Removing before posting collapses a burst of preference writes into a single rebuild.
     */
    final android.content.SharedPreferences.OnSharedPreferenceChangeListener themeChanged =
            (preferences, key) -> { watcher.removeCallbacks(retheme); watcher.post(retheme); };
    /**
     * A new theme selection re-renders every page through refreshPages.
     */
    final android.content.SharedPreferences.OnSharedPreferenceChangeListener picked =
            (preferences, key) -> watcher.post(this::refreshPages);
    @Override public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        // Lays out edge to edge with transparent bars; the insets listener below pads the drawer
        // by itself.
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarContrastEnforced(false);
        // Draw into the short-edge display cutout area.
        android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.layoutInDisplayCutoutMode =
            android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attrs);

        selectionId = DashboardBridge.selection(this);
        // Size changes are posted to resize, not rendered inside layout; the first nonzero size
        // starts the first render.
        host = new FrameLayout(this) {
            @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                if (width > 0 && height > 0) {
                    watcher.removeCallbacks(resize);
                    watcher.post(resize);
                }
            }
        };
        host.setBackgroundColor(GlassLook.on(this) ? Color.BLACK : 0xFF11141A);
        pager = new LauncherPager(this);
        host.addView(pager, new FrameLayout.LayoutParams(-1, -1));
        // Saved state wins over the stored preference, and the value is clamped to the six pages 0
        // to 5; a stored 9 becomes 5.
        pager.page = Math.max(0, Math.min(5, instanceState == null
            ? getSharedPreferences("launcher-home", MODE_PRIVATE).getInt("page", 0)
            : instanceState.getInt("page", 0)));
        // Runs whenever the page changes: it stores the page, announces its name (the array order
        // follows the page constants, so 3 is Remote and 5 is Feed) and notifies the pages that
        // track visibility.
        pager.changed = () -> {
            getSharedPreferences("launcher-home", MODE_PRIVATE).edit()
                    .putInt("page", pager.page).apply();
            pager.announceForAccessibility(
                new String[] {"Front", "Home", "Work", "Remote", "ArtCraft",
                        "Feed"}[pager.page] + " page");
            // Entering Feed builds it if needed before calling opened.
            if (pager.page == FEED) feed().opened();
            if (pager.page == REMOTE && remote != null) remote.onShown();
            if (oldRemote != null) oldRemote.visibilityChanged();
        };
        // Remote and ArtCraft are built at once into their pager slots.
        remote = new NativeRemotePage(this, pager.pages[REMOTE]);
        artcraft = new ArtCraftPage(this, pager.pages[ARTCRAFT]);
        // The Feed page is created lazily: on entry, on first touch or after
        // the preload delay.
        for (int index = 0; index < PAGES.length; index++) {
            // Fills pages 0 to 2 with loading placeholders; none holds dashboard content yet, so
            // placeholder replaces the slot instead of showing a toast.
            placeholder(index, "Loading " + new String[]{"Front", "Home", "Work"}[index] + " page\u2026");
        }
        if (pager.page == FEED) feed();
        // The first touch builds the Feed page; returning false lets the pager still handle the
        // gesture.
        pager.setOnTouchListener((view, event) -> {
            if (feed == null) feed();
            return false;
        });
        pager.openApps = this::showApps;
        pager.setContentDescription("Home pages. Swipe left or right to change page; swipe up to open apps.");
        pager.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // A custom accessibility action; performAccessibilityAction matches the same id to
                // open the drawer.
                info.addAction(new android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                        1879048190, "Open apps and home settings"));
            }
            @Override public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                if (action == 1879048190) {
                    showApps();
                    return true;
                }
                return super.performAccessibilityAction(host, action, arguments);
            }
        });
        // Pads the drawer by the cutout and, at the bottom, by the larger of the cutout and the
        // keyboard; showApps calls requestApplyInsets so a new drawer is padded at once.
        host.setOnApplyWindowInsetsListener((view, insets) -> {
            android.graphics.Insets cutout = insets.getInsets(android.view.WindowInsets.Type.displayCutout());
            if (drawer != null) {
                android.graphics.Insets ime = insets.getInsets(android.view.WindowInsets.Type.ime());
                drawer.setPadding(dp(18) + cutout.left, dp(24) + cutout.top,
                    dp(18) + cutout.right, dp(16) + Math.max(cutout.bottom, ime.bottom));
            }
            return insets;
        });
        setContentView(host);
        getSharedPreferences("tablet-theme-selection", MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(picked);
        // Selects the page requested by the launching intent before any render, so the first
        // visible page follows the intent.
        applyEntry(getIntent());
        FrontArtJob.schedule(this);
        GlassMigrationJob.ensure(this);
        FrontWeatherJob.ensure(this);
        showHomeSetup();
    }

    /**
     * Builds the Feed page on first use and returns the same instance afterwards; preload, touch,
     * page entry and Back all go through here.
     */
    FeedPage feed() {
        if (feed == null) feed = new FeedPage(this, pager.pages[FEED]);
        return feed;
    }

    /**
     * Converts dp to whole pixels; at density 2.0, dp(18) is 36.
     */
    int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Hides the status and navigation bars; a swipe shows them only for a moment.
     */
    void immersive() {
        if (systemBarsShown) return;
        android.view.WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(android.view.WindowInsets.Type.systemBars());
        }
    }

    /**
     * Restarts the theme tick with a single pending copy, and refreshes the pages only if a render
     * has already happened.
     */
    @Override public void onResume() {
        super.onResume();
        LauncherUpdates.foreground(this);
        InboxCarry.soon(this);
        LauncherUpdates.automatic(this);
        FrontWeatherJob.freshen(this);
        systemBarsShown = false;
        immersive();
        // Cancel any previous tick first so only one theme check is pending.
        watcher.removeCallbacks(checkTheme);
        watcher.postDelayed(checkTheme, 30_000L);
        if (renderedWidth > 0) refreshPages();
        if (feed != null) feed.resume();
        if (remote != null) remote.onResume();
        if (oldRemote != null) oldRemote.resume();
    }

    /**
     * Stops the theme tick and pauses the live pages before the superclass call.
     */
    @Override public void onPause() {
        watcher.removeCallbacks(checkTheme);
        if (feed != null) feed.pause();
        if (remote != null) remote.onPause();
        if (oldRemote != null) oldRemote.pause();
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    /**
     * Closes the drawer first, so the page chosen by the new intent is what shows, then refreshes
     * all pages.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        closeDrawer();
        applyEntry(intent);
        immersive();
        refreshPages();
    }

    /**
     * Switches to the Remote page without animation, then replaces its content with the older
     * remote.
     */
    @SuppressWarnings("unused") void openOldSchoolFromRemote() {
        pager.select(REMOTE, false);
        showOldRemote();
    }

    RemotePage oldRemote;

    /**
     * Does nothing if the older remote is already shown. The new remote's view is only removed
     * from the slot, not destroyed, so showNewRemote can attach it again through rootView.
     */
    void showOldRemote() {
        if (oldRemote != null) return;
        FrameLayout slot = pager.pages[REMOTE];
        slot.removeAllViews();
        oldRemote = new RemotePage(this, slot);
        oldRemote.resume();
        oldRemote.visibilityChanged();
        android.widget.Button back = new android.widget.Button(this);
        back.setText("Back to new remote");
        back.setTag("back-to-new-remote");
        back.setOnClickListener(v -> showNewRemote());
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        slot.addView(back, params);
    }

    /**
     * Destroys the older remote, if any, and puts the new remote's view back into the empty slot.
     */
    void showNewRemote() {
        if (oldRemote != null) {
            oldRemote.destroy();
            oldRemote = null;
        }
        FrameLayout slot = pager.pages[REMOTE];
        slot.removeAllViews();
        if (remote != null) slot.addView(remote.rootView());
    }

    /**
     * Only snapshot pages 0 to 2 are accepted; launcher_page 4 is ignored.
     */
    void applyEntry(Intent intent) {
        if (intent == null || !intent.hasExtra("launcher_page")) return;
        int target = intent.getIntExtra("launcher_page", 0);
        if (target >= 0 && target < PAGES.length) pager.select(target, false);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("page", pager.page);
        super.onSaveInstanceState(state);
    }

    /**
     * Back is handled in this order: a non-Apps drawer tab returns to Apps, then the open drawer
     * closes, then the older remote or Feed may consume it, then any other page goes to Front with
     * animation.
     */
    @Override public void onBackPressed() {
        if (drawer != null && drawerTab != 0) { showDrawerTab(0); return; }
        if (drawer != null) { closeDrawer(); return; }
            if (pager.page == REMOTE && oldRemote != null && oldRemote.back()) return;
            if (pager.page == FEED && feed.back()) return;
            if (pager.page != 0) { pager.select(0, true); return; }
        // While this launcher holds the Home role, Back on the Front page does nothing.
        android.app.role.RoleManager roles = getSystemService(android.app.role.RoleManager.class);
        if (roles != null && roles.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) return;
        super.onBackPressed();
    }

    /**
     * Dismisses the prompt, removes listeners and clears all pending handler work before the pages
     * are destroyed, so no queued callback touches them afterwards.
     */
    @Override public void onDestroy() {
        if (homeSetup != null) homeSetup.dismiss();
        forgetTheme();
        getSharedPreferences("tablet-theme-selection", MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(picked);
        watcher.removeCallbacksAndMessages(null);

        if (feed != null) feed.destroy();
        if (remote != null) remote.destroy();
        if (oldRemote != null) oldRemote.destroy();

        // Emptying the tokens makes any reply still in flight fail the token check.
        java.util.Arrays.fill(tokens, "");
        inflater.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returns early for a size already rendered; a second 2560 by 1600 call does nothing.
     * Otherwise it clears the tokens, busy flags and revisions so the new size gets full renders.
     */
    void renderForSize(int width, int height) {
        if (isFinishing() || isDestroyed() || width < 1 || height < 1
                || (width == renderedWidth && height == renderedHeight)) return;
        renderedWidth = width; renderedHeight = height;
        // A new size invalidates every prior snapshot.
        for (int page = 0; page < PAGES.length; page++) {
            tokens[page] = ""; busy[page] = false;
            revisions[page] = "";
        }
        try {
            // Page 0 renders on the main thread with no known revision; a failure leaves a
            // placeholder, or a toast if content is already present.
            acceptLocal(0, DashboardBridge.snapshot(this, widthDp(), heightDp(), null));
        } catch (RuntimeException ignored) {
            placeholder(0, "Front page unavailable. Apps and Settings remain available.");
        }
        requestPage(1); requestPage(2);
        immersive();
        // Schedules the Feed preload only while Feed does not exist; an existing Feed is resized
        // instead.
        if (feed == null) watcher.postDelayed(preloadFeed, FEED_PRELOAD_MS);
        else feed.resize();
        if (oldRemote != null) oldRemote.resize();
    }

    /**
     * Pixels to dp, clamped to 80 to 2400; 1600 px at density 2.0 gives 800 dp, and 100 px gives
     * 50, raised to 80.
     */
    int heightDp() {
        float density = getResources().getDisplayMetrics().density;
        return Math.max(80, Math.min(2400, Math.round(renderedHeight / density)));
    }

    int widthDp() {
        float density = getResources().getDisplayMetrics().density;
        return Math.max(80, Math.min(2400, Math.round(renderedWidth / density)));
    }

    /**
     * A reply without views leaves the page as it is.
     */
    void acceptLocal(int page, Bundle reply) {
        RemoteViews views = DashboardBridge.parcel(reply, "views", RemoteViews.class);
        if (views == null) return;
        install(page, views.apply(this, pager.pages[page]), reply);
    }

    /**
     * The tag lets receive reapply into this view and tells placeholder that real content exists.
     * The view is re-added only when it is not already the slot's child, which is the case after a
     * reapply; page 0 also updates selectionId.
     */
    void install(int page, View view, Bundle reply) {
        view.setTag("dashboard-content");
        if (view.getParent() != pager.pages[page]) {
            pager.pages[page].removeAllViews();
            pager.pages[page].addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        revisions[page] = reply.getString("revision", "");
        options[page] = DashboardBridge.parcel(reply, "options", PendingIntent.class);
        if (page == 0) selectionId = reply.getInt(
            "widget", DASHBOARD_ID);
    }

    /**
     * When real content is present, only a toast is shown so the last good page stays. Retry
     * clears busy so that requestPage actually submits.
     */
    void placeholder(int page, String message) {
        if (pager.pages[page].findViewWithTag("dashboard-content") != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setGravity(Gravity.CENTER);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(dp(36), dp(48), dp(36), dp(36));
        TextView label = new TextView(this);
        label.setText(message);
        label.setTextColor(0xFFFFEDCE);
        label.setTextSize(20);
        label.setGravity(Gravity.CENTER);
        box.addView(label);
        android.widget.Button retry = new android.widget.Button(this);
        retry.setText("Retry page");
        retry.setOnClickListener(view -> { busy[page] = false; requestPage(page); });
        box.addView(retry);
        pager.pages[page].removeAllViews();
        pager.pages[page].addView(box, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Does nothing until the first render, then requests every snapshot page and refreshes the
     * Feed and the older remote.
     */
    void refreshPages() {
        if (renderedWidth == 0 || isDestroyed()) return;
        for (int page = 0; page < PAGES.length; page++) requestPage(page);
        if (feed != null) feed.refreshHome();
        if (oldRemote != null) oldRemote.chrome();
    }

    /** Renders the page snapshot on the inflater thread and posts it back. */
    void requestPage(int page) {
        // While GlassMigration.flipping is set, the request is retried every 250 ms instead of
        // rendered.
        if (GlassMigration.flipping) {
            if (isFinishing() || isDestroyed()) return;
            watcher.postDelayed(() -> requestPage(page), 250L);
            return;
        }
        if (busy[page] || renderedWidth == 0 || isFinishing() || isDestroyed()) return;
        // The epoch is stamped into the reply, so receive can request again if the epoch changed
        // during the render.
        int epoch = GlassMigration.epoch;
        busy[page] = true;
        String token = UUID.randomUUID().toString();
        tokens[page] = token;
        // Size and known revision are captured on the main thread; the worker uses only these
        // copies.
        int width = widthDp();
        int height = heightDp();
        String known = revisions[page];
        try {
            inflater.execute(() -> {
                try {
                    Bundle reply = UnifiedPages.snapshot(this, page, width, height, known);
                    reply.putString("token", token);
                    reply.putInt("glass-epoch", epoch);
                    watcher.post(() -> receive(page, token, 0, reply));
                } catch (RuntimeException failure) {
                    // A failure shows a placeholder only if this request is still the newest for
                    // the page.
                    watcher.post(() -> {
                        if (tokens[page].equals(token)) {
                            busy[page] = false;
                            placeholder(page, "Page unavailable. Apps and Settings remain available; retry this page.");
                        }
                    });
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException shutdown) {
            // Reached after shutdownNow; clearing busy keeps the page from staying blocked.
            busy[page] = false;
        }
    }

    // Round-trips the receiver through a Parcel so only its binder form is passed on.
    static ResultReceiver wireReply(ResultReceiver reply) {
        // The parcel is recycled in finally, even if writing throws.
        Parcel parcel = Parcel.obtain();
        try {
            reply.writeToParcel(parcel, 0);
            // Rewinds to the start so the receiver is read back from what was just written.
            parcel.setDataPosition(0);
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally { parcel.recycle(); }
    }

    /**
     * Runs on the main thread; it ignores replies after destruction, replies whose token is not
     * the newest, and replies whose embedded token differs from the one expected.
     */
    void receive(int page, String token, int resultCode, Bundle reply) {
        if (isDestroyed() || isFinishing() || !tokens[page].equals(token)
                || reply == null || !token.equals(reply.getString("token"))) return;
        busy[page] = false;
        // busy is cleared first, so the re-request for a changed epoch is not blocked.
        if (reply.containsKey("glass-epoch")
                && reply.getInt("glass-epoch") != GlassMigration.epoch) {
            requestPage(page);
            return;
        }
        // Only result code 0 with protocol 1 counts as a good reply; anything else shows the
        // reply's error text.
        if (resultCode != 0 || reply.getInt("protocol", 0) != 1) {
            placeholder(page, reply.getString("error", "Page unavailable."));
            return;
        }
        // An unchanged reply keeps the current view, revision and options.
        if (reply.getBoolean("unchanged")) return;
        RemoteViews views =
            DashboardBridge.parcel(reply, "views", RemoteViews.class);
        if (views == null) {
            placeholder(page, "Invalid page response. Retry.");
            return;
        }
        // Do not replace page content while the pager is moving.
        if (pager.moving()) {
            // Retries the same reply every 200 ms until the pager stops; if a newer request
            // replaces the token in the meantime, the token check drops it.
            watcher.postDelayed(
                () -> receive(page, token, resultCode, reply), 200);
            return;
        }
        try {
            // Reapply into the live tree when possible; otherwise inflate a new view.
            View view = pager.pages[page].findViewWithTag("dashboard-content");
            if (view != null) {
                // If reapplying into the existing tree throws, a fresh view is inflated instead.
                try { views.reapply(this, view); }
                catch (RuntimeException reappliedFailed) {
                    view = views.apply(this, pager.pages[page]);
                }
            } else {
                view = views.apply(this, pager.pages[page]);
            }
            if (isDestroyed() || !tokens[page].equals(token)) return;
            install(page, view, reply);
        } catch (RuntimeException ignored) {
            placeholder(page, "Page could not render. Retry from Apps.");
        }
    }

    // ---- Apps and settings drawer -------------------------------------------

    void closeDrawer() {
        if (drawer == null) return;
        forgetTheme();
        host.removeView(drawer);
        drawer = null; drawerPage = null; drawerTab = 0;
        android.view.WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) controller.hide(android.view.WindowInsets.Type.ime());
    }

    /**
     * Does nothing without an open drawer; the tab switch itself is done by
     * LauncherAppsPanel.select.
     */
    void showDrawerTab(int tab) {
        if (drawer == null) return;
        // Hide the keyboard when leaving the Apps tab.
        if (tab != 0) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(android.view.WindowInsets.Type.ime());
        }
        LauncherAppsPanel.select(this, tab);
    }

    /**
     * Also drops any pending retheme, so a closed drawer is not rebuilt.
     */
    void forgetTheme() {
        watcher.removeCallbacks(retheme);
        for (String file : THEME_PREFS) {
            getSharedPreferences(file, MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(themeChanged);
        }
    }

    /**
     * Always replaces any existing drawer with a new one and registers themeChanged on both theme
     * files.
     */
    void showApps() {
        closeDrawer();
        drawer = LauncherAppsPanel.create(this);
        host.addView(drawer, new FrameLayout.LayoutParams(-1, -1));
        host.requestApplyInsets();
        for (String file : THEME_PREFS) {
            getSharedPreferences(file, MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(themeChanged);
        }
    }

    /**
     * Only the snapshot pages 0 to 2 carry options; a null intent means the page has not installed
     * yet.
     */
    void pageOptions() {
        if (pager.page == ARTCRAFT || pager.page == REMOTE || pager.page == FEED) {
            Toast.makeText(this, "Theme options are on the Front, Home and Work pages.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        PendingIntent intent = options[pager.page];
        if (intent == null) {
            Toast.makeText(this, "Page is still loading; retry shortly.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Bundle launchOptions = null;
            // Allow the page's options intent to start its activity from the background.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                launchOptions = android.app.ActivityOptions.makeBasic()
                        .setPendingIntentBackgroundActivityStartMode(
                                android.app.ActivityOptions
                                        .MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle();
            }
            intent.send(this, 0, null, null, null, null, launchOptions);
        } catch (PendingIntent.CanceledException ended) {
            Toast.makeText(this,
                    "Refresh the page, then retry options.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ---- Optional default-home setup ----------------------------------------

    boolean isDefaultHome() {
        android.app.role.RoleManager roles = getSystemService(android.app.role.RoleManager.class);
        if (roles != null && roles.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
            return true;
        }
        android.content.pm.ResolveInfo home = getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        return home != null && home.activityInfo != null
            && getPackageName().equals(home.activityInfo.packageName);
    }

    /** Offers once to make this launcher the default home. */
    void showHomeSetup() {
        // Both buttons set the onboarding flag, so the prompt stops after either choice;
        // dismissing it any other way leaves the flag unset.
        if (isDefaultHome()) return;
        android.content.SharedPreferences preferences = getSharedPreferences("launcher-home", MODE_PRIVATE);
        if (preferences.getBoolean("home-onboarding-v1", false) || isFinishing()) return;
        homeSetup = new AlertDialog.Builder(this)
                .setTitle("Make Harbor Home your tablet home?")
                .setMessage("Choose Harbor Home Tablet on Android's next screen. The Front, Home and Work pages will open when you press Home. Your lock screen stays unchanged. You can switch back anytime in Apps > Settings > Default home.")
                .setPositiveButton("Choose default Home", (dialog, which) -> {
                    preferences.edit().putBoolean("home-onboarding-v1", true).apply();
                    chooseHome();
                })
                .setNegativeButton("Not now", (dialog, which) -> preferences.edit()
                        .putBoolean("home-onboarding-v1", true).apply())
                .create();
        homeSetup.show();
        GlassSurface.dialog(homeSetup);
    }

    /**
     * Request code 41 is matched in onActivityResult; without the role API, or when the role is
     * unavailable or already held, it falls back to the Home settings screen.
     */
    void chooseHome() {
        android.app.role.RoleManager roles = getSystemService(android.app.role.RoleManager.class);
        if (roles != null) {
            try {
                if (roles.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)
                        && !roles.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
                    startActivityForResult(
                        roles.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME), 41);
                    return;
                }
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        openHomeSettings();
    }

    /**
     * Tries Home settings, then general Settings, and as a last resort shows the path as a toast.
     */
    void openHomeSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException absent) {
            try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (ActivityNotFoundException | SecurityException fallback) {
                Toast.makeText(this,
                    "Open Android Settings > Apps > Default apps > Home app and choose Harbor Home Tablet.",
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The old remote's speech recognizer answers here.
        if (request == RemotePage.VOICE_REQUEST && oldRemote != null) oldRemote.heard(result, data);
        // After the role request returns, a dialog offers the settings screen if this launcher is
        // still not the default home.
        if (request != 41 || isDefaultHome()) return;
        GlassSurface.dialog(new AlertDialog.Builder(this)
            .setTitle("Default Home is not selected")
            .setMessage("You can keep using the pages, or choose Harbor Home Tablet in Android Home settings.")
            .setPositiveButton("Open Home settings", (dialog, which) -> openHomeSettings())
            .setNegativeButton("Not now", null).show());
    }

    void restoreHome() {
        // Only ActivityNotFoundException falls back to general Settings here.
        try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); }
        catch (ActivityNotFoundException fallback) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
    }

    /**
     * Result receiver whose callbacks run on the watcher's main looper. It holds the activity
     * weakly, so a pending reply does not keep the activity alive, and it hands results to
     * receive, which performs the token checks.
     */
    static final class PageReply extends ResultReceiver {
        final WeakReference<FullscreenDashboard> owner;
        final int page;
        final String token;

        PageReply(FullscreenDashboard owner, int page, String token) {
            super(owner.watcher);
            this.owner = new WeakReference<>(owner);
            this.page = page;
            this.token = token;
        }

        @Override protected void onReceiveResult(int resultCode, Bundle reply) {
            FullscreenDashboard activity = this.owner.get();
            if (activity != null) activity.receive(this.page, token, resultCode, reply);
        }
    }
}
