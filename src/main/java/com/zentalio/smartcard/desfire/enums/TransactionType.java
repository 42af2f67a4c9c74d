/*
 * Names four transaction type codes and maps a raw byte back to its constant.
 */
package com.zentalio.smartcard.desfire.enums;

public enum TransactionType {

	AUTOLOAD((byte) 0x05),
	TRANSFER((byte) 0x07),
	PAY_AS_YOU_GO_TRIP((byte) 0x1f),
	BONUS_TRIP((byte) 0x20);

	private byte transactionType;

	
	private TransactionType(byte transactionType) {
		this.transactionType = transactionType;
	}

	public byte getTransactionType() {
		return transactionType;
	}

	/**
	 * Only 0x05, 0x07, 0x1f and 0x20 match, and any other byte throws. The message prints the byte
	 * as a signed decimal, so 0x1f appears as 31.
	 */
	public static TransactionType getByValue(byte transactionType) {
	    for(TransactionType item: TransactionType.values()) {
	        if(item.transactionType == transactionType) {
	            return item;
	        }
	    }
	    throw new IllegalArgumentException("No TransactionType for " 
	      + transactionType + " exists");
	}
}
