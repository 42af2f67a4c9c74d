package com.zentalio.smartcard.desfire.file;

/**
 * Base for file classes that report file type 4, with both constructors deferring wholly to
 * FileBase.
 */
public abstract class CyclicRecordFileBase extends FileBase {

	public CyclicRecordFileBase() {
		super();
	}
	
	public CyclicRecordFileBase(byte[] bytes) {
		super(bytes);
	}
	
	@Override
	public int getFileType() {
		return 4;
	}
}
