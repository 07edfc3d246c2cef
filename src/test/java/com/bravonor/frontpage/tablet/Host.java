package com.bravonor.frontpage.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host's part, as Android does it: process start and end, activity starts, the main looper, windows. */
public final class Host {
    private Host() { }

    /** Process start: the stand-ins, then the manifest's providers that Robolectric leaves out, a watch on live activities. */
    public static Application start() throws Exception {
        stubs.Stubs.startAll();
        Robolectric.setupContentProvider(BundledThemes.Init.class, "com.bravonor.frontpage.tablet.theme-init");
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { alive.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { alive.remove(a); }
        });
        return RuntimeEnvironment.getApplication();
    }

    private static final List<Activity> alive = new ArrayList<>();

    /** Process end: destroys every activity still alive, so that none of their background work posts into the next test. */
    public static void stop() {
        for (Activity a : new ArrayList<>(alive)) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
        alive.clear();
    }

    /** Creates, starts and resumes the activity that the intent names or resolves to. */
    public static Activity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName target = intent.getComponent();
        if (target == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) return null;
            target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(target);
        }
        if (!target.getPackageName().equals(app.getPackageName())) return null;
        Class<? extends Activity> type = Class.forName(target.getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper run for the given time, in steps, so background work can post back. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, in order, every activity that the app has asked to start and not yet been started. */
    public static List<Activity> follow(List<Activity> started) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> out = new ArrayList<>();
        for (int guard = 0; guard < 20; guard++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            for (int i = 0; next == null && i < started.size(); i++)
                next = shadowOf(started.get(i)).getNextStartedActivity();
            if (next == null) break;
            Activity a = launch(next);
            System.out.println("started: " + next + (a == null ? " (outside the app)" : ""));
            if (a != null) { started.add(a); out.add(a); }
        }
        return out;
    }

    /** Every window's root view, front-most last. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    /** The texts a person sees in a view tree. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Finds the first visible view whose text is the given one. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = find(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** A PNG of the view as drawn, written to the file. */
    public static void png(View v, File file) throws Exception {
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
