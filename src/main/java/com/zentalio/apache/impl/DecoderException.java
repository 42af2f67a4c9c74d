package com.zentalio.apache.impl;

/**
 * Thrown when a Decoder fails.
 */
public class DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecoderException(String message) {
        super(message);
    }
}
