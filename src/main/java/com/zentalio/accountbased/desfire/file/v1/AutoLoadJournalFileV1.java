/*
 * Version-1 auto-load journal record that adds fields on top of the shared journal layout. Byte 12
 * is split into a range flag (bit 7), pending periods (bits 6-4) and a fulfil return code (bits
 * 3-0). Byte 13 holds a load sequence number, and bytes 14-17 hold a package id. The before and
 * after autoload values read zero and ignore writes.
 */
package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.AutoLoadJournalFile;
import com.zentalio.smartcard.desfire.enums.TransactionType;

public class AutoLoadJournalFileV1 extends JournalFileBaseV1 implements AutoLoadJournalFile {

	public AutoLoadJournalFileV1() {
      // Only a freshly built record gets the AUTOLOAD type in byte 2; the byte-array constructor
      // keeps whatever type the bytes hold.
      this.setTransactionType((short) TransactionType.AUTOLOAD.getTransactionType());
	}
	
	public AutoLoadJournalFileV1(final byte[] bytes) {
		super(bytes);
	}

	@Override
	public boolean getRangeFlag() {
		// MSb
		return ((fileBytes.get(12) & 0b10000000) == 0b10000000);
	}

	@Override
	public void setRangeFlag(final boolean rangeFlag) {
		byte wholeByte = fileBytes.get(12);
		if (rangeFlag) {
			wholeByte |= 0x80;
		} else {
			wholeByte &= 0x7F;
		}
		fileBytes.put(12, wholeByte);
	}

	/**
	 * The byte is sign-extended when shifted, but the final mask keeps just three bits, so 0xD3
	 * yields 5.
	 */
	@Override
	public byte getPendingPeriods() {
		// Second/third/fourth MSBs
		return (byte) ((fileBytes.get(12) >>> 4) & 0b00000111);
	}

	@Override
	public void setPendingPeriods(byte pendingPeriods) {
		byte wholeByte = fileBytes.get(12);
		// Keeps bit 7 and the low nibble via 0x8F and writes the argument's low three bits into
		// bits 6-4, so 5 over 0x83 gives 0xD3 and 9 is stored as 1.
		wholeByte = (byte) (wholeByte & 0x8F | (pendingPeriods & 0b00000111) << 4);
		fileBytes.put(12, wholeByte);
	}

	@Override
	public byte getFulfillReturnCode() {
		byte wholeByte = fileBytes.get(12);
		return (byte) (wholeByte & 0x0F);
	}

	@Override
	public void setFulfillReturnCode(byte fulfillReturnCode) {
		byte wholeByte = fileBytes.get(12);
		wholeByte = (byte) ((wholeByte & 0xF0) | (fulfillReturnCode & 0x0F));
		fileBytes.put(12, wholeByte);
	}

	@Override
	public short getLoadSequenceNumber() {
		return (short) (fileBytes.get(13) & 0xFF);
	}

	@Override
	public void setLoadSequenceNumber(short loadSequenceNumber) {
		byte loadSequenceNumberByte = (byte) (loadSequenceNumber & 0xFF);
		fileBytes.put(13, loadSequenceNumberByte);
	}
	
	@Override
	public long getPkgID() {
		return fileBytes.getInt(14) & 0xFFFFFFFFL;
	}

	@Override
	public void setPkgID(long pkgID) {
		int pkgIDInt = (int) (pkgID & 0xFFFFFFFFL);
		fileBytes.putInt(14, pkgIDInt);
		
	}

	@Override
	public int getBeforeAutoload() {
		return 0;
	}

	@Override
	public int getAfterAutoload() {
		return 0;
	}

	@Override
	public void setBeforeAutoload(int beforeAutoload) {
		
	}

	@Override
	public void setAfterAutoload(int afterAutoload) {
		
	}
}
