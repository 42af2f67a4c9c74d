package com.zentalio.accountbased.desfire.file.v1;

import com.zentalio.accountbased.desfire.file.StoredRideJournalFile;

/**
 * This class is used to work with a journal file that stores Stored Ride
 * journal information.
 * <p>
 * The common journal columns are handled by JournalFileBaseV1.
 */
public class StoredRideJournalFileV1 extends JournalFileBaseV1 implements StoredRideJournalFile {

    /**
     * Initialize a Stored Ride Journal File with no specific records
     */
    public StoredRideJournalFileV1() {
        super();
    }

    /**
     * Initialize a Stored Ride Journal File with existing records
     *
     * @param fileBytes records to load the file with
     */
    public StoredRideJournalFileV1(byte[] fileBytes) {
        super(fileBytes);
    }


    /**
     * Gets the charge of the Stored Ride Journal File
     *
     * @return the charge of the Stored Ride Value File
     */
    @Override
    public int getCharge() {
        // Charge at bytes 12-13, read as an unsigned 0-65535.
        return fileBytes.getShort(12) & 0xFFFF;
    }

    /**
     * Sets the charge of the Stored Ride Journal File
     *
     * @param charge the charge of the Stored Ride Value File
     */
    @Override
    public void setCharge(int charge) {
        // Only the low 16 bits are stored, so 70000 is written as 4464.
        short chargeShort = (short) (charge & 0xFFFF);
        fileBytes.putShort(12, chargeShort);
    }


    /**
     * Gets the balance of the Stored Ride Journal File
     *
     * @return the balance of the Stored Ride Value File
     */
    @Override
    public int getBalance() {
        // Balance at bytes 14-15, unsigned 0-65535.
        return fileBytes.getShort(14) & 0xFFFF;
    }

    /**
     * Sets the balance of the Stored Ride Journal File
     *
     * @param balance the balance of the Stored Ride Value File
     */
    @Override
    public void setBalance(int balance) {
        // The balance wraps above 65535, e.g. 65536 is stored as 0.
        short balanceShort = (short) (balance & 0xFFFF);
        fileBytes.putShort(14, balanceShort);
    }


    /**
     * Gets the first use flag of the Stored Ride Journal File
     *
     * @return true if the first use flag is set, false otherwise
     */
    @Override
    public boolean getFirstUseFlag() {
        // First use is bit 4 of byte 16, which it shares with the Fare Set nibble.
        return (fileBytes.get(16) & 0x10) == 0x10;
    }

    /**
     * Sets the first use flag of the Stored Ride Journal File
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
     * Gets the Fare Set of the Stored Ride Journal File
     *
     * @return the Fare Set of the Stored Ride File
     */
    @Override
    public byte getFareSet() {
        byte wholeByte = fileBytes.get(16);

        return (byte) (wholeByte & 0xF);
    }

    /**
     * Sets the Fare Set of the Stored Ride Journal File
     *
     * @param fareSet the Fare Set of the Stored Ride File
     */
    @Override
    public void setFareSet(byte fareSet) {
        byte wholeByte = fileBytes.get(16);

        // Keep the high nibble (including the first use flag) and store fareSet mod 16.
        wholeByte = (byte) ((wholeByte & 0xF0) | (fareSet & 0xF));

        fileBytes.put(16, wholeByte);
    }


    /**
     * Gets the Type of the Stored Ride Journal File
     *
     * @return the Type of the Stored Ride File
     */
    @Override
    public byte getType() {
        // Type is bits 5-7 of byte 17, always 0-7.
        return (byte) ((fileBytes.get(17) >>> 5) & 0x7);
    }

    /**
     * Sets the Type of the Stored Ride Journal File
     *
     * @param type the Type of the Stored Ride File
     */
    @Override
    public void setType(byte type) {
        byte wholeByte = fileBytes.get(17);

        // Type is cut to 3 bits and shifted over the designator, which stays intact; 8 is stored
        // as 0.
        wholeByte = (byte) ((wholeByte & 0x1F) | ((type & 0x7) << 5));

        fileBytes.put(17, wholeByte);
    }


    @Override
    public byte getDesignator() {
        return (byte) (fileBytes.get(17) & 0x1F);
    }

    @Override
    public void setDesignator(byte designator) {
        byte wholeByte = fileBytes.get(17);

        // The designator is cut to 5 bits; the Type bits in 0xE0 stay.
        wholeByte = (byte) ((wholeByte & 0xE0) | (designator & 0x1F));

        fileBytes.put(17, wholeByte);
    }
}
