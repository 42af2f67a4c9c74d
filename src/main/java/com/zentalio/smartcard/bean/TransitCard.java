/*
 * Models a transit card as a JSON bean: identity, expiry dates, list and lock flags, equipment and
 * file-version data, account settings, product and journal lists, and three Transfer records.
 * Fields carry the Gson key names, while the paired accessors carry the Jackson names.
 * @JsonPropertyOrder fixes the order in which Jackson writes the keys. Two getters exist only for
 * output and turn the day-count expiry dates into text. Setters store the very object or list they
 * receive, so the card and its caller share it.
 */
package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Jackson writes these keys first, in this order. Keys left out, such as num_transfers or
 * transfer, follow after them. Names here must match the accessor annotations exactly, including
 * the camelCase version and sequence keys.
 */
@JsonPropertyOrder({
	"uid",
	"printed_id",
	"user_profile",
	"card_expiration_date",
	"user_profile_expiration_date",
	"card_expiration_date_str",
	"user_profile_expiration_date_str",
	"is_card_bad_listed",
	"is_card_registered",
	"preferred_language",
	"accessibility_flags",
	"products",
	"journals",
	"is_tpb_locked",
	"tpb_code",
	"manufacturer_id",
	"equipment_type",
	"equipment_id",
	"is_card_badlisted",
	"num_products",
	"cardPropertiesFileVersion",
	"printedIDFileVersion",
	"productListFileVersion",
	"prioritiesAndConfigurationType",
	"individualLoadSeqNo",
	"rangeLoadSeqNo",
	"agency",
	"security_code",
	"account_flag",
	"account_load_sequence",
	"group",
	"designator",
	"account_fulfillment"
	
})
public class TransitCard extends JsonBeanBase {

	private static final long serialVersionUID = 2180525700544563369L;

	// Gson names sit on the fields and Jackson names on the accessors, so renaming a key means
	// changing the field annotation and both accessor annotations together.
	@SerializedName("uid")
	private long uid; 


	@SerializedName("printed_id")
	private String printedId;

	@SerializedName("user_profile")
	private int userProfile;


	@SerializedName("card_expiration_date")
	private int cardExpirationDate; // days since 1/1/1970

	@SerializedName("user_profile_expiration_date")
	private int userProfileExpirationDate; // days since 1/1/1970

	// Two setters write this flag: setIsCardBadListed under is_card_bad_listed and
	// setCardBadListed under is_card_badlisted.
	@SerializedName("is_card_bad_listed")
	private boolean isCardBadListed; // TRUE = Bad Listed, FALSE = Good Listed

	@SerializedName("is_card_registered")
	private boolean isCardRegistered; // TRUE = Registered, FALSE = Not Registered.

	@SerializedName("preferred_language")
	private int preferredLanguage;

	@SerializedName("accessibility_flags")
	private int accessibilityFlags;
	
	@SerializedName("is_tpb_locked")
	private boolean isTpbLocked; // TRUE = Locked, FALSE = Unlocked

	@SerializedName("tpb_code")
	private int tpbCode;
	
	@SerializedName("manufacturer_id")
	private int manufacturerId; 
	
	@SerializedName("equipment_type")
	private int equipmentType;
	
	@SerializedName("equipment_id")
	private long equipmentId;
		
	// These four counts are set on their own. Nothing in this class keeps them in step with the
	// products list or the three Transfer fields.
	@SerializedName("num_products")
	private int numProducts;

	@SerializedName("num_transfers")
	private int numTransfers;
	
	@SerializedName("num_bonus_passes")
	private int numBonusPasses;
	
	@SerializedName("num_pay_as_you_go_passes")
	private int numPayAsYouGoPasses;
	
	// These keys use camelCase, unlike the snake_case keys elsewhere. The field and accessor
	// annotations must keep the same spelling so both libraries use one key.
	@SerializedName("cardPropertiesFileVersion")
	private short cardPropertiesFileVersion;
	
	@SerializedName("printedIDFileVersion")
	private short printedIDFileVersion;
	
	@SerializedName("productListFileVersion")
	private short productListFileVersion;
	
	@SerializedName("prioritiesAndConfigurationType")
	private short prioritiesAndConfigurationType;
	
	@SerializedName("individualLoadSeqNo")
	private short individualLoadSeqNo;
	
