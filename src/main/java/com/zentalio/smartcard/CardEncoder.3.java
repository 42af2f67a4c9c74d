package com.zentalio.smartcard;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.PeriodPassProductFile;
import com.zentalio.smartcard.desfire.file.PrintedIDFile;
import com.zentalio.smartcard.desfire.file.ProductFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.file.StoredRideProductFile;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.exception.CardEncoderException;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class CardEncoder {

    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

    private Card CurrentCard = null;

    private EncoderConfig config = null;

    public String encodeCard(int userProfile, int preferredLanguage, int accessibilityFlags, List<ProductBase> products)
            throws CardEncoderException {
        log.info("Encoding Card");
        String cardPID = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            byte[] printedIDfileBytes = readFile(channel, FileNumber.PRINTED_ID);
            if (printedIDfileBytes == null) {
                log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            }
            PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);
            log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
            cardPID = printedIDFile.getPrintedId();

            byte[] cardPropertiesFileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesFileBytes);

            //a user profile of 0 on the card is set to the order's profile, any other must match it
            if (cardPropertiesFile.getUserProfile() == 0) {
                // The double cast keeps only the low 8 bits of the order profile and sign-extends
                // them, so 200 is written as -56.
                setCardUserProfile(channel, (short) (byte) userProfile);
            } else if (cardPropertiesFile.getUserProfile() != (short) userProfile) {
                log.info("error! Card (" + cardPropertiesFile.getUserProfile() + ") does not match user profile ("
                        + userProfile + ")!");
                throw new CardEncoderException("Card User Profile does not match Order User Profile");
            }

            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            if (productListFile.getIsCardBadListed()) {
                log.warning("Card badlist was true, abort write.");
                throw new CardEncoderException("Detected a badlisted card, cannot write.");
            }

            byte productType = productListFile.getProductType(ProductNumber.PRODUCT1);
            boolean firstProductMustBeStoredvalue = config.getFirstProductMustBeStoredValue();
            if (firstProductMustBeStoredvalue) {
                if (productType != Constants.ProductType.STORED_VALUE.getProductType()) {
                    log.info("error! Product 1 in ProductList is not Stored Value");
                    throw new CardEncoderException("Product 1 in ProductList is not Stored Value");
                }
                byte[] productFileBytes = readFile(channel, FileNumber.PRODUCT1);
                ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);
                if (productFile.getProductType() != Constants.ProductType.STORED_VALUE.getProductType()) {
                    log.info("error! Product 1 is not Stored Value");
                    throw new CardEncoderException("Product 1 not Stored Value");
                }
                if (((StoredValueProductFile) productFile).getRemainingValue() != 0) {
                    log.info("error! Value already on card");
                    throw new CardEncoderException("Value already on card");
                }
            }

            //every other slot must be empty
            for (ProductNumber productNumber : ProductNumber.values()) {
                // When product 1 must be stored value, it was already checked above and may hold a
                // type, so only the other slots must be empty.
                if (!firstProductMustBeStoredvalue || productNumber != ProductNumber.PRODUCT1) {
                    productType = productListFile.getProductType(productNumber);
                    if (productType != 0) {
                        log.info("error! card has product in Product " + productNumber.getProductNumber());
                        throw new CardEncoderException("Card ID " + cardPID + " already has product on it");
                    }
                }
            }

            productListFile.setAccessibilityFlags((byte) accessibilityFlags);
            productListFile.setPreferredLanguage((byte) preferredLanguage);
            // The CRC is computed over the bytes after the flag and language changes, so both
            // setters must run before this line.
            short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(crc);
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

            for (ProductBase product : products) {
                addProduct(product);
            }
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

    public String addProducts(List<ProductBase> products) throws CardEncoderException {
        log.info("Encoding Card");
        String cardPID = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            byte[] printedIDfileBytes = readFile(channel, FileNumber.PRINTED_ID);
            if (printedIDfileBytes == null) {
                log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            }
            PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);
            log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
            cardPID = printedIDFile.getPrintedId();

            //add products of type 3 first
            for (ProductBase product : products) {
                log.info("Product Type: " + product.toString());
                // Products of type 3 are added in a first pass and the rest in a second, so type 3
                // goes onto the card before the others whatever the list order.
                if(3 == product.getProductType()) {
                    addProduct(product);
                }
            }

            //add the other products now
            for (ProductBase product : products) {
                log.info("Product Type: " + product.toString());
                if(3 != product.getProductType()) {
                    addProduct(product);
                }
            }
            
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

    public void removeProducts(List<ProductBase> products) throws CardEncoderException {
        try {
            if (CurrentCard == null) {
                getCard();
            }
            for (ProductBase product : products) {
                removeProduct(product);
            }
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }

    public void removeProduct(ProductBase product) throws CardEncoderException {
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            for (ProductNumber productNumber : ProductNumber.values()) {
                byte productType = productListFile.getProductType(productNumber);
                short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);
                // A slot with a zero type or zero priority and condition counts as empty, and its
                // product file is not read.
                if (productType == 0 || priorityAndCondition == 0) {
                    continue;
                }

                byte[] productFileBytes = readFile(channel, FileNumber.getByValue(productNumber.getFileNumber()));
                ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);
                int beforeAutoload = 0;
                int afterAutoload = 0;

                //only the slot matching the product's type and designator is changed
                if (productFile.getProductType() != product.getProductType()) {
                    continue;
                }
                if (productFile.getDesignator() != product.getDesignator()) {
                    continue;
                }

                // The slot is recorded on the product before any change, so it is set even when
                // the slot is then cleared.
                product.setSlotNumber((short) productNumber.getProductNumber());
                switch (Constants.ProductType.getByValue((byte) productFile.getProductType())) {
                    case STORED_RIDE:
                        boolean isRidesNegative = ((StoredRideProductFile) productFile).getIsNegative();
                        short remainingRides = ((StoredRideProductFile) productFile).getRemainingRides();

                        //check on card field for negative flag
                        int newRides = isRidesNegative ? remainingRides * -1 : remainingRides;

                        //subtract the product's rides from the card field
                        newRides -= ((StoredRideProduct) product).getRemainingRides();

                        //if the result is not negative, clear the negative flag, else clear the slot
                        if (newRides >= 0) {
                            isRidesNegative = false;
                            product.setBalance(newRides);
                        } else {
                            short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                            productFile.setCRC(crc);
                            clearSlot(channel, productListFile, productNumber, productFile);
                            continue;
                        }

                        beforeAutoload = remainingRides;
                        // The count is never negative here, so this leaves the value unchanged.
                        newRides = Math.abs(newRides);

                        ((StoredRideProductFile) productFile).setIsNegative(isRidesNegative);
                        ((StoredRideProductFile) productFile).setRemainingRides((short) newRides);

                        afterAutoload = newRides;

                        break;
                    case PERIOD_PASS:
                        byte rechargesPending = ((PeriodPassProductFile) productFile).getRechargesPending();

                        // A pass with no pending recharges clears its slot in the product list and
                        // writes no journal record.
                        if (0 == rechargesPending) {
                            short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                            productFile.setCRC(crc);
                            clearSlot(channel, productListFile, productNumber, productFile);
                            continue;
                        }
                        // One pending recharge is taken off before the product's recharges are
                        // added. For example, 2 on the card plus 3 from the product stores 4.
                        rechargesPending -= 1;

                        //add the product's pending recharges to the card field
                        rechargesPending += ((PeriodPassProduct) product).getRechargesPending();

                        ((PeriodPassProductFile) productFile).setRechargesPending(rechargesPending);

                        // The balance reported for a pass is its day count, not the recharge
                        // count.
                        product.setBalance(((PeriodPassProduct) product).getDays());

                        beforeAutoload = rechargesPending;
                        afterAutoload = product.getBalance();

                        break;
                    case STORED_VALUE:
                        boolean isValueNegative = ((StoredValueProductFile) productFile).getIsNegative();
                        int remainingValue = ((StoredValueProductFile) productFile).getRemainingValue();

                        //check on card field for negative flag
                        int newValue = isValueNegative ? remainingValue * -1 : remainingValue;

                        //subtract the product's value from the card field
                        newValue -= ((StoredValueProduct) product).getRemainingValue();

                        //if the result is not negative, clear the negative flag, else set it
                        if (newValue >= 0) {
                            isValueNegative = false;
                        } else {
                            isValueNegative = true;
                        }

                        product.setBalance(newValue);
                        beforeAutoload = remainingValue;
                        //the card stores the magnitude, the sign goes in the negative flag
                        newValue = Math.abs(newValue);

                        ((StoredValueProductFile) productFile).setIsNegative(isValueNegative);
                        ((StoredValueProductFile) productFile).setRemainingValue(newValue);

                        afterAutoload = newValue;

                        break;
                    default:
                        throw new CardEncoderException("Unhandled product type: " + productFile.getProductType());
                }

                // The CRC must be set after every field change and before the file is serialised
                // for the write.
                short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                productFile.setCRC(crc);

                writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());

                // The journal record is written only after the product file write has succeeded,
                // using the before and after values set in the switch.
                writeAutoLoadJournalRecord(channel, productNumber.getProductNumber(), beforeAutoload, afterAutoload);
            }

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }

    /**
     * Marks a slot empty in the product list by zeroing its type and its priority and condition,
     * then rewrites the list with a new CRC. The product file itself is not written.
     */
    private void clearSlot(CardChannel channel, ProductListFile productListFile, ProductNumber productNumber, ProductFile productFile)
            throws CardEncoderException {
        productListFile.setProductType(productNumber, (byte) 0);
        productListFile.setProductPriorityAndCondition(productNumber, (short) 0);
        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
        short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
        productListFile.setCRC(crc);

        //write the updated product list
        try {
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
        } catch (Exception ex) {
            //other errors are ignored
        }
    }

    public String updateCardData(String field, long inputDate, short inputShort) throws CardEncoderException {
        return updateCardData(field, new Date(inputDate), inputShort);
    }

    public String updateCardData(String field, Date inputDate, short inputShort) throws CardEncoderException {
        log.info("Encoding Card field: " + field + " w/inputDate: " + inputDate);
        String cardPID = "";
        boolean setCRC = false;
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            byte[] printedIDfileBytes = readFile(channel, FileNumber.PRINTED_ID);
            if (printedIDfileBytes == null) {
                log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            }
            PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);
            log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
            cardPID = printedIDFile.getPrintedId();

            byte[] propertiesFileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            if (propertiesFileBytes == null) {
                log.severe("Card Properties File not found");
                throw new CardEncoderException("Card Properties File not found");
            }
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(propertiesFileBytes);

            // The date becomes whole days since 1970-01-01, read in the default time zone.
            // Standard days truncate, so 36 hours counts as 1 day.
            if (field.equals("changecardexp")) {
                log.info("Entering change card exp");
                LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
                LocalDateTime epochInput = new LocalDateTime(inputDate.getTime());
                log.info("epochInput millis = " + epochInput.toDateTime().getMillis());
                Duration timeBetween = new Duration(epoch.toDateTime(), epochInput.toDateTime());
                Days days = timeBetween.toStandardDays();
                cardPropertiesFile.setCardExpirationDate(days.getDays());
                log.info("Card exp days set to: " + days.getDays());
                setCRC = true;
            } else if (field.equals("changeprofileexp")) {
                log.info("Entering change profile exp");
                LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
                LocalDateTime epochInput = new LocalDateTime(inputDate.getTime());
                log.info("epochInput millis = " + epochInput.toDateTime().getMillis());
                Duration timeBetween = new Duration(epoch.toDateTime(), epochInput.toDateTime());
                Days days = timeBetween.toStandardDays();
                cardPropertiesFile.setUserProfileExpirationDate(days.getDays());
                log.info("User profile exp days set to: " + days.getDays());
                setCRC = true;
            } else if (field.equals("invalidatecrc")) {
                //the CRC is deliberately made wrong, so it is not recalculated
                log.info("Entering invalidate crc");
                cardPropertiesFile.setCRC((short) (cardPropertiesFile.getCRC() + 1));
            } else if (field.equals("invalidateseccode")) {
                log.info("Entering invalidate security code");
                cardPropertiesFile.setSecurityCode((short) (cardPropertiesFile.getSecurityCode() + 1));
                setCRC = true;
            } else if (field.equals("invalidateagencyid")) {
                log.info("Entering invalidate agency id");
                cardPropertiesFile.setAgencyID((short) (cardPropertiesFile.getAgencyID() + 1));
                setCRC = true;
            } else if (field.equals("removerequiredfile")) {
                log.info("Entering remove required file");
                // The properties file read above is still written back at the end with a fresh
                // CRC.
                clearRecordFile(channel, FileNumber.CARD_PROPERTIES.getFileNumber());
                log.info("Cleared card properties file.");
                setCRC = true;
            } else if (field.equals("togglebadlistcard")) {
                log.info("Entering badlist card");
                byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
                ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
                boolean isCardBadlisted = productListFile.getIsCardBadListed();
                log.info("Setting badlist to: " + !isCardBadlisted);
                // The card properties file is still rewritten below without a new CRC. The badlist
                // change itself is made in the product list.
                setCardBadlist(!isCardBadlisted);
                log.info("Badlisted card.");
                setCRC = false;
            } else {
                // Any field name other than the ones handled here is rejected before anything is
                // written.
                if (!field.equals("changeuserprofile")) {
                    throw new CardEncoderException("Unhandled card write requested.");
                }
                log.info("Entering change user profiles");
                log.info("Profile to set was: " + inputShort);
                // The properties read above are written back afterwards unchanged, so they must
                // not be changed in this branch.
                setCardUserProfile(inputShort);
                setCRC = false;
            }

            if (setCRC) {
                log.info("Calculating new CRC");
                short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
                cardPropertiesFile.setCRC(crc);
            }

            log.info("Writing file");
            writeFile(channel, FileNumber.CARD_PROPERTIES, cardPropertiesFile.toByteArray());
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
        } catch (Exception ex) {
            throw new CardEncoderException("Unknown error while encoding " + ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return cardPID;
    }

    public String updateProductDates(byte prodNumber, Date startDate, Date endDate) throws CardEncoderException {
        return updateProductDates(prodNumber, startDate, endDate, null);
    }

    public String updateProductDates(byte prodNumber, Date startDate, Date endDate, Short designator) throws CardEncoderException {
        log.info("Encoding Card");
        String cardPID = "";
        // The file number is worked out before the try, so a failure here happens before the card
        // is opened and before the disconnect in the finally block.
        byte fileNumber = ProductNumber.getByValue(prodNumber).getFileNumber();
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            byte[] printedIDfileBytes = readFile(channel, FileNumber.PRINTED_ID);
            if (printedIDfileBytes == null) {
                log.severe("Printed ID File not found");
                throw new CardEncoderException("Printed ID File not found");
            }
            PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);
            log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
            cardPID = printedIDFile.getPrintedId();

            // The product file is read with KEY4, while the other reads here use the default key.
            byte[] prodFileBytes = readFile(channel, fileNumber, Keys.KEY4);
            if (prodFileBytes == null) {
                throw new CardEncoderException("Product not found");
            }
            ProductFile productFile = cardFileBuilder.loadProductFile(prodFileBytes);

            // Both dates are stored as whole days since 1970 in the default zone, truncated the
            // same way as in updateCardData.
            LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
            LocalDateTime epochInput = new LocalDateTime(startDate.getTime());
            Duration timeBetween = new Duration(epoch.toDateTime(), epochInput.toDateTime());
            Days days = timeBetween.toStandardDays();
            productFile.setStartDate(days.getDays());

            epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
            epochInput = new LocalDateTime(endDate.getTime());
            timeBetween = new Duration(epoch.toDateTime(), epochInput.toDateTime());
            days = timeBetween.toStandardDays();
            productFile.setExpDate(days.getDays());

            // A null designator leaves the designator on the card unchanged.
            if (designator != null) {
                log.info("designator set value>>>>>>>" + designator);
                productFile.setDesignator(designator);
            }

            writeFile(channel, FileNumber.getByValue(fileNumber), productFile.toByteArray());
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

    public void deactivateCard() throws CardEncoderException {
        log.info("Deactivating Card");
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);

            LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);

            // Setting the expiration to today's day count is what deactivates the card.
            Duration timeBetween = new Duration(epoch.toDateTime(), DateTime.now());
            Days days = timeBetween.toStandardDays();

            int nowDays = days.getDays();

            cardPropertiesFile.setCardExpirationDate(nowDays);

            short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
            cardPropertiesFile.setCRC(crc);

            writeFile(channel, FileNumber.CARD_PROPERTIES, cardPropertiesFile.toByteArray());
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }

    /**
     * Key numbers used to read files. NONE has no key and returns an empty array.
     */
    private enum Keys {

        NONE(-1), KEY4(4), KEY9(9), KEY12(12);

        private int keyNumber;

        private Keys(int keyNumber) {
            this.keyNumber = keyNumber;
        }

        public int getKeyNumber() {
            return keyNumber;
        }

        public byte[] getKey() {
            switch (keyNumber) {
                case 4:
                    return CardEncoder.key4Bytes;
                case 9:
                    return CardEncoder.key9Bytes;
                case 12:
                    return CardEncoder.key12Bytes;
                default:
                    return new byte[0];
            }
        }
    }

}
