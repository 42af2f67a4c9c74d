package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.StoredValueJournalFile;

/**
 * This class is used to work with a journal file that stores Stored Value
 * journal information.
 * <p>
 * The common journal columns are handled by JournalFileBaseV1.
 */
public class StoredValueJournalFileV1 extends JournalFileBaseV1 implements StoredValueJournalFile {

    /**
     * Initialize a Stored Value Journal File with no specific records
     */
    public StoredValueJournalFileV1() {
        super();
    }

    /**
     * Initialize a Stored Value Journal File with existing records
     *
     * @param fileBytes records to load the file with
     */
    public StoredValueJournalFileV1(byte[] fileBytes) {
        super(fileBytes);
    }


    /**
     * Gets the deduction of the Stored Value Journal File
     *
     * @return the deduction of the Stored Value File
     */
    @Override
    public int getDeduction() {
        // Deduction at bytes 12-13, unsigned 0-65535.
        return fileBytes.getShort(12) & 0xFFFF;
    }

    /**
     * Sets the deduction of the Stored Value Journal File
     *
     * @param deduction the deduction of the Stored Value File
     */
    @Override
    public void setDeduction(int deduction) {
        // Values above 65535 wrap to their low 16 bits.
        short deductionShort = (short) (deduction & 0xFFFF);
        fileBytes.putShort(12, deductionShort);
    }


    /**
     * Gets the balance of the Stored Value Journal File
     *
     * @return the balance of the Stored Value File
     */
    @Override
    public int getBalance() {
        // Balance at bytes 14-15, unsigned 0-65535.
        return fileBytes.getShort(14) & 0xFFFF;
    }

    /**
     * Sets the balance of the Stored Value Journal File
     *
     * @param balance the balance of the Stored Value File
     */
    @Override
    public void setBalance(int balance) {
        // Balance wraps to its low 16 bits, e.g. 65537 is stored as 1.
        short balanceShort = (short) (balance & 0xFFFF);
        fileBytes.putShort(14, balanceShort);
    }


    /**
     * Gets the first use flag of the Stored Value Journal File
     *
     * @return true if the first use flag is set, false otherwise
     */
    @Override
    public boolean getFirstUseFlag() {
        // Bit 4 of byte 16 is the first use flag; the low nibble is the Fare Set.
        return (fileBytes.get(16) & 0x10) == 0x10;
    }

    /**
     * Sets the first use flag of the Stored Value Journal File
     *
     * @param firstUseFlag true to set the first use flag, false to clear it
     */
    @Override
    public void setFirstUseFlag(boolean firstUseFlag) {
        byte wholeByte = fileBytes.get(16);

        if (firstUseFlag)
            wholeByte |= 0x10;
        else
            wholeByte &= 0xEF;

        fileBytes.put(16, wholeByte);
    }


    /**
     * Gets the Fare Set of the Stored Value Journal File
     *
     * @return the Fare Set of the Stored Value File
     */
    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);

        return (byte) (wholeByte & 0xF);
    }

    /**
     * Sets the Fare Set of the Stored Value Journal File
     *
     * @param fareSet the Fare Set of the Stored Value File
     */
    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);

        // fareSet is cut to 4 bits and the high nibble is kept.
        wholeByte = (byte) ((wholeByte & 0xF0) | (fareSet & 0xF));

        fileBytes.put(16, wholeByte);
    }


    /**
     * Gets the Type of the Stored Value Journal File
     *
     * @return the Type of the Stored Value File
     */
    @Override
    public byte getType() {
        // Unsigned shift plus mask 7 gives the top 3 bits of byte 17 as 0-7.
        return (byte) ((fileBytes.get(17) >>> 5) & 0x7);
    }

    /**
     * Sets the Type of the Stored Value Journal File
     *
     * @param type the Type of the Stored Value File
     */
    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(17);

        // Clear the Type bits and keep the 5-bit designator; compound assignment casts the result
        // back to byte.
        wholeByte &= 0x1f;
        // Only 3 bits of type are used, so 10 is stored as 2.
        wholeByte |= (type & 0x7) << 5;

        fileBytes.put(17, wholeByte);
    }


    @Override
    public byte getDesignator() {
        return (byte) (fileBytes.get(17) & 0x1F);
    }

    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = fileBytes.get(17);

        // The designator is cut to 5 bits, and the Type bits are kept.
        wholeByte = (byte) ((wholeByte & 0xE0) | (designator & 0x1F));

        fileBytes.put(17, wholeByte);
    }
}
