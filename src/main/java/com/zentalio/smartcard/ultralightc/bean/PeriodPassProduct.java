/*
 * Period-pass product bean that adds four short values to ProductBase's common fields. Each value
 * is bound under the same snake_case key by Gson on the field and by Jackson on the accessors.
 * Jackson writes these four first, in the order listed, and ProductBaseMixIn selects this class
 * when product_type is "1".
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

@JsonPropertyOrder({"recharges_pending", "type_expiration", "add_time", "days"})
public class PeriodPassProduct extends ProductBase {

    private static final long serialVersionUID = 1200666234968271165L;
    @SerializedName("recharges_pending")    
    private short rechargesPending;
    @SerializedName("type_expiration")
    private short typeExpiration;
    @SerializedName("add_time")
    private short addTime;
    @SerializedName("days")
    private short days;

    // Jackson needs this no-argument constructor to create the instance before calling the
    // setters.
    public PeriodPassProduct() {
        super();
    }

    @JsonProperty("recharges_pending")
    public short getRechargesPending() {
        return rechargesPending;
    }

    @JsonProperty("recharges_pending")
    public void setRechargesPending(short rechargesPending) {
        this.rechargesPending = rechargesPending;
    }

    @JsonProperty("type_expiration")
    public short getTypeExpiration() {
        return typeExpiration;
    }

    @JsonProperty("type_expiration")
    public void setTypeExpiration(short typeExpiration) {
        this.typeExpiration = typeExpiration;
    }

    @JsonProperty("add_time")
    public short getAddTime() {
        return addTime;
    }

    @JsonProperty("add_time")
    public void setAddTime(short addTime) {
        this.addTime = addTime;
    }

    @JsonProperty("days")
    public short getDays() {
        return days;
    }

    @JsonProperty("days")
    public void setDays(short days) {
        this.days = days;
    }
}
