package com.zentalio.apache.impl;

import org.apache.commons.codec.EncoderException;

/**
 * Provides the highest level of abstraction for Encoders.
 * <p>
 * This is the sister interface of {@link Decoder}. Every implementation of Encoder provides this generic interface
 * which can be used to Encode objects by providing an Object.
 * </p>
 * <p>
 * Traditionally, Encoder implementations serve a purpose similar to Formatters. The pattern is modified, however. A
 * Formatter will take an Object and format it's internal state to a String.
 * </p>
 * <p>
 * Encoder implementations will take a String and format the internal state to an Object.
 * </p>
 */
public interface Encoder {

    /**
     * Encodes an "Object" and returns the encoded content as an Object. The Objects here may just be
     * <code>byte[]</code> or <code>String</code>s depending on the implementation used.
     *
     * @param source
     *            An object to encode
     * @return An "encoded" Object
     * @throws EncoderException
     *             An encoder exception is thrown if the encoder experiences a failure condition during the encoding
     *             process.
     */
    Object encode(Object source) throws EncoderException;

}
