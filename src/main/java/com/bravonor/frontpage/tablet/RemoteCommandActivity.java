/*
 * Asks the user whether another app may send remote commands, then runs them for that app.
 * onCreate identifies the caller. It runs at once for this package or an already allowed one, and
 * otherwise shows a prompt. Every path ends in done, which sets the reply and finishes. run builds
 * steps from the intent and hands them to RemoteCommands.execute on a single background thread,
 * then posts the outcome back to the UI thread.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Another app asks for a remote command; this asks the user whether that app
 * may, then plans and executes through the gates in RemoteCommands. Use
 * startActivityForResult - the reply carries whether anything actually ran.
 *
 * Extras in:  "say"     - natural language, planned by VoiceAgent
 *             "command" (+ "arg", "times") - one exact command, no planning
 * Extras out: "result"  - what happened, as one line per step
 *             "ran"     - boolean
 * Caller:     getCallingPackage()
 */
public class RemoteCommandActivity extends Activity {

    static final String ACTION = "com.alex.frontpage.REMOTE_COMMAND";
    static final String ALLOWED = "ai-allowed";
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    String caller;

    static Set<String> allowed(Context c) {
        // The set returned by getStringSet must not be modified, so callers get a copy they can
        // add to before saving it back.
        return new HashSet<>(AtvRemote.prefs(c).getStringSet(ALLOWED, new HashSet<>()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caller = getCallingPackage();
        // The calling package is null when the activity was started without
        // startActivityForResult, so there is no caller to check or reply to.
        if (caller == null) {
            done("Use startActivityForResult so the remote knows which app is asking.", false);
            return;
        }
        // This app runs directly. Everyone else asks once.
        if (caller.equals(getPackageName()) || allowed(this).contains(caller)) {
            run();
        } else {
            ask();
        }
    }

    void ask() {
        String app = caller;
        try {
            PackageManager pm = getPackageManager();
            // If the label can't be looked up, the prompt falls back to the package name.
            app = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(caller, 0)));
        } catch (Exception ignored) { }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Allow " + app + " to use the TV remote?");
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        box.addView(title);
        TextView why = new TextView(this);
        why.setText("It can only use the remote's fixed commands (TV volume, switch to the box, the box's buttons, open an app on the box), and only the ones you have tested on the Remote page.");
        why.setTextSize(15);
        why.setGravity(Gravity.CENTER);
        why.setPadding(0, pad / 2, 0, pad / 2);
        box.addView(why);
        Button yes = new Button(this);
        yes.setText("Allow");
        yes.setTag("ai-allow");
        yes.setOnClickListener(v -> {
            // The grant is persisted before running, so later requests from this caller skip the
            // prompt.
            Set<String> set = allowed(this);
            set.add(caller);
            AtvRemote.prefs(this).edit().putStringSet(ALLOWED, set).apply();
            run();
        });
        Button no = new Button(this);
        no.setText("Don't allow");
        no.setTag("ai-deny");
        no.setOnClickListener(v -> done("Alex didn't allow this app to use the remote.", false));
        box.addView(yes);
        box.addView(no);
        setContentView(box);
    }

    void run() {
        Intent in = getIntent();
        String say = in.getStringExtra("say");
        String command = in.getStringExtra("command");
        List<VoiceAgent.Step> steps;
        // An exact command wins when both "command" and "say" are sent. "times" defaults to 1, and
        // "arg" may be null.
        if (command != null) {
            steps = Collections.singletonList(new VoiceAgent.Step(
                command, in.getStringExtra("arg"), in.getIntExtra("times", 1)));
        } else if (say != null) {
            steps = VoiceAgent.plan(say, RemoteCommands.apps(this));
        } else {
            done("Send \"say\" or \"command\".", false);
            return;
        }
        // An empty plan means nothing matched, and it is reported without starting the executor.
        if (steps.isEmpty()) {
            done("That isn't a command the remote has.", false);
            return;
        }
        // Execution runs off the UI thread, and done is posted back because it touches the
        // activity.
        executor.execute(() -> {
            List<String> result = RemoteCommands.execute(this, steps);
            // execute adds one line per attempted step and stops at the first refusal or failure.
            // So ran needs one line per step, and every line must carry a success mark or a room
            // switch. A refusal on the last step fills the count but fails the match.
            boolean ran = result.size() == steps.size() && result.stream()
                .allMatch(l -> l.startsWith("✓") || l.startsWith("Room:"));
            String summary = String.join("\n", result);
            runOnUiThread(() -> done(summary, ran));
        });
    }

    void done(String result, boolean ran) {
        // RESULT_OK is set for every outcome, including refusals, so callers read "ran" to tell
        // whether anything happened.
        setResult(RESULT_OK, new Intent()
            .putExtra("result", result)
            .putExtra("ran", ran));
        finish();
    }

    @Override
    protected void onDestroy() {
        // A run still in progress is interrupted when the activity goes away.
        executor.shutdownNow();
        super.onDestroy();
    }
}
