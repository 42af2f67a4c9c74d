package com.zentalio.smartcard;

import com.zentalio.accountbased.desfire.file.AccountCardFileBuilder;
import com.zentalio.accountbased.desfire.file.AccountFile;
import com.zentalio.accountbased.desfire.file.AccountPrintedIDFile;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.JournalBase;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.file.v1.PrintedIDFileV1;
import com.zentalio.smartcard.desfire.file.v4.CardPropertiesFileV4;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.DateUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

public class CardEncoder {

    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

    private CardTerminal CurrentReader = null;

    private Card CurrentCard = null;

    private EncoderConfig config = null;

    public enum AccountFileNumber {
        	PRINTED_ID((byte) 0),
        	ACCOUNT_BASED_PRODUCT((byte) 1);

        private byte fileNumber;

        private AccountFileNumber(byte fileNumber) {
            this.fileNumber = fileNumber;
        }

        public byte getFileNumber() {
            return this.fileNumber;
        }

        /**
         * Each account file has its own key number for reading and writing: key 9 for the printed
         * ID and key 12 for the account product file.
         */
        public Keys getReadWriteKeyNumber() {
            switch (this) {
                case PRINTED_ID:
                    return Keys.KEY9;
                case ACCOUNT_BASED_PRODUCT:
                    return Keys.KEY12;
                default:
                    return Keys.KEY12;
            }
        }

        /**
         * Throws IllegalArgumentException for any byte other than 0 or 1.
         */
        public static AccountFileNumber getByValue(byte fileNumber) {
            for (AccountFileNumber item : values()) {
                if (item.fileNumber == fileNumber) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No FileNumber for " + fileNumber + " exists");
        }
    }

    /**
     * Set product badlist autoload
     *
     * @param loadSeqNo
     * @param productNumber
     * @param isProductBadlisted
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    	public void setProductBadlistAutoload(short loadSeqNo, byte productNumber, boolean isProductBadlisted) throws CardEncoderException {
        log.info("AUTOLOAD: Setting product badlist");

        try {

            //get card and channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            //get card properties file
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

            //validate card properties
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }

            /* check card and user profile expiration (epoch days) */
            if (DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate() || DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate()) {
                throw new CardEncoderException("Card Expired!", Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }

            //read product list file
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            //check if this is a valid autoload
            short currentLoadSequenceNumber = productListFile.getIndividualLoadSeqNo();
            // The current number widens from short to long here. Only the individual rule (range
            // check false) is applied to badlist autoloads.
            boolean isValidAutoload = validateAutoload(false, loadSeqNo, (long) currentLoadSequenceNumber);
            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }

            //set product badlist
            updateProductBadlist(channel, productNumber, isProductBadlisted);

            //re-read product list file
            fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            //set load seq number to new number
            productListFile.setIndividualLoadSeqNo(loadSeqNo);

            //recalculate checksums
            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(productListFileCrc);

