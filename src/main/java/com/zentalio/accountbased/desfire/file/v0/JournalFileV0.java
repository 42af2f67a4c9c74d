/*
 * Describes a version-0 journal record that reports version 0 and a fixed 20-byte size. Every
 * field getter here returns zero and every setter ignores its argument, so none of its methods
 * read or write the bytes kept by BackedUpFileBase.
 */
package com.zentalio.accountbased.desfire.file.v0;

import com.zentalio.accountbased.desfire.file.BackedUpFileBase;
import com.zentalio.accountbased.desfire.file.JournalFile;

/**
 * Journal File (version 0)
 */

public final class JournalFileV0 extends BackedUpFileBase implements JournalFile {

	
	//Default constructor
	public JournalFileV0() {
		super();
	}
	
	/**
	 * Hands the raw bytes to BackedUpFileBase; no accessor of this class derives anything from
	 * them.
	 */
	public JournalFileV0(byte[] bytes) {
		super(bytes);
	}
	
	/**
	 * Returned by getFileSize; the version-1 journal layout uses the same 20-byte length.
	 */
	public static final int JOURNAL_FILE_SIZE = 20;
		
	@Override
	public byte getFileVersion() {
		return 0;
	}

	@Override
	public int getFileSize() {
		return JOURNAL_FILE_SIZE;
	}

	@Override
	public byte getPkgProdID() {
		return 0;
	}

	@Override
	public void setPkgProdID(byte pkgProdID) {
		
	}

	@Override
	  public byte getProductID() {

	    return 0;
	  }

	  @Override
	  public void setProductID(byte productID) {

	    
	  }

	  @Override
	  public short getTransactionType() {

	    return 0;
	  }

	  @Override
	  public void setTransactionType(short transactionType) {

	    
	  }

	  @Override
	  public byte getMfgID() {

	    return 0;
	  }

	  @Override
	  public void setMfgID(byte mfgID) {

	    
	  }

	  @Override
	  public byte getEquipmentType() {

	    return 0;
	  }

	  @Override
	  public void setEquipmentType(byte equipmentType) {

	    
	  }

	  @Override
	  public long getEquipmentID() {

	    return 0;
	  }

	  @Override
	  public void setEquipmentID(long equipmentId) {

	    
	  }

	  @Override
	  public long getTimestamp() {

	    return 0;
	  }

	  @Override
	  public void setTimestamp(long timestamp) {
	  }

	  @Override
	  public short getCRC() {

	    return 0;
	  }

	  @Override
	  public void setCRC(short crc) {

	    
	  }
	

}
