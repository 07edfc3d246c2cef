package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravonor.remote.RemoteController;

import java.util.List;
import java.util.Locale;

/**
 * The Menu remote, built from plain Android widgets.
 *
 * Three stacked regions:
 * <ul>
 *   <li>a top header with the Home/Cabin switch and the "Old school remote"
 *       link;</li>
 *   <li>a body that shows large service tiles;</li>
 *   <li>a bottom nav section — Back, Up, Down, Left, Right, OK and Home keys
 *       — that starts collapsed. A small dot at the bottom opens it, and it
 *       folds itself away again after a short idle time.</li>
 * </ul>
 */
final class MenuRemoteView extends LinearLayout {
  /** Standing rim colour of an unselected service tile. */
  static final int GOLD = 0xffc9a227;
  /** Rim colour of the selected tile. */
  static final int HIGHLIGHT = 0xffffffff;

  /** How long after the last touch the nav section folds itself away again. */
  static final long NAV_RETRACT_MS = 2500L;

  /** Known tile ids, with their names, packaged logos and gradient colours at the same index. */
  static final String[] IDS = {"platform:paramount", "platform:hulu", "platform:netflix", "platform:max",
      "platform:disney", "platform:apple", "Comcast", "Sports", "library:tv", "library:movie"};
  static final String[] NAMES = {"Paramount+", "Hulu", "Netflix", "Max", "Disney+", "Apple TV", "Comcast", "Sports",
      "TV Shows", "Movies"};
  /**
   * A 0 entry has no packaged logo. Keep all five tables the same length and in IDS order.
   */
  static final int[] LOGOS = {R.drawable.platform_paramount, R.drawable.platform_hulu, R.drawable.platform_netflix,
      R.drawable.platform_max, R.drawable.platform_disney, R.drawable.platform_apple, R.drawable.platform_comcast,
      0, 0, 0};
  /**
   * TOP and BOTTOM are the start and end colours that shape() runs from top-left to bottom-right.
   */
  static final int[] TOP = {0xff1674f4, 0xff64f39b, 0xff280f17, 0xff183cfa, 0xff166f82, 0xff454850, 0xffffffff,
      0xff14544e, 0xff374e70, 0xff563d5b};
  static final int[] BOTTOM = {0xff0d2b82, 0xff13bd6c, 0xff130e13, 0xff071988, 0xff101e35, 0xff17171d, 0xffffffff,
      0xff123030, 0xff1a2a41, 0xff332439};

  final Context ctx;
  final MenuHost owner;
  final FrameLayout body;
  /** The little dot at the bottom that expands the nav section. */
  View navDot;
  /** The expanded nav section, held so it can be retracted from anywhere. */
  LinearLayout navExpanded;
  /** Folds the nav section back away if nobody touches it for a moment. */
  final Handler navHandler = new Handler(Looper.getMainLooper());
  /**
   * One shared Runnable instance, so removeCallbacks in resetNavTimer and collapseNav matches the
   * pending post. A fresh lambda per call would never be removed, and old retracts would still
   * fire.
   */
  final Runnable navRetract = this::collapseNav;

  /** The one selection rim shared by all service tiles. */
  final Highlight serviceHighlight = new Highlight(GOLD, 13);
  TextView stateView;
  boolean stateSet;
  String stateText;