            //write product list file
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

        }  catch (CardNotPresentException ex) {
            log.warning("Card not present" + ex.getMessage());
            throw new CardEncoderException("Card not present.");
        } catch (CardException ex) {
            log.warning("Error while encoding " + ex.getMessage());
            throw new CardEncoderException("Error while encoding product badlist autoload.");
        } finally {
            log.info("finally...disconnecting card");
            // The card is disconnected on every exit path, including exceptions. The next call
            // connects again because it finds no current card.
            disconnectCard();
        }
    }

    /**
     * Check if card has been formatted
     *
     * @return
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public String isCardFormatted() throws CardEncoderException {
        Boolean valid = false;
        try {
            //get card and channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            //get card properties file
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);
            log.warning("Card agency ID (" + cardPropertiesFile.getAgencyID());
            // This branch is taken only when the card's agency ID is 0. A nonzero agency ID from a
            // different agency still falls through to the security-code check.
            if (cardPropertiesFile.getAgencyID() != config.getAgencyID() && cardPropertiesFile.getAgencyID() == 0) {
                log.warning("Card agency ID (" + cardPropertiesFile.getAgencyID() + " ) not equal to agency ID (" + config.getAgencyID() + ")");
                valid = false;
            } else if (cardPropertiesFile.getSecurityCode() == 0) {
                log.warning("Invalid Security Code (" + cardPropertiesFile.getSecurityCode() + " )");
                valid = false;
            } else {
                valid = true;
            }

        } catch (CardNotPresentException ex) {
            log.warning("Card not present" + ex.getMessage());
            throw new CardEncoderException("Card not present.");
        } catch (CardException ex) {
            log.warning("Card exception" + ex.getMessage());
            throw new CardEncoderException("Error checking if card was formatted.");
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        // The result is returned as the text "true" or "false", not as a boolean.
        return valid.toString();
    }

    /**
     * Rewrites the card properties file on the card currently presented and returns a status
     * message. Reader errors are rethrown as CardEncoderException.
     */
    public String FormatCard() throws CardEncoderException {

        String results = "";

        try {
            //get card and channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            //set card properties using the full fare user profile
            short fullFareCode = 1;

            fixCardPropertiesFile(channel, fullFareCode);
            results = "Card properties has been set";

        } catch (CardNotPresentException ex) {
            log.warning("Card not present" + ex.getMessage());
            throw new CardEncoderException("Card not present.");
        } catch (CardException ex) {
            log.warning("Card error" + ex.getMessage());
            throw new CardEncoderException("Error formatting card.");
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return results;

    }

    /**
     * Autoload specifics
     *
     * <pre>
     * 1. Check if the load sequence number is valid
     * </pre>
     *
     * @param isRangeAutoload
     * @param loadSeqNo
     * @param currentLoadSeqNo
     * @return
     * @throws CardEncoderException
     */
    	boolean validateAutoload(boolean isRangeAutoload, long loadSeqNo, long currentLoadSeqNo) throws CardEncoderException {

        if (isRangeAutoload) {
            long expectedLoadSequenceNumber;
            // When the counter is at the top of the 31-bit range, the next expected number is 1
            // rather than 0x80000000. Zero is never produced as an expected value.
            if (currentLoadSeqNo == 0x7FFFFFFF) {
                expectedLoadSequenceNumber = 1;
            } else {
                expectedLoadSequenceNumber = currentLoadSeqNo + 1;
            }

            // Range sequence numbers wrap from 0x7FFFFFFF back to 1, so a plain comparison fails
            // near the wrap. Bit 0x40000000 marks which half of the range a number is in. A load
            // is accepted when it is at or past the expected number and in the same half, or when
            // it is below the expected number but in the other half, meaning it has already
            // wrapped. For example, with an expected value of 0x7FFFFFFF, a load of 5 is accepted
            // because 5 is smaller but lies in the other half.
            boolean doAutoload = 
            	( expectedLoadSequenceNumber <= loadSeqNo && ( (expectedLoadSequenceNumber&0x40000000)== (loadSeqNo&0x40000000) ) )
				||
				( expectedLoadSequenceNumber > loadSeqNo && ( (expectedLoadSequenceNumber&0x40000000)!=(loadSeqNo&0x40000000) ) );

            if (!doAutoload) {
                log.warning("Range Autoload Load Sequence Number " + loadSeqNo + " out of order, expected: " + expectedLoadSequenceNumber);
                return false;
            }
        } else {
            
            short expectedLoadSequenceNumber;
            // Individual sequence numbers wrap after 0xFF back to 1, so after a current value of
            // 255 the expected value is 1, and after 7 it is 8. A current value above 0xFF still
            // just adds one, so the caller must pass a value in the byte range.
            if (currentLoadSeqNo == 0xFF) {
                expectedLoadSequenceNumber = 1;
            } else {
                expectedLoadSequenceNumber = (short) (currentLoadSeqNo + 1);
            }

            // An individual load must match the expected value exactly. A lower value returns
            // false without throwing, so a replayed load is skipped quietly. A higher value throws
            // with the out-of-sync reason code so the caller can tell a gap from a repeat.
            if (loadSeqNo < expectedLoadSequenceNumber) {
                //ignore autoload, already processed - return with no exception
                log.info("Individual Autoload already processed");
                return false;
            } else if (loadSeqNo > expectedLoadSequenceNumber) {
                //autoload out of sync - return with exception
                log.warning("Individual Autoload Load Sequence Number " + loadSeqNo + " out of order, expected: " + expectedLoadSequenceNumber);
                throw new CardEncoderException("Autoload load sequence out of sync", Constants.AutoloadReasonCode.LOAD_SEQUENCE_OUT_OF_SYNC.getAutoloadReasonCode());
            }
        }

		return true;
	}

    /**
     * Sets either the range or the individual load sequence number in the product list file, then
     * rewrites its CRC. Every exception is caught and printed, so callers get no sign of failure.
     * The card is not disconnected here.
     */
    public void setLoadSeqNumber(short loadseq, boolean isRangedAutoload) {

        try {
            //get card and channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            //read product list file
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            // The product list file is read and parsed a second time, and only this second copy is
            // modified and written.
            fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            if (true == isRangedAutoload) {
                productListFile.setRangeLoadSeqNo(loadseq);
            } else {
                productListFile.setIndividualLoadSeqNo(loadseq);
            }

            //recalculate checksums
            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(productListFileCrc);

            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the printed ID and the account properties file from the account-based application into
     * a TransitCard. Products and journals are always returned as empty lists. When
     * bValidateCardProperties is set, the parameter is not checked in this method.
     */
    public TransitCard readAccountCard(boolean bValidateCardProperties) throws CardEncoderException {
        List<ProductBase> products;
        List<JournalBase> journals;
        log.info("Reading Account based Product on the card");
        TransitCard transitCard = new TransitCard();
        try {
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            AccountCardFileBuilder accountFileBuilder = new AccountCardFileBuilder(config);

            long uid = getCardUID(channel);
            transitCard.setUid(uid);

            //Get printed ID information
            byte[] printedIDfileBytes = readFile(channel, AccountFileNumber.PRINTED_ID);
            // A missing printed ID file is an error here, while getAccountCardPID returns "FAILED"
            // in the same case.
            if (printedIDfileBytes == null) {
                log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            }

            AccountPrintedIDFile printedIDFile = accountFileBuilder.loadPrintedIDFile(printedIDfileBytes);
            log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
            log.info("Agency ID: " + printedIDFile.getAgencyId());
            String printedId = printedIDFile.getPrintedId();

            transitCard.setPrintedId(printedId);
            transitCard.setPrintedIDFileVersion((short) printedIDFile.getFileVersion());

            //Get Card Properties Information
            byte[] accountBasedProduct = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
            AccountFile cardPropertiesFile = accountFileBuilder.loadCardPropertiesFile(accountBasedProduct);
            //Card Information
            transitCard.setCardPropertiesFileVersion((short) cardPropertiesFile.getFileVersion());
            transitCard.setUserProfile(cardPropertiesFile.getUserProfile());
            transitCard.setAccountFulfilled(cardPropertiesFile.getIsAccountFulfilled());

            // Only configuration types 1 and 2 are accepted. Any other value aborts the read after
            // the card fields have already been partly filled.
            if (config.getPrioritiesAndConfigurationType() == 1) {
                transitCard.setPrioritiesAndConfigurationType((short) 1);
            } else if (config.getPrioritiesAndConfigurationType() == 2) {
                transitCard.setPrioritiesAndConfigurationType((short) 2);
            } else {
                log.warning("Invalid PrioritiesAndConfigurationType");
                throw new CardEncoderException("Unsupported Priorities And Configuration Type: " + config.getPrioritiesAndConfigurationType());
            }

            log.info("Group: " + cardPropertiesFile.getProductType());
            log.info("desi: " + cardPropertiesFile.getDesignator());
            log.info("account bit: " + cardPropertiesFile.getIsAccountEnabled());
            log.info("accound bad: " + cardPropertiesFile.getIsAccountBadListed());
            log.info("User profile" + cardPropertiesFile.getUserProfile());

            short userProfile = cardPropertiesFile.getUserProfile();

            // Card Properties information
            transitCard.setCardExpirationDate(cardPropertiesFile.getExpDate());
            transitCard.setManufacturerId(cardPropertiesFile.getMfgId());
            transitCard.setEquipmentId(cardPropertiesFile.getEquipmentId());
            transitCard.setEquipmentType(cardPropertiesFile.getEquipmentType());
            transitCard.setUserProfile(userProfile);
            // Bonus and pay-as-you-go pass counts exist only in version 4 of the file, which is
            // why the cast depends on the version check.
            if (cardPropertiesFile.getFileVersion() == 4) {
                transitCard.setNumBonusPasses(((CardPropertiesFileV4) cardPropertiesFile).getNumberOfBonusPasses());
                transitCard.setNumPayAsYouGoPasses(((CardPropertiesFileV4) cardPropertiesFile).getNumberOfPayAsYouGoPasses());
            }

            // Read Hotlist information
            transitCard.setIsCardBadListed(cardPropertiesFile.getIsAccountBadListed());

            // The TPB lock flag is taken from the account-enabled bit.
            transitCard.setTpbLocked(cardPropertiesFile.getIsAccountEnabled());

            // Load sequence numbers
            {
                transitCard.setIndividualLoadSeqNo(cardPropertiesFile.getIndividualLoadSeqNo());
                transitCard.setRangeLoadSeqNo(cardPropertiesFile.getRangeLoadSeqNo());
            }

            // These assignments overwrite the manufacturer ID, equipment ID and expiration date
            // set above, so the later values are the ones the caller sees.
            transitCard.setManufacturerId(cardPropertiesFile.getDesignator());
            transitCard.setEquipmentId(cardPropertiesFile.getProductType());

            transitCard.setCardExpirationDate(cardPropertiesFile.getCardExpirationDate());
            transitCard.setAccountEnabled(cardPropertiesFile.getIsAccountEnabled());
            transitCard.setDesignator(cardPropertiesFile.getDesignator());
            transitCard.setGroup((short) cardPropertiesFile.getProductType());

            products = new ArrayList<ProductBase>();
            transitCard.setProducts(products);

            journals = new ArrayList<JournalBase>();
            transitCard.setJournals(journals);

        } catch (CardNotPresentException ex) {
            log.warning("Card not present" + ex.getMessage());
            throw new CardEncoderException("Card not present.");
        } catch (CardException ex) {
            log.warning("Error while encoding " + ex.getMessage());
            throw new CardEncoderException("Error while reading card.");
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        if (null != transitCard) {
            log.info("Transit Card: " + transitCard.toString());
            log.info("Cardexp " + transitCard.getCardExpirationDate());
            if (null != transitCard.getProducts()) {
                log.info("Transit Card Product Count: " + transitCard.getProducts().size());
            }
        }

        return transitCard;
    }

    /**
     * Connects with protocol T=1 and selects the account-based application before any file access.
     * File numbers 0 and 1 refer to files inside that application only.
     */
    private CardChannel getAccountCard() throws CardNotPresentException, CardException, CardEncoderException {
        CardChannel channel;
        CurrentCard = null;
        log.info("Connecting card...");
        CurrentCard = CurrentReader.connect("T=1"); //connect
        log.info("Got Card!");

        ATR atr = CurrentCard.getATR();
        printATR(atr);

        channel = CurrentCard.getBasicChannel();

        // account based DESFire application
        selectApplication(channel, 15864322);
        return channel;
    }

    private byte[] readFile(CardChannel channel, AccountFileNumber fileNumber) throws CardNotPresentException, CardException,
            CardEncoderException {
        return readFile(channel, fileNumber.getFileNumber(), fileNumber.getReadWriteKeyNumber());
    }

    /*
     * Helpers
     */
    public String getAccountCardPID() throws CardEncoderException {
        String cardPID = "FAILED";
        try {
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            byte[] fileBytes = readFile(channel, AccountFileNumber.PRINTED_ID);
            if (fileBytes != null) {
                PrintedIDFileV1 printedIDFile = new PrintedIDFileV1(fileBytes);
                log.info(
                        "Card PID: [" + printedIDFile.getPrintedId() + "]");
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
     * Only the stored value product is passed on to the encoder. The period pass and stored ride
     * arguments are not used.
     */
    public String encodeAccountCard(int userProfile, int preferredLanguage, int accessibilityFlags,
            PeriodPassProduct periodPassProduct,
            StoredRideProduct storedRideProduct,
            StoredValueProduct storedValueProduct)
            throws CardEncoderException {
        log.info("Encoding Card");
        List<ProductBase> products = new ArrayList<>();
        if (null != storedValueProduct) {
            products.add(storedValueProduct);
        }

        String cardPID = encodeAccountCard(userProfile, preferredLanguage, accessibilityFlags, products);

        return cardPID;
    }

    public String encodeAccountCard(int userProfile, int preferredLanguage, int accessibilityFlags,
            List<ProductBase> products) throws CardEncoderException {
        log.info("Encoding Account Card");
        String cardPID = "";
        try {
            //get card and channel
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            //get PID information
            AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(config);
            byte[] printedIDfileBytes = readFile(channel, AccountFileNumber.PRINTED_ID);
            if (printedIDfileBytes == null) {
                log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            }

            AccountPrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);
            log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
            cardPID = printedIDFile.getPrintedId();

            //get card properties file
            byte[] cardPropertiesFileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
            AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesFileBytes);

            //user profile - set if this is the initial encoding, and match if not
            log.info("Card user profile: " + cardPropertiesFile.getUserProfile());
            log.info("Order user profile: " + userProfile);
            // A user profile of 0 means the profile was never set, so the order's profile is
            // written. Otherwise the card's profile must match the order's, or encoding stops
            // before anything is written.
            if (cardPropertiesFile.getUserProfile() == 0) {
                // The profile is narrowed to a byte first, so a value of 300 becomes 44.
                setAccountUserProfile(channel, (short) ((byte) userProfile));
            } else {
                if (cardPropertiesFile.getUserProfile() != (short) userProfile) {
                    log.info("error! Card (" + cardPropertiesFile.getUserProfile() + ") does not match user profile (" + userProfile + ")!");
                    throw new CardEncoderException("Card User Profile does not match Order User Profile");
                }
            }

            //set acount fulfilled flag
            if (!cardPropertiesFile.getIsAccountFulfilled()) {
                log.info("Account fulfillment flag wasn't set, setting it now");
                cardPropertiesFile.setIsAccountFulfilled(true);
            }

            ProductBase productFile = null;
            try {
                if (null != products) {
                    // Only the first product is read. An empty list throws, and that is caught
                    // here, so encoding goes on without a product.
                    productFile = products.get(0); //todo: Hack to get it work
                }
            } catch (Exception e) {
                log.severe("Exception in getting the products, so no designator or product type will be set");
            }

            //recalculate checksums  and save updated profile
            cardPropertiesFile.setUserProfile((short) userProfile);
            cardPropertiesFile.setIsAccountBadListed(false);
            cardPropertiesFile.setIsAccountEnabled(true);
            short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
            cardPropertiesFile.setCRC(crc);
            writeFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT, cardPropertiesFile.toByteArray());

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return cardPID;
    }


    private void writeFile(CardChannel channel, AccountFileNumber fileNumber, byte[] fileBytes) throws CardNotPresentException, CardException,
            CardEncoderException {
        writeFile(channel, fileNumber.getFileNumber(), fileNumber.getReadWriteKeyNumber(), fileBytes);
    }

    /**
     * Takes the date as epoch milliseconds and forwards it as a Date.
     */
    public String updateAccountCardData(String field, long inputDate, short inputShort) throws CardEncoderException {
        return updateAccountCardData(field, new Date(inputDate), inputShort);
    }
}
