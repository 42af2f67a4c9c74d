/*
 * Journal entry with no fields of its own beyond the inherited transaction type.
 */
package com.zentalio.smartcard.ultralightc.bean;

public class CommonJournal extends JournalBase {

    private static final long serialVersionUID = 4208372115683676103L;
}