	// Held as a long, while individualLoadSeqNo is a short; both pass through the bean unchanged.
	@SerializedName("rangeLoadSeqNo")
	private long rangeLoadSeqNo;
	
	@SerializedName("agency")
	private int agency;
	
	// The field name uses snake case, but its accessors are getSecurityCode and setSecurityCode.
	// Both libraries use the key security_code.
	@SerializedName("security_code")
	private int security_code;
	
	// One Transfer type holds the transfer, the bonus pass and the pay-as-you-go pass. Each stays
	// null when its key is absent from the input.
	@SerializedName("transfer")
	private Transfer transfer;
	
	@SerializedName("bonus_pass")
	private Transfer bonusPass;
	
	@SerializedName("pay_as_you_go_pass")
	private Transfer payAsYouGoPass;
	
	// Declared with base element types, so entries such as a TransferJournal are held as
	// JournalBase, and callers must check the type to reach subclass data.
	@SerializedName("products")
	private List<ProductBase> products;
	
	@SerializedName("journals")
	private List<JournalBase> journals;
	
	// The Java names differ from the keys: account_flag maps to isAccountEnabled, and
	// account_fulfillment maps to isAccountFulfilled.
	@SerializedName("account_flag")
	private boolean isAccountEnabled;
	
	@SerializedName("account_fulfillment")
	private boolean isAccountFulfilled;
	
	@SerializedName("account_load_sequence")
	private short accountLoadSequence;
	
	@SerializedName("group")
	private short group;
	
	@SerializedName("designator")
	private short designator;
	
	@JsonProperty("uid")
	public long getUid() {
		return uid;
	}
	@JsonProperty("uid")
	public void setUid(long uid) {
		this.uid = uid;
	}
	@JsonProperty("printed_id")
	public String getPrintedId() {
		return printedId;
	}
	@JsonProperty("printed_id")
	public void setPrintedId(String printedId) {
		this.printedId = printedId;
	}
	
	@JsonProperty("user_profile")
	public int getUserProfile() {
		return userProfile;
	}
	@JsonProperty("user_profile")
	public void setUserProfile(int userProfile) {
		this.userProfile = userProfile;
	}
	
	@JsonProperty("card_expiration_date")
	public int getCardExpirationDate() {
		return cardExpirationDate;
	}
	@JsonProperty("card_expiration_date")
	public void setCardExpirationDate(int cardExpirationDate) {
		this.cardExpirationDate = cardExpirationDate;
	}
	@JsonProperty("user_profile_expiration_date")
	public int getUserProfileExpirationDate() {
		return userProfileExpirationDate;
	}
	@JsonProperty("user_profile_expiration_date")
	public void setUserProfileExpirationDate(int userProfileExpirationDate) {
		this.userProfileExpirationDate = userProfileExpirationDate;
	}
	// Named getIs rather than is, so the annotation is what keeps the key is_card_bad_listed for
	// Jackson.
	@JsonProperty("is_card_bad_listed")
	public boolean getIsCardBadListed() {
		return isCardBadListed;
	}
	@JsonProperty("is_card_bad_listed")
	public void setIsCardBadListed(boolean isCardBadListed) {
		this.isCardBadListed = isCardBadListed;
	}
	@JsonProperty("is_card_registered")
	public boolean getIsCardRegistered() {
		return isCardRegistered;
	}
	@JsonProperty("is_card_registered")
	public void setIsCardRegistered(boolean isCardRegistered) {
		this.isCardRegistered = isCardRegistered;
	}
	@JsonProperty("preferred_language")
	public int getPreferredLanguage() {
		return preferredLanguage;
	}
	@JsonProperty("preferred_language")
	public void setPreferredLanguage(int preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}
	
	@JsonProperty("accessibility_flags")
	public int getAccessibilityFlags() {
		return accessibilityFlags;
	}
	@JsonProperty("accessibility_flags")
	public void setAccessibilityFlags(int accessibilityFlags) {
		this.accessibilityFlags = accessibilityFlags;
	}
	
