package com.zentalio.smartcard;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.desfire.file.AutoLoadJournalFile;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.FileSettings;
import com.zentalio.smartcard.desfire.file.PrintedIDFile;
import com.zentalio.smartcard.desfire.file.ProductFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.file.RecordFileSettings;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.desfire.file.TransferFile;
import com.zentalio.smartcard.desfire.file.v0.ProductFileV0;
import com.zentalio.smartcard.desfire.file.v2.StoredValueProductFileV2;
import com.zentalio.smartcard.desfire.file.v3.ProductListFileV3;
import com.zentalio.smartcard.desfire.file.v3.StoredValueProductFileV3;
import com.zentalio.smartcard.desfire.file.v4.CardPropertiesFileV4;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.ultralightc.file.v0.TransferFileV0;
import java.util.logging.Logger;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * CardEncoder encodes and decodes certain information from a smart card.
 *
 */
public class CardEncoder {
    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

    private Card CurrentCard = null;

    private EncoderConfig config = null;

    /**
     * These are the key numbers used for authenticated file access. NONE has number -1 and no key
     * bytes.
     */
    private enum Keys {
        NONE(-1),
        KEY4(4),
        KEY9(9),
        KEY12(12);

        private int keyNumber;

        Keys(int keyNumber) {
            this.keyNumber = keyNumber;
        }

        /**
         * Get the numeric ID of the key
         *
         * @return key ID
         */
        public int getKeyNumber() {
            return keyNumber;
        }

        /**
         * Get the key as a byte array
         *
         * @return the key
         */
        public byte[] getKey() {
            switch (keyNumber) {
                case 4:
                    return CardEncoder.key4Bytes;
                case 9:
                    return CardEncoder.key9Bytes;
                case 12:
                    return CardEncoder.key12Bytes;
                default:
                    // NONE and any unlisted number give an empty array, never null.
                    return new byte[0];
            }
        }
    }

    /**
     * This tracks which key the session last used. It starts as NONE and is reset to NONE at
     * several points.
     */
    private Keys authenticatedKey = Keys.NONE;

