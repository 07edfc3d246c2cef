/*
 * Shows a folder dialog for one slot of one widget, or skips the dialog when the slot needs none.
 * onCreate reads the widget and slot extras and rejects invalid ones. It hands slot 7 to
 * FrontChromeActivity, and for slots 8 and up it launches the first assigned app directly. Only
 * when it falls through does it set ready; onResume then rebuilds the view each time the activity
 * comes back. show builds the header, figure and app grid from ThemeStore, ThemeSpheres and
 * FrontApps, and the settings popup calls show again after the picker finishes. settingsMenu holds
 * the one open popup so that onPause or a second tap can dismiss it.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Folder dialog showing the apps chosen for one widget slot. */
public final class FrontFolderActivity extends Activity {
    static final float LABEL_SP = 16f;
    /**
     * Widget id and slot index from the launching intent, or -1 when the extra is missing; the
     * checks in onCreate decide whether they are usable.
     */
    private int widget, slot;
    /**
     * Set only when onCreate falls through to the folder dialog; while it is false onResume builds
     * nothing, which covers every path that calls finish.
     */
    private boolean ready;
    /**
     * The popup that is open right now, or null; kept so it can be dismissed on pause or replaced
     * by a new one.
     */
    private PopupMenu settingsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, the same order the other activities here use.
        ThemeSurface.prepare(this);
        super.onCreate(savedInstanceState);
        widget = getIntent().getIntExtra("widget", -1);
        slot = getIntent().getIntExtra("slot", -1);
        // Both checks must pass before slot is used as an index into FrontModel.LABELS and
        // FrontWidget.VIEWS in show.
        if (!FrontModel.validSlot(slot) || !FrontWidget.valid(this, widget)) { finish(); return; }
        // Slot 7 never shows a folder: it opens FrontChromeActivity and closes this activity.
        if (slot == 7) { FrontChromeActivity.open(this); finish(); return; }
        // Runs before any selection is read, so the lists read below and in show see its result.
        FrontSeed.ensure(this, widget);
        // Slots 8 and up act as single-app shortcuts: when an app is assigned, the first one is
        // launched and the dialog is skipped. If nothing is assigned or the launch throws,
        // execution falls through to the folder dialog so the user can pick a replacement.
        if (slot >= 8) {
            List<String> assigned = FrontApps.selected(this, widget, slot);
            if (!assigned.isEmpty()) {
                try { FrontApps.launch(this, assigned.get(0)); finish(); return; }
                catch (Exception ignored) { Toast.makeText(this, "App unavailable. Choose a replacement.", Toast.LENGTH_LONG).show(); }
            }
        }
        // Reached only on the dialog path; show itself runs from onResume, which follows onCreate.
        ready = true;
    }

    /**
     * Rebuilt on every resume, so selections changed while away appear on return.
     */
    @Override
    public void onResume() { super.onResume(); if (ready) show(); }

    @Override
    public void onPause() {
        // Dismissed before pausing so that no popup stays attached to a window that is going away;
        // clearing the field also keeps openSettings from dismissing it a second time.
        if (settingsMenu != null) { settingsMenu.dismiss(); settingsMenu = null; }
        super.onPause();
    }

    /**
     * Builds every view from scratch on each call and passes the root to FrontUi.show. It is
     * called from onResume and again from the picker callback.
     */
    private void show() {
        ThemeStore.Skin skin = ThemeStore.load(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(12));
        // Translucent dark fill used when the skin has no background image; a skin image replaces
        // it on the next lines.
        root.setBackgroundColor(0xC9080D17);
        Drawable bg = skin.image("background") == null ? null : new BitmapDrawable(getResources(), skin.image("background"));
        if (bg != null) root.setBackground(bg);

        // The figure is used only when the current theme selection is one of ThemeSpheres.BUNDLED.
        // ThemeSpheres.art yields a resource id, and 0 means no figure, which also turns off the
        // art layout everywhere below.
        int figure = Arrays.asList(ThemeSpheres.BUNDLED)
                .contains(ThemeSelection.get(this))
                ? ThemeSpheres.art(this, FrontWidget.VIEWS[slot], 0) : 0;
        boolean artDialog = figure != 0;
        // Screen width in dp, found by dividing pixels by density; for example, 1600 px at density
        // 2 gives 800 dp.
        float screenWidthDp = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        // 3:1 aspect; height scales to the screen width.
        FrameLayout header = new FrameLayout(this);
        // With art, 800 dp gives (800 - 32) / 3 = 256, clamped to 140 dp, and 200 dp gives 56,
        // raised to 64. Without art the header is a fixed 56 dp.
        int headerHeight = dp(artDialog ? Math.max(64f, Math.min(140f, (screenWidthDp - 32f) / 3f)) : 56f);
        // The header image is drawn only in art mode and only when the skin provides one.
        if (artDialog && skin.image("header") != null) {
            ImageView hero = new ImageView(this);
            hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hero.setImageBitmap(skin.image("header"));
            // The screen width less 32 dp of side padding, capped at three times the header height
            // so the 3:1 frame holds; a 140 dp header caps it at 420 dp.
            int heroWidth = Math.min(dp(screenWidthDp - 32f), headerHeight * 3);
            header.addView(hero, new FrameLayout.LayoutParams(
                    heroWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        TextView title = label(FrontModel.LABELS[slot], 24f);
        // Views are tagged so they can be found by tag; nothing in this class reads these tags.
        title.setTag("folder-title");
        header.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ImageButton settings = new ImageButton(this);
        settings.setImageResource(R.drawable.front_settings);
        settings.setImageResource(R.drawable.material_settings);
        settings.setScaleType(ImageView.ScaleType.FIT_CENTER);
        settings.setBackgroundColor(Color.TRANSPARENT);
        settings.setPadding(dp(5), dp(5), dp(5), dp(5));
        settings.setContentDescription(FrontModel.LABELS[slot] + " folder settings");
        settings.setOnClickListener(view -> openSettings(settings));
        // Added after the full-size title, so it sits on top in the FrameLayout and gets the
        // touches at the end edge.
        header.addView(settings, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, dp(12), 0, 0);
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all the height left under the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (artDialog) {
            ImageView dialogHero = new ImageView(this);
            dialogHero.setTag("folder-figure");
            dialogHero.setImageResource(figure);
            dialogHero.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Decorative only, so it is hidden from accessibility services.
            dialogHero.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            content.addView(dialogHero,
                    new LinearLayout.LayoutParams(dp(112), dp(112)));
        }

        // Installed apps indexed by key; a selected key with no installed entry gets null and is
        // shown as an unavailable app.
        Map<String, FrontApps.Entry> byKey = new HashMap<>();
        for (FrontApps.Entry entry : FrontApps.available(this)) byKey.put(entry.key(), entry);
        List<String> selected = FrontApps.selected(this, widget, slot);
        // An empty folder still gets an empty grid; the description tells screen readers how to
        // fill it.
        if (selected.isEmpty()) content.setContentDescription("Empty folder. Use folder settings to choose apps.");
        // One column per 150 dp, clamped to 3..6: 800 dp gives 5, 1200 dp gives 8 (capped at 6),
        // and 300 dp gives 2 (raised to 3).
        int columns = Math.max(3, Math.min(6, (int) (screenWidthDp / 150f)));
        GridLayout grid = new GridLayout(this); grid.setTag("folder-grid");
        grid.setColumnCount(columns); grid.setUseDefaultMargins(false);
        content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // Column width less 24 dp, clamped to 56..96 dp; at 800 dp with 5 columns, 768 / 5 - 24 =
        // 129.6, so it is capped at 96.
        int sphere = dp(Math.max(56f, Math.min(96f, (screenWidthDp - 32f) / columns - 24f)));
        // seen holds both raw keys and package|label pairs. index counts only the items placed, so
        // skipped duplicates leave no gaps in the grid.
        Set<String> seen = new HashSet<>(); int index = 0;
        // Collected first so that ThemeIcons.covers can decide for the whole folder before any
        // icon is drawn.
        List<String> selectedPackages = new ArrayList<>();
        for (String key : selected) {
            FrontApps.Entry entry = byKey.get(key);
            if (entry != null) selectedPackages.add(entry.component.getPackageName());
        }
        boolean folderThemedSet = ThemeIcons.covers(this, selectedPackages);
        for (String key : selected) {
            FrontApps.Entry entry = byKey.get(key);
            String label = entry == null ? "Unavailable app" : entry.label;
            // Treat duplicate package+label as one visible/clickable icon.
            if (!seen.add(key)) continue;
            // An unavailable entry is de-duplicated by key only. An installed one is also dropped
            // when an earlier item had the same package and label under a different key.
            if (entry != null && !seen.add(entry.component.getPackageName() + "|" + label)) continue;
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL); item.setPadding(dp(3), dp(8), dp(3), dp(12));
            item.setContentDescription(label); item.setFocusable(true); item.setClickable(true);
            FrameLayout holder = new FrameLayout(this);
            // The plain glass bubble appears only outside art mode; in art mode the icon is drawn
            // larger with no bubble.
            if (!artDialog) holder.setBackgroundResource(R.drawable.glass_bubble);
            item.addView(holder, new LinearLayout.LayoutParams(sphere, sphere));
            ImageView appIcon = new ImageView(this);
            appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // For a sphere of 96, this gives about 82 in art mode (0.86) and about 54 otherwise
            // (0.57).
            int imageSize = (int) (sphere * (artDialog ? 0.86f : 0.57f));
            FrameLayout.LayoutParams imageParams =
                    new FrameLayout.LayoutParams(imageSize, imageSize,
                            Gravity.CENTER);
            holder.addView(appIcon, imageParams);
            // Themed icons are used only when the theme covers every app in the folder.
            Drawable themed = entry != null && folderThemedSet
                    ? ThemeIcons.icon(this, entry.component.getPackageName(), entry.label) : null;
            if (themed != null) { appIcon.setImageDrawable(themed); appIcon.setTag("themed-icon"); }
            else if (entry != null) {
                // Falls back to the system default icon when the activity icon can't be loaded,
                // and also for unavailable apps.
                try { appIcon.setImageDrawable(getPackageManager().getActivityIcon(entry.component)); }
                catch (Exception ignored) { appIcon.setImageResource(android.R.drawable.sym_def_app_icon); }
            } else appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
            // Replaces the glass_bubble background with a sphere built around the icon, so it must
            // run after the icon drawable is chosen.
            if (!artDialog) holder.setBackground(FrontGlass.around(this, appIcon.getDrawable(), skin));
            TextView caption = label(label, LABEL_SP); caption.setTag("folder-app-label");
            // The item already carries the label as its description, so the caption is hidden from
            // screen readers to avoid reading it twice.
            caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(caption, new LinearLayout.LayoutParams(-1, -2));
            // Row is index / columns and column is index % columns, with weight 1; width 0 lets
            // the weights split each row evenly. Item 7 in 5 columns lands in row 1, column 2.
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(GridLayout.spec(index / columns),
                    GridLayout.spec(index % columns, 1f));
            cell.width = 0; cell.height = -2; grid.addView(item, cell); index++;
            // On failure the dialog stays open and a toast asks the user to pick a replacement.
            item.setOnClickListener(view -> { try { FrontApps.launch(this, key); finish(); } catch (Exception ignored) {
                Toast.makeText(this, "App unavailable. Use folder settings to choose its replacement.", Toast.LENGTH_LONG).show(); } });
        }
        FrontUi.show(this, root);
    }

    /** Package, label and folder of every selected app, for sharing. */
    String appList() {
        Map<String, FrontApps.Entry> byKey = new HashMap<>();
        for (FrontApps.Entry entry : FrontApps.available(this)) byKey.put(entry.key(), entry);
        // Header line, followed by one line per installed selected app.
        StringBuilder text = new StringBuilder("Launcher folder apps (package | name | folder)\n");
        // Lists only folders 0 through 7, whatever the current slot; keys with no installed entry
        // are left out.
        for (int folder = 0; folder < 8; folder++)
            for (String key : FrontApps.selected(this, widget, folder)) {
                FrontApps.Entry entry = byKey.get(key);
                if (entry != null)
                    text.append(entry.component.getPackageName()).append(" | ")
                            .append(entry.label).append(" | folder ")
                            .append(folder).append('\n');
            }
        return text.toString();
    }

    /**
     * Builds a new popup each time, dismissing any earlier one first, so settingsMenu only ever
     * tracks one popup.
     */
    private void openSettings(View anchor) {
        if (settingsMenu != null) settingsMenu.dismiss();
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.END);
        settingsMenu = menu;
        // Slots 8 and up hold a single shortcut app, so the first item reads Choose app there.
        menu.getMenu().add(0, 1, 0, slot < 8 ? "Edit apps" : "Choose app");
        // Read once and captured for the dialog; the review item appears only when the report is
        // non-empty.
        String report = FrontSeed.report(this, widget, slot);
        if (!report.isEmpty()) menu.getMenu().add(0, 2, 1, "Review unmatched screenshot apps");
        menu.getMenu().add(0, 3, 2, "Configure all folders");
        menu.getMenu().add(0, 5, 3, "Share folder app list");
        menu.getMenu().add(0, 4, 3, "Close folder");
        menu.setOnMenuItemClickListener(item -> {
            // Cleared before acting, so show and finish start with no popup tracked.
            menu.dismiss();
            settingsMenu = null;
            switch (item.getItemId()) {
                // The callback refreshes every widget and rebuilds this folder view with the new
                // selection.
                case 1: FrontPicker.show(this, widget, slot, () -> { FrontWidget.updateAll(this); show(); }); return true;
                case 2: new AlertDialog.Builder(this).setTitle("First setup results")
                        .setMessage("These were not added automatically during the one-time setup. Use Edit apps to select them if available. Apps you later remove stay removed.\n\n" + report)
                        .setPositiveButton("OK", null).show(); return true;
                // Opens the configuration for this widget, passed as the standard widget id extra.
                case 3: startActivity(new Intent(this, FrontConfigActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)); return true;
                case 4: finish(); return true;
                // A RuntimeException from startActivity is reported as nothing on the device being
                // able to share text.
                case 5: try { startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Launcher folder apps")
                            .putExtra(Intent.EXTRA_TEXT, appList()), "Share folder app list")); }
                        catch (RuntimeException ignored) { Toast.makeText(this, "Nothing on this device can share text.",
                                Toast.LENGTH_LONG).show(); } return true;
                default: return false;
            }
        });
        // Clears the field only when it still points at this popup, so a late dismiss of an old
        // popup can't drop the reference to a newer one.
        menu.setOnDismissListener(dismissed -> { if (settingsMenu == dismissed) settingsMenu = null; });
        menu.show();
    }

    /**
     * Converts dp to pixels through FrontUi.dp for this activity.
     */
    private int dp(float value) { return FrontUi.dp(this, value); }
    /**
     * Centered, single-line, ellipsized text with a warm color and a dark shadow, used for the
     * title and captions; it overrides the color that text sets.
     */
    private TextView label(String value, float sp) {
        TextView view = text(value, sp); view.setTextColor(0xFFFFF1D8);
        view.setShadowLayer(8f, 0f, 1f, 0xF0000000);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(0, dp(4), 0, 0); return view;
    }
    private TextView text(String value, float sp) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
        view.setTextColor(0xFFEEF5FF); return view;
    }
}
