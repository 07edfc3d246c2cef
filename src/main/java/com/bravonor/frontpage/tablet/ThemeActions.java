/*
 * Fills the settings layout with this tablet's theme buttons, followed by help text and actions.
 * Built-in themes come from two parallel arrays, and the list of indices is reordered around the
 * theme returned by GlassMigration.previous. Bundled themes without artwork are skipped, and the
 * themes listed by CustomThemes are appended after the built-in ones. Selecting a theme, or
 * pressing Refresh, saves through ThemeSelection if needed and calls refreshAll. The wallpaper
 * button sends the current theme's image to Android's crop-and-set screen, and falls back to a
 * generic chooser.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Per-tablet theme choices and theme actions for the settings screen.
 */
final class ThemeActions {
    /** Refresh all tablet widgets. */
    static void refreshAll(Context context) {
        // Every refresh request goes through UnifiedPages.
        UnifiedPages.refresh(context);
    }

    /** Adds this tablet's theme choices and theme actions to the layout. */
    static void add(Activity activity, LinearLayout layout) {
        TextView intro = new TextView(activity);
        intro.setText("Theme for this tablet only");
        layout.addView(intro);
        // Theme keys; entry i of names is the label for entry i here, so both arrays must keep the
        // same length and order.
        final String[] selectable = {
                "glass-look", "halloween", "clear-glass-black",
                "woodland-glass", "approved-glass",
                "christmas", "fall", "spring", "tropical",
                "easter", "packers", "brewers",
        };
        final String[] names = {
                "Glass", "Halloween - pumpkins and amber glass", "Clear glass on black",
                "Woodland Glass", "Approved Glass", "Christmas", "Fall", "Spring",
                "Tropical", "Easter",
                "Green Bay Packers (Private)", "Milwaukee Brewers (Private)",
        };
        // Indices into selectable, in display order.
        final List<Integer> ordered = new ArrayList<>();
        final String prior = GlassMigration.previous(activity);
        for (int i = 0; i < selectable.length; i++) {
            if (selectable[i].equals(prior)) {
                ordered.add(i);                  // the previous theme comes first
            }
        }
        // Adds the remaining indices in array order, skipping the one already placed.
        for (int i = 0; i < selectable.length; i++) {
            if (!ordered.contains(i)) {
                ordered.add(i);
            }
        }
        // When a previous theme exists, Glass still leads the list.
        if (prior != null && !ordered.isEmpty() && ordered.get(0) != 0) {
            ordered.remove(Integer.valueOf(0));
            ordered.add(0, 0);
        }
        for (int index : ordered) {
            String key = selectable[index];
            // Only keys listed in ThemeSpheres.BUNDLED are checked for artwork; any other key is
            // always offered.
            if (Arrays.asList(ThemeSpheres.BUNDLED).contains(key)
                    && ThemeSpheres.pack(activity, key).isEmpty()) {
                continue;                      // a bundled theme without artwork is not offered
            }
            Button button = new Button(activity);
            // The "(selected)" marker reflects the selection when the buttons are built; the tap
            // handler does not relabel buttons.
            button.setText(names[index] + (key.equals(ThemeSelection.get(activity)) ? " (selected)" : ""));
            layout.addView(button);
            button.setOnClickListener(v -> {
                ThemeSelection.set(activity, key);
                refreshAll(activity);
                // The message depends on whether the key is a local bundled theme.
                Toast.makeText(activity, BundledThemes.local(key)
                        ? "Tablet theme selected; it is inside the app and applies now."
                        : "Tablet theme selected; refresh requested for all three tablet widgets.",
                        Toast.LENGTH_LONG).show();
            });
        }
        // Custom themes follow all built-in ones, and their tag carries a "custom:" prefix.
        for (Map.Entry<String, String> mine : CustomThemes.list().entrySet()) {
            String key = mine.getKey();
            Button button = new Button(activity);
            button.setText(mine.getValue() + " (on this tablet)"
                    + (key.equals(ThemeSelection.get(activity)) ? " (selected)" : ""));
            button.setTag("custom:" + key);
            layout.addView(button);
            button.setOnClickListener(v -> {
                ThemeSelection.set(activity, key);
                refreshAll(activity);
                Toast.makeText(activity, "Theme selected; it is on this tablet and applies now.",
                        Toast.LENGTH_LONG).show();
            });
        }
        TextView help = new TextView(activity);
        help.setText("Add a theme: share its theme package (.zip) to Hearth Tablet from any app, "
                + "then tap Install. It stays on this tablet.");
        layout.addView(help);
        Button library = new Button(activity);
        library.setText("Browse shared theme library");
        layout.addView(library);
        library.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://home-server.example/family/themes/")));
            } catch (ActivityNotFoundException missing) {
                Toast.makeText(activity, "Open Home Settings in your browser to choose a theme.",
                        Toast.LENGTH_LONG).show();
            }
        });
        TextView automatic = new TextView(activity);
        automatic.setText("Use the choices above to change only this tablet. The web library controls "
                + "the existing phone selection. Both use the same library artwork. Automatic "
                + "artwork checks run about every 6 hours when Android permits; Refresh all requests "
                + "an earlier check. APK updates require Android confirmation.");
        layout.addView(automatic);
        Button refresh = new Button(activity);
        refresh.setText("Refresh theme on all three widgets");
        layout.addView(refresh);
        // Queues the same refresh as a theme tap without changing the selection.
        refresh.setOnClickListener(v -> {
            refreshAll(activity);
            Toast.makeText(activity, "Theme refresh queued for Front, Home and Work. "
                    + "Android may delay jobs.", Toast.LENGTH_LONG).show();
        });

        Button wallpaper = new Button(activity);
        wallpaper.setText("Set current theme wallpaper");
        layout.addView(wallpaper);
        wallpaper.setOnClickListener(v -> {
            File image = new File(
                    ThemeStore.currentDir(activity), "wallpaper.png");
            // Without the current theme's wallpaper file, the user is asked to refresh first and
            // no intent is started.
            if (!image.isFile()) {
                Toast.makeText(activity, "Refresh the theme first, then try again.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The content URI passes through the app's own provider authority, and read permission
            // is granted to whichever activity handles it.
            Uri export = Uri.parse("content://" + activity.getPackageName()
                    + ".theme-wallpaper/wallpaper.png");
            try {
                Intent chooser = WallpaperManager.getInstance(activity)
                        .getCropAndSetWallpaperIntent(export);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(chooser);
            } catch (RuntimeException choosable) {
                try {
                    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_ATTACH_DATA)
                            .setDataAndType(export, "image/png")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Set theme wallpaper"));
                } catch (RuntimeException noChooser) {
                    Toast.makeText(activity, "No wallpaper chooser is installed on this device.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView current = new TextView(activity);
        // The name comes from the stored "complete-theme" pointer, or "not downloaded yet" when it
        // has none.
        current.setText("Current saved theme: "
                + GlassMigration.pointer(activity, "complete-theme", "name", "not downloaded yet")
                + ". Widget backgrounds update with the theme. Your tablet wallpaper changes only "
                + "when you confirm it in Android.");
        layout.addView(current);
    }
}
