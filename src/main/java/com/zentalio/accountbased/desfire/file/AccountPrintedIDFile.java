/*
 * Read-only view of a card file exposing a printed identifier string and an agency number.
 */
package com.zentalio.accountbased.desfire.file;

public interface AccountPrintedIDFile extends CardFile {
  public String getPrintedId();
  public int getAgencyId();
}
