/*
 * Maps a 32-byte version-1 account record onto the byte buffer kept by BackedUpFileBase and reads
 * and writes each field in place. Byte 1 packs the account flags: bit 7 is enabled, bit 6 bad
 * listed, bit 5 fulfilled, and the low nibble holds the purse status. The flag setters read that
 * byte, change their bits and write it back, so the other bits survive. Single bytes hold the
 * product type (3), designator (4), user profile (5) and individual load sequence number (23); the
 * card expiration date sits at 28-29 and the CRC at 30-31. The remaining interface accessors
 * return zero or false and leave the buffer alone.
 */
package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.AccountFile;
import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.smartcard.desfire.enums.ProductNumber;

import java.nio.ByteOrder;
import java.util.logging.Logger;

public class AccountBasedProductV1 extends BackedUpFileBase implements AccountFile {
  private static final Logger log = Logger.getLogger(AccountBasedProductV1.class.getName());

  // Default constructor
  public AccountBasedProductV1() {
    super();
  }

  public AccountBasedProductV1(byte[] fileBytes) {
    super(fileBytes);
    // Each parse writes the raw bytes to standard output through print, in addition to storing
    // them.
    print(fileBytes);
  }

  @Override
  public byte getFileVersion() {
    return 1;
  }

  @Override
  public int getFileSize() {
    return 32;
  }


  /**
   * Get 4-LSB bits of byte 1
   */
  public byte getPursesStatus() {

    byte wholeByte = fileBytes.get(1);
    return (byte) (wholeByte & 0x0F);
  }

  /**
   * Set 4-LSB bits of byte 1
   * 
   * @param pursesStatus
   */
  public void setPursesStatus(byte pursesStatus) {
    byte wholeByte = fileBytes.get(1);
    // Keeps the upper four flag bits and stores only the low four bits of the argument, so 0x13
    // written over 0xA7 gives 0xA3.
    wholeByte = (byte) ((wholeByte & 0xF0) | (pursesStatus & 0x0F));
    fileBytes.put(1, wholeByte);
  }

 
  /**
   * The byte offset is twice the product number, so product number 3 reads byte 6; the mask
   * returns the byte as 0 to 255 rather than as a signed byte.
   */
  public short getProductPriorityAndCondition(ProductNumber productNumber) {
	  int byteNumber = (productNumber.getProductNumber() * 2);
	    return (short) (fileBytes.get(byteNumber) & 0xFF);
  }
  

  
  public void setProductPriorityAndCondition(ProductNumber productNumber, short priorityAndCondition) {
    int byteNumber = (productNumber.getProductNumber() * 2);
    byte priorityAndConditionByte = (byte) (priorityAndCondition & 0xFF);
    fileBytes.put(byteNumber, priorityAndConditionByte);
  }

 
  @Override
  public short getIndividualLoadSeqNo() {
    return (short) (fileBytes.get(23) & 0xFF);
  }

