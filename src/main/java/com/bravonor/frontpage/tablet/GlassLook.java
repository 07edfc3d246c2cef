/*
 * Builds Glass drawables and related values for the glass-look theme: factories for panels, keys
 * and the header banner, colour lookups by name or feature key, extra padding for views, and a
 * lookup of per-feature tile drawables. headerArt renders the banner into a bitmap and keeps only
 * the most recent one, and the COLORS table filled by the static block drives tile.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public final class GlassLook {

    public static final int INK = 0xFFF2F5F7;
    public static final int DIM = 0xFFC4CDD6;

    private GlassLook() { }

    /**
     * True only when the stored theme equals "glass-look"; calling equals on the literal gives
     * false for a null theme.
     */
    public static boolean on(Context context) {
        return "glass-look".equals(ThemeSelection.get(context));
    }

    public static Drawable panel(Context context, Glass.Tint tint, float radiusDp) {
        float density = context.getResources().getDisplayMetrics().density;
        return new Glass(tint, Glass.Form.PANEL, density, radiusDp);
    }

    public static Drawable key(Context context, Glass.Tint tint, float radiusDp) {
        float density = context.getResources().getDisplayMetrics().density;
        return new Glass(tint, Glass.Form.PILL, density, radiusDp);
    }

    /**
     * Key and bitmap of the latest header, held in one array so a single read gets a matching
     * pair.
     */
    private static volatile Object[] lastHeader;

    public static Bitmap headerArt(Context context, int widthDp, int heightDp) {
        float density = context.getResources().getDisplayMetrics().density;
        int w = Math.max(1, Math.round(widthDp * density));
        int h = Math.max(1, Math.round(heightDp * density));
        String key = w + "x" + h;
        Object[] last = lastHeader;
        // The pixel size is the whole key, so a repeated size returns the same Bitmap object.
        if (last != null && key.equals(last[0])) {
            return (Bitmap) last[1];
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Drawable art = banner(h);
        art.setBounds(0, 0, w, h);
        art.draw(new Canvas(bmp));
        lastHeader = new Object[]{key, bmp};
        return bmp;
    }

    public static Glass banner(int heightPx) {
        // Density comes from the height rather than the screen, so a 330 px banner gets 2.14 and
        // the layout scales with the banner; deep 0.42 darkens it and removes the shine.
        Glass g = new Glass(Glass.BLUE, Glass.Form.TILE, heightPx * 2.14f / 330f, 24f);
        g.deep = 0.42f;
        return g;
    }

    public static Drawable remoteKey(Context context, Glass.Tint tint, float radiusDp) {
        float density = context.getResources().getDisplayMetrics().density;
        Glass g = new Glass(tint, Glass.Form.PILL, density, radiusDp);
        // Set before any bounds, so a pill with radiusDp above zero is always chamfered.
        g.everyCut = true;
        return g;
    }

    /**
     * Unknown names fall back to STEEL; a null colour throws NullPointerException in the string
     * switch.
     */
    public static Glass.Tint tint(String colour) {
        switch (colour) {
            case "red": return Glass.RED;
            case "purple": return Glass.PURPLE;
            case "blue": return Glass.BLUE;
            case "lime": return Glass.LIME;
            case "orange": return Glass.ORANGE;
            case "green": return Glass.GREEN;
            case "teal": return Glass.TEAL;
            default: return Glass.STEEL;
        }
    }

    public static Glass.Tint house(String feature) {
        switch (feature) {
            case "hvac": return Glass.LIME;
            case "lighting": return Glass.BLUE;
            case "security": return Glass.RED;
            case "finance": return Glass.GREEN;
            case "calendar": return Glass.TEAL;
            default: return Glass.STEEL;
        }
    }

    /**
     * Adds 8 dp to each side on top of the existing padding, so each call grows it again; does
     * nothing outside the glass theme.
     */
    public static void roomy(View view) {
        if (!on(view.getContext())) return;
        int grow = Math.round(8f * view.getResources().getDisplayMetrics().density);
        view.setPadding(view.getPaddingLeft() + grow, view.getPaddingTop() + grow,
                view.getPaddingRight() + grow, view.getPaddingBottom() + grow);
    }

    /**
     * Maps a feature key to a drawable named glass_tile_ plus its colour, so front_bank gives
     * glass_tile_green; returns 0 when the feature has no colour or the resource is absent.
     */
    static int tile(Context context, String feature) {
        String colour = COLORS.get(feature);
        if (colour == null) return 0;
        return context.getResources().getIdentifier("glass_tile_" + colour,
                "drawable", context.getPackageName());
    }

    static final Map<String, String> COLORS = new HashMap<>();

    static {
        // First entry of each row is the colour and the rest are feature keys; a key listed twice
        // would keep the later row.
        String[][] groups = {
                {"red", "front_media", "home_house", "feed_headlines"},
                {"purple", "front_ai", "home_chores", "work_people", "feed_kinni"},
                {"blue", "front_docs", "home_tasks", "work_mail", "feed_world"},
                {"lime", "front_google", "home_lists", "work_colony", "feed_briefing"},
                {"orange", "front_settings", "home_meals", "work_teams", "feed_sports"},
                {"green", "front_bank", "front_markets", "home_finance", "work_bas3d"},
                {"teal", "front_phone", "home_calendar", "home_photos",
                        "work_contacts", "work_cloud", "feed_local"},
        };
        for (String[] group : groups)
            for (int i = 1; i < group.length; i++)
                COLORS.put(group[i], group[0]);
    }
}
