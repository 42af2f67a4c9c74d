/*
 * Gives every bean a toString that renders it as JSON through Jackson and the annotated accessors.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

public abstract class JsonBeanBase implements Serializable {

	@Override
	public String toString() {
		ObjectMapper objMapper = new ObjectMapper();
		String result = "";
		try {
			 result = objMapper.writeValueAsString(this); 
		 } catch (JsonProcessingException e) {
			 // A serialization failure prints the trace and yields an empty string.
			 e.printStackTrace();
		 } 
		return result;
	}
}
