/*
 * Maps the launcher's view ids to Material drawables and applies them to RemoteViews. bind clears
 * the view's background and sets its image. For an id with no mapping it changes nothing. around
 * returns the same mount drawable no matter which drawable it is given.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

/** The shipped Material presentations. */
public final class ColorSpheres {
    public static void bind(RemoteViews v, int id, int unused) {
        int resource = resource(id);
        if (resource == 0) return; /* No Material art for this view */
        // The background is made transparent so only the Material image shows.
        v.setInt(id, "setBackgroundResource", android.R.color.transparent);
        v.setImageViewResource(id, resource);
    }
    public static int resource(int id) {
        if (id == R.id.front_ai) return R.drawable.material_ai;
        if (id == R.id.front_markets) return R.drawable.material_markets;
        if (id == R.id.front_docs) return R.drawable.material_docs;
        if (id == R.id.front_settings) return R.drawable.material_settings;
        if (id == R.id.front_bank) return R.drawable.material_bank;
        if (id == R.id.front_media) return R.drawable.material_media;
        if (id == R.id.front_phone) return R.drawable.material_phone;
        if (id == R.id.front_google) return R.drawable.material_google;
        if (id == R.id.home_house) return R.drawable.material_house;
        if (id == R.id.home_calendar) return R.drawable.material_calendar;
        if (id == R.id.home_tasks) return R.drawable.material_tasks;
        if (id == R.id.home_chores) return R.drawable.material_chores;
        if (id == R.id.home_meals) return R.drawable.material_meals;
        if (id == R.id.home_lists) return R.drawable.material_lists;
        if (id == R.id.home_photos) return R.drawable.material_photos;
        // Finance reuses the bank drawable, the same one front_bank gets.
        if (id == R.id.home_finance) return R.drawable.material_bank;
        if (id == R.id.work_work_teams) return R.drawable.material_teams;
        if (id == R.id.work_work_mail) return R.drawable.material_mail;
        if (id == R.id.work_work_people) return R.drawable.material_people;
        if (id == R.id.work_work_cloud) return R.drawable.material_cloud;
        if (id == R.id.work_work_contacts) return R.drawable.material_contacts;
        if (id == R.id.work_work_colony) return R.drawable.material_colony;
        // 0 is the value bind checks for to leave the view untouched.
        return 0;
    }
    /** Every app icon gets the same Material mount; the source is ignored. */
    static Drawable around(Context context, Drawable source) {
        return context.getDrawable(R.drawable.material_app_mount);
    }
}
