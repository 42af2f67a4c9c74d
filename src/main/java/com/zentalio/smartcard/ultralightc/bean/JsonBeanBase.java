/*
 * Gives every bean here a JSON toString through Jackson and each subclass's annotated accessors.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

public class JsonBeanBase implements Serializable {
    private static final long serialVersionUID = 356533206878433858L;

    @Override
    public String toString() {
        ObjectMapper objMapper = new ObjectMapper();
        String result = "";
        // A new ObjectMapper is built per call; a JsonProcessingException only prints its trace,
        // leaving the empty string as the result.
        try {
            result = objMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return result;
    }
}
