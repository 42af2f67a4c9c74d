/*
 * Checks the reader list and lookups on CardTerminalFacade and serial reads on NativeCardEncoder,
 * using the two reader names CardReaderTest defines.
 */
package com.zentalio.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Reader listing through CardTerminalFacade and the reader serial through Winscard. */
class ReaderListingTest {

    @Test
    void serialNumberOfANamedReader() {
        NativeCardEncoder nativeEncoder = new NativeCardEncoder();
        assertEquals("OK5427-000123", nativeEncoder.getSerialNumber(CardReaderTest.READER));
        assertEquals("OK5321-000456", nativeEncoder.getSerialNumber(CardReaderTest.EMPTY_READER));
        // An unknown reader gives an empty string, not null or an exception.
        assertEquals("", nativeEncoder.getSerialNumber("No such reader"));
        // Twenty further reads must keep returning the same serial, so repeated native calls
        // neither drift nor fail.
        for (int read = 0; read < 20; read++) {
            assertEquals("OK5427-000123", nativeEncoder.getSerialNumber(CardReaderTest.READER));
        }
    }

    @Test
    void listsAndFindsReaders() {
        CardTerminalFacade facade = new CardTerminalFacade();
        // A JSON array of both reader names in listing order, READER first.
        assertEquals("[\"" + CardReaderTest.READER + "\",\"" + CardReaderTest.EMPTY_READER + "\"]", facade.getEncoderListJSON());
        assertEquals(CardReaderTest.EMPTY_READER, facade.getEncoderName(CardReaderTest.EMPTY_READER));
        // An unknown name comes back as the literal "OH NO1" from getEncoderName, but as null from
        // getEncoder.
        assertEquals("OH NO1", facade.getEncoderName("No such reader"));
        assertEquals(CardReaderTest.READER, facade.getEncoder(CardReaderTest.READER).getName());
        assertNull(facade.getEncoder("No such reader"));
        assertTrue(facade.isAvailable());
        assertFalse(facade.IsIndividualReaderAttached());
    }
}
