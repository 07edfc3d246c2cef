package com.bravonor.frontpage.tablet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-slot theme artwork for the widget's buttons. A slot is identified by the resource id of its
 * ImageView; a theme pack maps slots to drawables, bundled packs being resolved by the name
 * {@code <pack>_<slotname>}. Slots without art in the selected pack keep their default look.
 * Backed packs additionally show a square backing and a name plaque behind each slot, and the glass
 * look replaces the slot art with a tile backing and a text label.
 */
public final class ThemeSpheres {

    /** Theme name → (slot id → drawable id). Bundled packs are filled lazily by {@link #pack}. */
    static final Map<String, Map<Integer, Integer>> PACKS = new HashMap<>();
    /**
     * Slot id → theme drawable name (without the {@code <pack>_} prefix), in slot order. Used to
     * resolve bundled packs and for missing-entry detection ({@link #missing}).
     */
    static final Map<Integer, String> SLOTS = new LinkedHashMap<>();
    /**
     * Slot id → id of the label view that names it. Feed spheres have no entry here; their label is
     * derived from the slot's resource name instead ({@link #labelAt}).
     */
    static final Map<Integer, Integer> LABELS = new HashMap<>();

    /** Application context used by {@link #backingWidth} when it is called without a context. */
    static volatile Context APP;

    /** Width/height aspect of the football backing. */
    static final float FOOTBALL = 1.4634147f;
    /** Horizontal widening applied to the football backing. */
    static final float FOOTBALL_WIDE = 1.14f;

    /** Largest glass label text size, in sp. */
    static final float GLASS_NAME_SP = 40f;

    /** Glass label box size relative to the tile size. */
    static final float GLASS_WIDE = 1.34f;
    static final float GLASS_TALL = 1.05f;

    static final String[] BUNDLED = { "christmas", "fall", "spring", "tropical",
            "easter", "packers", "brewers" };

    static {
        Map<Integer, Integer> h = new HashMap<>();
        // Prebuilt rather than resolved by name. Only these slots have halloween art, and one
        // drawable serves two slots.
        h.put(R.id.feed_sphere_0, R.drawable.halloween_raven);
        h.put(R.id.feed_sphere_1, R.drawable.halloween_black_cat);
        h.put(R.id.feed_sphere_2, R.drawable.halloween_object_6);
        h.put(R.id.feed_sphere_3, R.drawable.halloween_object_0);
        h.put(R.id.feed_sphere_4, R.drawable.halloween_object_7);
        h.put(R.id.feed_sphere_5, R.drawable.halloween_crystal_ball);
        h.put(R.id.work_bas3d,    R.drawable.halloween_object_7);
        PACKS.put("halloween", h);
    }

