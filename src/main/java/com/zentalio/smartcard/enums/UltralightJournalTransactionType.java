/*
 * Names each journal transaction code byte from 0x00 to 0x18 and maps a raw byte read from a
 * journal back to its constant.
 */
package com.zentalio.smartcard.enums;

public enum UltralightJournalTransactionType
{
	INVALID((byte)0x00),
	FIRST_USE((byte)0x01),
	MANUAL_PURSE((byte)0x02),
	MANUAL_STORED((byte)0x03),
	MANUAL_CASH((byte)0x04),
	AUTOLOAD((byte)0x05),
	TRIP((byte)0x06),
	TRANSFER((byte)0x07),
	TRIP_AND_TRANSFER((byte)0x08),
	BOUGHT_FROM_PURSE((byte)0x09),
	BOUGHT_STORED_VALUE((byte)0x0A),
	BOUGHT_WITH_CASH((byte)0x0B),
	BOUGHT_AND_ISSUED((byte)0x0C),
	MARKED_REGISTERED((byte)0x0D),
	MARKED_CARD_BADLISTED((byte)0x0E),
	CLEAR_BADLIST((byte)0x0F),
	PASSSBACK_ATTEMPT((byte)0x10),
	BAD_AGENCY((byte)0x11),
	BAD_SECURITY_CODE((byte)0x12),
	EXPIRED((byte)0x13),
	PEAK_OFFPEAK_ATTEMPT((byte)0x14),
	WEEKDAY_WEEKEND_ATTEMPT((byte)0x15),
	HOLIDAY_ATTEMPT((byte)0x16),
	OVERRIDE((byte)0x17),
	RECHARGE((byte)0x18),
	
	
	;
	
	private byte transactionType;
	private UltralightJournalTransactionType(byte transactionType)
	{
		this.transactionType = transactionType;
	}
	public byte getTransactionType()
	{
		return transactionType;
	}
	
	/**
	 * Scans the constants in declaration order and compares raw bytes. Any byte outside 0x00 to
	 * 0x18, such as 0x19 or a negative byte, throws IllegalArgumentException instead of returning
	 * null.
	 */
	public static UltralightJournalTransactionType getByValue(byte transactionType)
	{
		for(UltralightJournalTransactionType i : values())
		{
			if(i.transactionType == transactionType)
			{
				return i;
			}
		}
		
		throw new IllegalArgumentException("No TransactionType for " + transactionType + " exists");
	}
}
