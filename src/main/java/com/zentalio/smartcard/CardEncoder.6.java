package com.zentalio.smartcard;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.Transfer;
import com.zentalio.smartcard.desfire.converter.ProductConverter;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.AutoLoadJournalFile;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.FileSettings;
import com.zentalio.smartcard.desfire.file.ProductFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.file.RecordFileSettings;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.desfire.file.TransferFile;
import com.zentalio.smartcard.desfire.file.v1.PrintedIDFileV1;
import com.zentalio.smartcard.desfire.file.v3.ProductListFileV3;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.DateUtil;
import com.zentalio.smartcard.util.SlotStatusUtil;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.logging.Logger;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import org.joda.time.LocalDateTime;

public class CardEncoder {

    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());
    private CardTerminal CurrentReader = null;
    private Card CurrentCard = null;
    private EncoderConfig config = null;
    private ProductConverter productConverter = null;
    private SlotStatusUtil slotStatusUtil = null;

    private enum Keys {
        NONE (-1),
        KEY4 (4),
        KEY9 (9),
        KEY12 (12);

        private int keyNumber;

        Keys(int keyNumber) {
            this.keyNumber = keyNumber;
        }

        public int getKeyNumber() {
            return this.keyNumber;
        }

        /**
         * The key constant is returned by number. NONE and any other number get an empty array.
         */
        public byte[] getKey() {
            switch (this.keyNumber) {
                case 4:
                    return key4Bytes;
                case 9:
                    return key9Bytes;
                case 12:
                    return key12Bytes;
                default:
                    return new byte[0];
            }
        }
    }

    /**
     * Adds a transfer, either Ride count based or Rider 360 pass based, to the
     * the card so that it may be autoloaded to the card.
     * 
     * @param loadSeqNo The range against which the autoload will be validated
     * @param isRangeAutoload true if the load is a range load
     * @param fileNumber The File number of the transfer file to be loaded
     * @param transfer The transfer object to be loaded
     * @throws CardEncoderException 
     */
    public void addTransferAutoload(short loadSeqNo, boolean isRangeAutoload, byte fileNumber, Transfer transfer) throws CardEncoderException {
        log.info("AUTOLOAD: Adding transfer to card in file " + fileNumber);
        try {
            // Get our channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            // Built once per call and used for parsing the files and computing their CRCs.
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            // Before we do anything, we need to get the card properties file
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            // Create the bean object
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

            // Validate the card properties file
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }
            
            //Now check to see if card has expired
            if (DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate() || DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate()) {
            	throw new CardEncoderException("Card Expired!", Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }

            // Get the current product list file
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            // Create the bean object
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            // Validate the load sequence numbers
            long currentLoadSequenceNumber;
            // Range and individual autoloads keep separate sequence counters in the product list.
            // Only the counter matching the load kind is compared here and advanced later.
            if (isRangeAutoload) {
                currentLoadSequenceNumber = productListFile.getRangeLoadSeqNo();
            } else {
                currentLoadSequenceNumber = productListFile.getIndividualLoadSeqNo();
            }

            // The autoload is rejected before anything is written, so an invalid sequence number
            // leaves both the transfer file and the product list untouched.
            boolean isValidAutoload = validateAutoload(isRangeAutoload, loadSeqNo, currentLoadSequenceNumber);

            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }

            // Check the file version of the product list
            if (productListFile.getFileVersion() >= 3) {
                if (fileNumber == FileNumber.TRANSFER3.getFileNumber() && transfer.getDesignator() == 31) {
                    // It's a bonus ride (designator 31)
                    LocalDateTime startDateTime = LocalDateTime.now();
                    LocalDateTime expirationDateTime = startDateTime.plusYears(1);
                    long startTime = DateUtil.getEpochSeconds(startDateTime);
                    long expirationTime = DateUtil.getEpochSeconds(expirationDateTime);
                    // Check the bonus status in the product list and then set it for future rides
                    if (!((ProductListFileV3)productListFile).getBonusStatus()) {
                        ((ProductListFileV3)productListFile).setBonusStatus(true);
                        transfer.setStartTime(startTime);
                        transfer.setExpirationTime(expirationTime);
                    } else {
                        // Only update the expiration time of any outstanding ride count
                        transfer.setExpirationTime(expirationTime);
                    }
                } else if (fileNumber == FileNumber.TRANSFER2.getFileNumber() && transfer.getDesignator() == 30) {
                    // It's a pay as you go autoload (designator 30), we only need to update the product list file pay as you go status
                    ((ProductListFileV3)productListFile).setPayAsYouGoStatus(true);
                }
            }

            // Write the transfer file
            addTransfer(transfer, FileNumber.getByValue(fileNumber));

            // Get back the channel (addTransfer disconnects the card when done)
            if (CurrentCard == null) {
                getCard();
            }
            channel = CurrentCard.getBasicChannel();

            // Check the load sequence numbers and update the product list file
            if (isRangeAutoload) {
                log.info("Updating range load seq no to: " + loadSeqNo);
                productListFile.setRangeLoadSeqNo(loadSeqNo);
            } else {
                log.info("Updating individual load seq no to: " + loadSeqNo);
                productListFile.setIndividualLoadSeqNo(loadSeqNo);
            }

            // Calculate the CRC
            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            // Make sure to update the CRC
            productListFile.setCRC(productListFileCrc);

            // Write the product list file
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            //disconnect the card after writing
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }

    /**
     * Adds a Bonus ride to the card so that it may be autoloaded to the card. If 
     * the card already has a bonus ride credited to it, the new bonus ride's 
     * expiration time will be updated; otherwise a new ride count item is created.
     * 
     * @param loadSeqNo The range against which the autoload will be validated
     * @param isRangeAutoload true if the load is a range load
     * @param transfer The transfer object to be loaded
     * @throws CardEncoderException 
     */
    public void addBonusRideAutoload(short loadSeqNo, boolean isRangeAutoload, Transfer transfer) throws CardEncoderException {
        // Bonus rides always go to the third transfer file, which is the file the bonus handling
        // in addTransferAutoload checks for.
        addTransferAutoload(loadSeqNo, isRangeAutoload, FileNumber.TRANSFER3.getFileNumber(), transfer);
    }

    /**
     * Adds a Pay As You Go balance of rides to the card so that it may be autoloaded to the card.
     * @param loadSeqNo The range against which the autoload will be validated
     * @param isRangeAutoload true if the load is a range load
     * @param transfer The transfer object to be loaded
     * @throws CardEncoderException 
     */
    public void addPayAsYouGoAutoload(short loadSeqNo, boolean isRangeAutoload, Transfer transfer) throws CardEncoderException {
        // Pay as you go always goes to the second transfer file, which is the file whose flag is
        // set in the product list.
        addTransferAutoload(loadSeqNo, isRangeAutoload, FileNumber.TRANSFER2.getFileNumber(), transfer);
    }

    /**
     * Adds a transfer, either Ride count based or Rider 360 pass based, to the
     * card.
     * 
     * @param transfer The transfer object to be loaded
     * @param transferFileNumber The File number of the transfer file to be loaded
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     * @see com.zentalio.smartcard.CardEncoder.FileNumber
     */
    public void addTransfer(Transfer transfer, FileNumber transferFileNumber) throws CardEncoderException {

        // Ensure we only allow a valid file number
        if (transferFileNumber != FileNumber.TRANSFER1 && transferFileNumber != FileNumber.TRANSFER2 && transferFileNumber != FileNumber.TRANSFER3) {
            throw new CardEncoderException("Invalid transfer file number " + transferFileNumber.getFileNumber());
        }

        try {
            // Get the channel, and authenticate as needed
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            // Create the transfer file as needed
            FileSettings transferFileSettings = readFileSettings(channel, transferFileNumber.getFileNumber());
            
            // A null settings result is taken to mean the file does not exist yet. The file is
            // then created with the same 32 byte size as a product file before it is read.
            if (transferFileSettings == null) {
                // NEED TO CREATE THE FILE
                final int PRODUCT_FILE_SIZE = 32;
                final int TRANSFER_FILE_SIZE = PRODUCT_FILE_SIZE;
                short ACCESS_RIGHTS = (short) 0x4823;
                createBackupFile(channel, transferFileNumber, ACCESS_RIGHTS, TRANSFER_FILE_SIZE);
            }

            // Now read the file
            byte[] transferFileBytes = readFile(channel, transferFileNumber);

            // Create the transfer file bean
            TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);

            // Check for a blank transfer file
            if (transferFile.getFileVersion() == 0) {
                // Blank transfer file, create a fresh transfer file
                transferFile = cardFileBuilder.buildTransferFile(transfer);
                transfer.setBalance(transfer.getRideCount());
            } else {
                // Check the designators
                if (transferFile.getDesignator() == transfer.getDesignator()) {
                    // For example, 10 rides on the card plus 5 incoming gives 15, and that 15 is
                    // also reported back to the caller through the transfer's balance.
                    short newRideCount = (short) (transfer.getRideCount() + transferFile.getRideCount());
                    transferFile.setRideCount(newRideCount);
                    transferFile.setExpirationTime(transfer.getExpirationTime());
                    transfer.setBalance(newRideCount);
                } else {
                    // Inform the user that the designators do not match
                    throw new CardEncoderException("Designator does not match for transfer in file " + transferFileNumber.getFileNumber());
                }
            }
            
            // Calculate the CRC and assign the new value
            
            short crc = cardFileBuilder.calculateCrc16(transferFile.toByteArray());
            transferFile.setCRC(crc);

            // Now write the data
            
            writeFile(channel, FileNumber.getByValue(transferFileNumber.getFileNumber()), transferFile.toByteArray());

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            //disconnect the card after writing
            log.info("finally...disconnecting card");
            disconnectCard();
        }

    }

    /**
     * Attempts to charge the currently presented card for the specified amount
     * @param amount - Amount of intended charge [cents]
     * @return ProductBase - The product (and new balance) displayed to the operator
     */
    public ProductBase chargeStoredValue(int amount) throws CardEncoderException {

        log.info("Charging stored value");
        ProductBase storedValueProduct = null;
        try {
            // Get the channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            // Before we do anything, we need to get the card properties file
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            // Create the bean object
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

            // Validate the card properties file
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }

            // Next we have to go through the product list file to find stored value
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            // Create the bean object
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            boolean storedValueCharged = false;
            // Cycle through all possible slots 
            for (ProductNumber productNumber : ProductNumber.values()) {
                byte productType = productListFile.getProductType(productNumber);
                short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);

                // If either the product type or priorityAndCondition equals 0, then the slot is empty, so move on
                if (productType == 0 || priorityAndCondition == 0) {
                    continue;
                }
                
                // Read the product file
                byte[] productFileBytes = readFile(channel, FileNumber.getByValue(productNumber.getFileNumber()));
                // Create the bean object
                ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);

                // Check for the right product type
                if (productFile.getProductType() == Constants.ProductType.STORED_VALUE.getProductType()) {
                    int startDate = productFile.getStartDate();
                    int expDate = productFile.getExpDate();

                    // Check the priority/condition and the expiration dates
                    if (slotStatusUtil.isSlotAvailable(priorityAndCondition) || slotStatusUtil.isSlotBadlisted(priorityAndCondition)) {
                        continue; //skip record since it's not valid
                    } else if (startDate != 0xFFFF && startDate < DateUtil.getCurrentEpochDays() && expDate != 0 && expDate != 0xFFFF && expDate <= DateUtil.getCurrentEpochDays()) {
                        continue; //skip record since it's expired
                    }
                    
                    //passed all validations, record is eligible for charging
                    // Get the current balance
                    boolean isValueNegative = ((StoredValueProductFile) productFile).getIsNegative();
                    int remainingValue = ((StoredValueProductFile) productFile).getRemainingValue();
                    
                    // The card keeps a magnitude plus a separate sign flag, so a negative balance
                    // is rebuilt here. For example, a magnitude of 250 with the flag set gives
                    // -250.
                    int currentValue = isValueNegative ? remainingValue*-1 : remainingValue;
                    // The charge is refused when it exceeds the balance. A balance exactly equal
                    // to the amount is allowed and leaves 0.
                    if (currentValue < amount){
                        throw new CardEncoderException("Not enough value left on card");    
                    }
                    
                    int newValue = currentValue - amount;
                    // Only a strictly positive result clears the sign flag, so a new value of 0 is
                    // stored with the flag set.
                    if (newValue > 0){
                        isValueNegative = false;                        
                    }else{
                        isValueNegative = true;
                    }
                    
                    ((StoredValueProductFile) productFile).setIsNegative(isValueNegative);
                    // Set the amount
                    ((StoredValueProductFile) productFile).setRemainingValue(newValue);
                    // Calculate the CRC
                    short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                    // Update the CRC
                    productFile.setCRC(crc);

                    // Write the file back out
                    writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());

                    storedValueCharged = true;
                    
                    //create the produce DTO from the StoredValuePFile
        			short slotNumber = (short) productNumber.getProductNumber();
        			Constants.ProductType pt = Constants.ProductType.getByValue((byte)productFile.getProductType());
        			storedValueProduct = productConverter.createProductBean(pt, priorityAndCondition, slotNumber, productFile);
        			storedValueProduct.setBalance(newValue);
                }
            }
            // Reaching here without a charge means no occupied, valid stored value slot was found.
            // This is reported as an error instead of returning null.
            if (!storedValueCharged) {
                throw new CardEncoderException("Stored value not found on product");
            }

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            // Every public entry point releases the card in finally, so the next call must
            // reconnect through getCard.
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return storedValueProduct;
    }
    
    /**
     * Write the AutoLoad Journal Record
     * 
     * @param channel
     * @param productNumber
     * @param oldValue
     * @param newValue
     * @throws CardNotPresentException
     * @throws CardException
     * @throws CardEncoderException 
     */
    private void writeAutoLoadJournalRecord(CardChannel channel, byte productNumber, int oldValue, int newValue) throws CardNotPresentException, CardException, CardEncoderException {
        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
        
        // Get the AutoLoadJournalFile bean object for writing
        AutoLoadJournalFile autoLoadJournalFile = cardFileBuilder.buildAutoLoadJournalRecord(productNumber, oldValue, newValue);
        // Write Record to journal circular file
        writeRecord(channel, FileNumber.JOURNAL.getFileNumber(), autoLoadJournalFile.toByteArray());
    }
    
    /**
     * Validates the specified CardPropertiesFile
     * 
     * @param cardPropertiesFile
     * @return true if the card properties file is valid
     * @throws CardEncoderException if the card belongs to another agency
     */
    private boolean validateCardProperties(CardPropertiesFile cardPropertiesFile) throws CardEncoderException {
        boolean valid = true;

        // Make sure we have the correct agency
        if (cardPropertiesFile.getAgencyID() != config.getAgencyID().intValue()) {
            log.warning("Card agency ID (" + cardPropertiesFile.getAgencyID() + " ) not equal to agency ID (" + config.getAgencyID() + ")");
            throw new CardEncoderException("Invalid agency on card!", Constants.AutoloadReasonCode.INVALID_AGENCY.getAutoloadReasonCode());
        }

        // Check the security code
        if (cardPropertiesFile.getSecurityCode() != 5) {
            log.warning("Invalid Security Code (" + cardPropertiesFile.getSecurityCode() + " )");
            valid = false;
        }

        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

        // Calculate the CRC
        short calculatedCRC = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        // Now check the CRC
        if (cardPropertiesFile.getCRC() != calculatedCRC) {
            log.warning("Invalid card properties CRC (" + cardPropertiesFile.getCRC() + "), calculated (" + calculatedCRC + ")");
            valid = false;
        }

        return valid;
    }


    /**
     * Checks to see if a card is present
     * 
     * @return true if a card is present
     */
    public boolean isCardPresent() throws CardEncoderException {
        boolean result = false;
        log.info("CurrentReader is set");
        // See if the card is present
        try {
            // Any error from the reader is treated as absent, and the code then falls back to
            // trying a real connection.
            result = CurrentReader.isCardPresent();
            log.info("isCardPresent: " + result);
        } catch (CardException ex) {
            log.warning("isCardPresent: error calling CurrentReader.isCardPresent(): " + ex.getMessage());
            result = false;
        }

        if (!result) {
            // Try getCard() for a bit...
            try {
                log.info("Trying getCard()...");
                getCard();
                if (CurrentCard != null) {
                    result = true;
                }
            } catch (CardNotPresentException ex) {
                log.warning("isCardPresent: error calling getCard(): CardNotPresentException: " + ex.getMessage());
                result = false;
            } catch (CardException ex) {
                log.warning("isCardPresent: error calling getCard(): CardException: " + ex.getMessage());
                result = false;
            } finally {
                // The connection opened only for this probe is released in every case.
                disconnectCard();
            }
            log.info("isCardPresent (getATR): " + result);
        }

        return result;
    }

    /**
     * Connects to the card
     * @return true if the connection to the card completed successfully
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public boolean connectCard() throws CardEncoderException {
        boolean isConnected = false;

        try {
            // Get the basic channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            // Request the version, then the two additional frames
            byte [] commandArray1 = {
                ( byte ) 0x90, ( byte ) 0x60, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, };
            CommandAPDU command1 = new CommandAPDU( commandArray1 );
            printCommand( command1 );
            ResponseAPDU response1 = channel.transmit( command1 );
            printResponse( response1 );

            byte [] commandArray2 = {
                ( byte ) 0x90, ( byte ) 0xaf, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, };
            CommandAPDU command2 = new CommandAPDU( commandArray2 );
            printCommand( command2 );
            ResponseAPDU response2 = channel.transmit( command2 );
            printResponse( response2 );

            byte [] commandArray3 = {
                ( byte ) 0x90, ( byte ) 0xaf, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, };
            CommandAPDU command3 = new CommandAPDU( commandArray3 );
            printCommand( command3 );
            ResponseAPDU response3 = channel.transmit( command3 );
            printResponse( response3 );

            isConnected = true;
            log.info("Card isConnected: " + isConnected);
        } catch (CardNotPresentException cnpex) {
            cnpex.printStackTrace(System.out);
        } catch (CardException cex) {
            cex.printStackTrace(System.out);
        } finally {
            disconnectCard();
        }

        return isConnected;
    }

    /**
     * Gets the UID of the present card
     * 
     * @return the card UID
     */
    public long getCardUID() throws CardEncoderException {
        long uid = 0;
        try {
            // Get the channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            uid = getCardUID(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            disconnectCard();
        }
        return uid;
    }

    /**
     * Uses the card channel to query the card for it's UID
     * Note you have to authenticate to the card first!
     * 
     * @param channel
     * @return the card UID
     * @throws CardEncoderException 
     */
    private long getCardUID(CardChannel channel) throws CardEncoderException {
        long uid = 0;
        try {
            log.info("Getting UID (authenticated)");
            // Authenticate
            authenticate(channel, Keys.KEY4 );

            // retrieve the UID
            CommandAPDU getUIDCommand = new CommandAPDU(0xFF, 0xCA, 0x00, 0x00, null, 0x100); // unsigned
            printCommand(getUIDCommand);
            ResponseAPDU response = channel.transmit(getUIDCommand);
            printResponse(response);

            // Bytes to long
            uid = convertBytesToLong(response.getData());

            return uid;

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } catch (RuntimeException ex) {
            throw new CardEncoderException(ex);
        }
    }

    /**
     * Get the free memory on the card
     * 
     * @param channel
     * @return
     * @throws CardNotPresentException
     * @throws CardException
     * @throws CardEncoderException 
     */
    private int getFreeMemory(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        CommandAPDU command = new CommandAPDU(0x90, 0x6E, 0x00, 0x00, null, 0x100); // unsigned
        printCommand(command);
        ResponseAPDU response = channel.transmit(command);
        printResponse(response);

        // Get the free memory value - response is little-endian
        ByteBuffer byteBuffer = ByteBuffer.wrap(response.getData());
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        short freeMemory = byteBuffer.getShort(0);
        return ((int) freeMemory & 0x0FFFF);
    }

    /**
     * Attempts to locate and return the PrintedID string from the printed ID file
     * @return PrintedID string
     * @throws CardEncoderException 
     */
    public String getCardPID() throws CardEncoderException {
        // This text is returned unchanged when the read yields no bytes.
        String cardPID = "FAILED";
        try {
            // Get the basic channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            // Read the file
            byte[] fileBytes = readFile(channel, FileNumber.PRINTED_ID);

            // A null read leaves the placeholder text in place instead of failing.
            if (fileBytes != null) {
                // Create the bean
                PrintedIDFileV1 printedIDFile = new PrintedIDFileV1(fileBytes);
                log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
                cardPID = printedIDFile.getPrintedId();
            }

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            disconnectCard();
        }
        return cardPID;
    }

    /**
     * This method makes a smartcard call to read the entire card. 
     * * It reads and prints the file id's
     * * File settings
     * * File data 
     * * Record files data
     * * Does not write to the card
     * @return String - results 
     * 
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public String adminDumpCard() throws CardEncoderException {
        // This placeholder is returned only if dumpCard is never reached, and that path always
        // throws, so callers normally see the dump text.
        String results = "NOT CHECKED";
        log.info("Testing dumpCard");
        try {
            // Get the basic channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            results = dumpCard(channel);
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
     * This method makes a smartcard call to read the entire card. 
     * * It reads and prints the file id's
     * * File settings
     * * File data 
     * * Record files data
     * * Does not write to the card
     * 
     * @param channel
     * @return
     * @throws CardNotPresentException
     * @throws CardException
     * @throws CardEncoderException 
     */
    private String dumpCard(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        String results = "";
        // Read all the file id's
        List<Integer> fileIds = readFileIds(channel);

        for (Integer fileId : fileIds) {
            log.info("File: " + fileId);
            results += "FILE: " + fileId + System.getProperty("line.separator");
            // Get/print the file settings
            FileSettings fileSettings = readFileSettings(channel, fileId);
            log.info("File: " + fileId + " Settings [" + convertBytesToString(fileSettings.toByteArray()) + "]");
            results += "Settings [" + convertBytesToString(fileSettings.toByteArray()) + "]" + System.getProperty("line.separator");

            // Determine the file type and read as necessary
            if ((fileSettings.getFileType() == 0x00) || (fileSettings.getFileType() == 0x01)) {
                // Normal file data
                try {
                    byte[] fileBytes = readFile(channel, fileId.byteValue(), Keys.KEY4);
                    log.info("File: " + fileId + " Data [" + convertBytesToString(fileBytes) + "]");
                    results += "Data [" + convertBytesToString(fileBytes) + "]" + System.getProperty("line.separator");
                } catch (CardEncoderException e) {
                    e.printStackTrace();
                    log.info("ERROR READING File: " + fileId + " : " + e.getMessage());
                    results += "ERROR READING File: " + fileId + " : " + e.getMessage();
                }
            } else if ((fileSettings.getFileType() == 0x04) || (fileSettings.getFileType() == 0x03)) {
                // Cyclic/Linear Record file data
                RecordFileSettings recordFileSettings = new RecordFileSettings(fileSettings.toByteArray());
                // Get the record size
                int recordSize = recordFileSettings.getRecordSize();
                // Get the number of records
                int recordCount = recordFileSettings.getCurrentRecords();

                // One authentication is shared by all record reads of this file, so each record
                // read does not authenticate again.
                authenticate(channel, Keys.KEY4 );

                // Now loop through the records and read each one
                for (int r = 0; r < recordCount; r++) {
                    try {
                        byte[] recordBytes = readRecord(channel, fileId.byteValue(), r, recordSize);
                        log.info("File: " + fileId + " Record: " + r + " Data [" + convertBytesToString(recordBytes) + "]");
                        results += "Record: " + r + " Data [" + convertBytesToString(recordBytes) + "]" + System.getProperty("line.separator");
                    } catch (CardEncoderException e) {
                        e.printStackTrace();
                        log.info("ERROR READING File: " + fileId + " : " + e.getMessage());
                        results += "ERROR READING File: " + fileId + " : " + e.getMessage();
                    }
                }
            } else {
                try {

                    byte[] fileBytes = readFile(channel, fileId.byteValue(), Keys.KEY4);
                    log.info("UNKNOWN FILE TYPE! File: " + fileId + " Data [" + convertBytesToString(fileBytes) + "]");
                    results += "Data [" + convertBytesToString(fileBytes) + "]" + System.getProperty("line.separator");

                } catch (CardEncoderException e) {
                    e.printStackTrace();
                    log.info("ERROR READING File: " + fileId + " : " + e.getMessage());
                    results += "ERROR READING File: " + fileId + " : " + e.getMessage();
                }
            }
            results += System.getProperty("line.separator");
        }
        return results;
    }

}
