/*
 * Base for file classes stored as backed-up card files, reporting type code 0x01; both
 * constructors pass straight through to FileBase.
 */
package com.zentalio.accountbased.desfire.file;

public abstract class BackedUpFileBase extends FileBase {
    
    public BackedUpFileBase() {
        super();
    }

    public BackedUpFileBase(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int getFileType() {
        return 0x01; // Backed Up
    }
}
