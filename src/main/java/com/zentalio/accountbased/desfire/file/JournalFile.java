/*
 * Common fields of a journal record: package product id, product id, transaction type,
 * manufacturer id, equipment type and id, and a long timestamp, plus the CRC accessors from
 * CardFile. The autoload, period pass, stored ride, stored value and transfer journals extend it.
 */
package com.zentalio.accountbased.desfire.file;

public interface JournalFile extends CardFile {
    
    public byte getPkgProdID();
    public void setPkgProdID(byte pkgProdID);
    public byte getProductID();
    public void setProductID(byte prodID);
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
    public void setCRC(short value);
}
