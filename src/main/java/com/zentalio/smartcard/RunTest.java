package com.zentalio.smartcard;

import java.util.logging.Logger;

/**
 * Its main method only logs a start and an end message.
 */
public class RunTest {

	private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

 	public static void main(String[] args) {

		log.info("Starting test!");
		
		// These are empty arrays and are never used.
		byte[] key4 = new byte[0];
		byte[] key9 = new byte[0];

		log.info("- - DONE - -");
		
		return;
	}
 	
}
