package com.bravonor.frontpage.tablet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dashboard's Feed page: a home of six section tiles over the Feed's cached state, with its
 * status line. A section opens in place of the home and Back returns to it: the Briefing's topics
 * with their taps, Kinni with its ticks and truck photo, and each news section in the flipper with
 * its per-source switches. The store is the process's shared one, so the page and the AI Tasks
 * ledger keep one tap queue.
 */
final class FeedPage implements FeedSync.Listener {
  /** The sphere slot of each section, in FeedData.IDS order. */
  static final int[] SLOTS = {R.id.feed_sphere_0, R.id.feed_sphere_1, R.id.feed_sphere_2,
    R.id.feed_sphere_3, R.id.feed_sphere_4, R.id.feed_sphere_5};

  final FullscreenDashboard dashboard;
  final FrameLayout page;
  /** Holds the home or the open section. */
  final FrameLayout screen;
  final TextView status, newsLine;
  final FeedStore store;
  final FeedSync sync;
  FeedData data;
  /** Last finished sync's status, and the taps being sent while a sync runs. */
  int state, syncing;
  /** The open section, -1 for the home; sources marks a news section showing its switches. */
  int open = -1;
  boolean sources, paused;
  /** What the open section was drawn from, so a sync redraws it only when that changed. */
  String print;
  FrameLayout body;
  TextView position;
  FeedFlipper flipper;

