/*
 * Holds one autoload journal record as a bean: the common journal fields inherited from
 * JournalBase plus the outcome of an autoload. Jackson maps each property to a snake_case key
 * through the annotated accessors, so the JSON keys come from the annotations and not from the
 * Java names.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AutoLoadJournal extends JournalBase {

    private static final long serialVersionUID = 184787198680192047L;
    /**
     * Exposed through getRangeFlag rather than isRangeFlag; both accessors carry the range_flag
     * key, so reading and writing use the same name.
     */
    private boolean rangeFlag;
    private int pendingPeriods;
    private int fulfillReturnCode;
    private int loadSequenceNumber;
    /**
     * Stored under pkg_id, a key separate from the inherited pkg_prod_id.
     */
    private long pkgID;
    /**
     * before_autoload and after_autoload are stored as given; nothing here relates one to the
     * other.
     */
    private long beforeAutoload;
    private long afterAutoload;

    @JsonProperty("range_flag")
    public boolean getRangeFlag() {
        return rangeFlag;
    }

    @JsonProperty("range_flag")
    public void setRangeFlag(boolean rangeFlag) {
        this.rangeFlag = rangeFlag;
    }

    @JsonProperty("pending_periods")
    public int getPendingPeriods() {
        return pendingPeriods;
    }

    @JsonProperty("pending_periods")
    public void setPendingPeriods(int pendingPeriods) {
        this.pendingPeriods = pendingPeriods;
    }

    @JsonProperty("fulfill_return_code")
    public int getFulfillReturnCode() {
        return fulfillReturnCode;
    }

    @JsonProperty("fulfill_return_code")
    public void setFulfillReturnCode(int fulfillReturnCode) {
        this.fulfillReturnCode = fulfillReturnCode;
    }

    @JsonProperty("load_sequence_number")
    public int getLoadSequenceNumber() {
        return loadSequenceNumber;
    }

    @JsonProperty("load_sequence_number")
    public void setLoadSequenceNumber(int loadSequenceNumber) {
        this.loadSequenceNumber = loadSequenceNumber;
    }

    @JsonProperty("pkg_id")
    public long getPkgID() {
        return pkgID;
    }

    @JsonProperty("pkg_id")
    public void setPkgID(long pkgID) {
        this.pkgID = pkgID;
    }

    @JsonProperty("before_autoload")
    public long getBeforeAutoload() {
        return beforeAutoload;
    }

    @JsonProperty("before_autoload")
    public void setBeforeAutoload(long beforeAutoload) {
        this.beforeAutoload = beforeAutoload;
    }

    @JsonProperty("after_autoload")
    public long getAfterAutoload() {
        return afterAutoload;
    }

    @JsonProperty("after_autoload")
    public void setAfterAutoload(long afterAutoload) {
        this.afterAutoload = afterAutoload;
    }

}
