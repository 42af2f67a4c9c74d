package com.zentalio.apache.impl;

/**
 * Thrown when a Encoder fails.
 */
public class EncoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncoderException(String message) {
        super(message);
    }
}
