/*
 * Carries only Jackson type annotations: attached to ProductBase as a mix-in, product_type "1",
 * "2" or "3" picks the subclass, and visible = true also passes that property to the bean.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonSubTypes({@JsonSubTypes.Type(value = PeriodPassProduct.class, name = "1"),
        @JsonSubTypes.Type(value = StoredRideProduct.class, name = "2"),
        @JsonSubTypes.Type(value = StoredValueProduct.class, name = "3")})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "product_type", visible = true)
public abstract class ProductBaseMixIn {

}