  MenuRemoteView(Context ctx, MenuHost owner) {
    super(ctx);
    this.ctx = ctx;
    this.owner = owner;
    setOrientation(VERTICAL);
    setBackgroundColor(Color.BLACK);
    setPadding(d(10), d(4), d(10), d(5));
    // This replaces the base padding from the line above with the same base plus system bars and
    // the display cutout. The insets are returned unconsumed so children still receive them.
    // WindowInsets.Type needs API 30.
    setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      v.setPadding(bars.left + d(10), bars.top + d(4), bars.right + d(10),
          bars.bottom + d(5));
      return insets;
    });

    // Home / Cabin box switch + the escape hatch to the raw remote.
    LinearLayout header = row();
    for (String id : new String[]{"v6-home", "v6-cabin"}) {
      boolean home = "v6-home".equals(id);
      // The loop variable is effectively final per iteration, so each toggle selects its own box
      // id. The toggles are marked again after each switch.
      TextView toggle = action(home ? "Home" : "Cabin", 13, () -> {
        owner.selectTarget(id);
        markTargets(header);
      });
      header.addView(toggle, new LayoutParams(d(54), d(28)));
    }
    markTargets(header);
    // A zero-width, weight-1 spacer pushes the old-school link to the right edge.
    header.addView(new View(ctx), new LayoutParams(0, 1, 1));
    TextView oldSchool = action("Old school remote ›", 13, () -> owner.openOldSchool());
    oldSchool.setTag("old-school-remote");
    header.addView(oldSchool);
    addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, d(38)));

    body = new FrameLayout(ctx);
    // Zero height with weight 1 gives the body whatever the 38dp header, the 104dp tray when
    // visible, and the 24dp dot row leave.
    addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    // ── Bottom: the nav keys, collapsed at rest. A small dot below opens
    // the section; a timer folds it away again.
    //
    // Back sits on the left, Home on the right, and Up/Down/Left/Right/OK
    // form a compact diamond in the middle.
    navExpanded = row();
    navExpanded.setTag("remote-nav-expanded");
    navExpanded.setGravity(Gravity.CENTER);
    navExpanded.setBackground(shape(0xff161e28, 0xff111820, 15));
    // GONE rather than INVISIBLE, so the collapsed tray takes no height and the body grows into
    // it.
    navExpanded.setVisibility(GONE);

    TextView back = control("←  Back", "back");
    back.setTextSize(17);
    navExpanded.addView(back, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

    FrameLayout keys = new FrameLayout(ctx);
    keys.setBackground(shape(0xff25303c, 0xff1c252e, 24));
    TextView up = key("⌃", "up");
    up.setTextSize(16);
    keys.addView(up, position(60, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    TextView down = key("⌄", "down");
    down.setTextSize(16);
    keys.addView(down, position(60, 28, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    TextView left = key("‹", "left");
    left.setTextSize(16);
    keys.addView(left, position(40, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL));
    TextView right = key("›", "right");
    right.setTextSize(16);
    keys.addView(right, position(40, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    TextView center = key("OK", "center");
    center.setTextSize(16);
    center.setTextColor(0xff15212b);
    center.setBackground(shape(0xffe0e9ed, 0xffd2e3e8, 10));
    keys.addView(center, position(44, 44, Gravity.CENTER));
    navExpanded.addView(keys, new LayoutParams(d(144), d(96)));

    TextView home = control("⌂  Home", "home");
    home.setTextSize(17);
    navExpanded.addView(home, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    // This walks only the children present now, so it must run after Back, the key diamond and
    // Home are added. A view added to the tray later would not restart the timer.
    armNavTouch(navExpanded);
    addView(navExpanded, new LayoutParams(LayoutParams.MATCH_PARENT, d(104)));

    // The dot that opens the nav section.
    LinearLayout dotRow = row();
    dotRow.setGravity(Gravity.CENTER);
    TextView dot = new TextView(ctx);
    dot.setTag("remote-nav-dot");
    GradientDrawable dotShape = new GradientDrawable();
    dotShape.setShape(GradientDrawable.OVAL);
    dotShape.setColor(0xffdae7ec);
    dotShape.setStroke(d(1), 0x304b6479);
    dot.setBackground(dotShape);
    dot.setFocusable(true);
    dot.setContentDescription("Remote controls");
    dot.setOnClickListener(v -> {
      // Clicking the dot while the tray is open only restarts the timer; it never folds the tray.
      if (navExpanded.getVisibility() == VISIBLE) resetNavTimer();
      else expandNav();
    });
    dot.setOnTouchListener((v, e) -> {
      if (navExpanded.getVisibility() == VISIBLE) resetNavTimer();
      // Returning false lets the click listener still run after the timer reset.
      return false;
    });
    navDot = dot;
    dotRow.addView(dot, new LayoutParams(d(16), d(16)));
    addView(dotRow, new LayoutParams(LayoutParams.MATCH_PARENT, d(24)));
  }

  /** Marks the selected box's toggle, the header's first two children. */
  void markTargets(LinearLayout header) {
    boolean cabin = owner.trust() != null && "v6-cabin".equals(owner.trust().selectedBox());
    for (int i = 0; i < 2; i++) {
      TextView toggle = (TextView) header.getChildAt(i);
      boolean home = i == 0;
      // Only an exact "v6-cabin" counts as Cabin; any other box, or none, shows Home selected.
      // With "v6-cabin": Home gets true != true = false, Cabin gets false != true = true.
      toggle.setSelected(home != cabin);
      toggle.setBackground(shape(toggle.isSelected() ? 0xffdae7ec : 0xff10151b, toggle.isSelected() ? 0xffdae7ec : 0xff10151b, 18));
      toggle.setTextColor(toggle.isSelected() ? 0xff18202a : 0xffccdae4);
    }
  }

  void expandNav() {
    navExpanded.setVisibility(VISIBLE);
    resetNavTimer();
  }

  void collapseNav() {
    navExpanded.setVisibility(GONE);
    // Drops any pending retract so a collapse triggered elsewhere leaves no stale post.
    navHandler.removeCallbacks(navRetract);
  }

  void resetNavTimer() {
    // Cancel before posting so at most one retract is pending. Each touch pushes the fold-away to
    // 2500 ms after that touch.
    navHandler.removeCallbacks(navRetract);
    navHandler.postDelayed(navRetract, NAV_RETRACT_MS);
  }

  boolean navIsExpanded() {
    // Reports false while navExpanded is unset.
    return navExpanded != null && navExpanded.getVisibility() == VISIBLE;
  }

  /** Touching anywhere in the expanded tray counts as interest and restarts
   *  the hide timer — including on the buttons themselves, which otherwise
   *  consume the event before the container ever sees it. */
  void armNavTouch(View v) {
    v.setOnTouchListener((view, e) -> {
      resetNavTimer();
      return false; // never consume: the control must still get its click
    });
    if (v instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) v;
      for (int i = 0; i < group.getChildCount(); i++) armNavTouch(group.getChildAt(i));
    }
  }

  int d(float dp) { return owner.dp(dp); }

  TextView control(String label, String action) {
    TextView view = action(label, 13, () -> owner.menuKey(action));
    // Tags come out as "remote-back" and "remote-home"; keys use the separate "remote-key-"
    // prefix.
    view.setTag("remote-" + action); // one stable, human-readable name per button
    // Every control and key is registered in the owner's controlViews list as it is built.
    owner.controlViews().add(view);
    return view;
  }

  FrameLayout.LayoutParams position(int width, int height, int gravity) {
    return new FrameLayout.LayoutParams(d(width), d(height), gravity);
  }

  TextView key(String label, String action) {
    TextView view = action(label, 14, () -> owner.menuKey(action));
    // Direction keys are read out by their action name; only center is read as "OK".
    view.setContentDescription("center".equals(action) ? "OK" : action);
    view.setTag("remote-key-" + action); // one stable, human-readable name per key
    owner.controlViews().add(view);
    return view;
  }

  LinearLayout row() {
    LinearLayout view = new LinearLayout(ctx);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  TextView action(String label, int size, Runnable runnable) {
    TextView view = new TextView(ctx);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(0xffe0e9ef);
    view.setText(label);
    view.setTextSize(size);
    view.setFocusable(true);
    view.setOnClickListener(ignored -> runnable.run());
    return view;
  }

  /** Gives a service tile its rim (3dp wide, 13dp radius) through the shared Highlight. */
  void armFocusBorder(FrameLayout cell) {
    // The d() results are already pixels. arm stores them as given, and paint passes them on
    // unchanged as pixel width and radius.
    serviceHighlight.arm(cell, d(3), d(13));
  }

  /** The selection rim for the Menu tiles: one selected view at a time,
   *  remembered by its tag so a rebuilt grid can select it again. */
  static final class Highlight {
    final int standing;
    final int radiusDp;
    View current;
    String tag;

    Highlight(int standing, int radiusDp) {
      this.standing = standing;
      this.radiusDp = radiusDp;
    }

    /** A transparent rounded rim; no stroke when the colour is 0. */
    static GradientDrawable trim(int widthPx, int radiusPx, int rgb) {
      GradientDrawable rim = new GradientDrawable();
      rim.setColor(0x00000000);
      rim.setCornerRadius(radiusPx);
      // GOLD and white are non-zero, so tile rims are always stroked.
      if (rgb != 0) rim.setStroke(widthPx, rgb);
      return rim;
    }

    /** Stores the rim width and radius on the view, paints its standing rim
     *  and follows its focus. */
    void arm(View view, int widthPx, int radiusPx) {
      view.setTag(R.id.menu_trim_width, widthPx);
      view.setTag(R.id.menu_trim_radius, radiusPx);
      paint(view, false);
      view.setOnFocusChangeListener((v, hasFocus) -> {
        // A blur clears the selection only if this view still holds it. A stale view losing focus
        // then cannot wipe another tile's rim.
        if (hasFocus) select(v); else if (v == current) clear();
      });
    }

    /** Repaints one view from its stored width and radius: focus paints the
     *  rim white and lifts the view (translationZ); blur drops back to the
     *  standing rim. */
    void paint(View view, boolean focused) {
      Object w = view.getTag(R.id.menu_trim_width);
      Object r = view.getTag(R.id.menu_trim_radius);
      // A view that was never armed has no width or radius tags and is left untouched.
      if (!(w instanceof Integer) || !(r instanceof Integer)) return;
      Integer width = (Integer) w, rad = (Integer) r;
      view.setForeground(trim(width, rad, focused ? HIGHLIGHT : standing));
      view.setSelected(focused);
      // The lift is twice the stored rim width. A 3dp rim gives 6dp of translationZ, which is 12
      // px at density 2.
      view.setTranslationZ(focused ? width * 2.0f : 0f);
    }

    void select(View view) {
      // Repaint the previous pick first so that only one rim is ever white.
      if (current != null && current != view) paint(current, false);
      current = view;
      // The plain tag is what restore looks up, not the keyed width and radius tags.
      tag = view.getTag() == null ? null : String.valueOf(view.getTag());
      paint(view, true);
    }

    void clear() {
      if (current != null) paint(current, false);
      current = null;
      tag = null;
    }

    /** After a rebuild: selects the view carrying the remembered tag if the
     *  new tree has one; otherwise the tag is kept for a later rebuild. */
    void restore(View scroll) {
      // The old current view belongs to the discarded tree, so it is dropped first. If no view in
      // the new tree carries the tag, the tag stays for a later rebuild.
      current = null;
      if (tag == null || scroll == null) return;
      // Tile tags are Strings of the form "remote-tile:<action>:<target>". Two tiles with the same
      // action and target share a tag, and the first one found is selected.
      View found = scroll.findViewWithTag(tag);
      if (found == null) return;
      select(found);
    }
  }

  /** A diagonal two-colour gradient with rounded corners. */
  GradientDrawable shape(int top, int bottom, int radius) {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{top, bottom});
    drawable.setCornerRadius(d(radius));
    // A subtle hairline keeps flat tiles legible against the black tray.
    drawable.setStroke(d(1), 0x304b6479);
    return drawable;
  }

  /** Packaged service logo for a tile target, or 0 when there is none. */
  static int logoFor(String target) {
    // Comcast is checked before the prefix test because its id has no "platform:" prefix.
    if ("Comcast".equals(target)) return R.drawable.platform_comcast;
    if (target == null || !target.startsWith("platform:")) return 0;
    switch (target.substring("platform:".length())) {
      case "spotify": return R.drawable.platform_spotify;
      case "youtube": return R.drawable.platform_youtube;
      case "youtube_tv": return R.drawable.platform_youtube_tv;
      case "netflix": return R.drawable.platform_netflix;
      case "prime": return R.drawable.platform_prime;
      case "hulu": return R.drawable.platform_hulu;
      case "disney": return R.drawable.platform_disney;
      case "max": return R.drawable.platform_max;
      case "peacock": return R.drawable.platform_peacock;
      case "paramount": return R.drawable.platform_paramount;
      case "apple": return R.drawable.platform_apple;
      default: return RemoteTileArt.drawableFor(target.substring("platform:".length()));
    }
  }

  /** Packaged person photos. Falls back (0) to the initial tile for any
   *  family member without a photo. */
  static int personFor(String target) {
    if (target == null) return 0;
    switch (target) {
      case "family:jordan": return R.drawable.person_brandon;
      case "family:casey": return R.drawable.person_evy;
      case "family:robin": return R.drawable.person_nikki;
      default: return 0;
    }
  }

  /** Tile colours from the id table when it knows the id, then from a fixed
   *  list of known targets; otherwise hashed into one of six muted pairs. */
  static int[] colorsFor(String target) {
    for (int i = 0; i < IDS.length; i++) {
      // The id table wins over the switch below. For example, "platform:netflix" takes index 2 of
      // TOP and BOTTOM.
      if (IDS[i].equals(target)) return new int[]{TOP[i], BOTTOM[i]};
    }
    // A null target is mapped to "" first, because switching on a null String throws. "" then
    // falls to the hashed default.
    switch (target == null ? "" : target) {
      case "family:robin": return new int[]{0xff93355a, 0xffcf6483};
      case "platform:prime": return new int[]{0xff146c94, 0xff0a2f42};
      case "platform:starz": return new int[]{0xff3d2b52, 0xff170f24};
      case "platform:youtube_tv": return new int[]{0xff4a4f55, 0xff17191d};
      case "platform:directv": return new int[]{0xff0f4d8f, 0xff07263f};
      case "platform:discoveryplus": return new int[]{0xff0d4a5c, 0xff051e26};
      case "platform:spotify": return new int[]{0xff14532d, 0xff071a10};
      case "platform:youtube": return new int[]{0xff7a1212, 0xff2a0505};
      case "platform:fubo": return new int[]{0xff0e5c46, 0xff06231b};
      case "platform:plex": return new int[]{0xff6e5510, 0xff2e2305};
      case "platform:roku": return new int[]{0xff4b2a6e, 0xff1d0f2e};
      case "platform:peacock": return new int[]{0xff23272e, 0xff05070a};
      case "family:casey": return new int[]{0xff4c34c2, 0xff8a5cf0};
      case "platform:freevee": return new int[]{0xff5c4a0d, 0xff262005};
      case "platform:betplus": return new int[]{0xff5c1a3a, 0xff26081a};
      case "platform:cw": return new int[]{0xff14532d, 0xff0a2415};
      case "platform:fawesome": return new int[]{0xff7a4a12, 0xff2e1c05};
      case "family:jordan": return new int[]{0xff0d3b2c, 0xff1f7050};
      default:
        // Unknown targets: a muted pair picked by the target's hash.
        int[][] harmonious = {
            {0xff374e70, 0xff1a2a41},
            {0xff14544e, 0xff123030},
            {0xff563d5b, 0xff332439},
            {0xff333e50, 0xff192432},
            {0xff4a3b14, 0xff241c05},
            {0xff173f35, 0xff0a201b}
        };
        // floorMod keeps the index in 0..5 even for a negative hash. For example, hash -7 gives
        // floorMod(-7, 6) = 5, where % would give -1. A null target uses 0, the first pair.
        // String.hashCode is fixed for a given string, so a target keeps its colours.
        return harmonious[Math.floorMod(target == null ? 0 : target.hashCode(), harmonious.length)];
    }
  }

  /** The service tiles, two to a row, in a scrolling grid. */
  void services() {
    // Clearing the body also drops any state line shown before. A focused tile loses focus as it
    // is removed, which clears the highlight, so its tag is kept for restore.
    String picked = serviceHighlight.tag;
    body.removeAllViews();
    serviceHighlight.tag = picked;
    ScrollView scroll = new ScrollView(ctx);
    scroll.setTag("remote-tiles");
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT here and below.
    body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout grid = new LinearLayout(ctx);
    grid.setOrientation(VERTICAL);
    scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
    // No tiles and no grant in use: a single focusable setup tile that opens
    // the remote with no service.
    List<RemoteController.Tile> tiles = owner.serviceTiles();
    // The setup tile appears only with no tiles and no grant in use. With a grant but no tiles,
    // the method falls through: the state line shows and the loop adds no rows.
    if (tiles.isEmpty() && (owner.trust() == null || owner.trust().grantInUse() == null)) {
      LinearLayout setupRow = row();
      grid.addView(setupRow, new LayoutParams(-1, d(104)));
      FrameLayout setupCell = new FrameLayout(ctx);
      setupCell.setBackground(shape(0xff374e70, 0xff1a2a41, 13));
      TextView setupLabel = new TextView(ctx);
      setupLabel.setGravity(Gravity.CENTER);
      setupLabel.setTextColor(0xffffffff);
      setupLabel.setText("Set up the TV remote");
      setupLabel.setTextSize(20);
      setupCell.addView(setupLabel, new FrameLayout.LayoutParams(-1, -1));
      setupCell.setContentDescription("Set up the TV remote");
      setupCell.setFocusable(true);
      setupCell.setTag("remote-tile:setup");
      armFocusBorder(setupCell);
      setupCell.setOnClickListener(v -> {
        serviceHighlight.select(v);
        v.requestFocus();
        // A null tile opens the remote with no service.
        owner.openService(null);
      });
      LinearLayout.LayoutParams setupParams = new LinearLayout.LayoutParams(0, -1, 1);
      setupParams.setMargins(0, d(4), 0, d(4));
      setupRow.addView(setupCell, setupParams);
      serviceHighlight.restore(grid); // repaint survivors: a rebuild keeps the pick
      return;
    }
    // This runs after removeAllViews, so any line is added above the fresh scroll view. It adds
    // nothing while tiles exist.
    showState(); // the state line, shown only while there are no tiles
    // Two columns per row; an odd last tile gets an empty spacer beside it.
    for (int i = 0; i < tiles.size(); i += 2) {
      LinearLayout gridRow = row();
      grid.addView(gridRow, new LayoutParams(-1, d(104)));
      for (int column = 0; column < 2; column++) {
        int idx = i + column;
        if (idx >= tiles.size()) {
          gridRow.addView(new View(ctx), new LayoutParams(0, -1, 1));
          continue;
        }
        RemoteController.Tile tile = tiles.get(idx);
        int[] c = colorsFor(tile.target);
        // Tile cell is a FrameLayout: artwork and label share one focusable,
        // center-pressable frame; the label overlays the bottom.
        FrameLayout cell = new FrameLayout(ctx);
        cell.setBackground(shape(c[0], c[1], 13));
        int logo = logoFor(tile.target);
        if (logo != 0) {
          ImageView artwork = new ImageView(ctx);
          artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
          artwork.setImageResource(logo);
          artwork.setPadding(d(18), d(11), d(18), d(11));
          cell.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
          TextView serviceLabel = new TextView(ctx);
          serviceLabel.setGravity(Gravity.CENTER);
          serviceLabel.setTextColor(0xffe0e9ef);
          serviceLabel.setText(tile.label);
          serviceLabel.setTextSize(13);
          serviceLabel.setShadowLayer(2, 0, 1, 0xff000000);
          cell.addView(serviceLabel, new FrameLayout.LayoutParams(-1, d(22), Gravity.BOTTOM));
        } else if (tile.target.startsWith("family:")) {
          int photo = personFor(tile.target);
          if (photo != 0) {
            // The packaged portrait, full-bleed, with the name over the bottom.
            ImageView personArt = new ImageView(ctx);
            personArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            personArt.setImageResource(photo);
            cell.addView(personArt, new FrameLayout.LayoutParams(-1, -1));
            TextView personLabel = new TextView(ctx);
            personLabel.setGravity(Gravity.CENTER);
            personLabel.setTextColor(0xffe0e9ef);
            personLabel.setText(tile.label);
            personLabel.setTextSize(13);
            personLabel.setShadowLayer(2, 0, 1, 0xff000000);
            cell.addView(personLabel, new FrameLayout.LayoutParams(-1, d(22), Gravity.BOTTOM));
          } else {
            // No photo: a bold initial monogram with the name under it.
            TextView monogram = new TextView(ctx);
            monogram.setGravity(Gravity.CENTER);
            monogram.setTextColor(0xffffffff);
            // Locale.ROOT keeps the initial's case mapping independent of the device language. An
            // empty label shows "?".
            monogram.setText(tile.label.isEmpty() ? "?" : tile.label.substring(0, 1).toUpperCase(Locale.ROOT));
            monogram.setTextSize(34);
            monogram.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            cell.addView(monogram, new FrameLayout.LayoutParams(-1, -1));
            TextView name = new TextView(ctx);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(0xffe0e9ef);
            name.setText(tile.label);
            name.setTextSize(13);
            cell.addView(name, new FrameLayout.LayoutParams(-1, d(22), Gravity.BOTTOM));
          }
        } else {
          TextView glyph = new TextView(ctx); // no packaged logo: text label only
          glyph.setGravity(Gravity.CENTER);
          glyph.setTextColor(0xffffffff);
          // The two library tiles show a small unicode marker above the word;
          // channel folders get larger text and Sports is bold italic.
          glyph.setText(
              "library:tv".equals(tile.target) ? "▱\nTV Shows"
                  : "library:movie".equals(tile.target) ? "▧\nMovies"
                  : tile.label);
          // Channel folders get 26sp text; everything else in this branch gets 20sp.
          glyph.setTextSize("channel_folder".equals(tile.action) ? 26 : 20);
          // Bold italic is keyed on the label, not the target.
          if ("Sports".equals(tile.label)) {
            glyph.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
          }
          cell.addView(glyph, new FrameLayout.LayoutParams(-1, -1));
        }
        // The whole cell carries the selectable/center-pressable hook.
        cell.setContentDescription(tile.label);
        cell.setFocusable(true);
        // Stable tile identity across rebuilds, so the remembered selection
        // can be restored onto the rebuilt tile.
        cell.setTag("remote-tile:" + tile.action + ":" + tile.target);
        armFocusBorder(cell);
        cell.setOnClickListener(v -> {
          serviceHighlight.select(v);
          v.requestFocus();
          owner.openService(tile);
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -1, 1);
        // Only inner edges get a margin. The left cell's 4dp right margin plus the right cell's
        // 4dp left margin make an 8dp gutter, while outer edges stay flush.
        cp.setMargins(column == 1 ? d(4) : 0, d(4), column == 0 ? d(4) : 0, d(4));
        gridRow.addView(cell, cp);
      }
    }
    serviceHighlight.restore(grid); // repaint survivors: a rebuild keeps the pick
  }

  /** Remembers the state line and shows it. */
  void state(String message) {
    stateText = message;
    stateSet = true;
    showState();
  }

  /** Replaces the state line: it is shown centred in the body only while a
   *  grant is in use, there are no tiles, and the text is not empty. */
  void showState() {
    // Removes the previous line from whatever parent holds it before deciding whether to show a
    // new one.
    if (stateView != null && stateView.getParent() instanceof ViewGroup) {
      ((ViewGroup) stateView.getParent()).removeView(stateView);
    }
    stateView = null;
    if (owner.trust() == null || owner.trust().grantInUse() == null) return;
    if (!owner.serviceTiles().isEmpty()) return;
    // Nothing shows until state() has been called with non-empty text.
    String line = (stateSet && stateText != null) ? stateText : null;
    if (line == null || line.isEmpty()) return;
    TextView tip = new TextView(ctx);
    tip.setTag("remote-state-line");
    tip.setGravity(Gravity.CENTER);
    tip.setTextColor(0xffe0e9ef);
    tip.setTextSize(16);
    tip.setPadding(d(16), d(16), d(16), d(16));
    tip.setText(line);
    stateView = tip;
    // Added to the body over the scroll view, centred vertically.
    body.addView(tip, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
  }

}
