package com.zentalio.smartcard.ultralightc.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * New Format transit card data structure
 * 
 */
@JsonPropertyOrder({ "uid", "format_version", "tpb_code", "agency_id", "card_designator", "card_type", "card_exp", "card_exp_str", "start_date", "start_date_str", "is_card_badlisted",
		"is_card_registered", "is_card_negative", "is_auto_recharge", "security_code", "tpb_lock", "isTestCard", "maintenanceUse", "mfg_id", "printed_id_version", "printed_id", "product", "journal",
		"transfer" })
public class TransitCardUltralightC extends JsonBeanBase {

	// Bump this only on an incompatible change to the serialized form.
	private static final long serialVersionUID = -3587611716034871378L;

	@SerializedName("uid")
	private long uid;
	@SerializedName("format_version")
	private int format_version;
	// Gson writes this field, but it is not in the Jackson property order, so Jackson places it
	// after the listed keys.
	@SerializedName("ulc_indicator")
	private byte ulc_indicator;
	@SerializedName("tpb_code")
	private short tpb_code;
	@SerializedName("agency_id_unencrypted")
	private short agency_id_unencrypted;
	@SerializedName("agency_id_encrypted")
	private short agency_id_encrypted;
	@SerializedName("card_designator")
	private short card_designator;
	@SerializedName("card_type")
	private short card_type;
	// This is a signed short, so month counts above 32767 cannot be held. See getcard_exp_str for
	// how it is read.
	@SerializedName("card_exp")
	private short card_exp;
	// Days since 1970-01-01, or the sentinel 65535. The sentinel changes how card_exp is read.
	@SerializedName("start_date")
	private int start_date;
	@SerializedName("is_card_badlisted")
	private boolean is_card_badlisted;
	@SerializedName("is_card_registered")
	private boolean is_card_registered;
	@SerializedName("is_card_negative")
	private boolean is_card_negative;
	@SerializedName("is_auto_recharge")
	private boolean is_auto_recharge;
	@SerializedName("security_code")
	private short security_code;
	@SerializedName("tpb_lock")
	private boolean tpb_lock;
	// Gson calls this "isTestCard", while the Jackson accessors use "testCard". The two JSON forms
	// differ in this key.
	@SerializedName("isTestCard")
	private boolean isTestCard;
	@SerializedName("maintenanceUse")
	private short maintenanceUse;
	@SerializedName("mfg_id")
	private short mfg_id;
	@SerializedName("printed_id_version")
	private short printed_id_version;
	@SerializedName("printed_id")
	private String printed_id;
	@SerializedName("product")
	private ProductBase product;
	@SerializedName("journal")
	private JournalBase journal;
	@SerializedName("transfer")
	private Transfer transfer;

	/**
	 * gets the UID
	 * 
	 * @return uid
	 * 
	 */
	@JsonProperty("uid")
	public long getUid() {
		return uid;
	}

	/**
	 * sets the UID
	 * 
	 * @param uid
	 * 
	 */
	@JsonProperty("uid")
	public void setUid(long uid) {
		this.uid = uid;
	}

	/**
	 * gets the format version
	 * 
	 * @return format version
	 * 
	 */
	@JsonProperty("format_version")
	public int getformat_version() {
		return format_version;
	}

	/**
	 * sets the format version
	 * 
	 * @param format_version
	 * 
	 */
	@JsonProperty("format_version")
	public void setformat_version(int format_version) {
		this.format_version = format_version;
	}

	/**
	 * gets the TPB code
	 * 
	 * @return tpb_code
	 * 
	 */
	@JsonProperty("tpb_code")
	public short gettpb_code() {
		return tpb_code;
	}

	/**
	 * sets the TPB code
	 * 
	 * @param tpb_code
	 * 
	 */
	@JsonProperty("tpb_code")
	public void settpb_code(short tpb_code) {
		this.tpb_code = tpb_code;
	}

	/**
	 * gets the agency ID
	 * 
	 * @return agency_id_encrypted
	 * 
	 */
	@JsonProperty("agency_id_encrypted")
	public short getagency_id_encrypted() {
		return agency_id_encrypted;
	}

	/**
	 * sets the agency ID
	 * 
	 * @param agency_id_encrypted
	 * 
	 */
	@JsonProperty("agency_id_encrypted")
	public void setagency_id_encrypted(short agency_id) {
		this.agency_id_encrypted = agency_id;
	}
	
	/**
	 * gets the agency ID
	 * 
	 * @return agency_id_unencrypted
	 * 
	 */
	@JsonProperty("agency_id_unencrypted")
	public short getagency_id_unencrypted() {
		return agency_id_unencrypted;
	}

	/**
	 * sets the agency ID
	 * 
	 * @param agency_id_unencrypted
	 * 
	 */
	@JsonProperty("agency_id_unencrypted")
	public void setagency_id_unencrypted(short agency_id) {
		this.agency_id_unencrypted = agency_id;
	}

