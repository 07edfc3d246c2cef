/*
 * Applies a one-time correction to the Bank slot. It resolves the card target by package, adds the
 * match to the existing bank list unless the 48-entry limit blocks it, and strips outdated lines
 * from the bank and phone reports. When marked is true, everything is returned unchanged with
 * apply false.
 */
package com.bravonor.frontpage.tablet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

final class FrontPresetRepair {
    static final String CARD_PACKAGE = "com.robinhood.money";
    /**
     * Built with known, so only an exact package match can find it.
     */
    static final FrontSeedModel.Target CARD = FrontSeedModel.known("Robinhood Credit Card", CARD_PACKAGE);

    static final class Result {
        final boolean apply; final List<String> bank; final String bankReport; final String phoneReport;
        Result(boolean apply, List<String> bank, String bankReport, String phoneReport) {
            this.apply = apply; this.bank = bank; this.bankReport = bankReport; this.phoneReport = phoneReport;
        }
    }
    static String clean(String report, String... prefixes) {
        ArrayList<String> lines = new ArrayList<>();
        // Blank lines are dropped, as is any line starting with one of the prefixes, and the
        // remaining lines keep their order.
        for (String line : report.split("\n")) if (!line.isEmpty()) {
            boolean obsolete=false; for (String prefix : prefixes) if (line.startsWith(prefix)) { obsolete=true; break; }
            if (!obsolete) lines.add(line);
        }
        return String.join("\n", lines);
    }

    static Result repair(boolean marked, List<String> bank, String bankReport, String phoneReport,
                         List<FrontSeedModel.App> apps) {
        if (marked) return new Result(false, new ArrayList<>(bank), bankReport, phoneReport);
        // An empty current list means chosen holds only the card's component, or nothing when zero
        // or several apps match.
        FrontSeedModel.Result cardResult = FrontSeedModel.resolve(Collections.emptyList(), apps, Collections.singletonList(CARD));
        LinkedHashSet<String> repaired = new LinkedHashSet<>(bank);
        ArrayList<String> cardProblems = new ArrayList<>(cardResult.unresolved);
        for (String component : cardResult.chosen) {
            // A component already in the bank list is never reported as full, even at 48 entries.
            if (repaired.size() >= 48 && !repaired.contains(component)) cardProblems.add(CARD.name + ": folder full");
            else repaired.add(component);
        }
        String nextBankReport = clean(bankReport, "Credit Card (confirm app identity):", "Robinhood Credit Card:");
        // Problems follow the cleaned lines, with a separating newline only when something
        // precedes them.
        if (!cardProblems.isEmpty()) nextBankReport += (nextBankReport.isEmpty() ? "" : "\n") + String.join("\n", cardProblems);
        return new Result(true, new ArrayList<>(repaired), nextBankReport,
                clean(phoneReport, "Red null shortcut (identity unknown):"));
    }
}