	// Returns the stored list itself, so changes made by the caller alter this card's products.
	@JsonProperty("products")
	public List<ProductBase> getProducts() {
		return products;
	}
	@JsonProperty("products")
	public void setProducts(List<ProductBase> products) {
		this.products = products;
	}
	@JsonProperty("journals")
	public List<JournalBase> getJournals() {
		return journals;
	}
	@JsonProperty("journals")
	public void setJournals(List<JournalBase> journals) {
		this.journals = journals;
	}
	// Uses the is prefix, and the annotation supplies the key either way.
	@JsonProperty("is_tpb_locked")
	public boolean isTpbLocked() {
		return isTpbLocked;
	}
	@JsonProperty("is_tpb_locked")
	public void setTpbLocked(boolean isTpbLocked) {
		this.isTpbLocked = isTpbLocked;
	}
	@JsonProperty("tpb_code")
	public int getTpbCode() {
		return tpbCode;
	}
	@JsonProperty("tpb_code")
	public void setTpbCode(int tpbCode) {
		this.tpbCode = tpbCode;
	}
	@JsonProperty("manufacturer_id")
	public int getManufacturerId() {
		return manufacturerId;
	}
	@JsonProperty("manufacturer_id")
	public void setManufacturerId(int manufacturerId) {
		this.manufacturerId = manufacturerId;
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
	public long getEquipmentId() {
		return equipmentId;
	}
	@JsonProperty("equipment_id")
	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}
	
	// A second Jackson key, is_card_badlisted, also writes isCardBadListed; if the input holds
	// both keys, the one read later wins. This setter has no matching getter, so Jackson output
	// shows the flag only as is_card_bad_listed. Gson maps the field only to is_card_bad_listed
	// and does not read this key.
	@JsonProperty("is_card_badlisted")
	public void setCardBadListed(boolean isCardBadListed) {
		this.isCardBadListed = isCardBadListed;
	}
	// Writes the same field as setIsCardRegistered; JSON reaches it through "is_card_registered"
	// only, so the bad-listed key above sets the bad-listed state alone.
	@JsonIgnore
	public void setCardRegistered(boolean isCardRegistered) {
		this.isCardRegistered = isCardRegistered;
	}
	@JsonProperty("num_products")
	public int getNumProducts() {
		return numProducts;
	}
	@JsonProperty("num_products")
	public void setNumProducts(int numProducts) {
		this.numProducts = numProducts;
	}
	
	@JsonProperty("num_transfers")
	public int getNumTransfers() {
		return numTransfers;
	}
	@JsonProperty("num_transfers")
	public void setNumTransfers(int numTransfers) {
		this.numTransfers = numTransfers;
	}
	@JsonProperty("num_bonus_passes")
	public int getNumBonusPasses() {
		return numBonusPasses;
	}
	@JsonProperty("num_bonus_passes")
	public void setNumBonusPasses(int numBonusPasses) {
		this.numBonusPasses = numBonusPasses;
	}
	@JsonProperty("num_pay_as_you_go_passes")
	public int getNumPayAsYouGoPasses() {
		return numPayAsYouGoPasses;
	}
	@JsonProperty("num_pay_as_you_go_passes")
	public void setNumPayAsYouGoPasses(int numPayAsYouGoPasses) {
		this.numPayAsYouGoPasses = numPayAsYouGoPasses;
	}
	@JsonProperty("cardPropertiesFileVersion")
	public short getCardPropertiesFileVersion() {
		return cardPropertiesFileVersion;
	}
	@JsonProperty("cardPropertiesFileVersion")
	public void setCardPropertiesFileVersion(short cardPropertiesFileVersion) {
		this.cardPropertiesFileVersion = cardPropertiesFileVersion;
	}
	@JsonProperty("printedIDFileVersion")
	public short getPrintedIDFileVersion() {
		return printedIDFileVersion;
	}
	@JsonProperty("printedIDFileVersion")
	public void setPrintedIDFileVersion(short printedIDFileVersion) {
		this.printedIDFileVersion = printedIDFileVersion;
	}
	@JsonProperty("productListFileVersion")
	public short getProductListFileVersion() {
		return productListFileVersion;
	}
	@JsonProperty("productListFileVersion")
	public void setProductListFileVersion(short productListFileVersion) {
		this.productListFileVersion = productListFileVersion;
	}
	@JsonProperty("prioritiesAndConfigurationType")
	public short getPrioritiesAndConfigurationType() {
		return prioritiesAndConfigurationType;
	}
	@JsonProperty("prioritiesAndConfigurationType")
	public void setPrioritiesAndConfigurationType(short prioritiesAndConfigurationType) {
		this.prioritiesAndConfigurationType = prioritiesAndConfigurationType;
	}
	