	/**
	 * gets the card designator
	 * 
	 * @return card_designator
	 * 
	 */
	@JsonProperty("card_designator")
	public short getcard_designator() {
		return card_designator;
	}

	/**
	 * sets the card designator
	 * 
	 * @param card_designator
	 * 
	 */
	@JsonProperty("card_designator")
	public void setcard_designator(short card_designator) {
		this.card_designator = card_designator;
	}

	/**
	 * gets the card type as short
	 * 
	 * @return card_type
	 * 
	 */
	@JsonProperty("card_type")
	public short getcard_type() {
		return card_type;
	}

	/**
	 * sets the card type
	 * 
	 * @param card_type
	 * 
	 */
	@JsonProperty("card_type")
	public void setcard_type(short card_type) {
		this.card_type = card_type;
	}

	/**
	 * gets the card expiration date as short
	 * 
	 * @return card_exp
	 * 
	 */
	@JsonProperty("card_exp")
	public short getcard_exp() {
		return card_exp;
	}

	/**
	 * sets the card expiration date
	 * 
	 * @param card_exp
	 * 
	 */
	@JsonProperty("card_exp")
	public void setcard_exp(short card_exp) {
		this.card_exp = card_exp;
	}

	/**
	 * gets the card expiration date as a string
	 * 
	 * @return card expiration date as a string
	 * 
	 */
	@JsonProperty("card_exp_str")
	public String getcard_exp_str() {
		// The 65535 sentinel start date makes card_exp a relative duration in months rather than a
		// date. For example, card_exp 12 prints "12 month(s)".
		if (65535 == this.getstart_date()) {
			return this.getcard_exp() + " month(s)";
		} else {
			DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM, yyyy");
			// Otherwise card_exp counts months from January 1970. For example, 600 prints "Jan,
			// 2020".
			LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
			LocalDateTime newDate = epoch.plusMonths(this.getcard_exp());
			return formatter.print(newDate);
		}
	}

	/**
	 * gets the start date
	 * 
	 * @return start_date
	 * 
	 */
	@JsonProperty("start_date")
	public int getstart_date() {
		return start_date;
	}

	/**
	 * sets the start date
	 * 
	 * @param start_date
	 * 
	 */
	@JsonProperty("start_date")
	public void setstart_date(int start_date) {
		this.start_date = start_date;
	}

