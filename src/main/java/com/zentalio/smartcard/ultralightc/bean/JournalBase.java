/*
 * Shared base for the journal beans, holding the transaction type every entry carries, keyed
 * transaction_type by Gson on the field and by Jackson on the accessors.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public abstract class JournalBase extends JsonBeanBase {
    private static final long serialVersionUID = 8923896679759071230L;
    @SerializedName("transaction_type")
    private short transactionType;

    @JsonProperty("transaction_type")
    public short getTransactionType() {
        return transactionType;
    }

    @JsonProperty("transaction_type")
    public void setTransactionType(short transactionType) {
        this.transactionType = transactionType;
    }
}
