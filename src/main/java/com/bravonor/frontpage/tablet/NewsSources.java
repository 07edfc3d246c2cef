package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * What the News paper may publish, per feed: a persisted on/off per source.
 * The story model (FeedData.Story) never changes; this layer only filters
 * the stories a renderer is handed (see {@link #filter}).
 */
final class NewsSources {
  static final String PREFS = "news-paper-sources";
  /** The source name under which filler stories are toggled. */
  static final String FILLER = "Google News";

  static String key(String feed, String source) {
    return feed + "\u0000" + source;
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Effective state: stored override if one exists, else the default —
   *  optional sources start OFF. */
  static boolean on(Context context, String feed, String source, boolean optional) {
    return prefs(context).getBoolean(key(feed, source), !optional);
  }

  static void set(Context context, String feed, String source, boolean value) {
    prefs(context).edit().putBoolean(key(feed, source), value).commit();
  }

  /** Filler stories are gated by the filler's toggle; everything else by its
   *  own source. */
  static boolean runs(Context context, FeedData.Story story) {
    if (story.filler) return on(context, story.feed, FILLER, false);
    return on(context, story.feed, story.source, story.optional);
  }

  /** The same stories, minus those whose sources are off. */
  static List<FeedData.Story> filter(Context context, List<FeedData.Story> stories) {
    List<FeedData.Story> kept = new ArrayList<>();
    for (FeedData.Story story : stories) {
      if (runs(context, story)) kept.add(story);
    }
    return kept;
  }

  /** All stored toggles, sorted by key. */
  static String print(Context context) {
    return new TreeMap<>(prefs(context).getAll()).toString();
  }
}
