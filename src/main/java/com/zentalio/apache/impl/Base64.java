package com.zentalio.apache.impl;

/**
 * Base64 decoding, handed on to Apache Commons Codec.
 */
public class Base64 {

    public static byte[] decodeBase64(byte[] base64Data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64Data);
    }
}
