/*
 * Holds encoder settings read from JSON: agency and equipment identity, file-layout version
 * numbers, and limits on products, transfers, passes and stored value. Jackson binds each key
 * through the annotated setters and skips unknown keys rather than rejecting them. Fields left out
 * of the JSON keep the initializer values below, so a partial document still yields a full
 * configuration, apart from the fields with no initializer.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * ignoreUnknown makes Jackson drop keys with no matching setter instead of throwing
 * UnrecognizedPropertyException.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EncoderConfig extends JsonBeanBase {

    private static final long serialVersionUID = -4698646678879254081L;

    /**
     * agencyID, endOfTransitDayDESFire, prioritiesAndConfigurationType and equipmentID have no
     * initializer, so they stay null when their key is missing; unboxing them then throws
     * NullPointerException.
     */
    private Integer agencyID;
    private Integer endOfTransitDayDESFire;
    private Integer prioritiesAndConfigurationType;
    /**
     * File version numbers default to 0 when absent; an explicit JSON null replaces that 0 with
     * null because these are boxed Integer fields.
     */
    private Integer printedIDFileVersion = 0;
    private Integer cardPropertiesFileVersion = 0;
    private Integer transferFileVersion = 0;
    private Integer productListFileVersion = 0;
    private Integer productFileVersion = 0;
    private Integer journalFileVersion = 0;
    private Long equipmentID;
    /**
     * Primitive fields cannot hold null; with Jackson's default settings a JSON null on them
     * becomes false or 0, overriding the initializer.
     */
    private boolean firstProductMustBeStoredValue = true;
    /**
     * Count limits are shorts: a config with none of these keys gets four products, one transfer,
     * no bonus passes, no pay-as-you-go passes and three pending passes.
     */
    private short numberOfProducts = 4;
    private short numberOfTransfers = 1;
    private short numberOfBonusPasses = 0;
    private short numberOfPayAsYouGoPasses = 0;
    /**
     * Boxed, unlike the neighbouring short limits, so it alone among the limits can end up null
     * after deserialization.
     */
    private Integer maxStoredValue = 20000;
    private short maxPendingPasses = 3;
    private Integer agencyTimeZoneOffset = 0;
    /**
     * Bound to the camelCase key accountFlag, while every other property here uses a snake_case
     * key.
     */
    private boolean accountFlag = false;

    @JsonProperty("accountFlag")
    public boolean getAccountFlag() {
        return accountFlag;
    }

    @JsonProperty("accountFlag")
    public void setAccountFlag(boolean accountFlag) {
        this.accountFlag = accountFlag;
    }

    @JsonProperty("agency_id")
    public Integer getAgencyID() {
        return agencyID;
    }

    @JsonProperty("agency_id")
    public void setAgencyID(Integer agencyID) {
        this.agencyID = agencyID;
    }

    /**
     * priorities_and_configuration_type is read and written as-is; this class gives its values no
     * meaning.
     */
    @JsonProperty("priorities_and_configuration_type")
    public Integer getPrioritiesAndConfigurationType() {
        return this.prioritiesAndConfigurationType;
    }

    @JsonProperty("priorities_and_configuration_type")
    public void setPrioritiesAndConfigurationType(Integer i) {
        this.prioritiesAndConfigurationType = i;
    }

    @JsonProperty("end_of_transit_day_desfire")
    public Integer getEndOfTransitDayDESFire() {
        return endOfTransitDayDESFire;
    }

    @JsonProperty("end_of_transit_day_desfire")
    public void setEndOfTransitDayDESFire(Integer endOfTransitDay) {
        this.endOfTransitDayDESFire = endOfTransitDay;
    }

    @JsonProperty("printed_id_file_version")
    public Integer getPrintedIDFileVersion() {
        return this.printedIDFileVersion;
    }

    @JsonProperty("printed_id_file_version")
    public void setPrintedIDFileVersion(Integer i) {
        this.printedIDFileVersion = i;
    }

    @JsonProperty("card_properties_file_version")
    public Integer getCardPropertiesFileVersion() {
        return this.cardPropertiesFileVersion;
    }

    @JsonProperty("card_properties_file_version")
    public void setCardPropertiesFileVersion(Integer i) {
        this.cardPropertiesFileVersion = i;
    }

    @JsonProperty("transfer_file_version")
    public Integer getTransferFileVersion() {
        return this.transferFileVersion;
    }

    @JsonProperty("transfer_file_version")
    public void setTransferFileVersion(Integer i) {
        this.transferFileVersion = i;
    }

    @JsonProperty("product_list_file_version")
    public Integer getProductListFileVersion() {
        return productListFileVersion;
    }

    @JsonProperty("product_list_file_version")
    public void setProductListFileVersion(Integer i) {
        this.productListFileVersion = i;
    }

    @JsonProperty("product_file_version")
    public Integer getProductFileVersion() {
        return productFileVersion;
    }

    @JsonProperty("product_file_version")
    public void setProductFileVersion(Integer i) {
        this.productFileVersion = i;
    }

    @JsonProperty("journal_file_version")
    public Integer getJournalFileVersion() {
        return journalFileVersion;
    }

    @JsonProperty("journal_file_version")
    public void setJournalFileVersion(Integer i) {
        this.journalFileVersion = i;
    }

    @JsonProperty("equipment_id")
    public Long getEquipmentID() {
        return equipmentID;
    }

    /**
     * Takes a boxed Long, so an explicit null clears an equipment ID set earlier.
     */
    @JsonProperty("equipment_id")
    public void setEquipmentID(Long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @JsonProperty("first_product_must_be_stored_value")
    public boolean getFirstProductMustBeStoredValue() {
        return firstProductMustBeStoredValue;
    }


    @JsonProperty("first_product_must_be_stored_value")
    public void setFirstProductMustBeStoredValue(boolean flag) {
        this.firstProductMustBeStoredValue = flag;
    }

    @JsonProperty("number_of_products")
    public short getNumberOfProducts() {
        return numberOfProducts;
    }

    @JsonProperty("number_of_products")
    public void setNumberOfProducts(short i) {
        this.numberOfProducts = i;
    }

    @JsonProperty("number_of_transfers")
    public short getNumberOfTransfers() {
        return numberOfTransfers;
    }

    @JsonProperty("number_of_transfers")
    public void setNumberOfTransfers(short i) {
        this.numberOfTransfers = i;
    }


    @JsonProperty("number_of_bonus_passes")
    public short getNumberOfBonusPasses() {
        return numberOfBonusPasses;
    }

    @JsonProperty("number_of_bonus_passes")
    public void setNumberOfBonusPasses(short s) {
        this.numberOfBonusPasses = s;
    }

    @JsonProperty("number_of_pay_as_you_go_passes")
    public short getNumberOfPayAsYouGoPasses() {
        return numberOfPayAsYouGoPasses;
    }

    @JsonProperty("number_of_pay_as_you_go_passes")
    public void setNumberOfPayAsYouGoPasses(short s) {
        this.numberOfPayAsYouGoPasses = s;
    }

    @JsonProperty("max_stored_value")
    public Integer getMaxStoredValue() {
        return maxStoredValue;
    }

    /**
     * Stored as given, null included; the 20000 default applies only when the key is absent.
     */
    @JsonProperty("max_stored_value")
    public void setMaxStoredValue(Integer max) {
        this.maxStoredValue = max;
    }


    @JsonProperty("max_pending_passes")
    public short getMaxPendingPasses() {
        return this.maxPendingPasses;
    }

    @JsonProperty("max_pending_passes")
    public void setMaxPendingPasses(short max) {
        this.maxPendingPasses = max;
    }

    /**
     * The key agency_timezone_offset has no underscore between time and zone, unlike the field
     * name, so a JSON key spelled agency_time_zone_offset is not bound and, being unknown, is
     * ignored.
     */
    @JsonProperty("agency_timezone_offset")
    public Integer getAgencyTimeZoneOffset() {
        return agencyTimeZoneOffset;
    }

    @JsonProperty("agency_timezone_offset")
    public void setAgencyTimeZoneOffset(Integer agencyTimeZoneOffset) {
        this.agencyTimeZoneOffset = agencyTimeZoneOffset;
    }


}
