package com.bravonor.frontpage.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: mvn test -Dtest=Start -Dstart="…". With no argument (or "launcher") it sends
 * the LAUNCHER activity ACTION_MAIN, as Android does. Otherwise the argument names a component:
 *   activity CLASS [action=A] [data=URI] [key=value …]   (values true/false and integers are typed)
 *   broadcast ACTION|CLASS [key=value …]
 *   job CLASS [jobId]
 * CLASS is relative to the package when it starts with a dot. Each activity the app starts is
 * followed and resumed, each job it schedules runs once; then the main looper runs, a PNG of each
 * window goes to target/screens/, and the visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = HostWallpaperManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String PKG = "com.bravonor.frontpage.tablet";

    @Test
    public void start() throws Exception {
        Application app = Host.start();
        String[] words = System.getProperty("start", "launcher").trim().split("\\s+");
        List<Activity> started = new ArrayList<>();
        String kind = words[0].isEmpty() ? "launcher" : words[0];
        if (kind.equals("launcher")) {
            Activity a = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG));
            if (a != null) started.add(a);
        } else if (kind.equals("activity")) {
            Intent intent = extras(new Intent().setComponent(new ComponentName(PKG, name(words[1]))), words);
            Activity a = Host.launch(intent);
            if (a != null) started.add(a);
        } else if (kind.equals("broadcast")) {
            // A class when it starts with a dot or names a class of the app; else an action.
            boolean cls = words[1].startsWith(".");
            try { cls |= Class.forName(words[1]).getName().startsWith(PKG + "."); } catch (ClassNotFoundException action) { }
            Intent intent = cls ? new Intent().setComponent(new ComponentName(PKG, name(words[1])))
                    : new Intent(words[1]).setPackage(PKG);
            app.sendBroadcast(extras(intent, words));
        } else if (kind.equals("job")) {
            JobService job = Robolectric.buildService(Class.forName(name(words[1])).asSubclass(JobService.class)).create().get();
            System.out.println("onStartJob: " + job.onStartJob(jobParameters(words.length > 2 ? Integer.parseInt(words[2]) : 0)));
        } else throw new IllegalArgumentException("unknown start: " + kind);
        Host.run(1000);
        Host.follow(started);
        Host.run(2000);
        runJobs(app);
        // Long enough for the pages' 30-second redraw to show what the jobs fetched.
        Host.run(31000);
        Host.follow(started);
        Host.run(1000);
        File screens = new File(System.getProperty("screens", "target/screens"));
        int n = 0;
        for (View window : Host.windows()) {
            String title = "window";
            boolean gone = false;
            for (Activity a : started)
                if (a.getWindow().getDecorView() == window) { title = a.getClass().getSimpleName(); gone = a.isFinishing(); }
            if (gone) continue;
            File png = new File(screens, (n++) + "-" + title + ".png");
            Host.png(window, png);
            System.out.println("== " + title + ": " + png);
            for (String text : Host.texts(window)) System.out.println("  " + text.replace('\n', ' '));
        }
    }

    /** The system's part: runs once each job that the app has scheduled, as JobScheduler would. */
    static void runJobs(Application app) throws Exception {
        for (JobInfo info : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            JobService job = Robolectric.buildService(Class.forName(info.getService().getClassName())
                    .asSubclass(JobService.class)).create().get();
            System.out.println("job " + info.getId() + " " + info.getService().getShortClassName()
                    + ": " + job.onStartJob(jobParameters(info.getId())));
        }
    }

    static String name(String cls) { return cls.startsWith(".") ? PKG + cls : cls; }

    static Intent extras(Intent intent, String[] words) {
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq < 0) continue;
            String key = words[i].substring(0, eq), value = words[i].substring(eq + 1);
            if (key.equals("action")) intent.setAction(value);
            else if (key.equals("data")) intent.setData(Uri.parse(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else try { intent.putExtra(key, Integer.parseInt(value)); }
            catch (NumberFormatException text) { intent.putExtra(key, value); }
        }
        return intent;
    }

    /** JobParameters as the system hands them: the job id, empty extras, no callback. */
    static JobParameters jobParameters(int id) throws Exception {
        java.lang.reflect.Constructor<?> c = JobParameters.class.getConstructors()[0];
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] types = c.getParameterTypes();
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class && !idSet) { args[i] = id; idSet = true; }
            else if (types[i] == int.class) args[i] = 0;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
            else if (types[i] == android.os.PersistableBundle.class) args[i] = new android.os.PersistableBundle();
            else if (types[i] == android.os.Bundle.class) args[i] = new android.os.Bundle();
            else args[i] = null;
        }
        return (JobParameters) c.newInstance(args);
    }
}
