/*
 * Holds encoder settings that Jackson binds from JSON through the snake_case name on each
 * accessor. Four settings start with defaults that stand when their key is absent, and the rest
 * stay null. toString from JsonBeanBase writes the bean back out under the same names.
 */
package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lets the bean read JSON carrying keys it has no accessor for, instead of Jackson throwing on the
 * first unknown key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EncoderConfigUltralightC extends JsonBeanBase {
    private static final long serialVersionUID = 3758597198372433265L;

    /**
     * Null until end_of_transit_day_ultralightc is read; the value is stored as given, with no
     * range check.
     */
    private Integer endOfTransitDayULC;

    /**
     * No defaults: each stays null when its key is missing, so a caller unboxing one into an int
     * gets a NullPointerException.
     */
    private Integer agencyID, prioritiesAndConfigurationType, printedIDFileVersion, cardPropertiesFileVersion,
            productListFileVersion, productFileVersion, journalFileVersion;

    /**
     * Defaults to 0 when transfer_file_version is absent; an explicit JSON null replaces the
     * default with null, since Jackson still calls the setter.
     */
    private Integer transferFileVersion = 0;

    /**
     * Long rather than Integer, so equipment_id may exceed 2,147,483,647.
     */
    private Long equipmentID;

    /**
     * The defaults 20000 and 0 apply only when the keys are missing from the JSON; an explicit
     * null overrides them.
     */
    private Integer maxStoredValue = 20000, agencyTimeZoneOffset = 0;
    /**
     * Primitive short, so it is never null and holds at most 32767; it defaults to 3.
     */
    private short maxPendingPasses = 3;

    @JsonProperty("agency_id")
    public Integer getAgencyID() {
        return agencyID;
    }

    @JsonProperty("agency_id")
    public void setAgencyID(Integer agencyID) {
        this.agencyID = agencyID;
    }

    @JsonProperty("priorities_and_configuration_type")
    public Integer getPrioritiesAndConfigurationType() {
        return prioritiesAndConfigurationType;
    }

    @JsonProperty("priorities_and_configuration_type")
    public void setPrioritiesAndConfigurationType(Integer prioritiesAndConfigurationType) {
        this.prioritiesAndConfigurationType = prioritiesAndConfigurationType;
    }

    @JsonProperty("end_of_transit_day_ultralightc")
    public Integer getEndOfTransitDayULC() {
        return endOfTransitDayULC;
    }

    @JsonProperty("end_of_transit_day_ultralightc")
    public void setEndOfTransitDayULC(Integer endOfTransitDay) {
        this.endOfTransitDayULC = endOfTransitDay;
    }

    @JsonProperty("printed_id_file_version")
    public Integer getPrintedIDFileVersion() {
        return printedIDFileVersion;
    }

    @JsonProperty("printed_id_file_version")
    public void setPrintedIDFileVersion(Integer printedIDFileVersion) {
        this.printedIDFileVersion = printedIDFileVersion;
    }

    @JsonProperty("card_properties_file_version")
    public Integer getCardPropertiesFileVersion() {
        return cardPropertiesFileVersion;
    }

    @JsonProperty("card_properties_file_version")
    public void setCardPropertiesFileVersion(Integer cardPropertiesFileVersion) {
        this.cardPropertiesFileVersion = cardPropertiesFileVersion;
    }

    @JsonProperty("product_list_file_version")
    public Integer getProductListFileVersion() {
        return productListFileVersion;
    }

    @JsonProperty("product_list_file_version")
    public void setProductListFileVersion(Integer productListFileVersion) {
        this.productListFileVersion = productListFileVersion;
    }

    @JsonProperty("product_file_version")
    public Integer getProductFileVersion() {
        return productFileVersion;
    }

    @JsonProperty("product_file_version")
    public void setProductFileVersion(Integer productFileVersion) {
        this.productFileVersion = productFileVersion;
    }

    @JsonProperty("journal_file_version")
    public Integer getJournalFileVersion() {
        return journalFileVersion;
    }

    @JsonProperty("journal_file_version")
    public void setJournalFileVersion(Integer journalFileVersion) {
        this.journalFileVersion = journalFileVersion;
    }

    @JsonProperty("equipment_id")
    public Long getEquipmentID() {
        return equipmentID;
    }

    @JsonProperty("equipment_id")
    public void setEquipmentID(Long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @JsonProperty("transfer_file_version")
    public Integer getTransferFileVersion() {
        return transferFileVersion;
    }

    @JsonProperty("transfer_file_version")
    public void setTransferFileVersion(Integer transferFileVersion) {
        this.transferFileVersion = transferFileVersion;
    }

    @JsonProperty("max_stored_value")
    public Integer getMaxStoredValue() {
        return maxStoredValue;
    }

    @JsonProperty("max_stored_value")
    public void setMaxStoredValue(Integer max) {
        this.maxStoredValue = max;
    }

    @JsonProperty("max_pending_passes")
    public short getMaxPendingPasses() {
        return maxPendingPasses;
    }

    /**
     * Stores any short, including zero or negatives, without a check.
     */
    @JsonProperty("max_pending_passes")
    public void setMaxPendingPasses(short passes) {
        this.maxPendingPasses = passes;
    }

    @JsonProperty("agency_timezone_offset")
    public Integer getAgencyTimeZoneOffset() {
        return agencyTimeZoneOffset;
    }

    @JsonProperty("agency_timezone_offset")
    public void setAgencyTimeZoneOffset(Integer agencyTimeZoneOffset) {
        this.agencyTimeZoneOffset = agencyTimeZoneOffset;
    }
}
