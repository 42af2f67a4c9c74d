/*
 * Tests the dock, eject and queued-job jobs against the printers named by system properties, with
 * printer output written to a temporary folder. Test order is fixed, and the run without a known
 * printer goes first.
 */
package com.zentalio.smartcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Docking and ejecting through the bulk printer stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BulkPrinterTest {

    /**
     * Command template: %s takes two hex digits, then the whole string is parsed into bytes and
     * compared with a printer output file.
     */
    static final String COMMAND = "46670000200001000000000000001200000000000000%s0000000000000000000000000000006550";

    @TempDir
    static Path output;

    @BeforeAll
    static void printerOutput() {
        // A static @TempDir is filled before @BeforeAll runs, so the folder exists when its path
        // is published.
        System.setProperty("stubs.printer.output", output.toString());
    }

    @Test
    @Order(1)
    void withoutAKnownPrinterTheJobsAnswerAsTheCodeSays() throws Exception {
        // With only HDP5000 listed, the queued-job count is -1 and dock and eject return false.
        System.setProperty("stubs.printers", "HDP5000");
        try {
            CardEncoder encoder = CardReaderTest.encoder(CardReaderTest.config(1));
            assertEquals(-1, encoder.getQueuedJobCount());
            assertFalse(encoder.dockCard());
            assertFalse(encoder.ejectCard());
        } finally {
            // Cleared in finally so the next test sees the default printer list even after a
            // failure.
            System.clearProperty("stubs.printers");
        }
    }

    @Test
    @Order(2)
    void dockAndEjectSendTheirCommands() throws Exception {
        CardEncoder encoder = CardReaderTest.encoder(CardReaderTest.config(1));
        assertEquals(0, encoder.getQueuedJobCount());
        assertTrue(encoder.dockCard());
        // Dock's bytes, with 08 in the template, land in the first output file; eject's, with 02,
        // land in the second.
        assertArrayEquals(HexFormat.of().parseHex(String.format(COMMAND, "08")), Files.readAllBytes(output.resolve("DTC4500e-1.prn")));
        assertTrue(encoder.ejectCard());
        assertArrayEquals(HexFormat.of().parseHex(String.format(COMMAND, "02")), Files.readAllBytes(output.resolve("DTC4500e-2.prn")));
    }
}