    static {
        // Each row holds the slot id, the drawable name and the label id, with 0 meaning no fixed
        // label. The row order sets SLOTS order, which missing() reports in.
        Object[][] rows = {
                { R.id.feed_sphere_0, "feed_briefing",  0 },
                { R.id.feed_sphere_1, "feed_kinni",     0 },
                { R.id.feed_sphere_2, "feed_headlines", 0 },
                { R.id.feed_sphere_3, "feed_sports",    0 },
                { R.id.feed_sphere_4, "feed_local",     0 },
                { R.id.feed_sphere_5, "feed_world",     0 },
                { R.id.front_ai,        "front_ai",        R.id.halloween_label_front_ai },
                { R.id.front_markets,   "front_markets",   R.id.halloween_label_front_markets },
                { R.id.front_docs,      "front_docs",      R.id.halloween_label_front_docs },
                { R.id.front_settings,  "front_settings",  R.id.halloween_label_front_settings },
                { R.id.front_bank,      "front_bank",      R.id.halloween_label_front_bank },
                { R.id.front_media,     "front_media",     R.id.halloween_label_front_media },
                { R.id.front_phone,     "front_phone",     R.id.halloween_label_front_phone },
                { R.id.front_google,    "front_google",    R.id.halloween_label_front_google },
                { R.id.home_house,      "home_house",      R.id.home_halloween_label_house },
                { R.id.home_calendar,   "home_calendar",   R.id.home_halloween_label_calendar },
                { R.id.home_tasks,      "home_tasks",      R.id.home_halloween_label_tasks },
                { R.id.home_chores,     "home_chores",     R.id.home_halloween_label_chores },
                { R.id.home_meals,      "home_meals",      R.id.home_halloween_label_meals },
                { R.id.home_lists,      "home_lists",      R.id.home_halloween_label_lists },
                { R.id.home_photos,     "home_photos",     R.id.home_halloween_label_photos },
                { R.id.home_finance,    "home_finance",    R.id.home_halloween_label_finance },
                { R.id.work_work_teams, "work_teams",      R.id.work_halloween_label_work_teams },
                { R.id.work_work_mail,  "work_mail",       R.id.work_halloween_label_work_mail },
                { R.id.work_work_people,"work_people",     R.id.work_halloween_label_work_people },
                { R.id.work_work_cloud, "work_cloud",      R.id.work_halloween_label_work_cloud },
                { R.id.work_work_contacts,"work_contacts", R.id.work_halloween_label_work_contacts },
                { R.id.work_work_colony, "work_colony",    R.id.work_halloween_label_work_colony },
                { R.id.work_bas3d,      "work_bas3d",      R.id.work_bas3d_label },
        };
        for (Object[] r : rows) {
            SLOTS.put((int) r[0], (String) r[1]);
            if ((int) r[2] != 0) LABELS.put((int) r[0], (int) r[2]);
        }
    }

    /** Packs that draw a square backing and a name plaque behind their slot art. */
    static final Set<String> BACKED = new HashSet<>(Arrays.asList("packers", "brewers"));

    /** Slot id → id of the backing view behind it. */
    static final Map<Integer, Integer> BACKINGS = new HashMap<>();

    static {
        BACKINGS.put(R.id.feed_sphere_0, R.id.feed_sphere_0_backing);
        BACKINGS.put(R.id.feed_sphere_1, R.id.feed_sphere_1_backing);
        BACKINGS.put(R.id.feed_sphere_2, R.id.feed_sphere_2_backing);
        BACKINGS.put(R.id.feed_sphere_3, R.id.feed_sphere_3_backing);
        BACKINGS.put(R.id.feed_sphere_4, R.id.feed_sphere_4_backing);
        BACKINGS.put(R.id.feed_sphere_5, R.id.feed_sphere_5_backing);
        BACKINGS.put(R.id.front_ai,       R.id.front_ai_backing);
        BACKINGS.put(R.id.front_markets,  R.id.front_markets_backing);
        BACKINGS.put(R.id.front_docs,     R.id.front_docs_backing);
        BACKINGS.put(R.id.front_settings, R.id.front_settings_backing);
        BACKINGS.put(R.id.front_bank,     R.id.front_bank_backing);
        BACKINGS.put(R.id.front_media,    R.id.front_media_backing);
        BACKINGS.put(R.id.front_phone,    R.id.front_phone_backing);
        BACKINGS.put(R.id.front_google,   R.id.front_google_backing);
        BACKINGS.put(R.id.home_house,     R.id.home_house_backing);
        BACKINGS.put(R.id.home_calendar,  R.id.home_calendar_backing);
        BACKINGS.put(R.id.home_tasks,     R.id.home_tasks_backing);
        BACKINGS.put(R.id.home_chores,    R.id.home_chores_backing);
        BACKINGS.put(R.id.home_meals,     R.id.home_meals_backing);
        BACKINGS.put(R.id.home_lists,     R.id.home_lists_backing);
        BACKINGS.put(R.id.home_photos,    R.id.home_photos_backing);
        BACKINGS.put(R.id.home_finance,   R.id.home_finance_backing);
        BACKINGS.put(R.id.work_work_teams,   R.id.work_work_teams_backing);
        BACKINGS.put(R.id.work_work_mail,    R.id.work_work_mail_backing);
        BACKINGS.put(R.id.work_work_people,  R.id.work_work_people_backing);
        BACKINGS.put(R.id.work_work_cloud,   R.id.work_work_cloud_backing);
        BACKINGS.put(R.id.work_work_contacts,R.id.work_work_contacts_backing);
        BACKINGS.put(R.id.work_work_colony,  R.id.work_work_colony_backing);
        BACKINGS.put(R.id.work_bas3d,        R.id.work_bas3d_backing);
    }

