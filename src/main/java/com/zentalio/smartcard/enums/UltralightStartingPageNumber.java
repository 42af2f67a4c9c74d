/*
 * Gives the first page of each card memory area and the key used to read and write it. Adding the
 * same-named UltralightPageLength gives the page where the next area starts: CARD_PROPERTIES at 8
 * plus 3 reaches TRANSFER_A at 11.
 */
package com.zentalio.smartcard.enums;

public enum UltralightStartingPageNumber
{
	SERIAL_NUMBER(0),
	CARD_FORMAT_VERSION(3),
	PRINTED_ID(4),
	CARD_PROPERTIES(8),
	TRANSFER_A(11),
	TRANSFER_B(15),
	PRODUCT_A(13),
	PRODUCT_B(17),
	JOURNAL(19),
	LOCK_BYTES(40),
	TIMER(41),
	AUTHENTICATION_CONFIG(42),
	AUTHENTICATION_KEY(44),
	;
	
	private int startingPageNumber;
	private UltralightStartingPageNumber(int startingPageNumber)
	{
		this.startingPageNumber = startingPageNumber;
	}
	public int getStartingPageNumber()
	{
		return startingPageNumber;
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
	
	public static UltralightStartingPageNumber getByValue(byte startingPageNumber)
	{
		// Starting pages are distinct, so at most one constant matches. A page inside an area
		// rather than at its start, such as 12, throws IllegalArgumentException.
		for(UltralightStartingPageNumber i : values())
		{
			if(i.startingPageNumber == startingPageNumber)
			{
				return i;
			}
		}
		
		throw new IllegalArgumentException("No StartingPageNumber for " + startingPageNumber + " exists");
	}
}
