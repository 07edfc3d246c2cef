/*
 * Builds the launcher's full-screen app drawer: a row of three tabs above a content frame. The
 * Apps page of that frame holds a search bar, a results list and a grid of alphabetical groups.
 * create lists every launchable activity from all user profiles on d.inflater. It then posts back
 * through d.watcher to fill the shared list that both the search filter and the group builder
 * read. select swaps a freshly built Settings or Themes page into the content frame and marks the
 * chosen tab. groups splits the sorted apps into ranges of about twenty and names each by the
 * shortest prefixes that set it apart from its neighbours.
 */
package com.bravonor.frontpage.tablet;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class LauncherAppsPanel {
    static final String PLAY_STORE = "com.android.vending";
    /**
     * Tab indexes; each one is also the position of its label in TABS and the suffix of its
     * "drawer-tab-" view tag.
     */
    static final int APPS = 0, SETTINGS = 1, THEMES = 2;
    static final String[] TABS = { "Apps", "Settings", "Themes" };

    /**
     * Returns the drawer root, with the Apps tab marked and the theme applied. The app list
     * arrives later, so the groups grid stays empty until the background load posts its result
     * back.
     */
    static View create(FullscreenDashboard d) {
        Look look = look(d);
        LinearLayout root = new LinearLayout(d);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setPadding(d.dp(18), d.dp(24), d.dp(18), d.dp(16));
        // Without a theme background image, Backdrop paints a flat colour: black when GlassLook is
        // on, otherwise the theme body colour shaded by 0.25.
        root.setBackground(new Backdrop(ThemeStore.load(d).image("background"), ThemeStore.load(d).dir, GlassLook.on(d) ? 0xff000000 : RemotePage.shade(look.body, .25f)));
        root.setTag("drawer-themed");
        root.setFitsSystemWindows(true);
        // Each tab gets weight 1 and zero width, so the three buttons share the row equally with
        // 8dp gaps. n copies i so the click lambda captures a fixed index.
        LinearLayout tabs = new LinearLayout(d); tabs.setTag("drawer-tabs"); for (int i = 0; i < TABS.length; i++) {
            int n = i; Button b = button(d, TABS[i], () -> d.showDrawerTab(n)); b.setTag("drawer-tab-" + i);
            b.setTextSize(16); b.setTextColor(look.ink); b.setAllCaps(false);
            b.setBackground(plate(d, look, 14, true));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, d.dp(52), 1); if (i > 0) lp.setMarginStart(d.dp(8));
            tabs.addView(b, lp); }
        root.addView(tabs, new LinearLayout.LayoutParams(-1, -2)); tabs.setPadding(d.dp(12), 0, d.dp(12), 0);
        FrameLayout content = new FrameLayout(d); content.setTag("drawer-content"); content.setPadding(d.dp(12), 0, d.dp(12), 0);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, 0, 1); cp.topMargin = d.dp(12);
        root.addView(content, cp);
        LinearLayout apps = new LinearLayout(d); apps.setOrientation(LinearLayout.VERTICAL); apps.setTag("drawer-apps");
        content.addView(apps, new FrameLayout.LayoutParams(-1, -1));
        EditText search = new EditText(d); search.setTag("app-search");
        search.setSingleLine(true); search.setTextColor(look.ink); search.setHintTextColor(0xcce8dcc4);
        search.setHint("🔍  Search all apps"); search.setTextSize(19);
        search.setContentDescription("Search installed apps"); search.setBackground(null);
        // The 52dp end padding keeps typed text from running under the 48dp clear button laid over
        // the field's end.
        search.setPaddingRelative(d.dp(18), 0, d.dp(52), 0);
        Button clear = button(d, "×", () -> { search.setText(""); search.requestFocus(); });
        clear.setTag("app-search-clear"); clear.setTextSize(22); clear.setTextColor(look.ink);
        clear.setBackground(null); clear.setContentDescription("Clear search"); clear.setVisibility(View.GONE);
        FrameLayout searchHost = new FrameLayout(d); searchHost.setTag("app-search-bar");
        searchHost.setBackground(plate(d, look, 18, true));
        searchHost.addView(search, new FrameLayout.LayoutParams(-1, -1));
        searchHost.addView(clear, new FrameLayout.LayoutParams(d.dp(48), d.dp(48), Gravity.END | Gravity.CENTER_VERTICAL));
        apps.addView(searchHost, new LinearLayout.LayoutParams(-1, d.dp(60)));
        FrameLayout surfaces = new FrameLayout(d);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, 0, 1); sp.topMargin = d.dp(12);
        apps.addView(surfaces, sp);
        // Search results render as a list that stays hidden until the user types.
        ListView results = new ListView(d); results.setTag("app-list"); results.setDivider(null);
        results.setDividerHeight(d.dp(8)); results.setVisibility(View.GONE); surfaces.addView(results, new FrameLayout.LayoutParams(-1, -1));
        // The default view is a grid of alphabetical groups; tapping one opens its apps.
        ScrollView groups = new ScrollView(d); groups.setTag("drawer-groups"); surfaces.addView(groups, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout groupPage = new LinearLayout(d); groupPage.setOrientation(LinearLayout.VERTICAL); groupPage.setTag("drawer-group-open"); groupPage.setVisibility(View.GONE); surfaces.addView(groupPage, new FrameLayout.LayoutParams(-1, -1));
        // d supplies the LauncherApps service; the same instance later lists activities and starts
        // the chosen one.
        LauncherApps launcher = d.getSystemService(LauncherApps.class);
        // all holds every loaded app and is filled once, on the UI thread, when loading finishes.
        // shown is the filtered subset backing the results adapter.
        List<Entry> all = new ArrayList<>(), shown = new ArrayList<>();
        // Column counts follow the screen width in dp.
        int width = (int)(d.getResources().getDisplayMetrics().widthPixels / d.getResources().getDisplayMetrics().density);
        int groupColumns = Math.max(3, width / 150), gridColumns = width >= 600 ? 6 : 3;
        // The adapter reads shown directly, so every change to shown must be followed by
        // notifyDataSetChanged, as apply does. getView builds a new row for each call and does not
        // reuse the old view.
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int p) { return shown.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View old, ViewGroup parent) {
                Entry e = shown.get(p); LinearLayout row = new LinearLayout(d); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(d.dp(12), d.dp(8), d.dp(12), d.dp(8)); row.setBackground(plate(d, look, 16, false));
                row.addView(icon(d, look, e, 46));
                TextView name = ink(d, look, clean(e), 18, true); name.setPadding(d.dp(14), 0, 0, 0);
                row.addView(name); row.setContentDescription(clean(e)); return row;
            }
        };
        results.setAdapter(adapter);
        // A one-element array lets the back button inside openGroup call populateGroups before the
        // lambda is assigned, which a plain local variable could not do.
        Runnable[] populateGroups = new Runnable[1];
        // Replaces the group page's contents with a back button, the group's title and a grid of
        // app tiles, then hides the groups grid in its place.
        Consumer<Group> openGroup = group -> {
            groupPage.removeAllViews();
            LinearLayout head = new LinearLayout(d); head.setGravity(Gravity.CENTER_VERTICAL);
            Button back = button(d, "‹  All letters", () -> populateGroups[0].run());
            back.setTag("group-back"); back.setTextSize(17); back.setAllCaps(false);
            back.setTextColor(look.ink); back.setBackground(plate(d, look, 14, true));
            head.addView(back, new LinearLayout.LayoutParams(-2, d.dp(52)));
            TextView title = ink(d, look, group.name(), 24, true); title.setTextColor(look.trim);
            title.setPadding(d.dp(16), 0, 0, 0); head.addView(title); groupPage.addView(head, new LinearLayout.LayoutParams(-1, -2));
            ScrollView scroll = new ScrollView(d); GridLayout grid = new GridLayout(d); grid.setTag("group-grid");
            grid.setColumnCount(gridColumns); scroll.addView(grid);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, 0, 1); gp.topMargin = d.dp(12);
            groupPage.addView(scroll, gp);
            // Tiles share the screen width less 64dp. With 1280px at density 2 and 6 columns, this
            // gives (1280 − 128) / 6 = 192px per tile.
            int columnWidth = (d.getResources().getDisplayMetrics().widthPixels - d.dp(64)) / gridColumns;
            for (Entry item : group.apps) {
                LinearLayout tile = new LinearLayout(d); tile.setOrientation(LinearLayout.VERTICAL);
                tile.setGravity(Gravity.CENTER_HORIZONTAL); tile.setTag("app-tile"); tile.setPadding(d.dp(4), d.dp(10), d.dp(4), d.dp(10));
                tile.setContentDescription(clean(item)); tile.addView(icon(d, look, item, 58));
                TextView label = ink(d, look, clean(item), 13, true); label.setGravity(Gravity.CENTER);
                label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setPadding(0, d.dp(6), 0, 0);
                tile.addView(label); tile.setOnClickListener(v -> open(d, launcher, item));
                grid.addView(tile, new GridLayout.LayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT)));
            }
            groups.setVisibility(View.GONE); groupPage.setVisibility(View.VISIBLE);
            groupPage.setContentDescription(group.name());
        };
        // Rebuilds the group buttons from all on every run, then shows the groups grid and hides
        // any open group page. The back button and the load callback both rely on this.
        populateGroups[0] = () -> {
            groups.removeAllViews(); GridLayout grid = new GridLayout(d); grid.setTag("group-buttons"); grid.setColumnCount(groupColumns); groups.addView(grid);
            // Same width rule as the app tiles, split across groupColumns.
            int columnWidth = (d.getResources().getDisplayMetrics().widthPixels - d.dp(64)) / groupColumns;
            List<Group> split = groups(all);
            for (int i = 0; i < split.size(); i++) {
                Group g = split.get(i); LinearLayout b = new LinearLayout(d); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER); b.setTag("group-" + i);
                b.setClickable(true);
                b.setBackground(oval(d, look)); b.setContentDescription(g.name() + ", " + g.apps.size() + " apps");
                // Longer names get smaller text. For example, "A–Ch" has 4 characters and gets
                // 22sp, "A" gets 28sp, and "Ab–Chr" has 6 characters and gets 19sp.
                int labelSize = g.name().length() > 5 ? 19 : (g.name().length() > 3 ? 22 : 28);
                TextView label = ink(d, look, g.name(), labelSize, true); label.setSingleLine(true); label.setTextColor(look.trim); label.setGravity(Gravity.CENTER); b.addView(label);
                TextView count = ink(d, look, g.apps.size() + (g.apps.size() == 1 ? " app" : " apps"), 13, false); count.setGravity(Gravity.CENTER); b.addView(count);
                if (look.glass) {
                    boolean packers = "packers".equals(ThemeSelection.get(d));
                    count.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                    count.setBackgroundResource(ThemeSpheres.plaque(ThemeSelection.get(d)));
                    b.setPadding(0, packers ? d.dp(6) : 0, 0, 0);
                    if (packers) {
                        // getTextSize returns pixels, so dividing by scaledDensity converts back
                        // to sp before scaling by 0.8. For example, 19sp becomes 15.2sp.
                        label.setTextSize(label.getTextSize() / d.getResources().getDisplayMetrics().scaledDensity * .8f);
                        count.setTextSize(11);
                        count.setBackgroundResource(R.drawable.label_plaque_packers_small);
                    } else {
                        label.setShadowLayer(d.dp(2), 0, d.dp(1), 0xaa000000);
                    }
                }
                b.setOnClickListener(v -> openGroup.accept(g));
                // Width is columnWidth less 10dp, which leaves room for the 5dp margin set on each
                // side below.
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(columnWidth - d.dp(10),
                        // Glass tiles follow the theme artwork's proportions; other tiles are
                        // slightly taller than wide, capped at 150dp.
                        look.glass ? Math.round((columnWidth - d.dp(10))
                                / ("packers".equals(ThemeSelection.get(d)) ? 1.4634147f : 1f))
                                : Math.min(d.dp(150), Math.round((columnWidth - d.dp(10)) * 1.22f))));
                lp.setMargins(d.dp(5), d.dp(5), d.dp(5), d.dp(5)); grid.addView(b, lp);
            }
            groupPage.setVisibility(View.GONE); groups.setVisibility(View.VISIBLE);
        };
        // Runs on every keystroke and once after loading. Any non-empty text shows the results
        // list. A query of only spaces still counts as active, and after trimming it lists every
        // app.
        Runnable apply = () -> {
            shown.clear(); shown.addAll(filter(all, search.getText().toString())); adapter.notifyDataSetChanged();
            boolean active = search.length() > 0; clear.setVisibility(active ? View.VISIBLE : View.GONE);
            results.setVisibility(active ? View.VISIBLE : View.GONE);
            // With an empty search, the groups grid is rebuilt if no group page has ever been
            // built. Otherwise the view the user last had (an open group or the groups grid) is
            // shown again.
            if (active) { groups.setVisibility(View.GONE); groupPage.setVisibility(View.GONE); }
            else if (groupPage.getChildCount() == 0) populateGroups[0].run();
            else groups.setVisibility(groupPage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { apply.run(); }
            public void afterTextChanged(Editable s) {}
        });
        results.setOnItemClickListener((parent, view, position, id) -> open(d, launcher, shown.get(position)));
        d.inflater.execute(() -> {
            List<Entry> loaded = new ArrayList<>();
            // getActivityList with a null package lists every launchable activity for that
            // profile. The merged list is sorted by lower-cased label.
            try { for (UserHandle user : d.getSystemService(UserManager.class).getUserProfiles()) for (LauncherActivityInfo a : launcher.getActivityList(null, user)) loaded.add(new Entry(a)); loaded.sort(Comparator.comparing(e -> e.label.toLowerCase(Locale.ROOT))); }
            // A failure while listing profiles keeps whatever was loaded so far.
            catch (RuntimeException ignored) {}
            // Results are applied only if the activity is alive and this root is still the current
            // drawer. A drawer rebuilt while loading ignores the stale list.
            d.watcher.post(() -> { if (!d.isDestroyed() && d.drawer == root) { all.addAll(loaded); populateGroups[0].run(); apply.run(); } });
        });
        mark(root, APPS); ThemeSurface.apply(d, root); return root;
    }
    /**
     * Expects root to contain all three tab views. The selected tab is drawn at full opacity and
     * bold, the others at 62% opacity and normal weight.
     */
    static void mark(View root, int selected) { for (int i = 0; i < TABS.length; i++) { TextView v = root.findViewWithTag("drawer-tab-" + i); v.setSelected(i == selected); v.setAlpha(i == selected ? 1f : .62f); v.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL); } }
    /**
     * Requires d.drawer to have been built by create. The previous Settings or Themes page is
     * dropped, so each visit builds a new one, while the Apps page is only hidden and keeps its
     * search state.
     */
    static void select(FullscreenDashboard d, int tab) {
        FrameLayout content = d.drawer.findViewWithTag("drawer-content");
        if (d.drawerPage != null) { content.removeView(d.drawerPage); d.drawerPage = null; }
        content.findViewWithTag("drawer-apps").setVisibility(tab == APPS ? View.VISIBLE : View.GONE);
        // For APPS, drawerPage stays null and only the apps container is visible.
        if (tab == SETTINGS) d.drawerPage = settings(d); else if (tab == THEMES) d.drawerPage = themes(d);
        if (d.drawerPage != null) {
            content.addView(d.drawerPage, new FrameLayout.LayoutParams(-1, -1));
            // Re-theme the whole drawer, including the page just added.
            ThemeSurface.apply(d, d.drawer); if (tab == SETTINGS) GlassSurface.apply(d, d.drawerPage);
        }
        d.drawerTab = tab; mark(d.drawer, tab);
    }
    /**
     * A scrolling column of full-width action buttons; each one either starts an intent through
     * launch or calls back into the dashboard.
     */
    static View settings(FullscreenDashboard d) {
        ScrollView sv = new ScrollView(d); sv.setTag("drawer-settings"); sv.setFillViewport(true);
        LinearLayout c = new LinearLayout(d); c.setOrientation(LinearLayout.VERTICAL); sv.addView(c, new FrameLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Launcher updates", () -> LauncherUpdates.show(d)), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Page options / theme", d::pageOptions), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "System settings", () -> launch(d, new Intent(Settings.ACTION_SETTINGS))), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Play Store", () -> openPlayStore(d)), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Change home app", d::restoreHome), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Use Meadow Launcher as default", () -> GlassSurface.dialog(new AlertDialog.Builder(d).setTitle("Choose your home app").setMessage("Android will ask whether to use Meadow Launcher instead of Smart Launcher. You can restore your previous launcher using Change home app. The lock screen and other apps stay under Android control.").setPositiveButton("Choose home app", (dialog, which) -> d.chooseHome()).setNegativeButton("Cancel", null).show())), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Phone", () -> launch(d, new Intent(Intent.ACTION_DIAL))), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Messages", () -> launch(d, Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING))), new LinearLayout.LayoutParams(-1, -2));
        // Sends the drawer's current search text as the web query, or an empty query when the
        // search field cannot be found.
        c.addView(button(d, "Web search", () -> { EditText e = d.drawer == null ? null : d.drawer.findViewWithTag("app-search"); launch(d, new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", e == null ? "" : e.getText().toString())); }), new LinearLayout.LayoutParams(-1, -2));
        c.addView(button(d, "Back to pages", d::closeDrawer), new LinearLayout.LayoutParams(-1, -2));
        TextView hint = new TextView(d); hint.setText("Notifications: swipe down from the very top. Android edge gestures remain available.");
        hint.setTextColor(0xffc7cbd2); hint.setTextSize(13); c.addView(hint); return sv;
    }
    static View themes(FullscreenDashboard d) {
        ScrollView sv = new ScrollView(d); sv.setTag("drawer-themes"); sv.setFillViewport(true);
        LinearLayout c = new LinearLayout(d); c.setOrientation(LinearLayout.VERTICAL); sv.addView(c, new FrameLayout.LayoutParams(-1, -2));
        UnifiedPages.themeOptions(d, c); return sv;
    }
    /**
     * Passing the entry's user handle starts the activity in the profile it came from. The drawer
     * closes only after the start call returns without throwing.
     */
    static void open(FullscreenDashboard d, LauncherApps launcher, Entry e) {
        try { launcher.startMainActivity(e.info.getComponentName(), e.info.getUser(), null, null); d.closeDrawer(); }
        // A refused launch, e.g. from a paused work profile, shows feedback instead.
        catch (RuntimeException ignored) { Toast.makeText(d, "App unavailable or profile paused. Retry after enabling it.", Toast.LENGTH_LONG).show(); }
    }
    static Button button(FullscreenDashboard d, String text, Runnable action) {
        Button b = new Button(d); b.setText(text); b.setTextSize(12); b.setMinHeight(d.dp(48)); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * getLaunchIntentForPackage returns null when the store has no launchable activity, which
     * shows the toast. NEW_TASK lets the intent start from any Context.
     */
    static void openPlayStore(Context c) { Intent i = c.getPackageManager().getLaunchIntentForPackage(PLAY_STORE); if (i == null) Toast.makeText(c, "No available app for this action.", Toast.LENGTH_SHORT).show(); else launch(c, i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    // A missing or blocked handler shows a toast instead of crashing.
    static void launch(Context c, Intent i) { try { c.startActivity(i); } catch (ActivityNotFoundException | SecurityException ignored) { Toast.makeText(c, "No available app for this action.", Toast.LENGTH_SHORT).show(); } }

    /**
     * Matching is a case-insensitive substring test on the trimmed query, so an empty query
     * matches every entry. Hits keep the order of entries.
     */
    static List<Entry> filter(List<Entry> entries, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT); List<Entry> hits = new ArrayList<>();
        for (Entry e : entries) if (e.label.toLowerCase(Locale.ROOT).contains(q)) hits.add(e);
        return hits;
    }
    /**
     * Glass styling is chosen for exactly two theme names, and those themes get a fixed gold trim
     * in place of the palette's second colour.
     */
    static Look look(FullscreenDashboard d) {
        String theme = ThemeSelection.get(d); boolean glass = "brewers".equals(theme) || "packers".equals(theme);
        int[] palette = RemotePage.palette(theme, ThemeStore.load(d).image("header"));
        return new Look(glass, palette[0], glass ? 0xffd6b048 : palette[1]);
    }
    /**
     * Masking with & 0xffffff and then applying | 0xee000000 or | 0xf2000000 keeps the shaded RGB
     * and forces a near-opaque alpha, because & binds tighter than |. The stroke is at least 2px.
     * With a null mask, the ripple is clipped to the fill.
     */
    static Drawable plate(FullscreenDashboard d, Look look, float radius, boolean accent) {
        if (GlassLook.on(d)) return GlassLook.key(d, accent ? Glass.BLUE : Glass.STEEL, radius);
        GradientDrawable fill = look.glass
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { accent ? 0xf22a2c31 : 0xe6202226, 0xf2030304 })
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        RemotePage.shade(look.body, accent ? .95f : .7f) & 0xffffff | 0xee000000,
                        RemotePage.shade(look.body, .32f) & 0xffffff | 0xf2000000 });
        fill.setCornerRadius(d.dp(radius)); fill.setStroke(Math.max(2, d.dp(1.5f)), look.trim);
        return new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), fill, null);
    }
    // Sort key: letters and digits only, always starting with a letter.
    static String key(Entry e) {
        // Upper-casing first lets the filter keep letters from either case. Characters outside A–Z
        // and 0–9, including accented letters, are dropped.
        String k = e.label.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        // For example, "7-Zip" becomes "7ZIP" and then "A7ZIP", so it sorts with A. A label with
        // nothing left becomes "A".
        return !k.isEmpty() && k.charAt(0) >= 'A' && k.charAt(0) <= 'Z' ? k : "A" + k;
    }
    /**
     * Takes up to n characters and lower-cases all but the first; for example, prefix("CHROME", 2)
     * is "Ch". k must be non-empty, which key guarantees.
     */
    static String prefix(String k, int n) { String p = k.substring(0, Math.min(n, k.length())); return p.charAt(0) + p.substring(1).toLowerCase(Locale.ROOT); }
    // Letters (at most 3) needed to tell k apart from the neighbouring key.
    static int apart(String k, String other) {
        // Starts at one letter and grows while k's prefix equals other's prefix of the same
        // length. For example, "CHROME" against "CALENDAR" stops at 2, because "CH" differs from
        // "CA".
        int n = 1;
        while (n < 3 && n < k.length() && k.substring(0, n).equals(other.substring(0, Math.min(n, other.length())))) n++;
        return n;
    }
    // True when a cut before position at separates keys that differ within three letters.
    static boolean clean(List<Entry> sorted, int at) { return at > 0 && at < sorted.size() && !key(sorted.get(at - 1)).regionMatches(0, key(sorted.get(at)), 0, 3); }
    // Splits the apps into groups of about 20, shifting each cut up to 3 places to a clean boundary.
    static List<Group> groups(List<Entry> entries) {
        // Sorting by key rather than label puts punctuation-led and digit-led names into the A
        // range.
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort((x, y) -> key(x).compareTo(key(y)));
        // count is at least 1, so an empty list yields one empty range that is skipped, and the
        // result is empty. For example, 47 apps give round(2.35) = 2 groups.
        int size = sorted.size(), count = Math.max(1, Math.round(size / 20f));
        int[] cuts = new int[count + 1]; cuts[count] = size;
        for (int i = 1; i < count; i++) {
            // The ideal cut for 47 apps and 2 groups is 23. The loop tries 23, then 24 and 22, and
            // so on out to 26 and 20. If none is clean, the cut stays at 23.
            int cut = i * size / count;
            for (int shift = 0; shift <= 3; shift++) {
                if (clean(sorted, cut + shift)) { cut += shift; break; }
                if (clean(sorted, cut - shift)) { cut -= shift; break; }
            }
            // Clamping keeps cuts non-decreasing and within the list, so no sublist below has a
            // negative or out-of-range span.
            cuts[i] = Math.max(cuts[i - 1], Math.min(size, cut));
        }
        List<Group> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Group g = new Group(); g.apps.addAll(sorted.subList(cuts[i], Math.max(cuts[i], cuts[i + 1])));
            if (!g.apps.isEmpty()) result.add(g);
        }
        for (int i = 0; i < result.size(); i++) {
            Group g = result.get(i);
            String first = key(g.apps.get(0)), last = key(g.apps.get(g.apps.size() - 1));
            // The first group always starts at "A" and the last always ends at "Z", so the labels
            // cover the whole alphabet. Inner bounds use just enough letters to differ from the
            // adjacent group's edge key.
            if (i == 0) g.from = "A";
            else { List<Entry> prev = result.get(i - 1).apps; g.from = prefix(first, apart(first, key(prev.get(prev.size() - 1)))); }
            g.to = i == result.size() - 1 ? "Z" : prefix(last, apart(last, key(result.get(i + 1).apps.get(0))));
        }
        return result;
    }
    /**
     * Glass themes use the theme's square artwork. The oval white mask clips the ripple to an
     * ellipse in every branch.
     */
    static Drawable oval(FullscreenDashboard d, Look look) {
        if (GlassLook.on(d)) return GlassLook.key(d, Glass.BLUE, 22f);
        Drawable face;
        if (look.glass) face = d.getDrawable(ThemeSpheres.square(ThemeSelection.get(d)));
        else {
            GradientDrawable disc = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    RemotePage.shade(look.body, .95f) & 0xffffff | 0xee000000, RemotePage.shade(look.body, .32f) & 0xffffff | 0xf2000000 });
            disc.setShape(GradientDrawable.OVAL); disc.setStroke(Math.max(2, d.dp(2)), look.trim); face = disc;
        }
        GradientDrawable mask = new GradientDrawable(); mask.setShape(GradientDrawable.OVAL); mask.setColor(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(0x55fff1d8), face, mask);
    }
    /**
     * Returns the label unchanged.
     */
    static String clean(Entry e) { return e.label; }
    /**
     * A themed icon is returned bare at size dp. Otherwise the system's badged icon, which marks
     * work-profile apps, goes on a plate with 28% corner radius and 18% padding. For size 46, that
     * is 12.88dp corners and 8.28dp padding.
     */
    static View icon(FullscreenDashboard d, Look look, Entry e, int size) {
        Drawable themed = ThemeIcons.icon(d, e.info.getComponentName().getPackageName(), e.label);
        ImageView image = new ImageView(d); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (themed != null) {
            image.setImageDrawable(themed); image.setTag("themed-icon");
            image.setLayoutParams(new LinearLayout.LayoutParams(d.dp(size), d.dp(size))); return image;
        }
        // If fetching the icon throws, the plate is still shown with an empty image.
        try { image.setImageDrawable(e.info.getBadgedIcon(d.getResources().getDisplayMetrics().densityDpi)); } catch (RuntimeException ignored) {}
        // Stock icons sit on a themed plate.
        FrameLayout frame = new FrameLayout(d); frame.setBackground(plate(d, look, .28f * size, false)); frame.setTag("stock-icon");
        int pad = d.dp(.18f * size); frame.setPadding(pad, pad, pad, pad);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        frame.setLayoutParams(new LinearLayout.LayoutParams(d.dp(size), d.dp(size))); return frame;
    }
    static TextView ink(FullscreenDashboard d, Look look, String text, float size, boolean bold) {
        TextView v = new TextView(d); v.setText(text); v.setTextSize(size); v.setTextColor(look.ink);
        v.setShadowLayer(d.dp(4), 0, d.dp(1), 0xe6000000); if (bold) v.setTypeface(Typeface.DEFAULT_BOLD); return v;
    }

    static final class Entry {
        final LauncherActivityInfo info; final String label;
        /**
         * The label is read once here; searching, sorting and grouping all use this copy.
         */
        Entry(LauncherActivityInfo info) { this.info = info; label = info.getLabel().toString(); }
    }
    static final class Look {
        final boolean glass; final int body, trim, ink;
        /**
         * All text uses the same fixed ink colour, whatever the theme.
         */
        Look(boolean glass, int body, int trim) { this.glass = glass; this.body = body; this.trim = trim; ink = 0xfffff1d8; }
    }
    static final class Group {
        String from, to; final List<Entry> apps = new ArrayList<>();
        /**
         * For example, from "A" and to "Ch" give "A–Ch". A single group spanning all apps is named
         * "A–Z".
         */
        String name() { return from.equals(to) ? from : from + "\u2013" + to; }
    }
    static final class Backdrop extends Drawable {
        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG); final Bitmap b; final File dir; final int fallback;
        Backdrop(Bitmap b, File dir, int fallback) { this.b = b; this.dir = dir; this.fallback = fallback; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (b == null) { canvas.drawColor(fallback); return; }
            // Center-crop the prepared image so it covers the bounds.
            Bitmap bitmap = Backdrops.fill(b, dir, bounds.width(), bounds.height());
            // The larger ratio makes the bitmap cover both dimensions. For bounds 1200×800 and a
            // 1000×1000 bitmap, scale is 1.2, so the source rectangle is 1000×667, taken from y ≈
            // 166 to 833.
            float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
            float w = bounds.width() / scale, h = bounds.height() / scale;
            canvas.drawBitmap(bitmap, new Rect((int) ((bitmap.getWidth() - w) / 2), (int) ((bitmap.getHeight() - h) / 2),
                    (int) ((bitmap.getWidth() + w) / 2), (int) ((bitmap.getHeight() + h) / 2)), bounds, p);
        }
        /**
         * Reports the drawable as opaque, and setAlpha and setColorFilter have no effect on
         * drawing.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
    }
}