    /** The square backing drawable for a backed theme. */
    static int square(String theme) {
        // Every theme other than packers gets the baseball tile. It is called only for backed
        // themes.
        return "packers".equals(theme) ? R.drawable.tile_football_glass
                                       : R.drawable.tile_baseball_glass;
    }
    /** The name plaque drawable for a backed theme. */
    static int plaque(String theme) {
        return "packers".equals(theme) ? R.drawable.label_plaque_packers
                                       : R.drawable.label_plaque_brewers;
    }

    public static int art(Context c, int sphereId, int fallback) {
        Map<Integer, Integer> p = pack(c, ThemeSelection.get(c));
        Integer drawable = p == null ? null : p.get(sphereId);
        return drawable == null ? fallback : drawable;
    }

    /**
     * Synchronized because PACKS is a plain HashMap filled here on first use. A bundled pack is
     * cached even when empty, so the name lookups run once per pack.
     */
    static synchronized Map<Integer, Integer> pack(Context c, String theme) {
        Map<Integer, Integer> built = PACKS.get(theme);
        // Halloween is prebuilt and not listed in BUNDLED. Any other unknown name returns null.
        if (built == null && Arrays.asList(BUNDLED).contains(theme)) {
            Map<Integer, Integer> p = new HashMap<>();
            for (Map.Entry<Integer, String> e : SLOTS.entrySet()) {
                int id = c.getResources().getIdentifier(
                        theme + "_" + e.getValue(), "drawable", c.getPackageName());
                // getIdentifier returns 0 for a missing drawable. Those slots stay out of the
                // pack, so art() returns the fallback for them.
                if (id != 0) p.put(e.getKey(), id);
            }
            PACKS.put(theme, p);
            built = p;
        }
        return built;
    }

    public static void apply(Context c, RemoteViews rv, int sphereId) {
        // Runs before the glass early return, so backing visibility and header rows are updated on
        // every path.
        backing(c, rv, sphereId);
        if (GlassLook.on(c)) {
            // Glass look: the backing carries the tile, so clear the slot's own background and image.
            rv.setInt(sphereId, "setBackgroundResource", android.R.color.transparent);
            rv.setImageViewResource(sphereId, android.R.color.transparent);
            Integer label = labelAt(c, sphereId);
            if (label != null) rv.setViewVisibility(label, View.VISIBLE);
            return;
        }
        // Only names in BUNDLED get slot art here. The prebuilt halloween pack is still read by
        // art() but not applied by this method.
        if (!Arrays.asList(BUNDLED).contains(ThemeSelection.get(c))) return;
        int bg = art(c, sphereId, 0);
        if (bg == 0) return;
        rv.setInt(sphereId, "setBackgroundResource", android.R.color.transparent);
        rv.setImageViewResource(sphereId, bg);
        // This uses LABELS only, so feed sphere labels are not shown on this path, unlike the
        // glass path above.
        Integer label = LABELS.get(sphereId);
        if (label != null) rv.setViewVisibility(label, View.VISIBLE);
    }

    /** Slot drawable names the theme doesn't supply, in {@link #SLOTS} order. */
    public static List<String> missing(Context c, String theme) {
        List<String> out = new ArrayList<>();
        Map<Integer, Integer> p = pack(c, theme);
        for (Map.Entry<Integer, String> e : SLOTS.entrySet()) {
            // A theme with no pack at all lists every slot name.
            if (p == null || !p.containsKey(e.getKey())) out.add(e.getValue());
        }
        return out;
    }

