/*
 * Finds the task-ledger delivery in the feed data and reads its topics. Each topic text may begin
 * with a DONE or NOT DONE marker. badge counts open topics against per-topic choices, and edition
 * formats the delivery's date from its id or timestamp.
 */
package com.bravonor.frontpage.tablet;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TaskLedger {
    static final String PREFIX = "task-ledger-";
    static final String NEVER = "red";
    static final String REMIND = "yellow";
    static final String DONE = "white";
    /**
     * Matches a leading status word in any case, with an optional dash or colon. For example, "not
     * done – call back" gives group 1 "not done", and body returns "call back".
     */
    static final Pattern STATUS = Pattern.compile("^\\s*(NOT DONE|DONE)\\s*[-–—:]?\\s*", Pattern.CASE_INSENSITIVE);

    static FeedData.Delivery current(FeedData data) {
        if (data == null) return null;
        // Only the first delivery whose id has the prefix counts, and later ones are ignored.
        for (FeedData.Delivery delivery : data.deliveries) if (delivery.id.startsWith(PREFIX)) return delivery;
        return null;
    }

    static boolean notDone(String text) {
        Matcher matcher = STATUS.matcher(text == null ? "" : text);
        return matcher.find() && matcher.group(1).equalsIgnoreCase("NOT DONE");
    }

    static boolean done(String text) {
        Matcher matcher = STATUS.matcher(text == null ? "" : text);
        return matcher.find() && matcher.group(1).equalsIgnoreCase("DONE");
    }

    static String body(String text) {
        if (text == null) return "";
        return STATUS.matcher(text).replaceFirst("").trim();
    }

    static String choice(FeedData.Delivery delivery, FeedData.Topic topic, Map<String, String> choices) {
        String choice = choices == null ? null : choices.get(FeedData.key(delivery.id, topic.id));
        // A stored choice keyed by FeedData.key wins, otherwise the topic's tap value is the
        // default.
        return choice != null ? choice : topic.tap;
    }

    static int badge(FeedData data, Map<String, String> choices) {
        FeedData.Delivery delivery = current(data);
        if (delivery == null) return 0;
        int open = 0;
        // Counts topics marked NOT DONE whose effective choice is not "white", so a topic marked
        // DONE never counts.
        for (FeedData.Topic topic : delivery.topics) if (notDone(topic.text) && !DONE.equals(choice(delivery, topic, choices))) open++;
        return open;
    }

    static String edition(FeedData.Delivery delivery) {
        try {
            // Expects a yyyy-MM-dd date in the ten characters after the prefix. A short id or an
            // unparsable date throws a RuntimeException and falls back to delivery.at.
            return LocalDate.parse(delivery.id.substring(PREFIX.length(), PREFIX.length() + 10))
                    .format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US));
        } catch (RuntimeException unused) {
            long time = FeedData.time(delivery.at);
            // Returns null when the timestamp is not positive.
            return time > 0 ? new SimpleDateFormat("EEE, MMM d", Locale.US).format(new Date(time)) : null;
        }
    }
}
