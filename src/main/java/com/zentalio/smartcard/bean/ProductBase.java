package com.zentalio.smartcard.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.zentalio.smartcard.enums.ProductStatus;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The attributes that are shared with all product types.
 */
@JsonPropertyOrder(value= {"priority_and_condition", "status", "is_prod_bad_listed", "ticket_id","product_type", "designator", "designator_details", "start_date", "start_date_str", "exp_date", "exp_date_str", "start_date_epoch_days", "exp_date_epoch_days", "is_linked_to_user_profile", "sourceZone", "destinationZone", "mfgId", "equipmentType", "equipmentId", "individualLoadSeqNo", "isRegistered", "isTpbLock", "isAutoRechargeBackend", "isAutoRechargePurse1", "isAutoRechargePurse2", "tpbCode", "rangeLoadSeqNo", "fileSize", "accessRights", "fileVersion", "slotNumber", "isAccountBased", "isCardBased"})
public abstract class ProductBase extends JsonBeanBase {
	// Dates are held only as whole day counts since 1970-01-01, so any time of day passed to the
	// date setters is lost, and equality and hashing compare the day counts only.
	private static final long serialVersionUID = 2180525700544563369L;
	@SerializedName("priority_and_condition")
	private int priorityAndCondition;
	@SerializedName("status")
	private ProductStatus status;
	@SerializedName("is_prod_bad_listed")
	private boolean isBadlisted;
	@SerializedName("product_type")
	private int productType;
	@SerializedName("ticket_id")
	private int ticketId;
	@SerializedName("designator")
	private int designator;
	@SerializedName("designator_details")
	private int designatorDetails;
	// Backs both start_date and start_date_str; set directly by setStartDateEpochDays or derived
	// by setStartDate.
	@SerializedName("start_date_epoch_days")
	private int startDateEpochDays;
	@SerializedName("exp_date_epoch_days")
	private int expDateEpochDays;
	@SerializedName("is_linked_to_user_profile")
	private boolean isLinkedToUserProfile;
	@SerializedName("sourceZone")
	private short sourceZone;
	@SerializedName("destinationZone")
	private short destinationZone;
	@SerializedName("mfgId")
	private short mfgId;
	@SerializedName("equipmentType")
	private short equipmentType;
	@SerializedName("equipmentId")
	private long equipmentId;
	@SerializedName("individualLoadSeqNo")
	private short individualLoadSeqNo;
	@SerializedName("isRegistered")
	private boolean isRegistered;
	@SerializedName("isTpbLock")
	private boolean isTpbLock;
	@SerializedName("isAutoRechargeBackend")
	private boolean isAutoRechargeBackend;
	@SerializedName("isAutoRechargePurse1")
	private boolean isAutoRechargePurse1;
	@SerializedName("isAutoRechargePurse2")
	private boolean isAutoRechargePurse2;
	@SerializedName("tpbCode")
	private short tpbCode;
	@SerializedName("rangeLoadSeqNo")
	private long rangeLoadSeqNo;
	@SerializedName("fileSize")
	private int fileSize;
	@SerializedName("accessRights")
	private short accessRights;
	@SerializedName("fileVersion")
	private short fileVersion;
	@SerializedName("slotNumber")
	private short slotNumber;
	// Listed in neither JsonPropertyOrder, so Jackson writes it after the ordered properties.
	@SerializedName("balance")
	private int balance;
	@SerializedName("isAccountBased")
	private boolean isAccountBased;
	@SerializedName("isCardBased")
	private boolean isCardBased;
	
	
	/**
	 * @return the isAccountBased
	 */
	@JsonProperty("isAccountBased")
	public boolean isAccountBased() {
		return isAccountBased;
	}

	/**
	 * @param isAccountBased the isAccountBased to set
	 */
	@JsonProperty("isAccountBased")
	public void setAccountBased(boolean isAccountBased) {
		this.isAccountBased = isAccountBased;
	}

	/**
	 * @return the isCardBased
	 */
	@JsonProperty("isCardBased")
	public boolean isCardBased() {
		return isCardBased;
	}

	/**
	 * @param isCardBased the isCardBased to set
	 */
	@JsonProperty("isCardBased")
	public void setCardBased(boolean isCardBased) {
		this.isCardBased = isCardBased;
	}