    /** Shows or hides the slot's backing and plaque for the current theme, and adjusts the header
     *  rows for backed themes. */
    public static void backing(Context c, RemoteViews rv, int slotId) {
        Integer b = BACKINGS.get(slotId);
        String theme = ThemeSelection.get(c);
        boolean backed = BACKED.contains(theme);
        if (b != null) {
            // A backed pack shows the backing only behind slots it has art for.
            rv.setViewVisibility(b, backed && art(c, slotId, 0) != 0 ? View.VISIBLE : View.GONE);
            // The square is set even when the backing is hidden, so it is ready once art appears.
            if (backed) rv.setInt(b, "setBackgroundResource", square(theme));
            // The plaque goes only on backed slots that have art.
            Integer label = backed && art(c, slotId, 0) != 0 ? labelAt(c, slotId) : null;
            if (label != null) {
                rv.setInt(label, "setBackgroundResource", plaque(theme));
                rv.setViewLayoutWidth(label, WRAP_CONTENT, TypedValue.COMPLEX_UNIT_PX);
            }
        }
        // Must follow the block above: in the glass look it overrides that visibility and replaces
        // the square backing with the glass tile.
        if (b != null && GlassLook.on(c) && SLOTS.containsKey(slotId)) {
            // Glass look: the backing always shows, carrying the slot's glass tile.
            rv.setViewVisibility(b, View.VISIBLE);
            rv.setInt(b, "setBackgroundResource", GlassLook.tile(c, SLOTS.get(slotId)));
        }
        // Header frames and gaps are shown only for backed themes.
        int[] frames = { R.id.theme_header_frame, R.id.home_theme_header_frame,
                         R.id.work_theme_header_frame };
        // Runs for every slot. The result is the same each time, since it depends only on the
        // theme.
        for (int f : frames) rv.setViewVisibility(f, backed ? View.VISIBLE : View.GONE);
        int[] gaps = { R.id.header_gap_l, R.id.header_gap_r, R.id.home_header_gap_l,
                       R.id.home_header_gap_r, R.id.work_header_gap_l, R.id.work_header_gap_r };
        for (int g : gaps) rv.setViewVisibility(g, backed ? View.VISIBLE : View.GONE);
        if (backed) {
            float d = c.getResources().getDisplayMetrics().density;
            // Example density 2: the header rows get 32 px sides, 4 px top and 36 px bottom.
            int side = Math.round(16 * d);
            int[] rows = { R.id.header_row, R.id.home_header_row, R.id.work_header_row };
            for (int r : rows)
                rv.setViewPadding(r, side, Math.round(2 * d), side, Math.round(18 * d));
            int[] clocks = { R.id.front_clock, R.id.home_front_clock, R.id.work_front_clock };
            for (int cl : clocks) rv.setTextViewTextSize(cl, TypedValue.COMPLEX_UNIT_SP, 24);
            int[] weather = { R.id.front_weather_temp, R.id.home_front_weather_temp,
                              R.id.work_front_weather_temp };
            // Clocks use sp and follow the user's font scale. Weather uses dip and does not.
            for (int w : weather) rv.setTextViewTextSize(w, TypedValue.COMPLEX_UNIT_DIP, 18);
        }
    }

