/*
 * Base for file classes stored as standard data files on the card, with type code 0x00; both
 * constructors delegate to FileBase.
 */
package com.zentalio.accountbased.desfire.file;

public abstract class StandardFileBase extends FileBase {
    
    public StandardFileBase() {
        super();
    }

    public StandardFileBase(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int getFileType() {
        return 0x00; // Standard
    }
}