	/**
	 * @return the priorityAndCondition
	 */
	@JsonProperty("priority_and_condition")
	public int getPriorityAndCondition() {
		return priorityAndCondition;
	}

	/**
	 * @param priorityAndCondition the priorityAndCondition to set
	 */
	@JsonProperty("priority_and_condition")
	public void setPriorityAndCondition(int priorityAndCondition) {
		this.priorityAndCondition = priorityAndCondition;
	}

	@JsonProperty("status")
	public ProductStatus getStatus() {
		return status;
	}

	@JsonProperty("status")
	public void setStatus(ProductStatus status) {
		this.status = status;
	}
	
	/**
	 * @return the isBadlisted
	 */
	@JsonProperty("is_prod_bad_listed")
	public boolean isBadlisted() {
		return isBadlisted;
	}

	/**
	 * @param isBadlisted the isBadlisted to set
	 */
	@JsonProperty("is_prod_bad_listed")
	public void setIsBadlisted(boolean isBadlisted) {
		this.isBadlisted = isBadlisted;
	}

	/**
	 * @return the ticketId
	 */
	@JsonProperty("ticket_id")
	public int getTicketId() {
		return ticketId;
	}

	/**
	 * @param ticketId the ticketId to set
	 */
	@JsonProperty("ticket_id")
	public void setTicketId(int ticketId) {
		this.ticketId = ticketId;
	}

	/**
	 * @return the productType
	 */
	@JsonProperty("product_type")
	public int getProductType() {
		return productType;
	}

	/**
	 * @param productType the productType to set
	 */
	@JsonProperty("product_type")
	public void setProductType(int productType) {
		this.productType = productType;
	}

	/**
	 * @return the designator
	 */
	@JsonProperty("designator")
	public int getDesignator() {
		return designator;
	}

	/**
	 * @param designator the designator to set
	 */
	@JsonProperty("designator")
	public void setDesignator(int designator) {
		this.designator = designator;
	}

	/**
	 * @return the designatorDetails
	 */
	@JsonProperty("designator_details")
	public int getDesignatorDetails() {
		return designatorDetails;
	}

	/**
	 * @param designatorDetails the designatorDetails to set
	 */
	@JsonProperty("designator_details")
	public void setDesignatorDetails(int designatorDetails) {
		this.designatorDetails = designatorDetails;
	}

	/**
	 * @return the startDate
	 */
	@JsonProperty("start_date")
	public Date getStartDate() {
		
		// The epoch is built as a LocalDateTime, so the result is midnight local time on the
		// counted day, not midnight UTC. Example: 19000 days gives 01/08/2022 00:00 in the JVM
		// default zone.
		LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
		LocalDateTime newStartDate = epoch.plusDays(startDateEpochDays);
		
		return newStartDate.toDate();
	}

	/**
	 * @param startDate the startDate to set
	 */
	@JsonProperty("start_date")
	public void setStartDate(Date startDate) {
		// A null date stores 0, which reads back as 01/01/1970 rather than null.
		int startDateDays = 0;
		if (startDate != null) {
			LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
			// The Date is read in the JVM default zone, so the whole-day count follows the local
			// calendar.
			LocalDateTime startDateTime = new LocalDateTime(startDate);
			// Whole days between the two local times, truncated toward zero: 1.9 days counts as 1,
			// and a date before 1970 that is less than a day back counts as 0.
			Days days = Days.daysBetween(epoch, startDateTime);
			startDateDays = days.getDays();
		}
		startDateEpochDays = startDateDays;
	}
	
	/**
	 * @return the startDateStr
	 */
	@JsonProperty("start_date_str")
	public String getStartDateStr() {
		// Formatting goes through getStartDate, so the string always agrees with
		// startDateEpochDays.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
		DateTime date = new DateTime(getStartDate());
		return formatter.print(date);
	}
	

	/**
	 * @return the expDate
	 */
	@JsonProperty("exp_date")
	public Date getExpDate() {
		
		// Same local-midnight rebuild as getStartDate, from expDateEpochDays.
		LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
		LocalDateTime newExpDate = epoch.plusDays(expDateEpochDays);
		
		return newExpDate.toDate();
	}

