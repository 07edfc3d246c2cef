/*
 * Builds the View for one remote-control tile in one of four looks: a poster card for show tiles,
 * a logo card when a brand or heat app matches, a gradient-and-glyph card for family, library and
 * menu tiles, or a drawn stripe pattern with a caption. create works out a lookup key from the
 * label or the open_wall target, then picks a brand, heat art and an accent color. It paints a
 * diagonal gradient from that accent into a darker copy and lays child views over it. The
 * lowercase brand switch is shared by drawableFor and create, while accent and deepen supply the
 * fallback colors.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonor.remote.RemoteController;

import java.util.Locale;

final class RemoteTileArt {
    /**
     * Pairs a logo drawable resource with the card color painted behind that logo.
     */
    private static final class Brand {
        final int drawable, color;
        Brand(int res, int color) { this.drawable = res; this.color = color; }
    }

    /**
     * Lowercases with Locale.ROOT but does not trim, so callers pass trimmed text. Several
     * spellings map to the same brand, and an unknown label returns null.
     */
    private static Brand brand(String label) {
        switch (label.toLowerCase(Locale.ROOT)) {
            case "netflix": case "heat netflix": return new Brand(R.drawable.platform_netflix, 0xff141414);
            case "cinemax": return new Brand(R.drawable.platform_cinemax, 0xfff5f5f5);
            case "spotify": return new Brand(R.drawable.platform_spotify, 0xff121212);
            case "hulu": return new Brand(R.drawable.platform_hulu, 0xff1ce783);
            case "disney": case "disney+": return new Brand(R.drawable.platform_disney, 0xff0b2a6b);
            case "prime": case "prime video": case "amazon prime video": return new Brand(R.drawable.platform_prime, 0xff00a8e1);
            case "youtube": return new Brand(R.drawable.platform_youtube, 0xffff0000);
            case "pluto": case "pluto tv": return new Brand(R.drawable.platform_pluto, 0xff000000);
            case "tubi": return new Brand(R.drawable.platform_tubi, 0xff7408ff);
            case "peacock": return new Brand(R.drawable.platform_peacock, 0xff000000);
            case "hbo max": case "max": return new Brand(R.drawable.platform_max, 0xff002be7);
            case "paramount": case "paramount+": return new Brand(R.drawable.platform_paramount, 0xff0064ff);
            case "apple tv": case "apple": case "apple tv+": return new Brand(R.drawable.platform_apple, 0xff141414);
            case "fubo": case "fubotv": return new Brand(R.drawable.platform_fubo, 0xff00a651);
            case "cw": case "the cw": return new Brand(R.drawable.platform_cw, 0xff141414);
            case "directv": return new Brand(R.drawable.platform_directv, 0xff00a3e0);
            case "showtime": return new Brand(R.drawable.platform_showtime, 0xff141414);
            case "mgm": case "mgmplus": case "mgm+": return new Brand(R.drawable.platform_mgmplus, 0xff141414);
            case "freevee": case "amazon freevee": return new Brand(R.drawable.platform_freevee, 0xff84bd00);
            case "starz": return new Brand(R.drawable.platform_starz, 0xff191919);
            case "plex": return new Brand(R.drawable.platform_plex, 0xff282a2d);
            case "discoveryplus": case "discovery+": case "discovery plus": return new Brand(R.drawable.platform_discoveryplus, 0xfff5f5f5);
            case "youtube tv": case "youtube_tv": return new Brand(R.drawable.platform_youtube_tv, 0xffffffff);
            case "comcast": return new Brand(R.drawable.platform_comcast, 0xffffffff);
            case "roku": return new Brand(R.drawable.platform_roku, 0xfff5f5f5);
            default: return null;
        }
    }

    /** The platform logo drawable for a label, or 0. */
    static int drawableFor(String label) {
        // A null Brand maps to 0, so callers can test for a missing logo without handling null.
        Brand b = brand(label);
        return b == null ? 0 : b.drawable;
    }

    /** Family portrait drawable for a label, or 0. */
    static int personFor(String label) {
        // Unlike brand, this match is case-sensitive and does not lowercase its input, so it
        // expects an already lowercased key.
        switch (label) {
            case "blake": return R.drawable.person_brandon;
            case "nora": return R.drawable.person_nikki;
            case "ella": return R.drawable.person_evy;
            default: return 0;
        }
    }

    /**
     * spanPx is the tile's side in pixels, and every padding, text size and corner radius below
     * scales from it.
     */
    static View create(Context ctx, RemoteController.Tile tile, int spanPx) {
        final String label = tile.label;
        // For example, "  Apple TV " becomes the key "apple tv".
        String key = label.trim().toLowerCase(Locale.ROOT);
        // A target of the form "family:x" makes the key "x" whatever the label says, so the family
        // branches below key off the target.
        if (tile.action.equals("open_wall") && tile.target.startsWith("family:")) key = tile.target.substring("family:".length());
        Brand brand = brand(key);
        // A platform target replaces any brand found from the label. The text after "platform:"
        // goes to brand untrimmed.
        if (tile.action.equals("open_wall") && tile.target.startsWith("platform:")) {
            brand = brand(tile.target.substring("platform:".length()));
        }
        // Heat-card art only applies to a tile that opens a heat app.
        Bitmap heatIcon = null;
        Object[] heatLook = null;
        // Each HEAT row is matched on index 0 against the label ignoring case, or on index 1
        // against the target. The first hit supplies the cached icon and the HEAT_LOOK entry keyed
        // by index 1.
        if ("open_app".equals(tile.action)) for (String[] heat : RemotePage.HEAT) {
            if (heat[0].equalsIgnoreCase(label) || heat[1].equals(tile.target)) {
                heatIcon = HeatIcons.cached(ctx, heat[1]);
                heatLook = RemotePage.HEAT_LOOK.get(heat[1]);
                break;
            }
        }
        // fun only changes the caption style to bold italic in the pattern branch.
        final boolean fun = key.equals("sports");
        final boolean person = key.equals("blake") || key.equals("nora") || key.equals("ella");
        // The accent comes from the brand color first, then index 1 of the heat look cast to
        // Integer, then the per-key fallback.
        int accent;
        if (brand != null) accent = brand.color;
        else if (heatLook != null) accent = (Integer) heatLook[1];
        else accent = accent(key);

        FrameLayout root = new FrameLayout(ctx);
        // The gradient runs top-left to bottom-right from the accent to its one-third-brightness
        // copy.
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { accent, deepen(accent) });
        // The radius is 10% of the span, for example 24px on a 240px tile.
        card.setCornerRadius(spanPx * 0.10f);
        root.setBackground(card);
        // Clipping to the outline keeps full-bleed children inside the rounded corners.
        root.setClipToOutline(true);

        // Poster tiles: full-bleed art with a caption band at the bottom.
        if ("show_go".equals(tile.action)) {
            ImageView poster = new ImageView(ctx);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            RemotePosters.load(ctx, tile.poster, poster, spanPx);

            TextView meta = new TextView(ctx);
            // The year is the text after the last '|', and it is shown only if it is exactly four
            // digits. For example, "x|1999" adds a "1999" line, while a target with no bar adds
            // nothing.
            int bar = tile.target.lastIndexOf('|');
            String year = bar >= 0 ? tile.target.substring(bar + 1) : "";
            StringBuilder copy = new StringBuilder(label);
            if (year.matches("[0-9]{4}")) copy.append("\n").append(year);
            String matchApp = tile.matchApp;
            // When both are present, matchApp and matchCopy are joined with " · ". When only one
            // is present, it is used alone.
            if (tile.matchCopy != null && !tile.matchCopy.isEmpty()) {
                matchApp = matchApp == null || matchApp.isEmpty() ? tile.matchCopy : matchApp + " · " + tile.matchCopy;
            }
            if (matchApp != null && !matchApp.isEmpty()) copy.append("\n").append(matchApp);
            if (tile.seasons > 0) copy.append("\n").append(tile.seasons).append(tile.seasons == 1 ? " season" : " seasons");
            meta.setText(copy.toString());
            // For example, span 360 gives 20px of side padding and 9px top and bottom.
            int side = spanPx / 18, tall = spanPx / 40;
            meta.setPadding(side, tall, side, tall);
            meta.setGravity(Gravity.START);
            meta.setTextColor(0xffffffff);
            meta.setBackgroundColor(0xd018202a);
            // Label, year, match and season lines can total four, so the last line is cut off with
            // an ellipsis.
            meta.setMaxLines(3);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setTextSize(TypedValue.COMPLEX_UNIT_PX, spanPx * 0.085f);
            root.addView(meta, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            return root;
        }

        // When both exist, the heat icon takes precedence over the brand drawable.
        if (heatIcon != null || brand != null) {
            ImageView logo = new ImageView(ctx);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (heatIcon != null) logo.setImageBitmap(heatIcon);
            else logo.setImageResource(brand.drawable);
            // Platform tiles pad the logo by 19% on each side and a quarter of the span top and
            // bottom, for example 38px and 50px at span 200. Other logo tiles keep the bottom
            // quarter free for the caption.
            if (tile.target.startsWith("platform:")) {
                int inset = Math.round(spanPx * 0.19f), lower = spanPx / 4;
                logo.setPadding(inset, lower, Math.round(spanPx * 0.19f), lower);
            } else {
                int inset = spanPx / 12;
                logo.setPadding(inset, inset, inset, spanPx / 4);
            }
            root.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            TextView cap = new TextView(ctx);
            cap.setText(label);
            cap.setSingleLine(true);
            cap.setEllipsize(TextUtils.TruncateAt.END);
            cap.setGravity(Gravity.CENTER);
            cap.setTextColor(0xffffffff);
            cap.setShadowLayer(2f, 0f, 1f, 0xff000000);
            cap.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            cap.setTextSize(TypedValue.COMPLEX_UNIT_PX, spanPx * 0.105f);
            // The caption band is a quarter of the span tall, matching the logo's bottom padding.
            root.addView(cap, new FrameLayout.LayoutParams(-1, spanPx / 4, Gravity.BOTTOM));
        } else if (person || tile.target.equals("library:tv") || tile.target.equals("library:movie")
                || tile.action.equals("open_menu")) {
            // Family portraits, library tiles and menu tiles get a gradient and a glyph.
            int[] grad;
            String glyph;
            // This switch reads the raw target, not the key. A person key that came from the label
            // without a family target falls to default, which uses the slate gradient and the
            // label as glyph.
            switch (tile.target) {
                case "family:blake": grad = new int[] { 0xff0d3b2c, 0xff1f7050 }; glyph = "B"; break;
                case "family:nora": grad = new int[] { 0xff93355a, 0xffcf6483 }; glyph = "N"; break;
                case "family:ella": grad = new int[] { 0xff4c34c2, 0xff8a5cf0 }; glyph = "E"; break;
                case "library:movie": grad = new int[] { 0xff7f1d2d, 0xff7f1d2d }; glyph = "MOVIES"; break;
                case "library:tv": grad = new int[] { 0xff0f4c5c, 0xff0f4c5c }; glyph = "TV SHOWS"; break;
                default: grad = new int[] { 0xff323d52, 0xff141b27 }; glyph = label; break;
            }
            // When a portrait resource exists, the tile returns with the photo and a shadowed
            // caption and never uses grad.
            if (person) {
                int portrait = personFor(key);
                if (portrait != 0) {
                    ImageView face = new ImageView(ctx);
                    face.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    face.setImageResource(portrait);
                    root.addView(face, new FrameLayout.LayoutParams(-1, -1));
                    TextView cap = new TextView(ctx);
                    cap.setText(label);
                    cap.setTextSize(TypedValue.COMPLEX_UNIT_PX, spanPx * 0.095f);
                    cap.setGravity(Gravity.CENTER);
                    cap.setTextColor(0xffffffff);
                    cap.setShadowLayer(2f, 0f, 1f, 0xff000000);
                    root.addView(cap, new FrameLayout.LayoutParams(-1, spanPx / 4, Gravity.BOTTOM));
                    return root;
                }
            }
            // This replaces the accent gradient that was set on the card earlier.
            card.setColors(grad);
            if (tile.action.equals("open_menu")) {
                // The stroke is at least 1px, for example 2px at span 250.
                int edge = Math.max(1, spanPx / 100);
                card.setStroke(edge, 0x73ffffff);
            }
            TextView letter = new TextView(ctx);
            letter.setText(glyph);
            letter.setGravity(Gravity.CENTER);
            letter.setTextColor(0xffffffff);
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            // Single letters for people draw at 32% of the span, and longer library or menu text
            // at 14%.
            letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, spanPx * (person ? 0.32f : 0.14f));
            root.addView(letter, new FrameLayout.LayoutParams(-1, -1));
            if (person) {
                TextView cap = new TextView(ctx);
                cap.setText(label);
                cap.setTextSize(TypedValue.COMPLEX_UNIT_PX, spanPx * 0.095f);
                cap.setGravity(Gravity.CENTER);
                cap.setTextColor(0xffffffff);
                root.addView(cap, new FrameLayout.LayoutParams(-1, spanPx / 4, Gravity.BOTTOM));
            }
        } else {
            // person is false in this branch because person tiles take the previous branch, so
            // Pattern draws stripes and the caption uses sans-serif-condensed.
            root.addView(new Pattern(ctx, person), new FrameLayout.LayoutParams(-1, -1));
            TextView cap = new TextView(ctx);
            cap.setText(label);
            cap.setTextColor(0xffffffff);
            cap.setTextSize(TypedValue.COMPLEX_UNIT_PX, spanPx * (person ? 0.18f : 0.15f));
            cap.setTypeface(Typeface.create(person ? "serif" : "sans-serif-condensed",
                    fun ? Typeface.BOLD_ITALIC : Typeface.BOLD));
            cap.setGravity(Gravity.CENTER);
            int pad = spanPx / 14;
            cap.setPadding(pad, 0, pad, 0);
            root.addView(cap, new FrameLayout.LayoutParams(-1, -1));
        }
        return root;
    }

    /**
     * This is the fallback accent when neither a brand nor a heat look applies, and unlisted keys
     * share one default.
     */
    private static int accent(String key) {
        switch (key) {
            case "blake": return 0xff214a63;
            case "nora": return 0xff276459;
            case "ella": return 0xff654575;
            case "sports": return 0xff91391e;
            case "comcast": return 0xff10577b;
            default: return 0xff384b64;
        }
    }

    /**
     * Divides each channel by three and forces full alpha, for example a red channel of 144
     * becomes 48.
     */
    private static int deepen(int c) { return Color.rgb(Color.red(c) / 3, Color.green(c) / 3, Color.blue(c) / 3); }

    /**
     * Draws translucent white outlines scaled to the view's current width and height on every draw
     * pass.
     */
    private static final class Pattern extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean person;

        Pattern(Context c, boolean person) { super(c); this.person = person; }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            ink.setStyle(Paint.Style.STROKE);
            ink.setColor(0x55ffffff);
            ink.setStrokeWidth(w * 0.012f);
            if (person) {
                float r = w * 0.07f;
                c.drawRoundRect(w * 0.07f, h * 0.07f, w * 0.93f, h * 0.93f, r, r, ink);
                c.drawLine(w * 0.38f, h * 0.68f, w * 0.62f, h * 0.68f, ink);
            } else {
                // Draws three parallel diagonals starting at 30%, 44% and 58% of the width. They
                // overshoot the bottom and top edges, so their ends are clipped.
                for (int i = 0; i < 3; i++) {
                    float x = w * (0.30f + i * 0.14f);
                    c.drawLine(x, h * 1.1f, x + w * 0.8f, -h * 0.1f, ink);
                }
            }
        }
    }
}
