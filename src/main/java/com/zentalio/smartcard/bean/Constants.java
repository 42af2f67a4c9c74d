/*
 * Groups the byte and int codes used in card data as enums, each with a reverse lookup from a raw
 * value to its constant.
 */
package com.zentalio.smartcard.bean;

public class Constants {
	
	/**
	 * Private so the holder class is never instantiated.
	 */
	private Constants() {
	}

	public enum ProductType {
		BLANK((byte) 0x00), 
		PERIOD_PASS((byte) 0x01), 
		STORED_RIDE((byte) 0x02), 
		STORED_VALUE((byte) 0x03), 
		PURSE((byte) 0x04), 
		EMPLOYEE_PASS((byte) 0x07);


		private byte productType;

		private ProductType(byte productType) {
			this.productType = productType;
		}

		public byte getProductType() {
			return productType;
		}

		/**
		 * Scans the constants in declaration order; (byte) 0x07 yields EMPLOYEE_PASS, while 0x05
		 * or 0x06 has no match and throws IllegalArgumentException.
		 */
		public static ProductType getByValue(byte productType) {
			for(ProductType item : ProductType.values()) {
				if(item.productType == productType) {
					return item;
				}
			}
			throw new IllegalArgumentException("No ProductType for " + productType + " exists");				
		}
	}

	public enum AutoloadReasonCode {

		UNKNOWN(0),
		SUCCESS(1),
		BADLISTED_CARD(2),
		PRODUCT_NOT_FOUND(3),
		VALUE_EXCEEDED_LIMIT(4),
		PRODUCT_COUNT_EXCEEDED_LIMIT(5),
		VALUE_ON_CARD_OUT_OF_RANGE(6),
		DUPLICATE_PRODUCT(7),
		LOAD_SEQUENCE_OUT_OF_SYNC(8),
		INVALID_TASK(9),
		EXECUTION_INTERRUPTED(10),
		CARD_EXPIRED(11),
		INVALID_AGENCY(12),
		PRODUCT_TYPE_MISMATCH(13),
		PERIOD_PRODUCT_VALUE_MISMATCH(14),
		FARE_NOT_FOUND(15),
		AUTOLOAD_TOO_BIG(16);

		private int autoloadReasonCode;

		private AutoloadReasonCode(int reasonCode) {
			autoloadReasonCode = reasonCode;
		}

		public int getAutoloadReasonCode() {
			return autoloadReasonCode;
		}

		/**
		 * Codes run from 0 to 16 without gaps, so getByValue(16) yields AUTOLOAD_TOO_BIG and
		 * getByValue(17) or any negative value throws.
		 */
		public static AutoloadReasonCode getByValue(int reasonCode) {
			for(AutoloadReasonCode item : AutoloadReasonCode.values()) {
				if(item.autoloadReasonCode == reasonCode) {
					return item;
				}
			}
			throw new IllegalArgumentException("No AutoloadReasonCode for " + reasonCode + " exists");				
		}
	}
}