	/**
	 * gets the start date as a string
	 * 
	 * @return start_date as a string
	 * 
	 */
	@JsonProperty("start_date_str")
	public String getstart_date_str() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y");
		LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
		// Whole days from a zone-less epoch. For example, 18262 prints "Wed, Jan 01, 2020".
		LocalDateTime newDate = epoch.plusDays(this.getstart_date());
		return formatter.print(newDate);
	}

	/**
	 * determines if the card is bad listed
	 * 
	 * @return if the card is bad listed
	 * 
	 */
	@JsonProperty("is_card_badlisted")
	public boolean is_card_badlisted() {
		return is_card_badlisted;
	}

	/**
	 * sets the card bad listed flag
	 * 
	 * @param is_card_badlisted
	 * 
	 */
	@JsonProperty("is_card_badlisted")
	public void setCardBadListed(boolean is_card_badlisted) {
		this.is_card_badlisted = is_card_badlisted;
	}

	/**
	 * determines if the card is registered
	 * 
	 * @return if the card is registered
	 * 
	 */
	@JsonProperty("is_card_registered")
	public boolean is_card_registered() {
		return is_card_registered;
	}

	/**
	 * sets the card registered flag
	 * 
	 * @param is_card_registered
	 * 
	 */
	@JsonProperty("is_card_registered")
	public void setCardRegistered(boolean is_card_registered) {
		this.is_card_registered = is_card_registered;
	}

	/**
	 * determines if the card is negative
	 * 
	 * @return if the card is negative
	 * 
	 */
	@JsonProperty("is_card_negative")
	public boolean is_card_negative() {
		return is_card_negative;
	}

	/**
	 * sets the card negative flag
	 * 
	 * @param is_card_negative
	 * 
	 */
	@JsonProperty("is_card_negative")
	public void setCardNegative(boolean is_card_negative) {
		this.is_card_negative = is_card_negative;
	}

	/**
	 * determines if the card is registered for auto recharge
	 * 
	 * @return if the card is registered for auto recharge
	 * 
	 */
	@JsonProperty("is_auto_recharge")
	public boolean is_auto_recharge() {
		return is_auto_recharge;
	}

	/**
	 * sets the card auto recharge
	 * 
	 * @param is_auto_recharge
	 * 
	 */
	@JsonProperty("is_auto_recharge")
	public void setAutoRecharge(boolean is_auto_recharge) {
		this.is_auto_recharge = is_auto_recharge;
	}

	/**
	 * gets the security code
	 * 
	 * @return security code
	 * 
	 */
	@JsonProperty("security_code")
	public short getsecurity_code() {
		return security_code;
	}

	/**
	 * sets the security code
	 * 
	 * @param security code
	 * 
	 */
	@JsonProperty("security_code")
	public void setsecurity_code(short security_code) {
		this.security_code = security_code;
	}

	/**
	 * determines if the tpb is locked
	 * 
	 * @return if the tpb is locked
	 * 
	 */
	@JsonProperty("tpb_lock")
	public boolean istpb_lock() {
		return tpb_lock;
	}

	/**
	 * sets the tpb lock flag
	 * 
	 * @param tpb_lock flag
	 * 
	 */
	@JsonProperty("tpb_lock")
	public void settpb_lock(boolean tpb_lock) {
		this.tpb_lock = tpb_lock;
	}

	/**
	 * determines if the card is a test card
	 * 
	 * @return if the card is a test card
	 * 
	 */
	@JsonProperty("testCard")
	public boolean isTestCard() {
		return isTestCard;
	}

	/**
	 * sets the test card flag
	 * 
	 * @param test card flag
	 * 
	 */
	@JsonProperty("testCard")
	public void setTestCard(boolean testCard) {
		isTestCard = testCard;
	}

	/**
	 * gets the maintenance use byte
	 * 
	 * @return the maintenance use byte
	 * 
	 */
	@JsonProperty("maintenanceUse")
	public short getMaintenanceUse() {
		return maintenanceUse;
	}

	/**
	 * sets the maintenance use byte
	 * 
	 * @param the maintenance use byte
	 * 
	 */
	@JsonProperty("maintenanceUse")
	public void setMaintenanceUse(short maintenanceUse) {
		this.maintenanceUse = maintenanceUse;
	}

	/**
	 * returns the card manufacturer ID
	 * 
	 * @return Manufacturer Card ID
	 * 
	 */
	@JsonProperty("mfg_id")
	public short getmfg_id() {
		return mfg_id;
	}

	/**
	 * sets the card manufacturer ID
	 * 
	 * @param mfg_id
	 * 
	 */
	@JsonProperty("mfg_id")
	public void setmfg_id(short mfg_id) {
		this.mfg_id = mfg_id;
	}

	/**
	 * gets the printed ID version
	 * 
	 * @return printed ID version
	 * 
	 */
	@JsonProperty("printed_id_version")
	public short getprinted_id_version() {
		return printed_id_version;
	}

	/**
	 * sets the printed ID version
	 * 
	 * @param printed_id_version
	 * 
	 */
	@JsonProperty("printed_id_version")
	public void setprinted_id_version(short printed_id_version) {
		this.printed_id_version = printed_id_version;
	}

	/**
	 * gets the printed ID
	 * 
	 * @return the printed ID as a String
	 * 
	 */
	@JsonProperty("printed_id")
	public String getprinted_id() {
		return printed_id;
	}

	/**
	 * sets the printed ID
	 * 
	 * @param printed_id
	 * 
	 */
	@JsonProperty("printed_id")
	public void setprinted_id(String printed_id) {
		this.printed_id = printed_id;
	}

	/**
	 * gets the product information
	 * 
	 * @return product information
	 * 
	 */
	@JsonProperty("product")
	public ProductBase getProduct() {
		return product;
	}

	/**
	 * sets the product information
	 * 
	 * @param product
	 * 
	 */
	@JsonProperty("product")
	public void setProduct(ProductBase productBase) {
		this.product = productBase;
	}

	/**
	 * get the journal information
	 * 
	 * @return journal information
	 * 
	 */
	@JsonProperty("journal")
	public JournalBase getJournal() {
		return journal;
	}

	/**
	 * sets the journal information
	 * 
	 * @param journal
	 * 
	 */
	@JsonProperty("journal")
	public void setJournal(JournalBase journalBase) {
		this.journal = journalBase;
	}

	/**
	 * get the transfer
	 * 
	 * @return transfer information
	 * 
	 */
	@JsonProperty("transfer")
	public Transfer getTransfer() {
		return transfer;
	}

	/**
	 * sets the transfer data
	 * 
	 * @param transfer
	 * 
	 */
	@JsonProperty("transfer")
	public void setTransfer(Transfer transferStructure) {
		this.transfer = transferStructure;
	}

	/**
	 * get the ulc indicator
	 * 
	 * @return ulc indicator
	 * 
	 */
	@JsonProperty("ulc_indicator")
	public byte getUlc_indicator() {
		return ulc_indicator;
	}

	/**
	 * sets the ulc indicator
	 * 
	 * @param ulc_indicator
	 * 
	 */
	@JsonProperty("ulc_indicator")
	public void setUlc_indicator(byte ulc_indicator) {
		this.ulc_indicator = ulc_indicator;
	}
	
}