  FeedPage(FullscreenDashboard dashboard, FrameLayout page) {
    this.dashboard = dashboard;
    this.page = page;
    LinearLayout root = new LinearLayout(dashboard);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dashboard.dp(16), dashboard.dp(20), dashboard.dp(16), dashboard.dp(12));
    screen = new FrameLayout(dashboard);
    root.addView(screen, new LinearLayout.LayoutParams(-1, 0, 1));
    status = text("", 14, GlassLook.DIM);
    status.setTag("feed-status");
    status.setPadding(0, dashboard.dp(8), 0, 0);
    root.addView(status);
    newsLine = text("", 14, GlassLook.DIM);
    newsLine.setTag("feed-news-line");
    root.addView(newsLine);
    page.addView(root, new FrameLayout.LayoutParams(-1, -1));
    store = FeedStore.shared(dashboard);
    sync = new FeedSync(store, this);
    // The cached state shows at once, offline too; done() redraws when the sync ends.
    data = store.load();
    show(-1, 0);
    sync.run();
  }

  /** Changes with the theme skin: the selection, the applied theme and its files. */
  static String skinVersion(Context context) {
    return ThemeStore.key(context);
  }

  void opened() {
    sync.run();
    line();
  }

  /** Back from another screen (the sign-in, the ledger): reload what it may have saved, and sync. */
  void resume() {
    data = store.load();
    refresh();
    if (paused && dashboard.pager.page == FullscreenDashboard.FEED || state == FeedData.SIGNED_OUT)
      sync.run();
    paused = false;
  }

  /** Marks the page left, so that coming back to it syncs. */
  void pause() {
    paused = true;
  }

  /** Sources back to their section, a section back to the home; false on the home. */
  boolean back() {
    if (open < 0) return false;
    show(sources ? open : -1, 0);
    return true;
  }

  void destroy() {
    sync.stop();
  }

  /** The home's columns follow the page's shape. */
  void resize() {
    if (open < 0) show(-1, 0);
  }

  /** Re-skins the home and refreshes its notes and the status line. */
  void refreshHome() {
    if (open < 0) show(-1, 0);
    line();
  }

  // ---- FeedSync.Listener ----

  @Override
  public void syncing(int queued) {
    syncing = queued;
    line();
  }

  @Override
  public void done(FeedSync.Result result) {
    if (dashboard.isDestroyed()) return;
    state = result.status;
    syncing = 0;
    if (result.state != null) {
      FeedData fresh = store.load();
      if (fresh != null) store.prune(fresh);
    }
    data = store.load();
    refresh();
  }

  /** Redraws the home, or the open section when what it shows has changed. */
  void refresh() {
    if (open < 0) show(-1, 0);
    else if (!sources && !print(open).equals(print))
      show(open, flipper == null ? 0 : flipper.index);
    line();
  }

  void line() {
    long now = System.currentTimeMillis();
    status.setText(FeedData.stamp(state, data == null ? 0 : data.fetchedAt, store.queued(), syncing, now));
    String news = data == null ? null : data.newsLine(now);
    newsLine.setText(news == null ? "" : news);
    newsLine.setVisibility(news == null ? View.GONE : View.VISIBLE);
  }

  String print(int section) {
    if (data == null) return "";
    if (section == 0) return data.briefingPrint(store.keys());
    if (section == 1) return data.kinniPrint() + controls() + store.truckSha() + store.pendingChecks();
    return data.newsPrint(section) + NewsSources.print(dashboard);
  }

  /** The controls object inside the saved envelope, or null. */
  JSONObject controls() {
    JSONObject saved = store.controls();
    return saved == null ? null : saved.optJSONObject("controls");
  }

  /** Shows the home (-1) or a section, a news section from story start. */
  void show(int section, int start) {
    open = section;
    sources = false;
    flipper = null;
    screen.removeAllViews();
    screen.addView(section < 0 ? home() : section(section, start), new FrameLayout.LayoutParams(-1, -1));
    print = section < 0 ? null : print(section);
  }

  // ---- Home ----

  View home() {
    LinearLayout box = new LinearLayout(dashboard);
    box.setOrientation(LinearLayout.VERTICAL);
    TextView title = text("Feed", 26, GlassLook.INK);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, 0, 0, dashboard.dp(12));
    box.addView(title, new LinearLayout.LayoutParams(-1, -2));
    // Two rows of three across, three rows of two when the page stands tall.
    int columns = dashboard.renderedHeight > dashboard.renderedWidth ? 2 : 3;
    for (int start = 0; start < SLOTS.length; start += columns) {
      LinearLayout row = new LinearLayout(dashboard);
      for (int index = start; index < start + columns; index++)
        row.addView(tile(index), new LinearLayout.LayoutParams(0, -1, 1));
      box.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
    }
    LinearLayout actions = new LinearLayout(dashboard);
    actions.setGravity(Gravity.CENTER);
    if (TaskLedger.current(data) != null) {
      int tasks = TaskLedger.badge(data, store.choices());
      actions.addView(button("AI Tasks" + (tasks > 0 ? " \u00B7 " + tasks : ""), "feed-tasks",
          v -> start(TaskLedgerActivity.class)));
    }
    if (state == FeedData.SIGNED_OUT)
      actions.addView(button("Sign in to refresh", "feed-sign-in", v -> start(FeedSignInActivity.class)));
    box.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    return box;
  }

  /** A section's tile: the sphere slot's glass tint and, in a themed pack, its art. */
  View tile(int section) {
    int slot = SLOTS[section];
    float density = dashboard.getResources().getDisplayMetrics().density;
    Glass glass = new Glass(GlassLook.tint(GlassLook.COLORS.get(ThemeSpheres.SLOTS.get(slot))),
        Glass.Form.TILE, density);
    LinearLayout view = new LinearLayout(dashboard);
    view.setId(ThemeSpheres.BACKINGS.get(slot));
    view.setOrientation(LinearLayout.VERTICAL);
    view.setGravity(Gravity.CENTER);
    view.setBackground(glass);
    int inset = glass.margin() + dashboard.dp(6);
    view.setPadding(inset, inset, inset, inset + dashboard.dp(8));
    ImageView art = new ImageView(dashboard);
    art.setId(slot);
    // The glass look carries no slot art, as on the widgets.
    int id = GlassLook.on(dashboard) ? 0 : ThemeSpheres.art(dashboard, slot, 0);
    if (id != 0) art.setImageResource(id);
    art.setScaleType(ImageView.ScaleType.FIT_CENTER);
    view.addView(art, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView name = text(FeedData.TITLES[section], 20, GlassLook.INK);
    name.setGravity(Gravity.CENTER);
    view.addView(name, new LinearLayout.LayoutParams(-1, -2));
    TextView note = text(note(section), 14, GlassLook.DIM);
    note.setGravity(Gravity.CENTER);
    view.addView(note, new LinearLayout.LayoutParams(-1, -2));
    view.setContentDescription(FeedData.TITLES[section]);
    view.setTag("feed-tile-" + FeedData.IDS[section]);
    view.setClickable(true);
    view.setOnClickListener(v -> show(section, 0));
    return view;
  }

  /** The Briefing's open topics, a news section's stories after the source switches. */
  String note(int section) {
    if (data == null) return "";
    if (section == 0) {
      Set<String> keys = store.keys();
      int topics = 0;
      for (FeedData.Delivery d : data.shown(keys)) topics += FeedData.openCount(d, keys);
      return topics == 0 ? "All caught up" : topics + " open";
    }
    if (section == 1) return "";
    int stories = NewsSources.filter(dashboard, data.stories(section)).size();
    return stories + (stories == 1 ? " story" : " stories");
  }

  // ---- Sections ----

  View section(int section, int start) {
    LinearLayout box = new LinearLayout(dashboard);
    box.setOrientation(LinearLayout.VERTICAL);
    LinearLayout head = new LinearLayout(dashboard);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(button("\u2039 Feed", "feed-back", v -> back()));
    TextView title = text(FeedData.TITLES[section], 24, GlassLook.INK);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setPadding(dashboard.dp(12), 0, dashboard.dp(12), 0);
    head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    position = text("", 14, GlassLook.DIM);
    position.setTag("feed-position");
    body = new FrameLayout(dashboard);
    if (section >= 2) {
      head.addView(position);
      head.addView(button("Sources", "feed-sources", v -> {
        if (sources) show(section, 0);
        else sources(section);
      }));
    }
    box.addView(head, new LinearLayout.LayoutParams(-1, -2));
    box.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    body.addView(section == 0 ? briefing() : section == 1 ? kinni() : reader(section, start),
        new FrameLayout.LayoutParams(-1, -1));
    return box;
  }

  View briefing() {
    LinearLayout list = list();
    if (data == null) {
      list.addView(text("The Briefing hasn't been downloaded yet.", 16, GlassLook.DIM));
      return scroll(list);
    }
    if (data.briefingError != null) list.addView(text(data.briefingError, 16, 0xFFFF6B5E));
    Set<String> keys = store.keys();
    long now = System.currentTimeMillis();
    // Only open topics are drawn; a tapped one is gone once recorded.
    for (FeedData.Delivery d : data.shown(keys)) {
      long at = FeedData.time(d.at);
      TextView head = text(d.label + (at > 0 ? " \u00B7 " + FeedData.when(at, now) : ""), 18, tone(d.tone));
      head.setTypeface(Typeface.DEFAULT_BOLD);
      head.setPadding(0, dashboard.dp(12), 0, dashboard.dp(4));
      list.addView(head);
      for (FeedData.Topic t : d.topics) if (FeedData.open(d, t, keys)) list.addView(topic(d, t));
      if (FeedData.openCount(d, keys) == 0) list.addView(text("All caught up.", 16, GlassLook.DIM));
    }
    return scroll(list);
  }

  static int tone(String tone) {
    return "red".equals(tone) ? 0xFFFF6B5E : "yellow".equals(tone) ? 0xFFFFD166 : GlassLook.INK;
  }

  /** One open topic with the ledger's three boxes: done, remind me, don't show again. */
  View topic(FeedData.Delivery delivery, FeedData.Topic topic) {
    LinearLayout card = new LinearLayout(dashboard);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setTag("feed-topic-" + topic.id);
    card.setPadding(0, dashboard.dp(4), 0, dashboard.dp(8));
    card.addView(text(topic.text, 17, GlassLook.INK));
    LinearLayout boxes = new LinearLayout(dashboard);
    for (String[] box : TaskLedgerActivity.BOXES)
      boxes.addView(button(box[1], "feed-box-" + box[0], v -> tap(delivery, topic, box[0])),
          new LinearLayout.LayoutParams(0, -2, 1));
    card.addView(boxes);
    return card;
  }

  /** Records the tap first, so it is kept offline, then redraws and sends it. */
  void tap(FeedData.Delivery delivery, FeedData.Topic topic, String choice) {
    try {
      store.record(delivery.id, topic.id, choice);
    } catch (IllegalStateException full) {
      Toast.makeText(dashboard, "That tap couldn't be saved. Try again.", Toast.LENGTH_LONG).show();
      return;
    }
    refresh();
    sync.run();
  }

  View kinni() {
    LinearLayout list = list();
    JSONObject controls = controls();
    if ((data == null || data.kinni == null) && controls == null)
      list.addView(text("Kinni hasn't been downloaded yet.", 16, GlassLook.DIM));
    if (data != null && data.kinni != null)
      for (Iterator<String> keys = data.kinni.keys(); keys.hasNext(); ) {
        String key = keys.next();
        list.addView(text(key + ": " + data.kinni.opt(key), 17, GlassLook.INK));
      }
    JSONArray items = controls == null ? null : controls.optJSONArray("items");
    // A tick not yet confirmed shows as ticked.
    Map<String, Boolean> pending = store.pendingChecks();
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      String name = item.optString("item");
      CheckBox box = new CheckBox(dashboard);
      box.setText(name);
      box.setTextColor(GlassLook.INK);
      box.setTag("feed-tick-" + name);
      box.setChecked(pending.containsKey(name) ? pending.get(name) : item.optBoolean("done"));
      box.setOnCheckedChangeListener((v, done) -> tick(name, done));
      list.addView(box);
    }
    File truck = store.truck();
    Bitmap photo = truck == null ? null : BitmapFactory.decodeFile(truck.getPath());
    if (photo != null) {
      ImageView view = new ImageView(dashboard);
      view.setTag("feed-truck");
      view.setContentDescription("Truck photo");
      view.setImageBitmap(photo);
      view.setAdjustViewBounds(true);
      view.setScaleType(ImageView.ScaleType.FIT_START);
      list.addView(view, new LinearLayout.LayoutParams(-1, dashboard.dp(240)));
    }
    return scroll(list);
  }

  void tick(String item, boolean done) {
    try {
      store.check(item, done);
    } catch (IllegalStateException full) {
      Toast.makeText(dashboard, "That tick couldn't be saved. Try again.", Toast.LENGTH_LONG).show();
      return;
    }
    sync.run();
  }

  /** The section's stories, newest first, less the sources switched off, one page each. */
  View reader(int section, int start) {
    List<FeedData.Story> stories = data == null ? new ArrayList<>()
        : NewsSources.filter(dashboard, data.stories(section));
    flipper = new FeedFlipper(dashboard, new FeedFlipper.Pages() {
      @Override public int count() { return stories.size(); }

      @Override public View page(int index) { return story(stories.get(index)); }

      @Override public void moved(int index, String name) {
        position.setText(!name.isEmpty() ? name : stories.isEmpty() ? "No stories"
            : "Story " + (index + 1) + " of " + stories.size());
      }

      @Override public void open(int index) { browse(stories.get(index).url); }
    }, start);
    flipper.setTag("feed-reader");
    return flipper;
  }

  /** A new view on every call: the flipper asks twice for a page while it turns. */
  View story(FeedData.Story story) {
    LinearLayout view = new LinearLayout(dashboard);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setBackgroundColor(0xFF1B1F27);
    view.setPadding(dashboard.dp(20), dashboard.dp(16), dashboard.dp(20), dashboard.dp(16));
    if (story.image != null) {
      ImageView photo = new ImageView(dashboard);
      photo.setTag("feed-photo");
      photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
      Bitmap cached = FeedPhotos.cached(story.image);
      if (cached != null) photo.setImageBitmap(cached);
      else FeedPhotos.load(dashboard, story.image, photo::setImageBitmap);
      view.addView(photo, new LinearLayout.LayoutParams(-1, 0, 1));
    }
    TextView title = text(story.title, 26, GlassLook.INK);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setPadding(0, dashboard.dp(12), 0, dashboard.dp(4));
    view.addView(title);
    long at = FeedData.time(story.at);
    view.addView(text(story.source + (at > 0 ? " \u00B7 " + FeedData.age(at, System.currentTimeMillis()) : ""),
        14, GlassLook.DIM));
    TextView summary = text(story.summary, 18, GlassLook.INK);
    summary.setPadding(0, dashboard.dp(8), 0, 0);
    summary.setEllipsize(TextUtils.TruncateAt.END);
    summary.setMaxLines(story.image != null ? 4 : 12);
    view.addView(summary);
    return view;
  }

  void browse(String url) {
    try {
      dashboard.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
          .addCategory(Intent.CATEGORY_BROWSABLE)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException | SecurityException none) {
      Toast.makeText(dashboard, "No browser is available to open this story.", Toast.LENGTH_LONG).show();
    }
  }

  /** The section's sources with their switches; filler stories switch under NewsSources.FILLER. */
  void sources(int section) {
    sources = true;
    flipper = null;
    position.setText("");
    // The first story of each feed and source, in story order.
    Map<String, FeedData.Story> found = new LinkedHashMap<>();
    for (FeedData.Story story : data == null ? new ArrayList<FeedData.Story>() : data.stories(section))
      found.putIfAbsent(NewsSources.key(story.feed, story.filler ? NewsSources.FILLER : story.source), story);
    LinearLayout list = list();
    if (found.isEmpty()) list.addView(text("No sources in this section yet.", 16, GlassLook.DIM));
    for (FeedData.Story story : found.values()) {
      String source = story.filler ? NewsSources.FILLER : story.source;
      Switch toggle = new Switch(dashboard);
      toggle.setText(source + (FeedData.FEEDS[section].length > 1 ? " \u00B7 " + story.feed : ""));
      toggle.setTextColor(GlassLook.INK);
      toggle.setTag("feed-source-" + story.feed + "-" + source);
      toggle.setChecked(NewsSources.on(dashboard, story.feed, source, !story.filler && story.optional));
      toggle.setOnCheckedChangeListener((v, on) -> NewsSources.set(dashboard, story.feed, source, on));
      list.addView(toggle);
    }
    body.removeAllViews();
    body.addView(scroll(list), new FrameLayout.LayoutParams(-1, -1));
  }

  // ---- Views ----

  void start(Class<?> screen) {
    try {
      dashboard.startActivity(new Intent(dashboard, screen));
    } catch (ActivityNotFoundException ignored) {
      // Nothing to open; the tap is ignored.
    }
  }

  LinearLayout list() {
    LinearLayout list = new LinearLayout(dashboard);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(dashboard.dp(8), dashboard.dp(8), dashboard.dp(8), dashboard.dp(8));
    return list;
  }

  ScrollView scroll(View content) {
    ScrollView scroll = new ScrollView(dashboard);
    scroll.addView(content);
    return scroll;
  }

  Button button(String label, String tag, View.OnClickListener click) {
    Button button = new Button(dashboard);
    button.setText(label);
    button.setAllCaps(false);
    button.setTag(tag);
    button.setOnClickListener(click);
    return button;
  }

  TextView text(String value, float sp, int color) {
    TextView view = new TextView(dashboard);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    return view;
  }
}
