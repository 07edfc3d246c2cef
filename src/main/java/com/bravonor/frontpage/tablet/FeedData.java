/*
 * Parses a fetched JSON state into briefing deliveries with their topics, news stories and kinni
 * data, then serves the page views built from it. Several helpers take a set of locally queued
 * taps, keyed by key(delivery, topic): open, openCount, shown and briefingPrint hide topics that
 * are already answered or queued. The print methods build strings that differ exactly when the
 * shown content differs, for change checks. The static helpers turn times and a status code into
 * the labels for ages, pills and stamps.
 */
package com.bravonor.frontpage.tablet;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedData {
    /**
     * IDS, TITLES and FEEDS run in parallel by page index. FEEDS is null for pages 0 and 1, so
     * stories and newsPrint throw a NullPointerException for those pages.
     */
    static final String[] IDS = {"briefing", "kinni", "top", "sports", "local", "world"};
    static final String[] TITLES = {"Briefing", "Kinni", "Top Headlines", "Sports",
            "Local News", "World News"};
    static final String[][] FEEDS = {null, null, {"top"}, {"packers", "brewers"},
            {"twincities", "riverfalls"}, {"world"}};

    /**
     * offline treats 2, 3 and 4 as offline; FRESH and UNKNOWN count as online.
     */
    static final int FRESH = 1;
    static final int UNKNOWN = 0;
    static final int DELL_OFFLINE = 2;
    static final int FEED_OFFLINE = 3;
    static final int SIGNED_OUT = 4;

    static final class Topic {
        /**
         * tap is null while the topic has not been answered; otherwise it holds the chosen answer.
         */
        final String id, text, tap;

        Topic(String id, String text, String tap) {
            this.id = id; this.text = text; this.tap = tap;
        }
    }

    static final class Delivery {
        final String id, at, priority, label, tone;
        final List<Topic> topics = new ArrayList<>();

        Delivery(String id, String at, String priority, String label, String tone) {
            this.id = id; this.at = at; this.priority = priority; this.label = label; this.tone = tone;
        }
    }

    static final class Story {
        final String title, source, url, at, feed, summary, image;
        /** filler: padding the feed added, switched under NewsSources.FILLER; optional: its source starts off. */
        boolean filler, optional;

        Story(String title, String source, String url, String at, String feed,
                String summary, String image) {
            this.title = title; this.source = source; this.url = url; this.at = at;
            this.feed = feed; this.summary = summary; this.image = image;
        }
    }

    final List<Delivery> deliveries = new ArrayList<>();
    final List<Story> news = new ArrayList<>();
    final String briefingError;
    final JSONObject newsMeta, kinni;
    final long fetchedAt, serverTime;

    FeedData(JSONObject state, JSONObject kinniState, long fetchedAt) throws JSONException {
        this.fetchedAt = fetchedAt;
        long server = time(state.optString("generated_at", ""));
        // time returns 0 for a missing or unparseable stamp, so the local fetch time is used
        // instead.
        serverTime = server > 0 ? server : fetchedAt;

        JSONObject briefings = state.optJSONObject("briefings");
        JSONArray rows = briefings == null ? null : briefings.optJSONArray("deliveries");
        // Null when briefings is missing or its error is absent or JSON null.
        briefingError = briefings == null || briefings.isNull("error")
                ? null : briefings.optString("error", null);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject d = rows.getJSONObject(i);
            // A missing delivery_id, topics, topic_id or text throws JSONException and stops the
            // whole parse. The label defaults to the upper-cased priority and the tone to "white".
            Delivery out = new Delivery(d.getString("delivery_id"),
                    d.isNull("delivered_at") ? null : d.optString("delivered_at", null),
                    d.optString("priority"),
                    d.optString("label", d.optString("priority").toUpperCase(Locale.US)),
                    d.optString("tone", "white"));
            JSONArray topics = d.getJSONArray("topics");
            for (int j = 0; j < topics.length(); j++) {
                JSONObject t = topics.getJSONObject(j);
                JSONObject tap = t.optJSONObject("tap");
                out.topics.add(new Topic(t.getString("topic_id"), t.getString("text"),
                        tap == null ? null : tap.optString("choice", null)));
            }
            deliveries.add(out);
        }

        newsMeta = state.optJSONObject("news");
        JSONArray items = newsMeta == null ? null : newsMeta.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject n = items.optJSONObject(i);
            if (n == null) continue;
            String url = n.optString("url", "");
            // News items are more forgiving than deliveries: entries that are not objects, and
            // URLs that are not http or https, are skipped.
            if (!url.startsWith("https://") && !url.startsWith("http://")) continue;
            news.add(new Story(n.optString("title", ""), n.optString("source", ""), url,
                    n.optString("published_at", ""), n.optString("feed", ""),
                    n.isNull("summary") ? "" : n.optString("summary", ""), photo(n)));
            // The two flags are read from the item just added, outside the constructor.
            Story added = news.get(news.size() - 1);
            added.filler = n.optBoolean("filler");
            added.optional = n.optBoolean("optional");
        }
        // Kinni data embedded in the state wins over the separately supplied copy.
        JSONObject inlineKinni = state.optJSONObject("kinni");
        kinni = inlineKinni != null ? inlineKinni : kinniState;
    }

    static String photo(JSONObject n) {
        String image = n.isNull("image") ? "" : n.optString("image", "");
        // Only https links up to 2048 characters are kept; anything else gives null, so
        // Story.image may be null.
        return image.startsWith("https://") && image.length() <= 2048 ? image : null;
    }

    /**
     * The NUL separator keeps pairs such as ("a", "bc") and ("ab", "c") from producing the same
     * key.
     */
    static String key(String id, String topic) { return id + '\0' + topic; }

    static boolean open(Delivery d, Topic t, Set<String> queued) {
        // A topic is open when the server has no tap for it and no tap is waiting in the local
        // queue.
        return t.tap == null && !queued.contains(key(d.id, t.id));
    }

    static int openCount(Delivery d, Set<String> queued) {
        int n = 0; for (Topic t : d.topics) if (open(d, t, queued)) n++; return n;
    }

    boolean has(String id, String topic) {
        for (Delivery d : deliveries) if (d.id.equals(id))
            for (Topic t : d.topics) if (t.id.equals(topic)) return true;
        return false;
    }

    boolean tapped(String id, String topic) {
        // Also returns false when the topic is not found, so callers use has to tell the two cases
        // apart.
        for (Delivery d : deliveries) if (d.id.equals(id))
            for (Topic t : d.topics)
                if (t.id.equals(topic)) return t.tap != null;
        return false;
    }

    List<Delivery> shown(Set<String> queued) {
        List<Delivery> out = new ArrayList<>();
        for (int i = 0; i < deliveries.size(); i++)
            if (i == 0 || openCount(deliveries.get(i), queued) > 0) out.add(deliveries.get(i));
        return out;
    }

    String briefingPrint(Set<String> queued) {
        // String.valueOf gives "null" when there is no error, so clearing an error still changes
        // the print.
        StringBuilder out = new StringBuilder(String.valueOf(briefingError));
        for (Delivery d : shown(queued)) {
            out.append('|').append(d.id).append(d.label).append(d.at);
            for (Topic t : d.topics) if (open(d, t, queued)) out.append('\1').append(t.id).append(t.text);
        }
        return out.toString();
    }

    List<Story> stories(int page) {
        List<Story> out = new ArrayList<>();
        for (Story s : news) for (String feed : FEEDS[page]) if (feed.equals(s.feed)) out.add(s);
        // Sorts descending by the published_at text, not by a parsed time.
        Collections.sort(out, (a, b) -> b.at.compareTo(a.at));
        return out;
    }

    // Fingerprint of the page's story links and their images.
    String newsPrint(int page) {
        StringBuilder out = new StringBuilder();
        // A story with no image adds the text "null".
        for (Story s : stories(page)) out.append(s.url).append(' ').append(s.image).append('\n');
        return out.toString();
    }

    String kinniPrint() {
        // Gives "null" when there is no kinni data.
        return String.valueOf(kinni);
    }

    String newsLine(long now) {
        if (newsMeta == null || newsMeta.isNull("age_s")) return null;
        // Server-reported age plus time since the fetch. For example, age_s 120 fetched three
        // minutes ago gives 300000 ms, which is "5 min ago". A clock running behind the fetch adds
        // nothing.
        long age = newsMeta.optLong("age_s") * 1000L + Math.max(0, now - fetchedAt);
        JSONArray failed = newsMeta.optJSONArray("failed_feeds");
        int failures = failed == null ? 0 : failed.length();
        boolean error = !newsMeta.isNull("last_error")
                && !newsMeta.optString("last_error", "").isEmpty();
        // && binds before ||. The stale line appears when the server says stale, or when there is
        // an error and at least 6 feeds failed; otherwise failing feeds are listed by name.
        if (newsMeta.optBoolean("stale") || error && failures >= 6)
            return "News last updated " + ago(age) + (error ? " (refresh failed)" : "");
        if (failures <= 0) return null;
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < failures; i++) names.add(failed.optString(i));
        return "News updated " + ago(age) + " · not reporting: " + String.join(", ", names);
    }

    static String ago(long ms) {
        // Rounds down at each unit: 59 seconds is "moments ago", 119 minutes is "1 hour ago" and
        // 47 hours is "1 day ago".
        long minutes = ms / 60000L;
        if (minutes < 1) return "moments ago";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }

    static long time(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        // Stamps with an offset are tried first. Ones without an offset are read in the device's
        // zone, and anything else gives 0.
        try { return OffsetDateTime.parse(iso).toInstant().toEpochMilli(); }
        catch (RuntimeException ignored) {}
        try { return LocalDateTime.parse(iso).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli(); }
        catch (RuntimeException ignored) { return 0; }
    }

    static String clock(long ms) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(ms));
    }

    static boolean sameDay(long a, long b, int olderDays) {
        Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        // Moves b back by olderDays before comparing year and day of year, so olderDays = 1 asks
        // whether a falls on the day before b.
        cb.add(Calendar.DAY_OF_YEAR, -olderDays);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    static String age(long then, long now) {
        long elapsed = Math.max(0, now - then);
        // Negative gaps from clock skew become 0. For example, 150000 ms gives "2m ago".
        if (elapsed < 60000) return "just now";
        if (elapsed < 3600000) return elapsed / 60000 + "m ago";
        return when(then, now);
    }

    static String when(long then, long now) {
        if (sameDay(then, now, 0)) return clock(then);
        // "yesterday" needs both less than 24 hours elapsed and the previous calendar day.
        // Anything older gets a month, day and time.
        if (now - then < 86400000 && sameDay(then, now, 1))
            return "yesterday " + clock(then);
        return new SimpleDateFormat("MMM d", Locale.US).format(new Date(then)) + ", " + clock(then);
    }

    static String taps(int n) { return n + (n == 1 ? " tap" : " taps"); }

    static String reason(int status) {
        // Any status other than SIGNED_OUT or FEED_OFFLINE, including online ones, gets the third
        // text.
        return status == SIGNED_OUT ? "sign in to refresh"
                : status == FEED_OFFLINE ? "Feed offline" : "Dell offline";
    }

    static boolean offline(int status) {
        return status == DELL_OFFLINE || status == FEED_OFFLINE || status == SIGNED_OUT;
    }

    static String pill(int status, long then, int queued, int syncing, long now) {
        // Syncing wins, then offline, then queued taps. It returns null when online with nothing
        // queued or syncing.
        if (syncing > 0) return "Syncing " + taps(syncing) + "…";
        if (!offline(status)) return queued > 0 ? taps(queued) + " queued" : null;
        String since = then > 0 ? "Last update " + age(then, now) : "Not downloaded yet";
        return since + " — " + reason(status)
                + (queued > 0 ? " · " + taps(queued) + " queued" : "");
    }

    static String stamp(int status, long then, int queued, int syncing, long now) {
        // Unlike pill, the online branch below never returns null.
        if (syncing > 0 || offline(status))
            return pill(status, then, queued, syncing, now);
        String held = queued > 0 ? " · " + taps(queued) + " queued" : "";
        if (then <= 0) return "Not downloaded yet" + held;
        return "Updated " + (now - then < 60000 ? "just now" : when(then, now)) + held;
    }
}