	/**
	 * @param expDate the expDate to set
	 */
	@JsonProperty("exp_date")
	public void setExpDate(Date expDate) {
		// A null expiry stores 0, which reads back as 01/01/1970.
		int expDateDays = 0;
		if (expDate != null) {
			LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
			LocalDateTime expDateTime = new LocalDateTime(expDate);
			// Partial days are dropped here the same way as in setStartDate.
			Days days = Days.daysBetween(epoch, expDateTime);
			expDateDays = days.getDays();
		}
		expDateEpochDays = expDateDays;
	}
	
	/**
	 * @return the expDateStr
	 */
	@JsonProperty("exp_date_str")
	public String getExpDateStr() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
		DateTime date = new DateTime(getExpDate());
		return formatter.print(date);
	}
	

	/**
	 * @return the startDateEpochDays
	 */
	@JsonProperty("start_date_epoch_days")
	public int getStartDateEpochDays() {
		return startDateEpochDays;
	}

	/**
	 * @param startDateEpochDays the startDateEpochDays to set
	 */
	@JsonProperty("start_date_epoch_days")
	public void setStartDateEpochDays(int startDateEpochDays) {
		this.startDateEpochDays = startDateEpochDays;
	}

	/**
	 * @return the expDateEpochDays
	 */
	@JsonProperty("exp_date_epoch_days")
	public int getExpDateEpochDays() {
		return expDateEpochDays;
	}

	/**
	 * @param expDateEpochDays the expDateEpochDays to set
	 */
	@JsonProperty("exp_date_epoch_days")
	public void setExpDateEpochDays(int expDateEpochDays) {
		this.expDateEpochDays = expDateEpochDays;
	}
	
	/**
	 * @return the isLinkedToUserProfile
	 */
	@JsonProperty("is_linked_to_user_profile")
	public boolean getIsLinkedToUserProfile() {
		return isLinkedToUserProfile;
	}
	
	/**
	 * @param isLinkedToUserProfile the isLinkedToUserProfile to set
	 */
	@JsonProperty("is_linked_to_user_profile")
	public void setIsLinkedToUserProfile(boolean isLinkedToUserProfile) {
		this.isLinkedToUserProfile = isLinkedToUserProfile;
	}

	/**
	 * @return the sourceZone
	 */
	@JsonProperty("sourceZone")
	public short getSourceZone() {
		return sourceZone;
	}

	/**
	 * @param sourceZone the sourceZone to set
	 */
	@JsonProperty("sourceZone")
	public void setSourceZone(short sourceZone) {
		this.sourceZone = sourceZone;
	}

	/**
	 * @return the destinationZone
	 */
	@JsonProperty("destinationZone")
	public short getDestinationZone() {
		return destinationZone;
	}

	/**
	 * @param destinationZone the destinationZone to set
	 */
	@JsonProperty("destinationZone")
	public void setDestinationZone(short destinationZone) {
		this.destinationZone = destinationZone;
	}

	/**
	 * @return the mfgId
	 */
	@JsonProperty("mfgId")
	public short getMfgId() {
		return mfgId;
	}

	/**
	 * @param mfgId the mfgId to set
	 */
	@JsonProperty("mfgId")
	public void setMfgId(short mfgId) {
		this.mfgId = mfgId;
	}

	/**
	 * @return the equipmentType
	 */
	@JsonProperty("equipmentType")
	public short getEquipmentType() {
		return equipmentType;
	}

	/**
	 * @param equipmentType the equipmentType to set
	 */
	@JsonProperty("equipmentType")
	public void setEquipmentType(short equipmentType) {
		this.equipmentType = equipmentType;
	}

	/**
	 * @return the equipmentId
	 */
	@JsonProperty("equipmentId")
	public long getEquipmentId() {
		return equipmentId;
	}

	/**
	 * @param equipmentId the equipmentId to set
	 */
	@JsonProperty("equipmentId")
	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}

	/**
	 * @return the individualLoadSeqNo
	 */
	@JsonProperty("individualLoadSeqNo")
	public short getIndividualLoadSeqNo() {
		return individualLoadSeqNo;
	}

	/**
	 * @param individualLoadSeqNo the individualLoadSeqNo to set
	 */
	@JsonProperty("individualLoadSeqNo")
	public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
		this.individualLoadSeqNo = individualLoadSeqNo;
	}

	/**
	 * @return the isRegistered
	 */
	@JsonProperty("isRegistered")
	public boolean isRegistered() {
		return isRegistered;
	}

	/**
	 * @param isRegistered the isRegistered to set
	 */
	@JsonProperty("isRegistered")
	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	/**
	 * @return the isTpbLock
	 */
	@JsonProperty("isTpbLock")
	public boolean isTpbLock() {
		return isTpbLock;
	}

	/**
	 * @param isTpbLock the isTpbLock to set
	 */
	@JsonProperty("isTpbLock")
	public void setTpbLock(boolean isTpbLock) {
		this.isTpbLock = isTpbLock;
	}

	/**
	 * @return the isAutoRechargeBackend
	 */
	@JsonProperty("isAutoRechargeBackend")
	public boolean isAutoRechargeBackend() {
		return isAutoRechargeBackend;
	}

	/**
	 * @param isAutoRechargeBackend the isAutoRechargeBackend to set
	 */
	@JsonProperty("isAutoRechargeBackend")
	public void setAutoRechargeBackend(boolean isAutoRechargeBackend) {
		this.isAutoRechargeBackend = isAutoRechargeBackend;
	}

	/**
	 * @return the isAutoRechargePurse1
	 */
	@JsonProperty("isAutoRechargePurse1")
	public boolean isAutoRechargePurse1() {
		return isAutoRechargePurse1;
	}

	/**
	 * @param isAutoRechargePurse1 the isAutoRechargePurse1 to set
	 */
	@JsonProperty("isAutoRechargePurse1")
	public void setAutoRechargePurse1(boolean isAutoRechargePurse1) {
		this.isAutoRechargePurse1 = isAutoRechargePurse1;
	}

	/**
	 * @return the isAutoRechargePurse2
	 */
	@JsonProperty("isAutoRechargePurse2")
	public boolean isAutoRechargePurse2() {
		return isAutoRechargePurse2;
	}

	/**
	 * @param isAutoRechargePurse2 the isAutoRechargePurse2 to set
	 */
	@JsonProperty("isAutoRechargePurse2")
	public void setAutoRechargePurse2(boolean isAutoRechargePurse2) {
		this.isAutoRechargePurse2 = isAutoRechargePurse2;
	}

	/**
	 * @return the tpbCode
	 */
	@JsonProperty("tpbCode")
	public short getTpbCode() {
		return tpbCode;
	}

	/**
	 * @param tpbCode the tpbCode to set
	 */
	@JsonProperty("tpbCode")
	public void setTpbCode(short tpbCode) {
		this.tpbCode = tpbCode;
	}

	/**
	 * @return the rangeLoadSeqNo
	 */
	@JsonProperty("rangeLoadSeqNo")
	public long getRangeLoadSeqNo() {
		return rangeLoadSeqNo;
	}

	/**
	 * @param rangeLoadSeqNo the rangeLoadSeqNo to set
	 */
	@JsonProperty("rangeLoadSeqNo")
	public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
		this.rangeLoadSeqNo = rangeLoadSeqNo;
	}

	/**
	 * @return the fileSize
	 */
	@JsonProperty("fileSize")
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize the fileSize to set
	 */
	@JsonProperty("fileSize")
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * @return the accessRights
	 */
	@JsonProperty("accessRights")
	public short getAccessRights() {
		return accessRights;
	}

	/**
	 * @param accessRights the accessRights to set
	 */
	@JsonProperty("accessRights")
	public void setAccessRights(short accessRights) {
		this.accessRights = accessRights;
	}

	/**
	 * @return the fileVersion
	 */
	@JsonProperty("fileVersion")
	public short getFileVersion() {
		return fileVersion;
	}

	/**
	 * @param fileVersion the fileVersion to set
	 */
	@JsonProperty("fileVersion")
	public void setFileVersion(short fileVersion) {
		this.fileVersion = fileVersion;
	}

	/**
	 * @return the slotNumber
	 */
	@JsonProperty("slotNumber")
	public short getSlotNumber() {
		return slotNumber;
	}

	/**
	 * @param slotNumber the slotNumber to set
	 */
	@JsonProperty("slotNumber")
	public void setSlotNumber(short slotNumber) {
		this.slotNumber = slotNumber;
	}

	/**
	 * @return the balance
	 */
	@JsonProperty("balance")
	public int getBalance() {
		return balance;
	}

	/**
	 * @param balance the balance to set
	 */
	@JsonProperty("balance")
	public void setBalance(int balance) {
		this.balance = balance;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Covers the same fields as equals, including balance, so equal objects give equal hashes;
		// a new field has to be added to both.
		final int prime = 31;
		int result = 1;
		result = prime * result + accessRights;
		result = prime * result + designator;
		result = prime * result + designatorDetails;
		result = prime * result + destinationZone;
		// A long is folded into an int by XORing its high and low 32 bits, the same way
		// Long.hashCode does.
		result = prime * result + (int) (equipmentId ^ (equipmentId >>> 32));
		result = prime * result + equipmentType;
		result = prime * result + expDateEpochDays;
		result = prime * result + fileSize;
		result = prime * result + fileVersion;
		result = prime * result + individualLoadSeqNo;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (isAutoRechargeBackend ? 1231 : 1237);
		result = prime * result + (isAutoRechargePurse1 ? 1231 : 1237);
		result = prime * result + (isAutoRechargePurse2 ? 1231 : 1237);
		result = prime * result + (isLinkedToUserProfile ? 1231 : 1237);
		result = prime * result + (isRegistered ? 1231 : 1237);
		result = prime * result + (isTpbLock ? 1231 : 1237);
		result = prime * result + mfgId;
		result = prime * result + priorityAndCondition;
		result = prime * result + productType;
		result = prime * result + (int) (rangeLoadSeqNo ^ (rangeLoadSeqNo >>> 32));
		result = prime * result + slotNumber;
		result = prime * result + balance;
		result = prime * result + sourceZone;
		result = prime * result + startDateEpochDays;
		result = prime * result + ticketId;
		result = prime * result + tpbCode;
		return result;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match: two subclasses with the same base fields are never equal. Fields
		// declared only in a subclass are not compared here, and status is never compared.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ProductBase other = (ProductBase) obj;
		if (accessRights != other.accessRights) {
			return false;
		}
		if (designator != other.designator) {
			return false;
		}
		if (designatorDetails != other.designatorDetails) {
			return false;
		}
		if (destinationZone != other.destinationZone) {
			return false;
		}
		if (equipmentId != other.equipmentId) {
			return false;
		}
		if (equipmentType != other.equipmentType) {
			return false;
		}
		if (expDateEpochDays != other.expDateEpochDays) {
			return false;
		}
		if (fileSize != other.fileSize) {
			return false;
		}
		if (fileVersion != other.fileVersion) {
			return false;
		}
		if (individualLoadSeqNo != other.individualLoadSeqNo) {
			return false;
		}
		if (isAutoRechargeBackend != other.isAutoRechargeBackend) {
			return false;
		}
		if (isAutoRechargePurse1 != other.isAutoRechargePurse1) {
			return false;
		}
		if (isAutoRechargePurse2 != other.isAutoRechargePurse2) {
			return false;
		}
		if (isLinkedToUserProfile != other.isLinkedToUserProfile) {
			return false;
		}
		if (isRegistered != other.isRegistered) {
			return false;
		}
		if (isTpbLock != other.isTpbLock) {
			return false;
		}
		if (mfgId != other.mfgId) {
			return false;
		}
		if (priorityAndCondition != other.priorityAndCondition) {
			return false;
		}
		if (productType != other.productType) {
			return false;
		}
		if (rangeLoadSeqNo != other.rangeLoadSeqNo) {
			return false;
		}
		if (slotNumber != other.slotNumber) {
			return false;
		}
		if (balance != other.balance) {
			return false;
		}
		if (sourceZone != other.sourceZone) {
			return false;
		}
		if (startDateEpochDays != other.startDateEpochDays) {
			return false;
		}
		if (ticketId != other.ticketId) {
			return false;
		}
		if (tpbCode != other.tpbCode) {
			return false;
		}
		return true;
	}
	
	
}
