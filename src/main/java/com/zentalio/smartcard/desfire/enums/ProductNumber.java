/*
 * Maps ten product slots to the byte numbers 0x01 to 0x0A and derives a file number for each slot
 * by adding 5.
 */
package com.zentalio.smartcard.desfire.enums;

public enum ProductNumber {

	PRODUCT1((byte) 0x01),
	PRODUCT2((byte) 0x02),
	PRODUCT3((byte) 0x03),
	PRODUCT4((byte) 0x04),
	PRODUCT5((byte) 0x05),
	PRODUCT6((byte) 0x06),
	PRODUCT7((byte) 0x07),
	PRODUCT8((byte) 0x08),
	PRODUCT9((byte) 0x09),
	PRODUCT10((byte) 0x0A);
	
	private byte productNumber;

	private ProductNumber(byte productNumber) {
		this.productNumber = productNumber;
	}

	public byte getProductNumber() {
		return productNumber;
	}

	/**
	 * For example, PRODUCT3 (0x03) gives file number 0x08, and PRODUCT10 (0x0A) gives 0x0F.
	 */
	public byte getFileNumber() {
		return (byte) (productNumber + 5);
	}
	
	/**
	 * Searches the ten constants in order. Any byte outside 1 to 10, including 0 and negative
	 * values, throws IllegalArgumentException instead of returning null.
	 */
	public static ProductNumber getByValue(byte productNumber) {
	    for(ProductNumber item: ProductNumber.values()) {
	        if(item.productNumber == productNumber) {
	            return item;
	        }
	    }
	    throw new IllegalArgumentException("No ProductNumber for " + productNumber + " exists");
	}
}
