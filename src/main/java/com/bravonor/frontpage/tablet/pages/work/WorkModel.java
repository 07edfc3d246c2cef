/*
 * Parallel slot tables indexed 0 to 4, plus sizing and key helpers.
 */
package com.bravonor.frontpage.tablet.pages.work;

/** Slot ids, labels and default packages of the work page spheres. */
final class WorkModel
{
    static final String[] IDS = {"teams", "mail", "people", "cloud", "contacts"};
    static final String[] LABELS = {"Teams", "Outlook", "Company Portal", "OneDrive", "Contacts"};
    static final String[] PACKAGES = {"com.microsoft.teams", "com.microsoft.office.outlook", "com.microsoft.windowsintune.companyportal", "com.microsoft.skydrive", ""};

    static boolean validSlot(int slot) { return slot >= 0 && slot < IDS.length; }
    /**
     * Takes the smaller of half the width less 40 and a third of the height less 24, minus 16,
     * clamped to 48..106. For 300x400 that is min(130, 109.3), which clamps to 106.
     */
    static float diameter(int w, int h) { return Math.max(48, Math.min(106, Math.min((w - 40) / 2f, (h - 24) / 3f - 16))); }
    static String key(long serial, String component)
    {
        // Rejects a negative serial or a component without a slash.
        if (serial < 0 || component == null || !component.contains("/")) throw new IllegalArgumentException();
        return serial + "|" + component;
    }
}
