package com.zentalio.smartcard.desfire.file;

/**
 * Base for file classes that report file type 0, delegating both constructors to FileBase.
 */
public abstract class StandardFileBase extends FileBase {

	public StandardFileBase(){
		super();
	}
	
	public StandardFileBase(byte[] bytes) {
		super(bytes);
	}

	@Override
	public int getFileType() {
		return 0;
	}
}
