package com.zentalio.smartcard.desfire.file;

/**
 * Base for file classes that report file type 1, passing both construction paths straight to
 * FileBase.
 */
public abstract class BackedUpFileBase extends FileBase  { 

    public BackedUpFileBase(){
    	super();
    }

	public BackedUpFileBase(byte[] bytes) {
		super(bytes);
	}

	@Override
	public int getFileType() {
		return 1;
	}

}
