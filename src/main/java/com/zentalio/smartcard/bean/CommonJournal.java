/*
 * Concrete journal record that adds nothing to the inherited JournalBase fields.
 */
package com.zentalio.smartcard.bean;

public class CommonJournal extends JournalBase {

    private static final long serialVersionUID = 4208372115683676103L;

}
