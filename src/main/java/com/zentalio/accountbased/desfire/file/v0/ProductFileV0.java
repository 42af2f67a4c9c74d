/*
 * Describes a version-0 product record with a fixed 32-byte size and fixed access rights,
 * inheriting byte storage from BackedUpFileBase. Each product field accessor, from type and dates
 * through zones, equipment, load sequence numbers, flags and CRC, returns zero or false without
 * reading the buffer, and each setter discards its argument. Callers therefore see only the
 * version, size and access rights, whatever bytes the record was built from.
 */
package com.zentalio.accountbased.desfire.file.v0;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.ProductFile;

public final class ProductFileV0 extends BackedUpFileBase implements ProductFile {

  // Default constructor
  public ProductFileV0() {
    super();
  }

  // Constructor to extend BackedUpFileBase
  public ProductFileV0(byte[] bytes) {
    // Passes the raw bytes to BackedUpFileBase; none of the accessors below consult them.
    super(bytes);
  }

  /**
   * Public and returned by getFileSize; TransferFileV0 keeps its own private copy of the same 32.
   */
  public static final int PRODUCT_FILE_SIZE = 32;
  /**
   * Returned unchanged by getAccessRights; TransferFileV0 holds the same 16-bit value, while the
   * version-1 account file reports zero instead.
   */
  public static final short ACCESS_RIGHTS = 0x4823;

  @Override
  public byte getFileVersion() {
    return 0;
  }

  @Override
  public int getFileSize() {
    return PRODUCT_FILE_SIZE;
  }

  @Override
  public short getAccessRights() {
    return ACCESS_RIGHTS;
  }

  @Override
  public short getProductType() {

    return 0;
  }

  @Override
  public void setProductType(short productType) {
  }

  @Override
  public short getDesignator() {

    return 0;
  }

  @Override
  public void setDesignator(short designator) {
  }

  @Override
  public short getDesignatorDetails() {

    return 0;
  }

  @Override
  public void setDesignatorDetails(short designatorDetails) {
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
  public short getIndividualLoadSeqNo() {

    return 0;
  }

  @Override
  public void setIndividualLoadSeqNo(short individualLoadSeqNo) {
  }

  /**
   * The three boolean flags below always read false and ignore writes, unlike the bit flags the
   * version-1 account file packs into byte 1.
   */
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
  public long getRangeLoadSeqNo() {

    return 0;
  }

  @Override
  public void setRangeLoadSeqNo(long rangeLoadSeqNo) {
  }

  @Override
  public short getCRC() {

    return 0;
  }

  @Override
  public void setCRC(short crc) {
  }
}
