package com.bravonor.frontpage.tablet;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Ball-styled glass: a football shell for the "packers" theme, a ball shell otherwise. */
final class BallGlass extends Drawable {
  // Shell gradients: light, body, shadow.
  static final int[] BALL = {0xFF273A5A, 0xFF152948, 0xFF102442};
  static final int[] FOOTBALL = {0xFF5D8978, 0xFF0E2D21, 0xFF0A1E16};
  enum Look { BALL, FOOTBALL }

  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final int light;
  final int body;
  final int shadow;
  final int trim;
  final float radius;
  final float density;
  final Look look;
  int alpha = 255;
  final int label;
  final boolean labelLifted;
  float sheenStrength = 1f;

  /**
   * colors holds light, body and shadow at indexes 0 to 2.
   */
  BallGlass(int[] colors, int trim, float radius, float density, Look look) {
    light = colors[0];
    body = colors[1];
    shadow = colors[2];
    this.trim = trim;
    this.radius = radius;
    this.density = density;
    this.look = look;
    // Lighten and desaturate the trim until it reads against the shell
    // (4.5:1 on the body; for the ball look also 3:1 on the light top).
    float[] hsv = new float[3];
    Color.colorToHSV(trim, hsv);
    int chosen = trim;
    // Each step raises value by 0.04 and pulls saturation down toward 0.25, never raising it; once
    // value is 1 and saturation at most 0.25 it stops, after at most 25 steps, even if contrast is
    // unmet.
    while (contrast(chosen, body) < 4.5 || (look == Look.BALL && contrast(chosen, light) < 3.0)) {
      if (hsv[2] < 1f || hsv[1] > 0.25f) {
        hsv[2] = Math.min(1f, hsv[2] + 0.04f);
        hsv[1] = Math.min(hsv[1], Math.max(0.25f, hsv[1] - 0.05f));
        chosen = Color.HSVToColor(hsv);
      } else break; // already as light and pale as it may get
    }
    label = chosen;
    labelLifted = label != trim;
  }

  /** Fade the glossy sheen (1 = full shine, 0 = matte). */
  BallGlass sheen(float sheen) {
    this.sheenStrength = sheen;
    return this;
  }

  /** A swapped theme re-draws the ball from its own palette. */
  static BallGlass forTheme(String theme, int tint, int trim, float radius, float density) {
    if ("brewers".equals(theme)) return new BallGlass(BALL, trim, radius, density, Look.BALL);
    if ("packers".equals(theme)) {
      return new BallGlass(FOOTBALL, trim, radius, density, Look.FOOTBALL);
    }
    // Anything else: paint the default ball to wear the theme's own tint.
    float[] hsv = new float[3];
    Color.colorToHSV(tint, hsv);
    // Saturation is floored at 0.45 so a grey tint still gives a colored shell; values 0.52, 0.36
    // and 0.25 become light, body and shadow.
    hsv[1] = Math.max(hsv[1], 0.45f);
    return new BallGlass(
        new int[] {at(hsv, 0.52f), at(hsv, 0.36f), at(hsv, 0.25f)},
        trim, radius, density, Look.BALL);
  }

  /** The label color, lifted for contrast against this shell. */
  int label() {
    return label;
  }

  /** A darker copy of this shell. */
  BallGlass darker(float factor) {
    return new BallGlass(
        new int[] {Glass.dark(light, factor), Glass.dark(body, factor), Glass.dark(shadow, factor)},
        trim, radius, density, look);
  }

  static int at(float[] hsv, float value) {
    return Color.HSVToColor(new float[] {hsv[0], hsv[1], value});
  }

