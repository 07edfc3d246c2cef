package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.content.Intent;

import com.bravonor.frontpage.tablet.MealsDoorActivity;

/** Where each of the eleven Home tiles leads, in FamilyWidget.IDS order. */
final class FamilyDestinations {
    static final String ORIGIN = "https://home-server.example/family";
    static final int MEALS = 4, PHOTOS = 6;

    /**
     * Meals and Photos open through their door activities; every other tile has none and opens
     * its Family HQ page through FamilyLinkActivity.
     */
    static Intent door(Context c, int index) {
        if (index == MEALS) return MealsDoorActivity.open(c);
        if (index == PHOTOS) return new Intent(c, PhotosDoorActivity.class);
        return null;
    }

    /** The tile's Family HQ page; the first eleven ThemeClient ids are the tiles' names. */
    static String url(int index) {
        return ORIGIN + "/" + ThemeClient.IDS[index] + "/";
    }
}
