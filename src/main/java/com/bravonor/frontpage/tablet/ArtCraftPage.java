/*
 * Builds the dashboard's ArtCraft page inside a given container: a title over a grid of tiles, one
 * per tool, each opening that tool's web page. The constructor adds the views and a layout
 * listener that posts layout whenever the container's size changes. layout picks a column count
 * with columnsFor and rebuilds the rows only when that count changes or the grid is still empty.
 * Tiles are built by tile, which resolves each icon by name and routes clicks to open, which shows
 * a toast when no activity can handle the link.
 */
package com.bravonor.frontpage.tablet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** The dashboard's ArtCraft page: a grid of tiles that open the tools in the browser. */
final class ArtCraftPage {
  static final String ORIGIN = "https://hub.example:10000";

  /**
   * NAMES and PATHS are parallel: a tool's index selects both its label and its URL path.
   */
  static final String[] NAMES = {
    "PhotoCraft", "VectorCraft", "LightCraft", "PdfCraft", "EffectCraft", "DesignCraft",
    "FigCraft", "TextureCraft", "MaterialCraft", "SoundCraft", "WordCraft", "DeckCraft",
    "CADCraft", "GridCraft", "Craft Anything", "FilmCraft"
  };
  static final String[] PATHS = {
    "photocraft", "vectorcraft", "lightcraft", "pdfcraft", "effectcraft", "designcraft",
    "figcraft", "texturecraft", "materialcraft", "soundcraft", "wordcraft", "deckcraft",
    "cadcraft", "gridcraft", "craft-anything", "filmcraft"
  };
  /**
   * Tiles cycle through these eight tints by index, so the ninth tool reuses the first tint.
   */
  static final Glass.Tint[] TINTS = {
    Glass.BLUE, Glass.ORANGE, Glass.TEAL, Glass.RED, Glass.PURPLE, Glass.GREEN, Glass.LIME,
    Glass.STEEL
  };

  final FullscreenDashboard dashboard;
  final FrameLayout container;
  final LinearLayout root;
  final LinearLayout grid;
  /**
   * Column count of the rows currently built; 0 until the first layout.
   */
  int columns;

  ArtCraftPage(FullscreenDashboard dashboard, FrameLayout container) {
    this.dashboard = dashboard;
    this.container = container;
    root = new LinearLayout(dashboard);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    var title = new TextView(dashboard);
    title.setText("ArtCraft");
    title.setTextColor(GlassLook.INK);
    title.setTextSize(26);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, dashboard.dp(8), 0, dashboard.dp(12));
    // -2 is WRAP_CONTENT; below, -1 is MATCH_PARENT and a 0 height with weight 1 gives the grid
    // all space left under the title.
    root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2));
    grid = new LinearLayout(dashboard);
    grid.setOrientation(LinearLayout.VERTICAL);
    root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
    container.addView(root, new FrameLayout.LayoutParams(-1, -1));
    // Re-fit the grid whenever the container's size changes.
    container.addOnLayoutChangeListener(
        (v, l, t, r, b, ol, ot, or, ob) -> {
          // Posting defers layout until after the current pass, when the container's new size is
          // readable.
          if (r - l != or - ol || b - t != ob - ot) v.post(this::layout);
        });
  }

  static String url(int page) {
    // The origin followed by the tool's path between slashes.
    return ORIGIN + "/" + PATHS[page] + "/";
  }

  /** Opens the tool's page in the platform browser. */
  static Intent intent(int page) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url(page)))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /** Resolves the tool's drawable from its path; 0 when none ships. */
  static int icon(Context context, int page) {
    // Resource names cannot hold hyphens, so "craft-anything" looks up "artcraft_craft_anything";
    // getIdentifier returns 0 when nothing matches.
    String name = "artcraft_" + PATHS[page].replace('-', '_');
    Resources resources = context.getResources();
    return resources.getIdentifier(name, "drawable", context.getPackageName());
  }

  /** Choose the column count leaving the least dead area. */
  static int columnsFor(int width, int height) {
    int best = 4;
    float bestWaste = Float.MAX_VALUE;
    for (int candidate = 3; candidate <= 8; candidate++) {
      // For each count from 3 to 8, rows are rounded up and tiles get the largest square that fits
      // both a column and a row; waste is the area those 16 squares leave empty. For 1000 by 600,
      // 4 columns gives 4 rows of 150 and waste 240000, while 6 columns gives 3 rows of about
      // 166.7 and about 155556, so 6 wins; a tie keeps the smaller count.
      int rows = (NAMES.length + candidate - 1) / candidate;
      float usable = Math.min(width / (float) candidate, height / (float) rows);
      float waste = width * (float) height - NAMES.length * usable * usable;
      if (waste < bestWaste) {
        bestWaste = waste;
        best = candidate;
      }
    }
    return best;
  }

  /** Re-derive padding and column count for the container's current bounds (fit-to-window). */
  void layout() {
    int width = container.getWidth(), height = container.getHeight();
    // Until the container has been measured there is nothing to fit.
    if (width <= 0 || height <= 0) return;
    int inset = dashboard.dp(16);
    root.setPadding(inset, dashboard.dp(28), inset, dashboard.dp(20));
    // The height allowance subtracts room for the title and vertical padding.
    int columns = columnsFor(width - 2 * inset, height - dashboard.dp(110));
    if (columns == this.columns && grid.getChildCount() > 0) return;
    this.columns = columns;
    grid.removeAllViews();
    for (int start = 0; start < NAMES.length; start += columns) {
      LinearLayout row = new LinearLayout(dashboard);
      row.setOrientation(LinearLayout.HORIZONTAL);
      for (int index = start; index < start + columns; index++) {
        // The last row is padded with blank views so its tiles keep the same width as full rows;
        // with 6 columns, indexes 16 and 17 are blanks.
        View tile = index < NAMES.length ? tile(index) : new View(dashboard);
        row.addView(tile, new LinearLayout.LayoutParams(0, -1, 1));
      }
      grid.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
    }
  }

  View tile(int page) {
    float density = dashboard.getResources().getDisplayMetrics().density;
    var glass = new Glass(TINTS[page % TINTS.length], Glass.Form.TILE, density);
    LinearLayout view = new LinearLayout(dashboard);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setGravity(Gravity.CENTER);
    view.setBackground(glass);
    // Padding adds the glass's own margin so content sits inside the drawn tile.
    int inset = glass.margin() + dashboard.dp(6);
    view.setPadding(inset, inset, inset, inset);
    ImageView icon = new ImageView(dashboard);
    int id = icon(dashboard, page);
    if (id != 0) icon.setImageResource(id);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setAdjustViewBounds(true);
    view.addView(icon, new LinearLayout.LayoutParams(-1, 0, 1));
    var name = new TextView(dashboard);
    name.setText(NAMES[page]);
    name.setTextColor(GlassLook.INK);
    name.setTextSize(12);
    name.setGravity(Gravity.CENTER);
    name.setMaxLines(1);
    name.setEllipsize(TextUtils.TruncateAt.END);
    view.addView(name, new LinearLayout.LayoutParams(-1, -2));
    view.setContentDescription(NAMES[page] + ", opens in the browser");
    view.setClickable(true);
    view.setFocusable(true);
    view.setOnClickListener(press -> open(page));
    return view;
  }

  void open(int page) {
    try {
      dashboard.startActivity(intent(page));
    } catch (ActivityNotFoundException | SecurityException ignored) {
      Toast.makeText(dashboard, "No browser is available to open " + NAMES[page] + ".",
              Toast.LENGTH_LONG)
          .show();
    }
  }
}
