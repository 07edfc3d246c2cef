/*
 * Holds the widget id that selection falls back on when no placed widget matches.
 */
package com.bravonor.frontpage.tablet.pages.work;

final class FullscreenDashboard {
    static final int DASHBOARD_ID = 1879048191;
}