  @Override
  public void draw(Canvas canvas) {
    Rect b = getBounds();
    if (b.isEmpty()) return;
    float width = b.width(), height = b.height();
    float left = b.left, top = b.top;
    // Radius is capped at half the shorter side: radius 30 on a 100 by 40 shell becomes 20.
    float r = Math.min(radius, Math.min(width, height) / 2f);
    RectF rect = new RectF(b);
    Path clip = new Path();
    clip.addRoundRect(rect, r, r, Path.Direction.CW);

    int save = canvas.save();
    canvas.clipPath(clip);

    // Drawable alpha goes through the paint and scales the shader colors.
    paint.setAlpha(alpha);
    paint.setShader(
        new LinearGradient(
            0,
            top,
            0,
            top + height,
            new int[] {light, body, shadow},
            new float[] {0f, 0.55f, 1f},
            Shader.TileMode.CLAMP));
    canvas.drawRect(rect, paint);

    // Roundness: an edge falloff so the eye reads a sphere, not a hard oval.
    paint.setShader(
        new RadialGradient(
            left + width * 0.5f,
            top + height * 0.38f,
            Math.max(width, height) * 0.72f,
            new int[] {Color.TRANSPARENT, Color.TRANSPARENT, withAlpha(shadow, 0.45f)},
            new float[] {0f, 0.6f, 1f},
            Shader.TileMode.CLAMP));
    canvas.drawRect(rect, paint);

    if (look == Look.BALL) {
      // Glossy band across the top.
      RectF band =
          new RectF(
              left + width * 0.06f,
              top + height * 0.02f,
              left + width * 0.94f,
              top + height * 0.30f);
      paint.setShader(
          new LinearGradient(
              0,
              band.top,
              0,
              band.bottom,
              new int[] {
                withAlpha(0xFFFFFF, 0.33f * sheenStrength),
                withAlpha(0xE6EEFF, 0.50f * sheenStrength),
                0xFFFFFF
              },
              new float[] {0f, 0.55f, 1f},
              Shader.TileMode.CLAMP));
      canvas.drawRoundRect(band, r * 0.8f, r * 0.8f, paint);
      // Hotspot glint near the top left.
      float glintRadius = Math.min(width, height) * 0.16f;
      float glintX = left + width * 0.20f, glintY = top + height * 0.14f;
      paint.setShader(
          new RadialGradient(
              glintX,
              glintY,
              glintRadius,
              new int[] {
                withAlpha(0xFFFFFF, 0.93f * sheenStrength),
                withAlpha(0xFFFFFF, 0.33f * sheenStrength),
                0xFFFFFF
              },
              new float[] {0f, 0.35f, 1f},
              Shader.TileMode.CLAMP));
      canvas.drawCircle(glintX, glintY, glintRadius, paint);
      // A faint cool reflection along the base.
      paint.setShader(
          new LinearGradient(
              0,
              top + height * 0.86f,
              0,
              top + height,
              new int[] {0xFFFFFF, 0x80C8D6F0},
              null,
              Shader.TileMode.CLAMP));
      canvas.drawRect(left, top + height * 0.86f, left + width, top + height, paint);
    } else {
      // One wide highlight above center, stretched across the shell.
      float spec = Math.min(width, height) * 0.55f;
      canvas.save();
      // Wide shells stretch the highlight sideways; it never narrows.
      float stretch = Math.max(1f, width / height);
      canvas.scale(stretch, 1f, left + width * 0.5f, top + height * 0.22f);
      paint.setShader(
          new RadialGradient(
              left + width * 0.5f,
              top + height * 0.22f,
              spec,
              new int[] {withAlpha(light, 0.8f), withAlpha(light, 0.2f), Color.TRANSPARENT},
              new float[] {0f, 0.5f, 1f},
              Shader.TileMode.CLAMP));
      // The rect reaches a width past each side so the scaled gradient still covers the clipped
      // shell.
      canvas.drawRect(left - width, top, left + width * 2f, top + height, paint);
      canvas.restore();
    }

    paint.setShader(null);
    // A dark inner rim for depth.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(density * 2.5f);
    paint.setColor(0x59000000);
    // setColor also set the alpha, so this must follow it: 0x59 (89) scaled by the drawable alpha.
    paint.setAlpha(alpha * 89 / 255);
    float rim = density * 1.8f;
    canvas.drawRoundRect(
        new RectF(rect.left + rim, rect.top + rim, rect.right - rim, rect.bottom - rim),
        r,
        r,
        paint);

    // The clip ends here, so the trim outlines below draw unclipped.
    canvas.restoreToCount(save);

    // The trim outline, then a fainter inner line.
    float outline = density * 1.6f;
    paint.setColor(trim);
    paint.setAlpha(alpha);
    paint.setStrokeWidth(outline);
    // Inset by half the stroke so the outline stays inside the bounds.
    float half = outline / 2f;
    canvas.drawRoundRect(
        new RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half),
        r,
        r,
        paint);
    float inset = density * 3.6f;
    paint.setStrokeWidth(density * 0.8f);
    paint.setAlpha(alpha * 153 / 255);
    RectF inner =
        new RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset);
    // Floored at 0 for shells smaller than twice the inset.
    float innerRadius = Math.max(0f, r - inset);
    canvas.drawRoundRect(inner, innerRadius, innerRadius, paint);
    // The paint is shared across draws; the next draw fills without resetting style.
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(255);
  }

  @Override
  public void setAlpha(int value) {
    alpha = value;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }


  static int shade(int color, float factor) {
    // Factors above 1 are clamped at 255; the result is always opaque.
    return Color.rgb(
        Math.min(255, (int) (Color.red(color) * factor)),
        Math.min(255, (int) (Color.green(color) * factor)),
        Math.min(255, (int) (Color.blue(color) * factor)));
  }

  static int withAlpha(int color, float fraction) {
    // Fraction 0.5 rounds to 128, alpha 0x80.
    return (color & 0xFFFFFF) | (Math.round(fraction * 255) << 24);
  }

  /** WCAG contrast ratio between two colors. */
  static double contrast(int foreground, int background) {
    double lf = luminance(foreground), lb = luminance(background);
    // Ratio runs from 1 for equal colors to 21 for white on black, 1.05 over 0.05.
    return (Math.max(lf, lb) + 0.05) / (Math.min(lf, lb) + 0.05);
  }

  static double luminance(int color) {
    return 0.2126 * linearChannel(Color.red(color))
        + 0.7152 * linearChannel(Color.green(color))
        + 0.0722 * linearChannel(Color.blue(color));
  }

  static double linearChannel(int channel) {
    double value = channel / 255.0;
    // Linearizes an sRGB channel before weighting.
    return value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
  }
}
