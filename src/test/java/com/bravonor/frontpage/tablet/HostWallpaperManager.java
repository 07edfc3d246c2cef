package com.bravonor.frontpage.tablet;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
 * which the SDK 35 jar lacks, so WallpaperManager cannot even load. This empty shadow takes its
 * place and lets the framework's own WallpaperManager code run, as on a device.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager { }
