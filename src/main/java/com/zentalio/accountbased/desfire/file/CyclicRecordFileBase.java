/*
 * Base for file classes stored as cyclic record files on the card, reporting type code 0x04; both
 * constructors delegate to FileBase unchanged.
 */
package com.zentalio.accountbased.desfire.file;

public abstract class CyclicRecordFileBase extends FileBase {
    
    public CyclicRecordFileBase() {
        super();
    }

    public CyclicRecordFileBase(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int getFileType() {
        return 0x04; // Cyclic Record
    }
}
