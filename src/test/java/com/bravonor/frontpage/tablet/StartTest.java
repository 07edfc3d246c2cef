/*
 * Robolectric tests of how the app starts. A launcher MAIN intent must reach FrontMainActivity,
 * which finishes at once and leads to exactly one FullscreenDashboard, whose first pager page
 * holds the front widget's views. FrontMainActivity built from a plain intent instead stays open
 * as a settings screen. Each test runs between Host.start and Host.stop.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartTest {
    @Before public void start() throws Exception { Host.start(); }
    @After public void stop() { Host.stop(); }

    @Test public void launcherMainForwardsToTheDashboardShowingTheFrontPage() throws Exception {
        Activity main = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.bravonor.frontpage.tablet"));
        assertTrue(main instanceof FrontMainActivity);
        assertTrue(main.isFinishing());
        List<Activity> started = new ArrayList<>();
        started.add(main);
        // Host.follow gets the finished activity, and the test expects exactly one activity back
        // from it: the dashboard.
        List<Activity> next = Host.follow(started);
        assertEquals(1, next.size());
        FullscreenDashboard dashboard = (FullscreenDashboard) next.get(0);
        // Host.run(500) runs before page 0 is read, so the dashboard has built its pages when the
        // views are looked up.
        Host.run(500);
        FrameLayout front = dashboard.pager.pages[0];
        View clock = front.findViewById(R.id.front_clock_bubble);
        assertNotNull("the Front page is built from front_widget", clock);
        assertNotNull(front.findViewById(R.id.front_ai));
    }

    @Test public void settingsPageWithoutMain() throws Exception {
        // The intent has no launcher action or category, so no forwarding is expected and the
        // settings text must be on screen.
        FrontMainActivity main = Robolectric.buildActivity(FrontMainActivity.class, new Intent()).setup().get();
        assertNotNull(Host.find(main.getWindow().getDecorView(), "Add Front Page widget"));
        assertTrue(!main.isFinishing());
    }
}
