package com.bravonor.frontpage.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Fixtures: apps as Android lists them, placed widgets, a finger, view lookups. */
final class Installed {
    private Installed() { }

    /** A launchable app, listed both by the package manager and by LauncherApps. */
    static ComponentName app(String pkg, String label) {
        Context c = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo a = shadowOf(c.getPackageManager()).addActivityIfNotPresent(cn);
        a.exported = true;
        a.nonLocalizedLabel = label;
        a.applicationInfo.nonLocalizedLabel = label;
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(cn, main);
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, c), ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(a, null, Process.myUserHandle())));
        shadowOf(c.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), info);
        return cn;
    }

    /** A Front Page widget placed on the home screen: the host sends ENABLED (first one) and UPDATE. */
    static int widget() {
        Context c = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(c)).createWidget(FrontWidget.class, R.layout.front_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(c, FrontWidget.class);
        java.util.Map<Integer, Object> placed = ReflectionHelpers.getField(
                shadowOf(AppWidgetManager.getInstance(c)), "widgetInfos");
        ReflectionHelpers.setField(placed.get(id), "info", info);
        return id;
    }

    /** Lets the main looper run until the condition holds, for at most 20 s of background work. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Host.run(200);
    }

    /** A finger moving from one point to another in a few steps. */
    static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Taps the visible view with this text. */
    static void tap(View root, String text) {
        View v = Host.find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + Host.texts(root));
        v.performClick();
    }

    /** Presses a dialog button; the dialog handles the press on the main looper. */
    static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the dialog. */
    static <T extends View> T in(Dialog d, Class<T> type) { return first(d.getWindow().getDecorView(), type); }

    /** The first view of the type in the tree. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = first(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }
}