  @Override
  public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
    byte individualLoadSeqNoByte = (byte) (individualLoadSeqNo & 0xFF);
    fileBytes.put(23, individualLoadSeqNoByte);
  }

  public boolean getIsCardBadListed() {
    // The card is bad listed through the account's flag, bit 6 of byte 1; bytes 28-29 hold the
    // card expiration date.
    return getIsAccountBadListed();
  }

  /**
   * Sets or clears bit 6, the same bit as the account bad-listed flag, but clearing it here leaves
   * the enabled bit 7 as it was, whereas setIsAccountBadListed(false) also turns bit 7 on.
   */
  public void setIsCardBadListed(boolean isCardBadListed) {
    byte wholeByte = fileBytes.get(1);
    if (isCardBadListed) {
      wholeByte |= 0x40;
    } else {
      wholeByte &= 0xBF;
    }
    fileBytes.put(1, wholeByte);
  }

  @Override
  public short getCRC() {
    // The CRC is stored little-endian, so the shared buffer's order is switched for this one read
    // and then set to big-endian, the order the card expiration date methods then use.
    fileBytes.order(ByteOrder.LITTLE_ENDIAN);
    short crc = fileBytes.getShort(30);
    fileBytes.order(ByteOrder.BIG_ENDIAN);
    return crc;
  }

  @Override
  public void setCRC(short crc) {
    fileBytes.order(ByteOrder.LITTLE_ENDIAN);
    fileBytes.putShort(30, crc);
    fileBytes.order(ByteOrder.BIG_ENDIAN);
  }


  /**
   * Get account enabled flag (MSb of byte 1)
   */
  public boolean getIsAccountEnabled() {
    // The byte widens to a sign-extended int, but masking with 0x80 isolates bit 7, so the
    // comparison also holds when the byte is negative.
    return (fileBytes.get(1) & 0x80) == 0x80;
  }

  @Override
  public void setIsAccountEnabled(boolean isAccountEnabled) {
    byte wholeByte = fileBytes.get(1);
    log.info("I am going to enable the account" + isAccountEnabled);

	log.info("Before: in Account Enabling value: " + String.format("0x%02X ", wholeByte));
    if (isAccountEnabled) {
      wholeByte |= 0x80;
    } else {
      wholeByte &= 0x7F;
    }
    log.info("After: in Account Enabling: " + String.format("0x%02X ", wholeByte));

    fileBytes.put(1, wholeByte);
  }

  /**
   * Get account bad-listed flag (bit 6 of byte 1)
   */
  public boolean getIsAccountBadListed() {
    return (fileBytes.get(1) & (byte) 0x40) == 0x40;
  }

  @Override
  public void setIsAccountBadListed(boolean isAccountBadListed) {
	  log.info("I am going make the account good listed value " + isAccountBadListed);
	  byte wholeByte = fileBytes.get(1);
	  log.info("Before: in Account bad listing: " + String.format("0x%02X ", wholeByte));

	  if (isAccountBadListed) {
		  // Setting bad listed sets bit 6 only; clearing it clears bit 6 and forces enabled on,
		  // so unlisting re-enables the account.
		  wholeByte |= 0x40;
	  } else {
		  // Masking with 0x3F drops bits 7 and 6, and the next line restores bit 7, so 0x60 (bad
		  // listed, fulfilled) becomes 0xA0 (enabled, fulfilled).
		  wholeByte &= 0x3F;
		  wholeByte |= 0x80;
	  }
	  log.info("After: in Account bad listing: " + String.format("0x%02X ", wholeByte));
	  fileBytes.put(1, wholeByte);
  }
  
  @Override
  public short getDesignator() {
    return (short) (fileBytes.get(4) & 0xFF);
  }

  @Override
  public void setDesignator(short designator) {
    log.info("I am setting value: " + designator + " for designator");
    byte designatorByte = (byte) (designator & 0xFF);
    fileBytes.put(4, designatorByte);
  }

  @Override
  public short getUserProfile() {
    return (short) (fileBytes.get(5) & 0xFF);
  }

  @Override
  public void setUserProfile(short userProfile) {
    log.info("I am setting value: " + userProfile + " for user profile");
    byte userProfileByte = (byte) (userProfile & 0xFF);
    fileBytes.put(5, userProfileByte);
  }

  /**
   * Returns zero without reading the buffer, and its setter below changes nothing; the same holds
   * for the accessors from getStartDate through setRangeLoadSeqNo.
   */
  @Override
  public short getDesignatorDetails() {

    return 0;
  }

  @Override
  public void setDesignatorDetails(short designatorDetails) {
  }


  @Override
  public byte getProductType() {

	  // The 0xFF mask has no effect once the result is cast back to byte, so values above 127 come
	  // back negative, e.g. 0xC8 as -56.
	  return (byte) (fileBytes.get(3) & 0xFF);
  }

  @Override
  public void setProductType(byte groupProfile) {
	  { 
	    log.info("I am setting value: " + groupProfile + " for group");
	    byte productTypeByte = (byte) (groupProfile & 0xFF);
	    fileBytes.put(3, productTypeByte); 
  }
  }

  @Override
  public int getStartDate() {

    return 0;
  }

  @Override
  public void setStartDate(int startDateTime) {
  }

  @Override
  public int getExpDate() {

    return 0;
  }

  @Override
  public void setExpDate(int expDateTime) {
  }

  @Override
  public short getSourceZone() {

    return 0;
  }

  @Override
  public void setSourceZone(short sourceZone) {
  }

  @Override
  public short getDestinationZone() {

    return 0;
  }

  @Override
  public void setDestinationZone(short destinationZone) {

  }

  @Override
  public short getMfgId() {

    return 0;
  }

  @Override
  public void setMfgId(short mfgID) {
  }

  @Override
  public short getEquipmentType() {

    return 0;
  }

  @Override
  public void setEquipmentType(short equipmentType) {
  }

  @Override
  public long getEquipmentId() {

    return 0;
  }

  @Override
  public void setEquipmentId(long equipmentId) {
  }

  @Override
  public boolean getIsRegistered() {

    return false;
  }

  @Override
  public void setIsRegistered(boolean isRegistered) {
  }

  @Override
  public boolean getIsTpbLock() {

    return false;
  }

  @Override
  public void setIsTpbLock(boolean isBorderRider) {

  }

  @Override
  public boolean getIsLinkedToUserProfile() {

    return false;
  }

  @Override
  public void setIsLinkedToUserProfile(boolean isLinkedToUserProfile) {

  }

  @Override
  public short getTpbCode() {

    return 0;
  }

  @Override
  public void setTpbCode(short tpbCode) {

  }

  @Override
  public short getAccessRights() {

    return 0;
  }

  @Override
  public long getRangeLoadSeqNo() {

    return 0;
  }

  @Override
  public void setRangeLoadSeqNo(long rangeLoadSeqNo) {

  }

  @Override
  public void setCardExpirationDate(int cardExpirationDate) {
    // Only the low 16 bits are kept, so 70000 is stored as 4464; the value is written in the
    // buffer's current order, which is big-endian after any CRC call.
    short cardExpirationDateShort = (short) (cardExpirationDate & 0xFFFF);

    fileBytes.putShort(28, cardExpirationDateShort);
  }

  @Override
  public int getCardExpirationDate() {
    // Masking turns the signed short into 0 to 65535, so a stored 0xFFFF returns 65535 rather than
    // -1.
    return fileBytes.getShort(28) & 0xFFFF;

  }

  /**
   * Formats every byte as two hex digits inside brackets, such as [ 0x01 0xA0 ], prints that to
   * standard output and also returns it.
   */
  public static String print(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    sb.append("[ ");
    for (byte b : bytes) {
      sb.append(String.format("0x%02X ", b));
    }
    sb.append("]");
    System.out.println(sb.toString());
    return sb.toString();
  }

	@Override
	public boolean getIsAccountFulfilled() {
	    log.info("Account fulfillment byte: " + String.format("0x%02X ", fileBytes.get(1)));
		return (fileBytes.get(1) & (byte) 0x20) == 0x20;
	}


	@Override
	public void setIsAccountFulfilled(boolean isAccountFulfilled) {
		log.info("I am going make the account fulfillment to  " + isAccountFulfilled);
		byte wholeByte = fileBytes.get(1);
		log.info("Before: in Account fulfillment: " + String.format("0x%02X ", wholeByte));
		if (isAccountFulfilled) {
		  wholeByte |= 0x20;
		} else {
		  wholeByte &= 0xDF;
		}
		log.info("After: in in Account fulfillment: " + String.format("0x%02X ", wholeByte));
		fileBytes.put(1, wholeByte);
		
	}

}
