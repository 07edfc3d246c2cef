/*
 * Holds one fixed integer dashboard id as a package-private constant.
 */
package com.bravonor.frontpage.tablet.pages.home;

final class FullscreenDashboard {
    static final int DASHBOARD_ID = 1879048191;
}
