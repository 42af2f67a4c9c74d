package com.zentalio.smartcard.enums;

/**
 * Enumeration of product status (expiry) values.
 */
public enum ProductStatus
{
	/**
	 * Values follow declaration order, so reordering changes the ordinals.
	 */
	INACTIVE, // 0x00
	ACTIVE, // 0x01
	EXPIRED, // 0x02
	DEACTIVATED, // 0x03
}
