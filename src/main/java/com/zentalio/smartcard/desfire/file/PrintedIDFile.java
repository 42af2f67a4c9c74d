/*
 * Read-only card file that exposes a printed identifier as a string.
 */
package com.zentalio.smartcard.desfire.file;

public interface PrintedIDFile extends CardFile {

	public String getPrintedId();
}
