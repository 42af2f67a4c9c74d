/*
 * Concrete version 1 journal record with only the shared journal fields and no additions.
 */
package com.zentalio.smartcard.desfire.file.v1;

public class CommonJournalFileV1 extends JournalFileBaseV1
{
    public CommonJournalFileV1()
    {
        super();
    }

    public CommonJournalFileV1(final byte[] fileBytes)
    {
        super(fileBytes);
    }
}
