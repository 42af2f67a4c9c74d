/*
 * Gives the length in pages of each card memory area and the key used to read and write it.
 */
package com.zentalio.smartcard.enums;

public enum UltralightPageLength
{
	SERIAL_NUMBER(3),
	CARD_FORMAT_VERSION(1),
	PRINTED_ID(4),
	CARD_PROPERTIES(3),
	TRANSFER_A(2),
	TRANSFER_B(2),
	PRODUCT_A(2),
	PRODUCT_B(2),
	JOURNAL(2),
	LOCK_BYTES(1),
	TIMER(1),
	AUTHENTICATION_CONFIG(2),
	AUTHENTICATION_KEY(4),
	
	;
	
	private int pageLength;
	private UltralightPageLength(int pageLength)
	{
		this.pageLength = pageLength;
	}
	public int getPageLength()
	{
		return pageLength;
	}
	
	public UltralightKeys getReadWriteKeyNumber()
	{
		// Every area reaches WKEY through the default branch.
		switch(this)
		{
		default:
			return UltralightKeys.WKEY;
		}
	}
	
	public static UltralightPageLength getByValue(byte pageLength)
	{
		// Lengths repeat, so the first declared match wins: 2 gives TRANSFER_A, 4 gives PRINTED_ID
		// and 1 gives CARD_FORMAT_VERSION. A length with no area, such as 5, throws.
		for(UltralightPageLength i : values())
		{
			if(i.pageLength == pageLength)
			{
				return i;
			}
		}
		
		throw new IllegalArgumentException("No PageLength for " + pageLength + " exists");
	}
}
