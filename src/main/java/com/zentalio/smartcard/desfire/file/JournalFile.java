/*
 * Common fields of a journal record: the package and product ids, transaction type, the
 * equipment's maker, type and id, and a timestamp. CRC access is redeclared from CardFile.
 */
package com.zentalio.smartcard.desfire.file;

public interface JournalFile extends CardFile {

	public byte getPkgProdID();
	public void setPkgProdID(byte pkgProdID);

	public byte getProductID();	
	public void setProductID(byte productID);
	
	/**
	 * This is a short, while TransactionType codes are bytes, so a value must be narrowed to byte
	 * before being passed to TransactionType.getByValue.
	 */
	public short getTransactionType();	
	public void setTransactionType(short transactionType);
	
    public byte getMfgID();	
    public void setMfgID(byte mfgID);
   
    public byte getEquipmentType();	
    public void setEquipmentType(byte equipmentType);
    
    public long getEquipmentID();	
    public void setEquipmentID(long equipmentID);

    public long getTimestamp();
    public void setTimestamp(long timestamp);
    
    @Override
    public short getCRC();
    @Override
    public void setCRC(short crc);
}
