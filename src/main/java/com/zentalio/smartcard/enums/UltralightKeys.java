/*
 * Holds key material per key slot; only WKEY, number 1, stores a key, and NONE, number -1, always
 * yields an empty array.
 */
package com.zentalio.smartcard.enums;

public enum UltralightKeys//UltraLightC Key Enumeration
{
	NONE(-1),
	WKEY(1),
	
	;
	
	/**
	 * Each constant is one shared instance, so a key set on WKEY is seen by every caller in the
	 * process; the array is kept as passed, not copied.
	 */
	private byte[] wKeyBytes;

	private int keyNumber;
	private UltralightKeys(int keyNumber)
	{
		this.keyNumber = keyNumber;
	}
	public int getKeyNumber()
	{
		return keyNumber;
	}
	public byte[] getKey()
	{
		switch(keyNumber)
		{
		case 1:
			return wKeyBytes;
		default:
			return new byte[0];
		}
	}
	public void setKey(byte[] keyIn)
	{
		switch(keyNumber)
		{
		case 1:
			wKeyBytes = keyIn;
			break;
		default:
			wKeyBytes = new byte[0];
		}
	}

}
