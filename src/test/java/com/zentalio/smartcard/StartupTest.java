/*
 * Checks the startup entry points. CardEncoder.main logs the locked key twice, testLoadConfig
 * rejects a bad key length, and RunTest.main logs a start and an end message to the CardEncoder
 * logger.
 */
package com.zentalio.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

class StartupTest {

    /** AES-128 of a zero block under the zero key: the locked form of a factory-fresh card key. */
    static final String LOCKED_ZERO_KEY = "66 E9 4B D4 EF 8A 2C 3B 88 4C FA 59 CA 34 2B 2E";

    @Test
    void mainLogsTheLockedKeys() {
        try (LogCapture logs = new LogCapture(CardEncoder.class.getName())) {
            CardEncoder.main(new String[0]);
            // Exactly two messages, in this order. CardReaderTest parses the first one.
            assertEquals(List.of("Results 4: " + LOCKED_ZERO_KEY, "Results 9: " + LOCKED_ZERO_KEY), logs.messages);
        }
    }

    @Test
    void testLoadConfigRefusesAKeyThatIsNotWholeBlocks() {
        // A 5-byte key is not a whole number of 16-byte blocks, so loading fails.
        assertThrows(RuntimeException.class, () -> CardEncoder.testLoadConfig(new byte[16], new byte[5]));
    }

    @Test
    void runTestLogsStartAndEnd() {
        try (LogCapture logs = new LogCapture(CardEncoder.class.getName())) {
            RunTest.main(new String[0]);
            assertEquals(List.of("Starting test!", "- - DONE - -"), logs.messages);
        }
    }
}
