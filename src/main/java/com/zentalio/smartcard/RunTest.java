/*
 * Logs a start and a done message through a logger named for CardEncoder.
 */
package com.zentalio.smartcard;

import java.util.logging.Logger;

public class RunTest {

	private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

 	public static void main(String[] args) {

		log.info("Starting test!");

		log.info("- - DONE - -");
	}
 	
}
