/*
 * Holds the common state of every card product, bound by Gson through field names and by Jackson
 * through accessors under matching snake_case keys. Subclasses such as PeriodPassProduct and
 * StoredRideProduct add type-specific fields, and ProductBaseMixIn supplies the product_type
 * switch that picks the subclass. equals and hashCode compare only six of the ten fields. Two
 * products that differ only in status, load sequence number or epoch days therefore count as
 * equal.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.zentalio.smartcard.enums.ProductStatus;
import com.google.gson.annotations.SerializedName;

/**
 * Listed keys are written first, in this order; start_date_epoch_days and exp_date_epoch_days are
 * not listed and follow them.
 */
@JsonPropertyOrder({"status", "ticket_id", "load_sequence_number", "start_date", "expiration_date", "designator",
        "slotNumber", "balance"})
public abstract class ProductBase extends JsonBeanBase {
    private static final long serialVersionUID = 6867586184362345420L;

    @SerializedName("status")
    private ProductStatus status;
    @SerializedName("ticket_id")
    private int ticketId;
    @SerializedName("load_sequence_number")
    private short loadSequenceNumber;
    // Kept as the String given; nothing here parses it or keeps it in step with
    // startDateEpochDays.
    @SerializedName("start_date")
    private String startDate;
    @SerializedName("start_date_epoch_days")
    private int startDateEpochDays;
    // A short, unlike the int expDateEpochDays, and independent of it: the setters never sync the
    // two.
    @SerializedName("expiration_date")
    private short expirationDate;
    @SerializedName("exp_date_epoch_days")
    private int expDateEpochDays;
    @SerializedName("designator")
    private short designator;
    // The key is slotNumber in camelCase, unlike the other keys, so JSON must use that exact
    // spelling.
    @SerializedName("slotNumber")
    private short slotNumber;
    @SerializedName("balance")
    private int balance;

    public ProductBase() {
    }

    @JsonProperty("status")
    public ProductStatus getStatus() {
        return status;
    }

    @JsonProperty("status")
    public void setStatus(ProductStatus status) {
        this.status = status;
    }

    @JsonProperty("ticket_id")
    public int getTicketId() {
        return ticketId;
    }

    @JsonProperty("ticket_id")
    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    @JsonProperty("load_sequence_number")
    public short getLoadSequenceNumber() {
        return loadSequenceNumber;
    }

    @JsonProperty("load_sequence_number")
    public void setLoadSequenceNumber(short loadSequenceNumber) {
        this.loadSequenceNumber = loadSequenceNumber;
    }

    @JsonProperty("start_date_epoch_days")
    public int getStartDateEpochDays() {
        return startDateEpochDays;
    }

    @JsonProperty("start_date_epoch_days")
    public void setStartDateEpochDays(int startDateEpochDays) {
        this.startDateEpochDays = startDateEpochDays;
    }

    @JsonProperty("start_date")
    public String getStartDate() {
        return startDate;
    }

    @JsonProperty("start_date")
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @JsonProperty("expiration_date")
    public short getExpirationDate() {
        return expirationDate;
    }

    @JsonProperty("expiration_date")
    public void setExpirationDate(short expirationDate) {
        this.expirationDate = expirationDate;
    }

    @JsonProperty("exp_date_epoch_days")
    public int getExpDateEpochDays() {
        return expDateEpochDays;
    }

    @JsonProperty("exp_date_epoch_days")
    public void setExpDateEpochDays(int expDateEpochDays) {
        this.expDateEpochDays = expDateEpochDays;
    }

    @JsonProperty("designator")
    public short getDesignator() {
        return designator;
    }

    @JsonProperty("designator")
    public void setDesignator(short designator) {
        this.designator = designator;
    }

    @JsonProperty("slotNumber")
    public short getSlotNumber() {
        return slotNumber;
    }

    @JsonProperty("slotNumber")
    public void setSlotNumber(short slotNumber) {
        this.slotNumber = slotNumber;
    }

    @JsonProperty("balance")
    public int getBalance() {
        return balance;
    }

    @JsonProperty("balance")
    public void setBalance(int balance) {
        this.balance = balance;
    }

    // Uses the same six fields as equals, so equal products hash alike; with all six zero or null
    // the result is 31^6 = 887,503,681.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + balance;
        result = prime * result + designator;
        result = prime * result + expirationDate;
        result = prime * result + slotNumber;
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = prime * result + ticketId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so a PeriodPassProduct never equals a StoredRideProduct
        // even with identical common fields; subclass fields are never compared.
        if (getClass() != obj.getClass())
            return false;
        ProductBase other = (ProductBase) obj;
        if (balance != other.balance)
            return false;
        if (designator != other.designator)
            return false;
        if (expirationDate != other.expirationDate)
            return false;
        if (slotNumber != other.slotNumber)
            return false;
        // Null-safe: two null start dates match, while a null date against a set date does not.
        if (startDate == null) {
            if (other.startDate != null)
                return false;
        } else if (!startDate.equals(other.startDate))
            return false;
        if (ticketId != other.ticketId)
            return false;
        return true;
    }

}
