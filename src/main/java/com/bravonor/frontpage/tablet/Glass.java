/*
 * Paints a layered glass button or panel as an Android Drawable. onBoundsChange turns the bounds,
 * the Form and the density into cached rectangles, radii, paths and gradients, and draw replays
 * them onto the canvas from back to front in a fixed order. Tiles, and pills with an explicit
 * radius under the rule set in onBoundsChange, use eight-sided chamfered paths from angled instead
 * of rounded rectangles, and the flag cut picks between the two in each drawing step. The fields
 * deep and everyCut are read only while bounds change, so they must be set before setBounds to
 * take effect; reminder is read in draw.
 */
package com.bravonor.frontpage.tablet;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class Glass extends Drawable {

    /**
     * Five packed ARGB colours for one hue: rim for the shadow and outer edge, gloss and mid for
     * the frame gradient and body top, low for the body bottom and the cool ring colour, and glow
     * for the hot ring colour.
     */
    public static final class Tint {
        public final int rim;
        public final int gloss;
        public final int mid;
        public final int low;
        public final int glow;

        Tint(int rim, int gloss, int mid, int low, int glow) {
            this.rim = rim;
            this.gloss = gloss;
            this.mid = mid;
            this.low = low;
            this.glow = glow;
        }
    }

    public enum Form { TILE, PANEL, PILL }

    public static final Tint RED = new Tint(-897460, -4699319, -7071465, -8646381, -24164);
    public static final Tint PURPLE = new Tint(-4284434, -8360798, -10729096, -11715993, -2702593);
    public static final Tint BLUE = new Tint(-9986838, -10781272, -13674878, -14464912, -6500865);
    public static final Tint LIME = new Tint(-3673470, -7755173, -10847702, -11770846, -2097250);
    public static final Tint ORANGE = new Tint(-291258, -3443900, -6273016, -7978996, -13428);
    public static final Tint GREEN = new Tint(-7409777, -10313375, -13668820, -14000600, -4325447);
    public static final Tint TEAL = new Tint(-10492954, -11559517, -15439761, -15772067, -5835273);
    public static final Tint STEEL = new Tint(-7363656, -10523010, -13221555, -13945794, -3155226);

    /**
     * Caps the chamfer at this share of the outer height, so cutShare never exceeds it once bounds
     * are set.
     */
    static final float CUT_MOST = 0.175f;
    /**
     * Each inner path's chamfer is the outer cutSize minus its inset from outer times this value.
     */
    private static final float SLOPE = 0.4142f;

    public final Tint tint;
    public final Form form;
    /**
     * Lets a pill with radiusDp above zero take the chamfered shape even when its radius would
     * otherwise round it off.
     */
    public boolean everyCut;
    /**
     * Brightness factor for the body gradient; below 1 it also softens the gloss and drops the
     * shine.
     */
    public float deep = 1f;
    final float d;
    final float radiusDp;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF outer;
    private RectF body;
    private float frame;
    private float outerRadius;
    private Path outerCut;
    private boolean cut;
    private float cutSize;
    private Path bodyCut;
    private Shader frameShader;
    private RectF[] rings;
    private float[] ringRadius;
    private Shader[] ringShader;
    private float ringWidth;
    private Path[] ringCut;

    private Shader bodyShader;
    private Shader glossShader;
    private Shader topShader;
    private Path gloss;
    private Path clip;
    private RectF shine;
    private Shader shineShader;
    private float bodyRadius;
    private BlurMaskFilter blur;

    private float bevelInset;
    private float bevelWidth;

    private RectF edge;
    private float edgeRadius;
    private float rimWidth;
    private Path bevelCut;
    private Path edgeCut;
    public boolean reminder;

    boolean angled() {
        return cut;
    }

    /**
     * Chamfer size as a share of the outer height, 0 before the first bounds; a 28.7 px cut on a
     * 164 px tall outer box gives 0.175.
     */
    float cutShare() {
        if (outer == null) return 0f;
        return cutSize / outer.height();
    }

    /**
     * Builds an octagon inside box by cutting each corner c pixels along both edges; a negative
     * cut is clamped to 0, which gives a plain rectangle.
     */
    static Path angled(RectF box, float cut) {
        float c = Math.max(0f, cut);
        Path path = new Path();
        path.moveTo(box.left + c, box.top);
        path.lineTo(box.right - c, box.top);
        path.lineTo(box.right, box.top + c);
        path.lineTo(box.right, box.bottom - c);
        path.lineTo(box.right - c, box.bottom);
        path.lineTo(box.left + c, box.bottom);
        path.lineTo(box.left, box.bottom - c);
        path.lineTo(box.left, box.top + c);
        path.close();
        return path;
    }

    public Glass(Tint tint, Form form, float density) {
        this(tint, form, density, 0f);
    }

    public Glass(Tint tint, Form form, float density, float radiusDp) {
        this.tint = tint;
        this.form = form;
        this.d = density;
        this.radiusDp = radiusDp;
    }

    /**
     * Transparent space left around the shape for the blurred shadow: 9, 5 or 3 dp for TILE, PANEL
     * and PILL, so a tile at density 2 gets 18 px.
     */
    public int margin() {
        float dp = form == Form.TILE ? 9f : form == Form.PANEL ? 5f : 3f;
        return Math.round(dp * d);
    }

    /**
     * Scales each RGB channel by keep and truncates; alpha is dropped, so the result is always
     * opaque. Red 200 with keep 0.5 becomes 100.
     */
    static int dark(int color, float keep) {
        return Color.rgb((int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }

    private static RectF inset(RectF box, float by) {
        return new RectF(box.left + by, box.top + by, box.right - by, box.bottom - by);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Worked tile example used below: bounds 400 by 200 at density 2 give m 18 and an outer
        // box 364 by 164.
        int m = margin();
        outer = new RectF(bounds.left + m, bounds.top + m, bounds.right - m, bounds.bottom - m);
        // Cleared first so that if the early return below fires, draw sees null and paints nothing
        // instead of stale geometry.
        body = null;
        boolean panel = form == Form.PANEL;
        boolean pill = form == Form.PILL;
        boolean tile = form == Form.TILE;

        float ledgeDp = tile ? 14f : panel ? 7f : 4f;
        frame = ledgeDp * d;
        // The frame must leave room for a body; the tile example has a frame of 28 px, well inside
        // 164.
        if (outer.width() <= frame * 2f || outer.height() <= frame * 2f) return;

        float outerH = outer.height();
        if (pill && radiusDp <= 0f) {
            outerRadius = outerH / 2f;
        } else {
            float wantDp = radiusDp > 0f ? radiusDp : tile ? 30f : 20f;
            outerRadius = wantDp * d;
        }
        // Never more than half the shorter side; the tile wants 60 px and keeps it, since half of
        // 164 is 82.
        outerRadius = Math.min(outerRadius, Math.min(outerH, outer.width()) / 2f);
        // Pills with radiusDp zero stay fully rounded; a 40 px pill with 8 dp at density 2 has
        // radius 16, and 32 < 40 makes it chamfered.
        cut = tile || (pill && radiusDp > 0f && (everyCut || outerRadius * 2f < outerH));

        // The tile example gets min(57, 28.7) = 28.7.
        cutSize = Math.min(outerRadius * 0.95f, outerH * CUT_MOST);
        outerCut = cut ? angled(outer, cutSize) : null;

        body = inset(outer, frame);
        // Body chamfer is 28.7 - 28 * 0.4142, about 17.1, in the tile example.
        bodyCut = cut ? angled(body, cutSize - frame * SLOPE) : null;
        frameShader = new LinearGradient(0, outer.top, 0, outer.bottom,
                tint.gloss, tint.mid, Shader.TileMode.CLAMP);

        int n = tile ? 9 : panel ? 6 : 4;
        rings = new RectF[n];
        ringRadius = new float[n];
        ringShader = new Shader[n];
        // The 1.30 factor makes neighbouring rings overlap: 28 / 9 * 1.30 is about 4.0 px per ring
        // for the tile.
        ringWidth = frame / n * 1.30f;
        ringCut = cut ? new Path[n] : null;
        // Concentric frame rings, shaded along a cosine across the frame width.
        for (int k = 0; k < n; k++) {
            float t = (k + 0.5f) / n;
            float shade = (float) Math.cos(t * Math.PI);
            float r = frame * t;
            // First ring of a tile: t 0.056, shade 0.985, alpha 213; the middle ring at t 0.5 has
            // shade near zero and alpha 0. The shift puts the value in the top byte of an ARGB
            // int.
            int alpha = (Math.round(Math.abs(shade) * 216f)) << 24;
            // & binds tighter than |, so this keeps glow's RGB and replaces its alpha.
            int hot = tint.glow & 0x00FFFFFF | alpha;
            int cool = dark(tint.low, 0.30f) & 0x00FFFFFF | alpha;
            rings[k] = inset(outer, r);
            ringRadius[k] = Math.max(0f, outerRadius - r);
            if (cut) ringCut[k] = angled(rings[k], cutSize - r * SLOPE);
            // Rings in the outer half of the frame run from hot at the top to cool at the bottom,
            // those in the inner half the other way round.
            ringShader[k] = new LinearGradient(0, outer.top, 0, outer.bottom,
                    shade > 0 ? hot : cool, shade > 0 ? cool : hot, Shader.TileMode.CLAMP);
        }

        float bodyH = body.height();
        // Tile example: max(4, 60 - 28) = 32, under half of the 108 px body height.
        bodyRadius = pill && radiusDp <= 0f ? bodyH / 2f : Math.max(d * 2f, outerRadius - frame);
        bodyRadius = Math.min(bodyRadius, Math.min(bodyH, body.width()) / 2f);
        // Shadow blur follows the margin, with a floor of 1 px.
        blur = new BlurMaskFilter(Math.max(1f, m * 0.9f), BlurMaskFilter.Blur.NORMAL);

        int top = tint.gloss;
        int mid = tint.mid;
        int lead = tint.low;
        // Panels and pills get darker bodies than tiles, and deep darkens all three on top of
        // that.
        if (panel) {
            top = dark(top, 0.42f);
            mid = dark(mid, 0.52f);
            lead = dark(lead, 0.46f);
        } else if (pill) {
            top = dark(top, 0.62f);
            mid = dark(mid, 0.72f);
            lead = dark(lead, 0.66f);
        }
        if (deep != 1f) {
            top = dark(top, deep);
            mid = dark(mid, deep);
            lead = dark(lead, deep);
        }
        // The gradient ends after 140 dp and clamps, so a taller body keeps the lead colour below
        // that point.
        bodyShader = new LinearGradient(0, body.top, 0, body.top + Math.min(bodyH, d * 140f),
                new int[]{top, mid, lead},
                new float[]{0f, 0.40f, 1f},
                Shader.TileMode.CLAMP);

        // Clip used in draw to keep the gloss and shine inside the body shape.
        clip = new Path();
        if (cut) clip.addPath(bodyCut);
        else clip.addRoundRect(body, bodyRadius, bodyRadius, Path.Direction.CW);

        // Panels limit the gloss zone to 64 dp, so a tall panel is glossed only near its top.
        float glossH = tile ? bodyH : Math.min(bodyH, panel ? d * 64f : bodyH);
        float cap = body.top + glossH * (pill ? 0.5f : 0.40f);
        float shoulder = body.top + glossH * (pill ? 0.34f : 0.22f);
        // Gloss region runs from the body's top-left down to cap, curves up to shoulder at the
        // right edge and closes along the top.
        gloss = new Path();
        gloss.moveTo(body.left, body.top);
        gloss.lineTo(body.left, cap);
        gloss.quadTo(body.left + body.width() * 0.45f, cap, body.right, shoulder);
        gloss.lineTo(body.right, body.top);
        gloss.close();
        // Both alphas fall from tile to pill to panel, and are lowest whenever deep is below 1.
        glossShader = new LinearGradient(0, body.top, 0, cap,
                deep < 1f ? 0x26FFFFFF : panel ? 0x30FFFFFF : pill ? 0x48FFFFFF : 0x82FFFFFF,
                deep < 1f ? 0x0CFFFFFF : panel ? 0x10FFFFFF : pill ? 0x18FFFFFF : 0x34FFFFFF,
                Shader.TileMode.CLAMP);

        // Bright band for the bevel stroke, at most 22 dp tall, fading to transparent.
        float topH = Math.min(0.16f * glossH, d * 22f);
        bevelInset = (pill ? 1.5f : panel ? 2f : 3f) * d;
        bevelWidth = (tile ? 5f : 2.4f) * d;
        topShader = new LinearGradient(0, body.top, 0, body.top + topH,
                panel ? 0x90FFFFFF : pill ? 0xB0FFFFFF : 0xF4FFFFFF, 0x00FFFFFF,
                Shader.TileMode.CLAMP);

        rimWidth = (tile ? 2.2f : 1.5f) * d;
        // Each inset path loses its distance from outer times SLOPE from cutSize, as the rings do;
        // edgeCut matches only the normal rim width.
        bevelCut = cut ? angled(inset(body, bevelInset), cutSize - (frame + bevelInset) * SLOPE) : null;
        edgeCut = cut ? angled(inset(outer, rimWidth / 2), cutSize - (rimWidth / 2) * SLOPE) : null;

        // Shine is left out for dimmed bodies, pills and panels whose body is under 40 dp tall;
        // draw checks for null.
        if (deep < 1f || pill || (panel && bodyH < d * 40f)) shine = null;
        else shine = new RectF(
                body.left + body.width() * 0.07f,
                body.top + Math.min(bodyH, glossH) * 0.075f,
                body.left + body.width() * (panel ? 0.32f : 0.52f),
                body.top + Math.min(bodyH, glossH) * (panel ? 0.150f : 0.190f));
        shineShader = shine == null ? null : new LinearGradient(shine.left, 0, shine.right, 0,
                new int[]{panel ? 0x50FFFFFF : 0xB0FFFFFF, panel ? 0x28FFFFFF : 0x60FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn when the last bounds were too small or none have been set.
        if (body == null) return;
        boolean panel = form == Form.PANEL;

        // One Paint serves every layer, so each step resets the style, shader, colour and mask it
        // relies on.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // Shadow uses rim's RGB with alpha 0x60 for panels and 0x90 otherwise, blurred by the mask
        // filter, which is removed straight after so later layers stay sharp.
        paint.setColor((panel ? 0x60000000 : 0x90000000) | (tint.rim & 0x00FFFFFF));
        paint.setMaskFilter(blur);
        if (cut) canvas.drawPath(outerCut, paint);
        else canvas.drawRoundRect(outer, outerRadius, outerRadius, paint);
        paint.setMaskFilter(null);

        // Opaque white lets the shader's colours through unchanged, since the paint's alpha
        // modulates the shader.
        paint.setColor(0xFFFFFFFF);
        paint.setShader(frameShader);
        if (cut) canvas.drawPath(outerCut, paint);
        else canvas.drawRoundRect(outer, outerRadius, outerRadius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        for (int k = 0; k < rings.length; k++) {
            paint.setShader(ringShader[k]);
            if (cut) canvas.drawPath(ringCut[k], paint);
            else canvas.drawRoundRect(rings[k], ringRadius[k], ringRadius[k], paint);
        }
        paint.setShader(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(bodyShader);
        if (cut) canvas.drawPath(bodyCut, paint);
        else canvas.drawRoundRect(body, bodyRadius, bodyRadius, paint);

        // Save and restore confine the clip to the gloss and shine.
        canvas.save();
        canvas.clipPath(clip);
        paint.setShader(glossShader);
        canvas.drawPath(gloss, paint);
        if (shine != null) {
            paint.setShader(shineShader);
            // A radius of half the height gives the shine fully rounded ends.
            canvas.drawRoundRect(shine, shine.height() / 2f, shine.height() / 2f, paint);
        }
        canvas.restore();

        // Bevel highlight stroke, inset by bevelInset inside the body.
        RectF groove = inset(body, bevelInset);
        float grooveRadius = Math.max(0f, bodyRadius - bevelInset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(bevelWidth);
        paint.setShader(topShader);
        if (cut) canvas.drawPath(bevelCut, paint);
        else canvas.drawRoundRect(groove, grooveRadius, grooveRadius, paint);
        paint.setShader(null);
        // Dark outline around the body, at least 1 px wide.
        paint.setStrokeWidth(Math.max(1f, d * 1.2f));
        paint.setColor(0x70000000);
        if (cut) canvas.drawPath(bodyCut, paint);
        else canvas.drawRoundRect(body, bodyRadius, bodyRadius, paint);

        // Rim comes last; a reminder draws a wider white rim, and insetting by half the stroke
        // keeps it inside outer.
        float w = reminder ? d * 2.6f : rimWidth;
        paint.setStrokeWidth(w);
        paint.setColor(reminder ? 0xFFFFFFFF : tint.rim);
        edge = inset(outer, w / 2);
        edgeRadius = Math.max(0f, outerRadius - w / 2);
        // The cached edgeCut fits only rimWidth, so the reminder width builds its path here.
        if (cut) canvas.drawPath(w == rimWidth ? edgeCut : angled(edge, cutSize - (w / 2) * SLOPE), paint);
        else canvas.drawRoundRect(edge, edgeRadius, edgeRadius, paint);
        // Leaves the paint in fill style for the next draw.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
