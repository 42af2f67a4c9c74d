/*
 * Attaches itself to a named java.util.logging logger when built and detaches on close, so
 * try-with-resources limits the capture to one block.
 */
package com.zentalio.smartcard;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects the messages logged to one logger while a test runs. */
class LogCapture extends Handler implements AutoCloseable {

    /**
     * Raw message strings in arrival order, without formatting or parameter substitution.
     */
    final List<String> messages = new ArrayList<>();
    private final Logger logger;

    LogCapture(String loggerName) {
        logger = Logger.getLogger(loggerName);
        logger.addHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        messages.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // Without this, the handler stays on the shared logger and keeps collecting after the test
        // ends.
        logger.removeHandler(this);
    }
}
