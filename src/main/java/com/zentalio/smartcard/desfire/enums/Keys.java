package com.zentalio.smartcard.desfire.enums;

/**
 * An enum with no constants, so values() returns an empty array.
 */
public enum Keys {
	
	;
	
}
