/*
 * Binds the four agent dock entries (Kit, Jarvis, Duet, Gemini) into a widget's RemoteViews: one
 * portrait, one caption and one click target per agent. Each agent is an index into parallel
 * arrays of names, drawables, view ids, chat links and folder slots. bind loads the theme and
 * glass setting once, then for each agent builds a PendingIntent with open, labels it through
 * caption, and picks between a bundled drawable and slot artwork before sizing the portrait
 * square.
 */
package com.bravonor.frontpage.tablet;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Binds the agent dock's portraits, captions and click targets into a widget's views. */
public final class AgentDock {
  /**
   * Agent indexes; every array below is indexed by these and must keep the same order and length.
   */
  static final int KIT = 0;
  static final int JARVIS = 1;
  static final int DUET = 2;
  static final int GEMINI = 3;

  static final String[] NAMES = {"Kit", "Jarvis", "Claude Duet", "Gemini"};
  static final int[] BUBBLES = {
    R.drawable.front_portrait2,
    R.drawable.front_portrait1,
    R.drawable.dock_mark_claude,
    R.drawable.dock_mark_gemini
  };
  static final int[] PORTRAITS = {
    R.id.front_portrait1, R.id.front_portrait2, R.id.front_portrait3, R.id.front_portrait4
  };
  static final int[] CAPTIONS = {
    R.id.agent_label_1, R.id.agent_label_2, R.id.agent_label_3, R.id.agent_label_4
  };
  static final String[] CHAT_URLS = {
    null,
    null,
    "https://hub.example/family/agents/duet/",
    null,
  };

  static final String DUET_URL = "https://hub.example/family/agents/duet/";
  static final String GEMINI_PACKAGE = "com.google.android.apps.bard";
  static final String NAUS_URL =
      "https://hub.example/family/agents/naus/";
  static final String KANE_URL =
      "https://hub.example/family/agents/kane/";
  /**
   * Folder slot per agent, so Kit opens slot 9 and Jarvis slot 8; -1 means the agent has no folder
   * and always shows its bundled bubble.
   */
  static final int[] SLOTS = {9, 8, -1, -1};

  /**
   * Returns null for an out-of-range index as well as for an agent with no chat, so callers treat
   * both the same.
   */
  static String chatUrl(int agent) {
    return agent >= 0 && agent < CHAT_URLS.length ? CHAT_URLS[agent] : null;
  }

  /** Labels the agent's portrait and caption; the caption shows only when asked for. */
  static void caption(RemoteViews views, int agent, PendingIntent intent, boolean shown) {
    views.setContentDescription(PORTRAITS[agent], NAMES[agent]);
    views.setTextViewText(CAPTIONS[agent], NAMES[agent]);
    views.setViewVisibility(CAPTIONS[agent], shown ? View.VISIBLE : View.GONE);
    // With a null intent the caption's click target is left as it was.
    if (intent != null) views.setOnClickPendingIntent(CAPTIONS[agent], intent);
  }

  static PendingIntent open(Context context, int widget, int agent) {
    // Gemini opens the installed app by package; if the package manager finds no launch intent,
    // the agent gets no click target.
    if (agent == GEMINI) {
      Intent gemini = context.getPackageManager().getLaunchIntentForPackage(GEMINI_PACKAGE);
      if (gemini == null) return null;
      gemini.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return PendingIntent.getActivity(
          context, 103, gemini, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    String chat = chatUrl(agent);
    // Only Duet has a chat entry, so only Duet reaches the in-app chat; its request code is the
    // agent index.
    if (chat != null) {
      return PendingIntent.getActivity(
          context,
          agent,
          new Intent(context, AgentChatActivity.class).putExtra("agent", agent),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    int slot = SLOTS[agent];
    if (slot < 0) return null;
    // Every folder intent shares request code 0, so the per-widget, per-slot data URI is what
    // keeps the PendingIntents distinct.
    return PendingIntent.getActivity(
        context,
        0,
        new Intent(context, FrontFolderActivity.class)
            .setData(Uri.parse("frontpage://widget/" + widget + "/" + slot))
            .putExtra("widget", widget)
            .putExtra("slot", slot),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Binds the dock with the dashboard's current selection. */
  public static void bind(Context context, RemoteViews views, int widget) {
    bind(context, views, widget, DashboardBridge.selection(context));
  }

  /** Binds every agent's portrait, caption and click target. */
  static void bind(Context context, RemoteViews views, int widget, int selected) {
    ThemeStore.Skin theme = ThemeStore.load(context);
    boolean glass = GlassLook.on(context);
    float side = SharedGeometry.footer(widget, NAMES.length);
    for (int agent = 0; agent < NAMES.length; agent++) {
      int portrait = PORTRAITS[agent];
      // Click targets are built from the selected value, while widget only sizes the portraits.
      PendingIntent open = open(context, selected, agent);
      if (open != null) views.setOnClickPendingIntent(portrait, open);
      caption(views, agent, open, theme.seasonal);
      int slot = SLOTS[agent];
      if (glass || slot < 0) {
        views.setImageViewResource(portrait, BUBBLES[agent]);
      } else {
        Bitmap art = theme.image(ThemeClient.IDS[slot]);
        // Theme artwork wins; stored front art is the fallback, and with neither the portrait
        // keeps its previous image.
        if (art == null) art = FrontArtStore.image(context, slot);
        if (art != null) {
          // Only the width is checked, and the result is always 114 by 114.
          if (art.getWidth() > 114) {
            art = Bitmap.createScaledBitmap(art, 114, 114, true);
          }
          views.setImageViewBitmap(portrait, art);
        }
      }
      views.setViewLayoutWidth(portrait, side, TypedValue.COMPLEX_UNIT_DIP);
      views.setViewLayoutHeight(portrait, side, TypedValue.COMPLEX_UNIT_DIP);
    }
  }
}
