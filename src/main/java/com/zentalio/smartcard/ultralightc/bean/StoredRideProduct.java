/*
 * Stored-ride product bean that adds remaining_rides to ProductBase's fields, keyed that way by
 * both Gson and Jackson; ProductBaseMixIn selects it when product_type is "2".
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

@JsonPropertyOrder({"remaining_rides"})
public class StoredRideProduct extends ProductBase {

    private static final long serialVersionUID = 2754238142479092072L;

    // A short, so it holds at most 32767; equals and hashCode in ProductBase ignore it.
    @SerializedName("remaining_rides")
    private short remaining_rides;

    public StoredRideProduct() {
        super();
    }

    @JsonProperty("remaining_rides")
    public short getRemaining_rides() {
        return remaining_rides;
    }

    @JsonProperty("remaining_rides")
    public void setRemaining_rides(short remaining_rides) {
        this.remaining_rides = remaining_rides;
    }

}
