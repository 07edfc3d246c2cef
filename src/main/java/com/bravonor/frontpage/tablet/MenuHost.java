package com.bravonor.frontpage.tablet;

import android.view.View;

import com.bravonor.remote.RemoteController;
import com.bravonor.remote.Trust;

import java.util.List;

/** The actions and state a menu needs from its host. */
public interface MenuHost {
    List<RemoteController.Tile> serviceTiles();
    void openService(RemoteController.Tile tile);
    void menuKey(String command);
    void selectTarget(String current);
    void openOldSchool();
    /**
     * Takes a float and returns an int, so rounding is left to the host.
     */
    int dp(float dp);
    Trust trust();
    /** The host's control views. */
    List<View> controlViews();
}
