/*
 * Defines the fields shared by every journal record: product identifiers, transaction type, the
 * equipment that wrote it, and the time both as a number and as a string. Subclasses add their own
 * fields, and the toString from JsonBeanBase renders the whole record as JSON. Each field has
 * matching Gson and Jackson key names.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

/**
 * Jackson writes these eight keys first, in this order; journal_version is not listed, so it and
 * any subclass properties follow them.
 */
@JsonPropertyOrder({"pkg_prod_id", "product_id", "transaction_type", "mfg_id", "equipment_type", "equipment_id", "timestamp", "timestamp_str"})
public abstract class JournalBase extends JsonBeanBase {

    // Version for Java serialization, which JsonBeanBase enables by implementing Serializable.
    private static final long serialVersionUID = 8923896679759071230L;

    // pkg_prod_id and product_id are separate ints, and nothing here ties one to the other.
    @SerializedName(value = "pkg_prod_id")
    private int pkgProdID;
    @SerializedName(value = "product_id")
    private int productID;
    @SerializedName(value = "transaction_type")
    private int transactionType;
    @SerializedName(value = "mfg_id")
    private int mfgID;
    @SerializedName(value = "equipment_type")
    private int equipmentType;
    // A primitive long, whereas EncoderConfig holds its equipment_id as a nullable Long that stays
    // null when absent.
    @SerializedName(value = "equipment_id")
    private long equipmentID;
    // timestamp and timestampStr are set independently; nothing here derives one from the other,
    // so a caller must set both to keep them consistent.
    @SerializedName(value = "timestamp")
    private long timestamp;
    @SerializedName(value = "timestamp_str")
    private String timestampStr;
    @SerializedName(value = "journal_version")
    private int journalVersion;

    @JsonProperty("pkg_prod_id")
    public int getPkgProdID() {
        return pkgProdID;
    }

    @JsonProperty("pkg_prod_id")
    public void setPkgProdID(int pkgProdID) {
        this.pkgProdID = pkgProdID;
    }

    @JsonProperty("product_id")
    public int getProductID() {
        return productID;
    }

    @JsonProperty("product_id")
    public void setProductID(int productID) {
        this.productID = productID;
    }

    @JsonProperty("transaction_type")
    public int getTransactionType() {
        return transactionType;
    }

    @JsonProperty("transaction_type")
    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    @JsonProperty("mfg_id")
    public int getMfgID() {
        return mfgID;
    }

    @JsonProperty("mfg_id")
    public void setMfgID(int mfgID) {
        this.mfgID = mfgID;
    }

    @JsonProperty("equipment_type")
    public int getEquipmentType() {
        return equipmentType;
    }

    @JsonProperty("equipment_type")
    public void setEquipmentType(int equipmentType) {
        this.equipmentType = equipmentType;
    }

    @JsonProperty("equipment_id")
    public long getEquipmentID() {
        return equipmentID;
    }

    @JsonProperty("equipment_id")
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @JsonProperty("timestamp")
    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("timestamp")
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("timestamp_str")
    public String getTimestampStr() {
        return timestampStr;
    }

    @JsonProperty("timestamp_str")
    public void setTimestampStr(String timestampStr) {
        this.timestampStr = timestampStr;
    }

    @JsonProperty("journal_version")
    public int getJournalVersion() {
        return journalVersion;
    }

    @JsonProperty("journal_version")
    public void setJournalVersion(int journalVersion) {
        this.journalVersion = journalVersion;
    }

}
