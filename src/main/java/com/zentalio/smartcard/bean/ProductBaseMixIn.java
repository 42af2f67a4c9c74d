/*
 * Holds Jackson annotations that choose a concrete product subclass when JSON is read.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The product_type value names the subclass, and visible=true also passes it on to setProductType.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property= "product_type", visible=true)
@JsonSubTypes({
	@JsonSubTypes.Type(value = PeriodPassProduct.class, name = "1"),
	@JsonSubTypes.Type(value = StoredRideProduct.class, name = "2"),
	@JsonSubTypes.Type(value = StoredValueProduct.class, name = "3"),
	@JsonSubTypes.Type(value = EmployeePassProduct.class, name = "7")
	})
public abstract class ProductBaseMixIn {

}
