package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.PeriodPassJournalFile;

/**
 * This class is used to work with a journal file that stores Period Pass
 * journal information.
 * <p>
 * The common journal columns are handled by JournalFileBaseV1.
 */
public class PeriodPassJournalFileV1 extends JournalFileBaseV1 implements PeriodPassJournalFile {

    /**
     * Initialize a Period Pass Journal File with no specific records
     */
    public PeriodPassJournalFileV1() {
        super();
    }

    /**
     * Initialize a Period Pass Journal File with existing records
     *
     * @param fileBytes records to load the file with
     */
    public PeriodPassJournalFileV1(byte[] fileBytes) {
        super(fileBytes);
    }


    /**
     * Gets the pass charge information of the Period Pass Journal File
     *
     * @return the pass charge
     */
    @Override
    public short getCharge() {
        // Read as a signed big-endian short at bytes 12-13, so values above 32767 come back
        // negative, unlike the Stored Ride and Stored Value journals, which mask to an unsigned
        // int.
        return fileBytes.getShort(12);
    }

    /**
     * Sets the pass charge information of the Period Pass Journal File
     *
     * @param charge the pass charge
     */
    @Override
    public void setCharge(short charge) {
        fileBytes.putShort(12, charge);
    }


    /**
     * Gets the first use flag of the Period Pass Journal File
     *
     * @return true if the first use flag is set, false otherwise
     */
    @Override
    public boolean getFirstUseFlag() {
        // Bit 4 (mask 16) of byte 16 holds the first use flag; the low nibble of the same byte
        // holds the Fare Set.
        return (fileBytes.get(16) & 16) == 16;
    }

    /**
     * Sets the first use flag of the Period Pass Journal File
     *
     * @param firstUseFlag true to set the first use flag, false to clear it
     */
    @Override
    public void setFirstUseFlag(boolean firstUseFlag) {
        // Read-modify-write keeps the Fare Set nibble in byte 16 unchanged while only bit 4 is
        // toggled.
        byte wholeByte = fileBytes.get(16);

        if (firstUseFlag)
            wholeByte |= 16;
        else
            wholeByte &= ~16;

        fileBytes.put(16, wholeByte);
    }


    /**
     * Gets the Fare Set of the Period Pass Journal File
     *
     * @return the Fare Set of the Period Pass
     */
    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);

        return (byte) (wholeByte & 0x0F);
    }

    /**
     * Sets the Fare Set of the Period Pass Journal File
     *
     * @param fareSet the Fare Set of the Period Pass File
     */
    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);

        // Keep the high nibble (first use flag and bits 5-7) and put the low 4 bits of fareSet in;
        // values above 15 are truncated, e.g. 18 is stored as 2.
        wholeByte = (byte) ((wholeByte & 0xF0) | (fareSet & 0x0F));

        fileBytes.put(16, wholeByte);
    }


    /**
     * Gets the Type of the Period Pass Journal File
     *
     * @return the Type of the Period Pass File
     */
    @Override
    public byte getType() {
        // Type is the top 3 bits of byte 17; the unsigned shift and mask to 7 give 0-7 even when
        // the byte is negative, e.g. 0xA5 gives 5.
        return (byte) ((fileBytes.get(17) >>> 5) & 7);
    }

    /**
     * Sets the Type of the Period Pass Journal File
     *
     * @param type the Type of the Period Pass File
     */
    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(17);

        // Keep the low 5 designator bits and put the low 3 bits of type into bits 5-7; type 9 is
        // stored as 1.
        wholeByte = (byte) ((wholeByte & 0x1F) | ((type & 7) << 5));

        fileBytes.put(17, wholeByte);
    }


    @Override
    public byte getDesignator() {
        // Designator is the low 5 bits of byte 17, range 0-31, sharing the byte with Type.
        return (byte) (fileBytes.get(17) & 0x1F);
    }

    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = fileBytes.get(17);

        // Mask 224 keeps the Type bits; designator is cut to 5 bits, so 33 is stored as 1.
        wholeByte = (byte) ((wholeByte & 0xE0) | (designator & 0x1F));

        fileBytes.put(17, wholeByte);
    }
}
