/*
 * Gives version-1 journal records a 20-byte layout over the buffer from CyclicRecordFileBase. Byte
 * 1 holds the package product id in its high nibble and the product id in its low nibble, and byte
 * 2 holds the transaction type. Byte 3 holds the manufacturer id and equipment type as nibbles,
 * bytes 4-7 and 8-11 hold the equipment id and timestamp as unsigned 32-bit values, and bytes
 * 18-19 hold a little-endian CRC. Nibble setters rewrite the shared byte so the other nibble
 * survives; the auto-load subclass fills bytes 12-17.
 */
package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.CyclicRecordFileBase;
import com.zentalio.accountbased.desfire.file.JournalFile;

import java.nio.ByteOrder;

public abstract class JournalFileBaseV1 extends CyclicRecordFileBase implements JournalFile {

	public JournalFileBaseV1() {
	}

	public JournalFileBaseV1(final byte[] bytes) {
		super(bytes);
	}

	@Override
	public byte getFileVersion() {
		return 1;
	}

	@Override
	public int getFileSize() {
		return 20;
	}

	@Override
	public byte getPkgProdID() {
		byte wholeByte = fileBytes.get(1);
		return (byte) ((wholeByte & 0xF0) >>> 4);
	}

	@Override
	public void setPkgProdID(byte pkgProdID) {
		byte wholeByte = fileBytes.get(1); 
		// The shift is not masked, but the byte cast drops everything above bit 7, so only the
		// argument's low four bits land in the high nibble: 0x1F is stored as 0xF.
		wholeByte = (byte) ((wholeByte & 0x0F) | (pkgProdID << 4));
		fileBytes.put(1, wholeByte);
	}

	@Override
	public byte getProductID() {
		byte wholeByte = fileBytes.get(1);
		return (byte) (wholeByte & 0x0F);
	}

	@Override
	public void setProductID(byte productID) {
		byte wholeByte = fileBytes.get(1);
		wholeByte = (byte) ((wholeByte & 0xF0) | (productID & 0x0F));
		fileBytes.put(1, wholeByte);
	}

	@Override
	public short getTransactionType() {
		return (short) (fileBytes.get(2) & 0xFF);
	}

	@Override
	public void setTransactionType(short transactionType) {
		byte transactionTypeByte = (byte) (transactionType & 0xFF);
		fileBytes.put(2, transactionTypeByte);
	}

	@Override
	public byte getMfgID() {
		byte wholeByte = fileBytes.get(3);
		return (byte) ((wholeByte & 0xF0) >>> 4);
	}

	@Override
	public void setMfgID(byte mfgID) {
		byte wholeByte = fileBytes.get(3);
		wholeByte = (byte) ((wholeByte & 0x0F) | (mfgID << 4));
		fileBytes.put(3, wholeByte);
	}

	@Override
	public byte getEquipmentType() {
		byte wholeByte = fileBytes.get(3);
		return (byte) (wholeByte & 0x0F);
	}

	@Override
	public void setEquipmentType(byte equipmentType) {
		byte wholeByte = fileBytes.get(3);
		wholeByte = (byte) ((wholeByte & (byte) 0xF0) | (equipmentType & 0x0F));
		fileBytes.put(3, wholeByte);		
	}

	@Override
	public long getEquipmentID() {
		// Masking to a long reads the four bytes as unsigned, so 0xFFFFFFFE gives 4294967294
		// rather than -2.
		return fileBytes.getInt(4) & 0xFFFFFFFFL;
	}

	@Override
	public void setEquipmentID(long equipmentId) {
		int equipmentIdInt = (int)(equipmentId & 0xFFFFFFFFL);
		fileBytes.putInt(4, equipmentIdInt);	
	}

	@Override
	public long getTimestamp() {
		return fileBytes.getInt(8) & 0xFFFFFFFFL;
	}

	@Override
	public void setTimestamp(long timestamp) {
		int timestampInt = (int)(timestamp & 0xFFFFFFFFL);
		fileBytes.putInt(8, timestampInt);
		
	}

	@Override
	public short getCRC() {
		// The order flip applies to the whole buffer, so the order is set back to big-endian,
		// which the equipment id and timestamp accesses then use.
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
	    short crc = fileBytes.getShort(18);
	    fileBytes.order(ByteOrder.BIG_ENDIAN);
	    return crc;
	}

	@Override
	public void setCRC(short crc) {
		fileBytes.order(ByteOrder.LITTLE_ENDIAN);
    	fileBytes.putShort(18, crc);
    	fileBytes.order(ByteOrder.BIG_ENDIAN);
	}

}
