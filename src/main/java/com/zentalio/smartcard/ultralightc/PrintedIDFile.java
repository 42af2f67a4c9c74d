/*
 * Declares reading and writing of a printed ID file's version number as a short.
 */
package com.zentalio.smartcard.ultralightc;

public interface PrintedIDFile
{
	public short getVersion();
	public void setVersion(short versionIn);
}