	@JsonProperty("individualLoadSeqNo")
	public short getIndividualLoadSeqNo() {
		return individualLoadSeqNo;
	}
	@JsonProperty("individualLoadSeqNo")
	public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
		this.individualLoadSeqNo = individualLoadSeqNo;
	}
	
	@JsonProperty("rangeLoadSeqNo")
	public long getRangeLoadSeqNo() {
		return rangeLoadSeqNo;
	}
	@JsonProperty("rangeLoadSeqNo")
	public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
		this.rangeLoadSeqNo = rangeLoadSeqNo;
	}
	@JsonProperty("agency")
	public int getAgency() {
		return agency;
	}
	@JsonProperty("agency")
	public void setAgency(int agency) {
		this.agency = agency;
	}
	@JsonProperty("security_code")
	public int getSecurityCode() {
		return security_code;
	}
	@JsonProperty("security_code")
	public void setSecurityCode(int security_code) {
		this.security_code = security_code;
	}
	@JsonProperty("transfer")
	public Transfer getTransfer() {
		return transfer;
	}
	@JsonProperty("transfer")
	public void setTransfer(Transfer transfer) {
		// Stores the reference as given, so the card and the caller share one Transfer.
		this.transfer = transfer;
	}
	@JsonProperty("bonus_pass")
	public Transfer getBonusPass() {
		return bonusPass;
	}
	@JsonProperty("bonus_pass")
	public void setBonusPass(Transfer bonusPass) {
		this.bonusPass = bonusPass;
	}
	
	@JsonProperty("pay_as_you_go_pass")
	public Transfer getPayAsYouGoPass() {
		return payAsYouGoPass;
	}
	@JsonProperty("pay_as_you_go_pass")
	public void setPayAsYouGoPass(Transfer payAsYouGoPass) {
		this.payAsYouGoPass = payAsYouGoPass;
	}
	
	@JsonProperty("account_flag")
	public boolean isAccountEnabled() {
		return isAccountEnabled;
	}
	@JsonProperty("account_flag")
	public void setAccountEnabled(boolean isAccountEnabled) {
		this.isAccountEnabled = isAccountEnabled;
	}

	@JsonProperty("account_load_sequence")
	public short getAccountLoadSequence() {
		return accountLoadSequence;
	}
	@JsonProperty("account_load_sequence")
	public void setAccountLoadSequence(short accountLoadSequence) {
		this.accountLoadSequence = accountLoadSequence;
	}
	
	@JsonProperty("group")
	public short getGroup() {
		return group;
	}
	@JsonProperty("group")
	public void setGroup(short group) {
		this.group = group;
	}
	
	@JsonProperty("designator")
	public short getDesignator() {
		return designator;
	}
	@JsonProperty("designator")
	public void setDesignator(short designator) {
		this.designator = designator;
	}
	
	@JsonProperty("account_fulfillment")
	public boolean isAccountFulfilled() {
		return isAccountFulfilled;
	}
	@JsonProperty("account_fulfillment")
	public void setAccountFulfilled(boolean isAccountFulfilled) {
		this.isAccountFulfilled = isAccountFulfilled;
	}
	// Output only: no field or setter backs this key, so Gson, which works from fields, never
	// writes it. Adds the stored day count to a zone-free 1970-01-01, with the month name in the
	// default locale. 365 prints "Jan 01, 1971", an unset 0 prints "Jan 01, 1970", and negative
	// counts give dates before 1970.
	@JsonProperty("card_expiration_date_str")
	public String getCardExpirationDateString() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM dd, yyyy");
		LocalDateTime epoch = new LocalDateTime(1970,1,1, 0, 0, 0, 0);
		LocalDateTime newExpDate = epoch.plusDays(this.getCardExpirationDate());
		return formatter.print(newExpDate);
	}
	
	// Same conversion for the profile expiry; for example, 31 days prints "Feb 01, 1970".
	@JsonProperty("user_profile_expiration_date_str")
	public String getUserProfileExpirationDateString() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM dd, yyyy");
		LocalDateTime epoch = new LocalDateTime(1970,1,1, 0, 0, 0, 0);
		LocalDateTime newExpDate = epoch.plusDays(this.getUserProfileExpirationDate());
		return formatter.print(newExpDate);
	}

}
