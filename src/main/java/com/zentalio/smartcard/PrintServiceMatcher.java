package com.zentalio.smartcard;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Finds an installed printer by name.
 */
public class PrintServiceMatcher {

    /**
     * Returns the first installed printer whose name contains the given name, ignoring case, or
     * null when none does.
     */
    public static PrintService findPrinter(String printerName) {
        // With several matches, the first in lookup order wins. A null printerName throws when it
        // is lowercased.
        for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (printService.getName().toLowerCase().contains(printerName.toLowerCase())) {
                return printService;
            }
        }
        return null;
    }
}
