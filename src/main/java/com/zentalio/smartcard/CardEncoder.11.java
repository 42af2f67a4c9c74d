package com.zentalio.smartcard;

import com.zentalio.accountbased.desfire.file.AccountCardFileBuilder;
import com.zentalio.accountbased.desfire.file.AccountFile;
import com.zentalio.accountbased.desfire.file.AccountPrintedIDFile;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.exception.CardEncoderException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Reads and writes account-based DESFire card files over a javax.smartcardio channel. Each public
 * method opens the card if needed and calls disconnectCard in its finally block, so every public
 * call is a single card session, whether it succeeds or fails.
 */
public class CardEncoder {

    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());
    private Card CurrentCard = null;
    private EncoderConfig config = null;

    private enum Keys {

        NONE(-1),
        KEY4(4),
        KEY9(9),
        KEY12(12);
        private int keyNumber;

        Keys(int keyNumber) {
            this.keyNumber = keyNumber;
        }

        public int getKeyNumber() {
            return keyNumber;
        }

        /**
         * Maps the key number to the matching static key byte array. NONE, and any number other
         * than 4, 9 or 12, gets a new empty array.
         */
        public byte[] getKey() {
            switch (keyNumber) {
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

    public static enum AccountFileNumber {

        PRINTED_ID((byte) 0x00),
        ACCOUNT_BASED_PRODUCT((byte) 0x01);
        private byte fileNumber;

        AccountFileNumber(byte fileNumber) {
            this.fileNumber = fileNumber;
        }

        public byte getFileNumber() {
            return fileNumber;
        }

        /**
         * Each file is read and written under its own key: the printed ID file uses KEY9 and the
         * properties file uses KEY12. Any future constant would fall to KEY12 through the default
         * branch.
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
         * This is a linear search over the constants, and it throws instead of returning null. A
         * byte with no matching file number, such as 0x02, raises IllegalArgumentException.
         */
        public static AccountFileNumber getByValue(byte fileNumber) {
            for (AccountFileNumber item : AccountFileNumber.values()) {
                if (item.fileNumber == fileNumber) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No FileNumber for " + fileNumber + " exists");
        }
    }

    /**
     * Applies one named change to the account properties file and returns the printed ID read from
     * the card. Only "changecardexp", "changeuserprofile" and "togglebadlistcard" are acted on.
     * Any other name is logged and the properties file is still written back as it was read.
     */
    public String updateAccountCardData(String field, Date inputDate, short inputShort) throws CardEncoderException {
        log.info("Encoding Card field: " + field + " w/inputDate: " + inputDate);
        String cardPID = "";
        boolean setCRC = false;
        try {

            // The card is connected lazily and only when no card is held. After this step,
            // CurrentCard is assumed to be non-null.
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(config);

            // The printed ID file is read before the properties file. If it is missing, the method
            // aborts before anything is written, so cardPID is only returned for a card that has
            // one.
            byte[] printedIDfileBytes = this.readFile(channel, CardEncoder.AccountFileNumber.PRINTED_ID);
            AccountPrintedIDFile printedIDFile = null;
            if (printedIDfileBytes == null) {
                CardEncoder.log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            } else {
                printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);
                CardEncoder.log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
                cardPID = printedIDFile.getPrintedId();
            }

            byte[] propertiesFileBytes = this.readFile(channel, CardEncoder.AccountFileNumber.ACCOUNT_BASED_PRODUCT);

            if (propertiesFileBytes == null) {
                CardEncoder.log.severe("Card Properties File not found");
                throw new CardEncoderException("Card Properties File not found");
            }

            AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(propertiesFileBytes);

            // The expiry is changed only while the account is not fulfilled. For a fulfilled card,
            // "changecardexp" skips the remaining branches, is logged as unhandled, and the file
            // is written back without a new CRC.
            if (field.equals("changecardexp") && !cardPropertiesFile.getIsAccountFulfilled()) {
                log.info("Entering change card exp");
                // The expiry is stored as whole days since 1970-01-01. Both ends are built as
                // LocalDateTime in the default zone, and toStandardDays drops any partial day. For
                // example, an input of 1970-01-11 12:00 local gives 10.
                org.joda.time.LocalDateTime epoch = new org.joda.time.LocalDateTime(1970, 01, 01, 0, 0, 0, 0);
                org.joda.time.LocalDateTime epochInput = new org.joda.time.LocalDateTime(inputDate.getTime());
                log.info("epochInput millis = " + epochInput.toDateTime().getMillis());

                Duration timeBetween = new Duration(epoch.toDateTime(), epochInput.toDateTime());
                Days days = timeBetween.toStandardDays();
                cardPropertiesFile.setCardExpirationDate(days.getDays());
                log.info("Card exp days set to: " + days.getDays());
                setCRC = true;
            } else if (field.equals("changeuserprofile")) {
                log.info("Entering change user profiles for account based card");
                log.info("Profile to set was: " + inputShort);
                // This public overload opens its own session, writes the profile with its own CRC,
                // and disconnects in its finally block. That is why setCRC stays false here.
                setAccountCardUserProfile(inputShort);
                setCRC = false;
            } else if (field.equals("togglebadlistcard")) {
                // The argument is ignored. updateAccountCardBadlist always flips the flag that is
                // already stored on the card.
                this.setAccountCardBadlist(false);
            } else {
                CardEncoder.log.severe("Unhandled operation: " + field);

            }
            // The CRC is computed over the serialized file after every field change. Any field set
            // after this point would leave the stored CRC stale.
            if (setCRC) {
                log.info("Calculating new CRC");
                short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
                cardPropertiesFile.setCRC(crc);
            }

            log.info("Writing file");
            writeFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT, cardPropertiesFile.toByteArray());
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
            
        } catch (Exception ex) {
            throw new CardEncoderException("Unknown error while encoding " + ex);
        } finally {
            CardEncoder.log.info("finally...disconnecting card");
            disconnectCard();
        }
        return cardPID;

    }

    /**
     * Reads the properties file, sets the profile, recomputes the CRC and writes the file back.
     * The CRC must be recomputed after the change and before the write.
     */
    private void setAccountUserProfile(CardChannel channel, short userProfile) throws CardNotPresentException, CardException, CardEncoderException {
        AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);
        // read account properties file
        byte[] fileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
        AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        cardPropertiesFile.setUserProfile(userProfile);

        //update crc
        short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        cardPropertiesFile.setCRC(crc);

        //write file
        writeFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT, cardPropertiesFile.toByteArray());
    }

    /**
     * Marks the account as fulfilled. Once this flag is set, updateAccountCardData no longer
     * changes the expiry.
     */
    private void setAccountFulfillment(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);

        // read account properties file
        byte[] fileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
        AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        cardPropertiesFile.setIsAccountFulfilled(true);

        //update crc
        short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        cardPropertiesFile.setCRC(crc);

        //write file
        writeFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT, cardPropertiesFile.toByteArray());
    }

    /**
     * Builds a TransitCard from the properties and printed ID files in read-only form. Account
     * cards carry no products, journals or transfer, so those are set to zero, empty or null.
     */
    public TransitCard quickAccountReadCard() throws CardEncoderException {
        log.info("quickAccountReadCard DESFire card");
        TransitCard transitCard = new TransitCard();
        try {

            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);

            // read account properties
            byte[] cardPropertiesBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
            AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

            // populate transit card
            transitCard.setCardPropertiesFileVersion((short) cardPropertiesFile.getFileVersion());
            // Only configuration types 0x01 and 0x02 are accepted. Any other value aborts the read
            // after the properties file has been read but before the UID is fetched.
            if (this.config.getPrioritiesAndConfigurationType() == 0x01) {
                transitCard.setPrioritiesAndConfigurationType((short) 0x01);
            } else if (this.config.getPrioritiesAndConfigurationType() == 0x02) {
                transitCard.setPrioritiesAndConfigurationType((short) 0x02);
            } else {
                CardEncoder.log.warning("Invalid PrioritiesAndConfigurationType");
                throw new CardEncoderException("Unsupported Priorities And Configuration Type: " + this.config.getPrioritiesAndConfigurationType());
            }

            //get uid - Account Card
            long uid = getAccountCardUID(channel);
            transitCard.setUid(uid);

            // Read PrintedID File
            byte[] printedIDfileBytes = this.readFile(channel, CardEncoder.AccountFileNumber.PRINTED_ID);
            AccountPrintedIDFile printedIDFile = null;
            if (printedIDfileBytes == null) {
                CardEncoder.log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            } else {
                printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);
                CardEncoder.log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
            }
            //Account Printed ID
            String printedId = printedIDFile.getPrintedId();
            transitCard.setPrintedId(printedId);
            transitCard.setPrintedIDFileVersion((short) printedIDFile.getFileVersion());

            //account File Specifics
            short userProfile = cardPropertiesFile.getUserProfile();
            transitCard.setIsCardBadListed(cardPropertiesFile.getIsAccountBadListed());
            transitCard.setAccountFulfilled(cardPropertiesFile.getIsAccountFulfilled());
            // TpbLocked and AccountEnabled are both filled from the same card flag.
            transitCard.setTpbLocked(cardPropertiesFile.getIsAccountEnabled());
            transitCard.setCardExpirationDate(cardPropertiesFile.getCardExpirationDate());
            transitCard.setManufacturerId(cardPropertiesFile.getMfgId());
            transitCard.setEquipmentId(cardPropertiesFile.getEquipmentId());
            transitCard.setEquipmentType(cardPropertiesFile.getEquipmentType());
            // These are fixed values for account cards, not values read from the card.
            transitCard.setNumProducts(0); //There are no products in account cards
            transitCard.setUserProfile(userProfile);
            transitCard.setAgency(printedIDFile.getAgencyId());
            transitCard.setSecurityCode(0);
            transitCard.setNumTransfers(0);
            transitCard.setAccountEnabled(cardPropertiesFile.getIsAccountEnabled());
            transitCard.setDesignator(cardPropertiesFile.getDesignator());
            transitCard.setGroup((short) cardPropertiesFile.getProductType());
            transitCard.setAccountFulfilled(cardPropertiesFile.getIsAccountFulfilled());

            transitCard.setTransfer(null);
            List<ProductBase> products = new ArrayList<>();
            transitCard.setProducts(products);
            //return empty products
            transitCard.setJournals(null);
            //return empty journals
        } catch (CardNotPresentException ex) {
            CardEncoder.log.warning("Card not present" + ex.getMessage());
            throw new CardEncoderException("Card not present.");
        } catch (CardException ex) {
            CardEncoder.log.warning("Error while encoding " + ex.getMessage());
            throw new CardEncoderException("Error while reading card.");
        } finally {
            CardEncoder.log.info("finally...disconnecting card");
            disconnectCard();
        }

        // transitCard is assigned at declaration and never reassigned, so this check always passes
        // on the normal return path.
        if (transitCard != null) {
            CardEncoder.log.info("Transit Card: " + transitCard.toString());
            CardEncoder.log.info("Cardexp " + transitCard.getCardExpirationDate());
            if (transitCard.getProducts() != null) {
                CardEncoder.log.info("Transit Card Product Count: " + transitCard.getProducts().size());
            }
        }

        return transitCard;
    }

    /**
     * Public entry point for reading the UID. It always disconnects afterwards.
     */
    public long getAccountCardUID() throws CardEncoderException {
        long uid = 0x00L;
        try {
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            uid = getAccountCardUID(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            //Disconnect card
            this.disconnectCard();
        }
        return uid;
    }

    /**
     * RuntimeException is also wrapped, so callers see only CardEncoderException, including for a
     * short or empty UID response.
     */
    private long getAccountCardUID(CardChannel channel) throws CardEncoderException {
        long uid = 0x00L;
        try {
            log.info("Getting Account UID (authenticated)");
            //  Authenticate with App Master Key - KEY 9 for Desfire account
            authenticate(channel, Keys.KEY9);

            // This is the PC/SC Get Data pseudo-APDU handled by the reader. CLA 0xFF with INS 0xCA
            // and P1 0 requests the UID, and Ne 256 accepts any length the reader returns.
            CommandAPDU getUIDCommand = new CommandAPDU(0xFF, 0xCA, 0x0, 0x0, null, 256);
            printCommand(getUIDCommand);
            ResponseAPDU response = channel.transmit(getUIDCommand);
            printResponse(response);
            uid = convertBytesToLong(response.getData());
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } catch (RuntimeException ex) {
            throw new CardEncoderException(ex);
        }
        return uid;
    }

    /**
     * Resets only the properties file to the given profile and designator. The returned text is
     * fixed and does not depend on what was written.
     */
    public String adminClearAccountCard(short userProfile, short storedValueDesignator) throws CardEncoderException {
        String results = "";
        try {
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            this.fixAccountCardPropertiesFile(channel, userProfile, storedValueDesignator);
            results = "Card products and journal cleared! Default $0 stored value product added!";

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            CardEncoder.log.info("finally...disconnecting card");
            disconnectCard();
        }
        return results;
    }

    /**
     * Overwrites profile, expiry, designator and the enabled, badlist and fulfilled flags, but
     * keeps every other field as read. After this, the account is enabled, not badlisted and not
     * fulfilled.
     */
    private void fixAccountCardPropertiesFile(CardChannel channel, short userProfile, short defaultDes) throws CardNotPresentException, CardException, CardEncoderException {

        AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);

        // read account properties file
        byte[] fileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
        AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);

        //set default
        cardPropertiesFile.setUserProfile(userProfile);
        // A fixed expiry value written on reset, in place of a days-since-1970 count.
        cardPropertiesFile.setCardExpirationDate(0xFFFF);
        cardPropertiesFile.setDesignator(defaultDes);
        cardPropertiesFile.setIsAccountEnabled(true);
        cardPropertiesFile.setIsAccountBadListed(false);
        cardPropertiesFile.setIsAccountFulfilled(false);

        //update crc
        short calculatedCRC = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        cardPropertiesFile.setCRC(calculatedCRC);

        //write file
        writeFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT, cardPropertiesFile.toByteArray());
    }

    /**
     * Opens the card if needed, writes the profile, and always disconnects, even on failure.
     */
    public void setAccountCardUserProfile(short userProfile) throws CardEncoderException {
        try {
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            setAccountCardUserProfile(channel, userProfile);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("account Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            CardEncoder.log.info("finally...disconnecting account card");
            disconnectCard();
        }
    }

    private void setAccountCardUserProfile(CardChannel channel, short userProfile) throws CardNotPresentException, CardException, CardEncoderException {
        AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);

        // read account properties file
        byte[] fileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
        AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        cardPropertiesFile.setUserProfile(userProfile);

        //update crc
        short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        cardPropertiesFile.setCRC(crc);

        //write file
        writeFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT, cardPropertiesFile.toByteArray());
    }

    /**
     * Reads the profile in its own session. The card is disconnected before the value is returned.
     */
    public short getAccountCardUserProfile() throws CardEncoderException {
        short userProfile;
        try {
            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            userProfile = getAccountCardUserProfile(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Account Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            CardEncoder.log.info("finally...disconnecting account card");
            disconnectCard();
        }
        return userProfile;
    }

    private short getAccountCardUserProfile(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);

        // read account properties file
        byte[] fileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
        AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        short userProfile = cardPropertiesFile.getUserProfile();
        return userProfile;
    }

    /**
     * The argument is only logged. The stored flag is toggled regardless of its value, and the
     * result is always null.
     */
    public String setAccountCardBadlist(boolean isCardBadlisted) throws CardEncoderException {
        log.info("Setting card badlist: " + isCardBadlisted);
        String result = null;
        try {
            if (CurrentCard == null) {
                log.info("Getting card");
                this.getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            result = updateAccountCardBadlist(channel, isCardBadlisted);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
        } finally {
            CardEncoder.log.info("finally...disconnecting card");
            disconnectCard();
        }

        return result;
    }

    /**
     * Toggles the badlist flag stored on the card. Calling this twice restores the original value.
     */
    private String updateAccountCardBadlist(CardChannel channel, boolean isCardBadlisted) throws CardEncoderException {
        String result = null;
        try {

            AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);

            // read properties
            byte[] fileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
            AccountFile productListFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
            log.info("Got product list file");
            // the flag stored on the card decides the new value: it is toggled
            isCardBadlisted = productListFile.getIsAccountBadListed();
            log.info("Account bad list flag is currently: " + isCardBadlisted + " and will set it to : " + (!isCardBadlisted));
            productListFile.setIsAccountBadListed((!isCardBadlisted));

            //update the crc
            short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(crc);

            //write to card file
            writeFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT, productListFile.toByteArray());
            log.info("wrote to file");
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
        }
        // result is never assigned, so this always returns null.
        return result;
    }

}