    /** Sizes the slot's backing, label box and label for a tile of the given size in dp. A null
     *  context falls back to {@link #APP}. */
    public static void backingWidth(Context c, RemoteViews rv, int slotId, float dp) {
        Integer b = BACKINGS.get(slotId);
        if (b == null) return;
        // If both contexts are null, the last branch still sizes the backing and resets padding,
        // but the label margin is left alone.
        Context ctx = c != null ? c : APP;
        if (ctx != null && GlassLook.on(ctx)) {
            // The layout constants are only accepted with the pixel unit.
            rv.setViewLayoutWidth(b, MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
            Integer label = labelAt(ctx, slotId);
            // The box is found by the name "<slot entry name>_box". Slots without such a view get
            // id 0 and are skipped.
            int boxId = ctx.getResources().getIdentifier(
                    ctx.getResources().getResourceEntryName(slotId) + "_box", "id", ctx.getPackageName());
            if (boxId != 0) {
                // Example dp=100: a 134 x 105 dp label box.
                rv.setViewLayoutWidth(boxId, dp * GLASS_WIDE, TypedValue.COMPLEX_UNIT_DIP);
                rv.setViewLayoutHeight(boxId, dp * GLASS_TALL, TypedValue.COMPLEX_UNIT_DIP);
            }
            if (label != null) {
                // Centered, up to two lines, filling the box.
                rv.setViewLayoutWidth(label, MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
                rv.setViewLayoutHeight(label, MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
                rv.setViewLayoutMargin(label, RemoteViews.MARGIN_BOTTOM, 0, TypedValue.COMPLEX_UNIT_DIP);
                rv.setInt(label, "setGravity", Gravity.CENTER);
                float d = ctx.getResources().getDisplayMetrics().density;
                // Since 1.34*0.13 (about 0.174) exceeds 0.165, the second term wins for any
                // non-negative dp. Example dp=100, density 2: 0.174*100*2 gives 35 px.
                int pad = Math.round(d * Math.max(Math.min(18f, 0.165f * dp),
                        GLASS_WIDE * dp * 0.13f));
                rv.setViewPadding(label, pad, 0, pad, 0);
                rv.setBoolean(label, "setSingleLine", false);
                rv.setInt(label, "setMaxLines", 2);
                // Scales with the tile up to the cap. dp=100 gives 20 sp, and the 40 sp cap is
                // reached at dp=200.
                rv.setTextViewTextSize(label, TypedValue.COMPLEX_UNIT_SP, Math.min(GLASS_NAME_SP, 0.2f * dp));
                rv.setTextColor(label, GlassLook.INK);
                rv.setInt(label, "setBackgroundResource", android.R.color.transparent);
                return;
            }
        } else if (ctx != null && BACKED.contains(ThemeSelection.get(ctx))) {
            // Fit the backing inside the available cell; pad the slot so its art sits inside it.
            float[] cell = CELL.get();
            // Without a cell() call on this thread, the backing is only limited by the tile plus
            // 16 dp.
            float availW = cell != null ? cell[0] : dp + 16f;
            float availH = cell != null ? cell[1] : dp + 16f;
            float d = Resources.getSystem().getDisplayMetrics().density;
            float sq;
            float sqH;
            float plaqueM;
            int boxId = ctx.getResources().getIdentifier(ctx.getResources().getResourceEntryName(slotId)
                    + "_box", "id", ctx.getPackageName());
            if ("packers".equals(ThemeSelection.get(ctx))) {
                // Football: widened, with its aspect kept when the height limit applies.
                sq = Math.min((dp * 1.08f + 8f) * FOOTBALL_WIDE, availW - 6f);
                sqH = sq / FOOTBALL;
                if (sqH > availH - 6f) {
                    sqH = availH - 6f;
                    sq = sqH * FOOTBALL;
                }
                // Padding is in pixels, so the dp terms are scaled by density. Example dp=100,
                // sqH=90.36, density 2: (100-28.9)*2/2 gives 71 px each side.
                float padX = (dp - sqH * 0.32f) * d / 2f;
                rv.setViewPadding(slotId, Math.round(padX), Math.round((dp / 2f - sqH * 0.22f) * d),
                        Math.round(padX), Math.round((dp / 2f - sqH * 0.1f) * d));
                // The plaque margin takes the smaller of the two, so small backings get a smaller
                // lift. Example sqH=90.36: min(24.4, 11.2) = 11.2 dp.
                plaqueM = Math.min(sqH * 0.27f, sqH * 0.39f - 24f);
            } else {
                // The square is limited by the cell's shorter side. Example dp=100 in a 194x169
                // cell: min(116, 163) = 116 dp, and the plaque margin is min(29, 22.4) = 22.4 dp.
                sq = Math.min(dp * 1.08f + 8f, Math.min(availW, availH) - 6f);
                float pad = (dp - sq * 0.46f) * d / 2f;
                rv.setViewPadding(slotId, Math.round(pad), Math.round((dp / 2f - sq * 0.37f) * d),
                        Math.round(pad), Math.round((dp / 2f - sq * 0.09f) * d));
                plaqueM = Math.min(sq * 0.25f, sq * 0.4f - 24f);
                sqH = sq;
            }
            rv.setViewLayoutWidth(b, sq, TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutHeight(b, sqH, TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(b, RemoteViews.MARGIN_TOP, 0, TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(b, RemoteViews.MARGIN_BOTTOM, 0, TypedValue.COMPLEX_UNIT_DIP);
            if (boxId != 0) {
                rv.setViewLayoutWidth(boxId, sq, TypedValue.COMPLEX_UNIT_DIP);
                rv.setViewLayoutHeight(boxId, sqH, TypedValue.COMPLEX_UNIT_DIP);
            }
            Integer label = labelAt(ctx, slotId);
            if (label != null) rv.setViewLayoutMargin(label, RemoteViews.MARGIN_BOTTOM, plaqueM,
                    TypedValue.COMPLEX_UNIT_DIP);
        } else {
            // Outside backed and glass looks, the backing is the tile plus 4 dp.
            rv.setViewLayoutWidth(b, dp + 4f, TypedValue.COMPLEX_UNIT_DIP);
            // Reset the geometry a backed pack may have set.
            rv.setViewPadding(slotId, 0, 0, 0, 0);
            if (ctx != null) {
                Integer label = labelAt(ctx, slotId);
                if (label != null) rv.setViewLayoutMargin(label, RemoteViews.MARGIN_BOTTOM, 0,
                        TypedValue.COMPLEX_UNIT_DIP);
            }
        }
    }

    /** Available cell size in dp (width, height) for the current thread, set by {@link #cell}. Null
     *  until the first call; {@link #backingWidth} then falls back to the tile size. */
    static final ThreadLocal<float[]> CELL = new ThreadLocal<>();

    /** Computes the per-cell size for a widget of the given minimum size and column count. */
    public static void cell(int minW, int minH, int cols) {
        // A widget narrower than 640 or not at least 1.1 times as wide as tall counts as portrait,
        // laid out as 2 columns by 4 rows. Otherwise it uses the given columns by 2 rows. Example:
        // 800x600 with 4 columns is landscape, giving cells of (800-24)/4 = 194 by
        // (600-24-150-88)/2 = 169 dp.
        boolean portrait = minW < 640 || minW < minH * 1.1f;
        int ncols = portrait ? 2 : cols;
        int rows = portrait ? 4 : 2;
        float headerTop = portrait ? 128f : 150f;
        // Stored per thread, so cell() must run on the thread that later calls backingWidth. The
        // value stays in place for every later call on that thread until replaced.
        CELL.set(new float[] { (minW - 24) / (float) ncols,
                (minH - 24 - headerTop - 88) / rows });
    }

    /** In the glass look, stretches the slot to fill its parent cell. */
    public static void fillCell(Context c, RemoteViews rv, int slotId) {
        if (!GlassLook.on(c)) return;
        rv.setViewLayoutWidth(slotId, MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
        rv.setViewLayoutHeight(slotId, MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
    }

    /** Writes a name into the slot's label in the glass look; no-op otherwise or when the slot has
     *  no label. */
    public static void name(Context c, RemoteViews rv, int slotId, String text) {
        if (!GlassLook.on(c) || text == null) return;
        Integer label = labelAt(c, slotId);
        if (label != null) rv.setTextViewText(label, text);
    }

    /** The slot's label: the {@link #LABELS} entry, or for {@code "feed_sphere_<n>"} slots the
     *  view {@code "feed_label_<n>"}; null when there is none. */
    static Integer labelAt(Context c, int slotId) {
        Integer fixed = LABELS.get(slotId);
        if (fixed != null) return fixed;
        String entry = c.getResources().getResourceEntryName(slotId);
        // 12 is the length of "feed_sphere_", so feed_sphere_3 maps to feed_label_3. The slot id
        // must be a real resource, because getResourceEntryName throws for unknown ids.
        if (!entry.startsWith("feed_sphere_")) return null;
        int id = c.getResources().getIdentifier("feed_label_" + entry.substring(12), "id", c.getPackageName());
        return id == 0 ? null : id;
    }

}