    /**
     * Decode a smart card.
     *
     * @return string results of the decoding
     * @throws CardEncoderException encoder exception
     */
    public String adminDecodeCard() throws CardEncoderException {
        String results = "NOT CHECKED";
        log.info("Testing decodeCard");
        try {
            // A card is only acquired when none is held. Every public entry point follows this
            // same pattern.
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            results = decodeCard(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            // The card is disconnected on every path, including failures, so each public call
            // opens and closes its own card session.
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return results;
    }

    /**
     * Print the card contents to a string.
     *
     * @param channel Card to read
     * @return string of the card contents
     * @throws CardNotPresentException card not present exception
     * @throws CardException card exception
     * @throws CardEncoderException encoder exception
     */
    private String decodeCard(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        String results = "";

        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

        results += "CARD INFO" + System.getProperty("line.separator");
        //UID
        results += "Card UID: " + getCardUID(channel) + System.getProperty("line.separator");
        results += "Free Memory: " + getFreeMemory(channel) + " bytes" + System.getProperty("line.separator");

        //PRINTED ID
        byte[] printedIDFileBytes = readFile(channel, FileNumber.PRINTED_ID);
        PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDFileBytes);
        results += System.getProperty("line.separator");
        results += "PRINTED ID FILE (Version " + printedIDFile.getFileVersion() + ")" + System.getProperty("line.separator");
        // This prints the raw first byte of the file next to the version that the builder parsed,
        // so the two can be compared.
        results += "Printed ID - byte[0]: " + printedIDFileBytes[0] + System.getProperty("line.separator");
        results += "Printed ID - Card Printed ID: " + printedIDFile.getPrintedId() + System.getProperty("line.separator");
        // Masking with 0xFFFF prints the short CRC as an unsigned value in four hex digits. For
        // example, a CRC of (short) -1 prints as FFFF instead of a sign-extended value.
        results += String.format("Printed ID - CRC: %04X", printedIDFile.getCRC() & 0xFFFF) + System.getProperty("line.separator");

        //CARD PROPERTIES
        results += System.getProperty("line.separator");
        byte[] cardPropertiesFileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesFileBytes);
        results += "CARD PROPERTIES FILE (Version " + cardPropertiesFile.getFileVersion() + ")" + System.getProperty("line.separator");
        results += "Card Properties byte[0]: " + cardPropertiesFileBytes[0] + System.getProperty("line.separator");
        results += "Card Properties - User Profile: " + cardPropertiesFile.getUserProfile() + System.getProperty("line.separator");
        results += "Card Properties - Card Expiration Date: " + cardPropertiesFile.getCardExpirationDate() + System.getProperty("line.separator");
        results += "Card Properties - User Profile Expiration Date: " + cardPropertiesFile.getUserProfileExpirationDate() + System.getProperty("line.separator");
        results += "Card Properties - Agency ID: " + cardPropertiesFile.getAgencyID() + System.getProperty("line.separator");
        results += "Card Properties - Number of Products: " + cardPropertiesFile.getNumberOfProducts() + System.getProperty("line.separator");
        results += "Card Properties - Number of Transfers: " + cardPropertiesFile.getNumberOfTransfers() + System.getProperty("line.separator");
        // Bonus and pay-as-you-go counts are only present in version 4, so they are only printed
        // for that version.
        if (cardPropertiesFile.getFileVersion() == 4) {
            results += "Card Properties - Number of Bonus Passes: " + ((CardPropertiesFileV4)cardPropertiesFile).getNumberOfBonusPasses() + System.getProperty("line.separator");
            results += "Card Properties - Number of Pay As You Go passes: " + ((CardPropertiesFileV4)cardPropertiesFile).getNumberOfPayAsYouGoPasses() + System.getProperty("line.separator");
        }
        results += "Card Properties - Security Code: " + cardPropertiesFile.getSecurityCode() + System.getProperty("line.separator");
        results += String.format("Card Properties - CRC: %04X", cardPropertiesFile.getCRC() & 0xFFFF) + System.getProperty("line.separator");

        //TRANSFER 1
        results += System.getProperty("line.separator");
        // Transfer 1 is only read when the card properties report at least one transfer.
        if (cardPropertiesFile.getNumberOfTransfers() > 0) {
            FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER1.getFileNumber());
            if (fileSettings == null) {
                results += "\tTRANSFER 1 FILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
            } else {
                byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER1.getFileNumber(), Keys.KEY4);
                TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);
                results += transferFile;
                results += System.getProperty("line.separator");
            }
        }

        // Transfers 2 and 3 exist only in version 4 card properties. The cast is guarded by this
        // version check.
        if (cardPropertiesFile.getFileVersion() == 4) {
            //TRANSFER 2
            if (((CardPropertiesFileV4)cardPropertiesFile).getNumberOfBonusPasses() > 0) {
                FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());
                if (fileSettings == null) {
                    results += "TRANSFER 2 FILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
                    results += System.getProperty("line.separator");
                } else {
                    byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4);
                    TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);
                    results += transferFile;
                    results += System.getProperty("line.separator");
                }
            }

            //TRANSFER 3
            if (((CardPropertiesFileV4) cardPropertiesFile).getNumberOfPayAsYouGoPasses() > 0) {
                FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER3.getFileNumber());
                if (fileSettings == null) {
                    results += "TRANSFER 3 FILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
                    results += System.getProperty("line.separator");
                } else {
                    byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER3.getFileNumber(), Keys.KEY4);
                    TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);
                    results += transferFile;
                    results += System.getProperty("line.separator");
                }
            }
        }

        //PRODUCT LIST
        byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
        ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
        results += productListFile;
        results += System.getProperty("line.separator");

        //PRODUCT FILES
        for (ProductNumber productNumber : ProductNumber.values()) {
            byte productType = productListFile.getProductType(productNumber);
            short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);
            results += "Product List - Product " + productNumber.getProductNumber() + " Type : " + productType + System.getProperty("line.separator");
            results += "Product List - Priority and Condition " + productNumber.getProductNumber() + " Type : " + priorityAndCondition + System.getProperty("line.separator");
            // A product type of 0 means the slot is unassigned, so no file read is attempted for
            // it.
            if (productType != 0 /* NONE */) {
                //Product file is assigned
                FileSettings fileSettings = readFileSettings(channel, productNumber.getFileNumber());
                if (fileSettings == null) {
                    results += "\tFILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
                } else {
                    byte[] productFileBytes = readFile(channel, productNumber.getFileNumber(), Keys.KEY4);
                    // A missing product file body is reported in the output rather than thrown.
                    if (productFileBytes != null) {
                        ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);
                        results += productFile;
                    } else {
                        results += "\tPRODUCT NOT FOUND!" + System.getProperty("line.separator");
                    }
                }
            }
            results += System.getProperty("line.separator");
        }

        //JOURNAL FILE
        FileSettings fileSettings = readFileSettings(channel, FileNumber.JOURNAL.getFileNumber());
        // The record size and current record count of the journal come from its file settings, and
        // they bound the record loop below. With a count of zero, no record is read.
        RecordFileSettings recordFileSettings = new RecordFileSettings(fileSettings.toByteArray());
        int recordSize = recordFileSettings.getRecordSize();
        int recordCount = recordFileSettings.getCurrentRecords();
        results += "JOURNAL FILE" + System.getProperty("line.separator");
        results += "Journal File - Record Size: " + recordFileSettings.getRecordSize() + System.getProperty("line.separator");
        results += "Journal File - Current Records: " + recordCount + System.getProperty("line.separator");
        results += "Journal File - Max Records: " + recordFileSettings.getMaxRecords() + System.getProperty("line.separator");
        results += System.getProperty("line.separator");

        // The key state is reset to NONE before the journal records are read, so reads after this
        // point do not count on whatever key the product and transfer reads left behind.
        authenticatedKey = Keys.NONE; //Clear the key

        // Records are read one at a time by index. A failed read is reported and the loop moves on
        // to the next record.
        for (int r = 0; r < recordCount; r++) {
            byte[] recordBytes = readRecord(channel, FileNumber.JOURNAL.getFileNumber(), r, recordSize);
            if (recordBytes == null) {
                log.warning("ERROR READING RECORD!");
                results += "Error Reading Journal Record " + r + System.getProperty("line.separator");
            } else {
                // Byte 2 of a journal record holds the transaction type. The cast to
                // AutoLoadJournalFile is only reached for autoload records; any other type is
                // reported by its raw byte value and not parsed.
                if (recordBytes[2] == TransactionType.AUTOLOAD.getTransactionType()) {
                    AutoLoadJournalFile autoLoadJournalFile = (AutoLoadJournalFile) cardFileBuilder.loadJournalFile(recordBytes);

                    results += "\tAutoLoad Record (Version " + autoLoadJournalFile.getFileVersion() + ")" + System.getProperty("line.separator");
                    results += "\tAutoLoad byte[0]: " + recordBytes[0] + System.getProperty("line.separator");
                    results += "\tPackage Product ID: " + autoLoadJournalFile.getPkgProdID() + System.getProperty("line.separator");
                    results += "\tProduct ID: " + autoLoadJournalFile.getProductID() + System.getProperty("line.separator");
                    results += "\tTransaction Type: " + autoLoadJournalFile.getTransactionType() + System.getProperty("line.separator");
                    results += "\tMfg ID: " + autoLoadJournalFile.getMfgID() + System.getProperty("line.separator");
                    results += "\tEquipment Type: " + autoLoadJournalFile.getEquipmentType() + System.getProperty("line.separator");
                    results += "\tEquipment ID: " + autoLoadJournalFile.getEquipmentID() + System.getProperty("line.separator");
                    results += "\tTimestamp: " + autoLoadJournalFile.getTimestamp() + System.getProperty("line.separator");
                    results += "\tRange Flag: " + autoLoadJournalFile.getRangeFlag() + System.getProperty("line.separator");
                    results += "\tPending Periods: " + autoLoadJournalFile.getPendingPeriods() + System.getProperty("line.separator");
                    results += "\tFulfill RC: " + autoLoadJournalFile.getFulfillReturnCode() + System.getProperty("line.separator");
                    results += "\tLoad Sequence Number: " + autoLoadJournalFile.getLoadSequenceNumber() + System.getProperty("line.separator");
                    results += "\tPackage ID: " + autoLoadJournalFile.getPkgID() + System.getProperty("line.separator");
                    results += String.format("\tCRC: %04X", autoLoadJournalFile.getCRC() & 0xFFFF) + System.getProperty("line.separator");
                } else {
                    results += "\tRecord for Transaction Type " + recordBytes[2] + System.getProperty("line.separator");
                }
                results += System.getProperty("line.separator");
            }
        }

        return results;
    }

    /**
     * Clear all products and journal off the card.
     * Removes all transfers.
     *
     * @return string status message
     * @throws CardEncoderException encoder exception
     */
    @Deprecated
    public String adminClearCard() throws CardEncoderException {
        String results = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            short fullFareCode = 1;
            //Fix the card properties file if it was corrupted
            fixCardPropertiesFile(channel, fullFareCode);
            // The deprecated overload fixes the user profile and designator values shown here,
            // while the other overload takes them as parameters.
            short defaultStoredValueDesignator = 0x001F;
            clearCard(channel, defaultStoredValueDesignator);
            // The message reflects the configuration flag, since the pre-load in clearCard depends
            // on it.
            if (config.getFirstProductMustBeStoredValue()) {
                results = "Card products and journal cleared! Default $0 stored value product added!";
            } else {
                results = "Card products and journal cleared!";
            }
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return results;
    }

    /**
     * Clear all products and journal off the card.
     * Removes all transfers.
     *
     * @param userProfile card user profile used when fixing the card properties file
     * @param storedValueDesignator default stored value product designator
     * @return string status message
     * @throws CardEncoderException encoder exception
     */
    public String adminClearCard(short userProfile, short storedValueDesignator) throws CardEncoderException {
        String results = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            //Fix the card properties file if it was corrupted
            fixCardPropertiesFile(channel, userProfile);
            //Clear all products, transfers and journal
            clearCard(channel, storedValueDesignator);
            results = "Card products and journal cleared! Default $0 stored value product added!";
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return results;
    }

    /**
     * Clear all products, transfers and journal off the card.
     * It may also pre-load a $0 stored value product.
     * Removes all transfers.
     *
     * @param channel card channel
     * @param storedValueDesignator default stored value product designator
     * @throws CardNotPresentException card not present exception
     * @throws CardException card exception
     * @throws CardEncoderException encoder exception
     */
    private void clearCard(CardChannel channel, short storedValueDesignator) throws CardNotPresentException, CardException, CardEncoderException {
        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

        //PRODUCT LIST
        byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
        // A zero version byte would leave the builder with no version to parse by, so the
        // configured product list version is written into the buffer before loading. Any nonzero
        // version byte is kept as read.
        if (fileBytes[0] == 0) {
            fileBytes[0] = config.getProductListFileVersion().byteValue();
        }
        ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
        productListFile.setAccessibilityFlags((byte)0);
        productListFile.setPreferredLanguage((byte)0);
        productListFile.setIndividualLoadSeqNo((short)0);
        productListFile.setRangeLoadSeqNo(0L);
        productListFile.setIsCardBadListed(false);
        productListFile.setIsCardRegistered(false);
        if (productListFile.getFileVersion() == 3) {
            ((ProductListFileV3)productListFile).setBonusStatus(false);
            ((ProductListFileV3)productListFile).setPayAsYouGoStatus(false);
        }

        // Every slot's type and priority is zeroed in the in-memory list. A blank product file is
        // only written where the card already has a file for that slot.
        for (ProductNumber productNumber : ProductNumber.values()) {
            productListFile.setProductType(productNumber, (byte) 0);
            productListFile.setProductPriorityAndCondition(productNumber, (short) 0);

            FileSettings fileSettings = readFileSettings(channel, productNumber.getFileNumber());
            if (fileSettings != null) {
                ProductFileV0 blankProductFile = new ProductFileV0();
                writeFile(channel, productNumber.getFileNumber(), Keys.KEY4, blankProductFile.toByteArray());
            }
        }

        // The key state is reset to NONE once the product slots are blanked, before the journal is
        // cleared and the product list is rewritten.
        authenticatedKey = Keys.NONE; //Clear the key

        //Clear the journal
        clearRecordFile(channel, FileNumber.JOURNAL.getFileNumber());

        //Pre-load a $0 stored value product in the first product slot
        if (storedValueDesignator > 0 && config.getFirstProductMustBeStoredValue()) {
            productListFile.setProductType(ProductNumber.PRODUCT1, Constants.ProductType.STORED_VALUE.getProductType());
            productListFile.setProductPriorityAndCondition(ProductNumber.PRODUCT1, (short) 26); //Stored Value is always priority 26!
            StoredValueProductFile storedValueProductFile = null;
            // Only product file versions 2 and 3 are handled. Any other version throws here, after
            // the slots and journal have been cleared but before product 1 and the product list
            // are written.
            switch (config.getProductFileVersion()) {
                case 2:
                    storedValueProductFile = new StoredValueProductFileV2();
                    break;
                case 3:
                    storedValueProductFile = new StoredValueProductFileV3();
                    break;
                default:
                    throw new CardEncoderException("Unhandled product file version " + config.getProductFileVersion());
            }
            storedValueProductFile.setDesignator(storedValueDesignator);
            storedValueProductFile.setStartDate(0xFFFF);
            //Calculate the CRC
            short crc = cardFileBuilder.calculateCrc16(storedValueProductFile.toByteArray());
            storedValueProductFile.setCRC(crc);

            FileSettings product1FileSettings = readFileSettings(channel, ProductNumber.PRODUCT1.getFileNumber());
            // Product 1 may have no file on the card. In that case it is created first, using the
            // access rights and size of the new stored value file, so that the write below has a
            // target.
            if (product1FileSettings == null) {
                //Create backup Product File 1
                createBackupFile(channel, FileNumber.PRODUCT1, storedValueProductFile.getAccessRights(), storedValueProductFile.getFileSize());
            }

            writeFile(channel, FileNumber.PRODUCT1, storedValueProductFile.toByteArray());
            // An autoload journal record for product 1 is added after the journal clear above, so
            // it is the only record left in the journal.
            writeAutoLoadJournalRecord(channel, ProductNumber.PRODUCT1.getProductNumber(), 0, 0);
        }

        //Calculate the CRC
        short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
        productListFile.setCRC(productListFileCrc);
        // The product list is written after the product files, so the list never names a product
        // whose file has not been written yet.
        writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

        //Remove all transfers
        FileSettings transferFileSettings = readFileSettings(channel, FileNumber.TRANSFER1.getFileNumber());
        // One blank transfer file is reused for all three transfers. Each one is only written if
        // its file exists on the card.
        TransferFileV0 blankTransferFile = new TransferFileV0();
        if (transferFileSettings != null) {
            writeFile(channel, FileNumber.TRANSFER1.getFileNumber(), Keys.KEY4, blankTransferFile.toByteArray());
        }
        transferFileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());
        if (transferFileSettings != null) {
            writeFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4, blankTransferFile.toByteArray());
        }
        transferFileSettings = readFileSettings(channel, FileNumber.TRANSFER3.getFileNumber());
        if (transferFileSettings != null) {
            writeFile(channel, FileNumber.TRANSFER3.getFileNumber(), Keys.KEY4, blankTransferFile.toByteArray());
        }
    }

    /**
     * For testing only - Set the priority and condition of a product in a slot
     *
     * @param productNumber 1-16
     * @param value         uint16 Priority and Condition Registers
     * @return status message
     * @throws CardEncoderException encoder exception
     */
    public String adminSetSlotPriority(byte productNumber, short value) throws CardEncoderException {
        String results = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            //PRODUCT LIST
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            // The slot is looked up from the raw byte, and only that slot's priority and condition
            // value changes. All other list fields are written back as read.
            ProductNumber productNum = ProductNumber.getByValue(productNumber);
            productListFile.setProductPriorityAndCondition(productNum, value);

            // The key state is reset to NONE between reading the product list and writing it back.
            authenticatedKey = Keys.NONE; //Clear the key

            //Calculate the CRC
            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            // The CRC is recomputed after the change, so the rewritten list carries a CRC that
            // matches its new content.
            productListFile.setCRC(productListFileCrc);
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());
            results = "Card products and journal cleared! Default $0 stored value product added!";
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return results;
    }

    /**
     * Sets the card user profile
     * @param userProfile card user profile to set
     * @throws CardEncoderException encoder exception
     */
    public void setCardUserProfile(short userProfile) throws CardEncoderException {
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            setCardUserProfile(channel, userProfile);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

    }

    /**
     * Set the card user profile on the card file
     *
     * @param channel Card Channel to talk to the smart card
     * @param userProfile card user profile
     * @throws CardNotPresentException card not present exception
     * @throws CardException card exception
     * @throws CardEncoderException encoder exception
     */
    private void setCardUserProfile(CardChannel channel, short userProfile) throws CardNotPresentException, CardException, CardEncoderException {
        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
        //CARD PROPERTIES
        byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);

        cardPropertiesFile.setUserProfile(userProfile);
        //Calculate the CRC
        short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        cardPropertiesFile.setCRC(crc);

        writeFile(channel, FileNumber.CARD_PROPERTIES, cardPropertiesFile.toByteArray());
    }

    /**
     * Gets the card user profile
     *
     * @return card user profile
     * @throws CardEncoderException encoder exception
     */
    public short getCardUserProfile() throws CardEncoderException {
        short userProfile;
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            userProfile = getCardUserProfile(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return userProfile;
    }

}
