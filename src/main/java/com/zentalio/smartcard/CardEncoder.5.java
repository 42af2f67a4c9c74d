package com.zentalio.smartcard;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EmployeePassProduct;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.config.PrioritiesAndConfiguration;
import com.zentalio.smartcard.desfire.converter.ProductConverter;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.FileSettings;
import com.zentalio.smartcard.desfire.file.PeriodPassProductFile;
import com.zentalio.smartcard.desfire.file.ProductFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.file.StoredRideProductFile;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.enums.ProductStatus;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.DateUtil;
import com.zentalio.smartcard.util.SlotStatusUtil;
import java.util.logging.Logger;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * Encodes fare products onto a card over javax.smartcardio. Every public method opens the card
 * when needed, reads and checks the card properties file before any write, and always disconnects
 * in its finally block, even on failure.
 */
public class CardEncoder {

    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

    /**
     * A null card reference is opened on demand at the start of each public method.
     */
    private Card CurrentCard = null;
    private EncoderConfig config = null;
    private PrioritiesAndConfiguration prioritiesAndConfiguration = null;
    private ProductConverter productConverter = null;
    private SlotStatusUtil slotStatusUtil = null;

    /**
     * Add a product to the given card slot.
     * @param product Product object to write. If the ProductType of this product is
     * not supported, this will throw a CardEncoderException
     * @param slot slot to write the product to, must be greater than zero
     * @throws CardEncoderException
     */
    public boolean addProductToSlot(ProductBase product, byte slot) throws CardEncoderException {
        log.info("Adding products to slot");
        boolean success = false;
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);
            if (!validateCardProperties(cardPropertiesFile)) {
                throw new CardEncoderException("Invalid card properties file!");
            }
            byte[] productFileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(productFileBytes);

            int periodPassProductCount = 0;
            // Slots start at 1. This check runs only after the card files have been read and
            // validated.
            if (slot <= 0) {
                throw new CardEncoderException("Cannot encode to invalid slot.");
            }

            int beforeAutoload = 0;
            // This stays 0 when writing a new product, so the journal records only the starting
            // balance.
            int afterAutoload = 0;

            ProductFile productFile = null;
            short priorityAndCondition;
            switch (Constants.ProductType.getByValue((byte) product.getProductType())) {
                case PERIOD_PASS:
                    PeriodPassProduct periodPassProduct = (PeriodPassProduct) product;
                    productFile = cardFileBuilder.buildPeriodPassProductFile(periodPassProduct);

                    // A start date of 0 or less marks a rolling start pass, which gets the rolling
                    // priority. Any positive start date takes the fixed start priority.
                    if (product.getStartDateEpochDays() <= 0) {
                        priorityAndCondition = prioritiesAndConfiguration.getRollingStartPeriodPass();
                        if (periodPassProductCount == 1) {
                            priorityAndCondition++;
                        } else if (periodPassProductCount == 2) {
                            priorityAndCondition++;
                        } else if (periodPassProductCount > 2) {
                            throw new CardEncoderException("Maximum number of pending period passes reached",
                                    Constants.AutoloadReasonCode.VALUE_EXCEEDED_LIMIT.getAutoloadReasonCode());
                        }
                    } else {
                        priorityAndCondition = prioritiesAndConfiguration.getFixedStartPeriodPass();
                    }
                    // A period pass's balance is its length in days, and that value also becomes
                    // the journal's before value.
                    product.setBalance(((PeriodPassProduct) product).getDays());
                    beforeAutoload = product.getBalance();
                    break;
                case STORED_RIDE:
                    productFile = cardFileBuilder.buildStoredRideProductFile((StoredRideProduct) product);
                    priorityAndCondition = prioritiesAndConfiguration.getStoredRide();
                    product.setBalance(((StoredRideProduct) product).getRemainingRides());
                    beforeAutoload = product.getBalance();
                    break;
                case STORED_VALUE:
                    productFile = cardFileBuilder.buildStoredValueProductFile((StoredValueProduct) product);
                    priorityAndCondition = prioritiesAndConfiguration.getStoredValue();
                    product.setBalance(((StoredValueProduct) product).getRemainingValue());
                    beforeAutoload = product.getBalance();
                    break;
                case EMPLOYEE_PASS:
                    productFile = cardFileBuilder.buildEmployeePassProductFile((EmployeePassProduct) product);
                    priorityAndCondition = prioritiesAndConfiguration.getEmployeePass();
                    break;
                default:
                    throw new CardEncoderException("Unhandled product type " + product.getProductType(),
                            Constants.AutoloadReasonCode.PRODUCT_NOT_FOUND.getAutoloadReasonCode());
            }

            // The slot number is mapped to a product number, which in turn gives the file number
            // that is written.
            ProductNumber newProductNumber = ProductNumber.getByValue(slot);
            // Missing settings are taken to mean the slot's file does not exist yet. It is created
            // with the access rights and size of the built product file before the write.
            FileSettings productFileSettings = readFileSettings(channel, newProductNumber.getFileNumber());
            if( productFileSettings == null ) {
                // create backup file
                createBackupFile(channel, FileNumber.getByValue(newProductNumber.getFileNumber()), productFile.getAccessRights(), productFile.getFileSize());
            }
            // Write the product file
            writeFile(channel, FileNumber.getByValue(newProductNumber.getFileNumber()), productFile.toByteArray());

            // Update the product list file with the product we just created
            productListFile.setProductType(newProductNumber, (byte)productFile.getProductType());
            productListFile.setProductPriorityAndCondition(newProductNumber, priorityAndCondition);

            // Set status and expiration on product
            product.setPriorityAndCondition(priorityAndCondition);
            ProductStatus productStatus = productConverter.getStatus(priorityAndCondition);
            // A period pass whose priority reads as inactive is still reported as active to the
            // caller.
            if (Constants.ProductType.getByValue((byte) product.getProductType()) == Constants.ProductType.PERIOD_PASS) {
                if (productStatus == ProductStatus.INACTIVE) {
                    productStatus = ProductStatus.ACTIVE;
                }
            }
            product.setStatus(productStatus);
            product.setExpDateEpochDays(productFile.getExpDate());

            // Update the crc and write the product list file
            short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(crc);
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

            // Update the autoload journal
            writeAutoLoadJournalRecord(channel, newProductNumber.getProductNumber(), beforeAutoload, afterAutoload);

            product.setSlotNumber((short) newProductNumber.getProductNumber());
            success = true;

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            // Runs after success and after every exception, so each call leaves the card
            // disconnected.
            disconnectCard();
        }
        return success;
    }

    public void addProductAutoload(long loadSeqNo, boolean isRangeAutoload, ProductBase product) throws CardEncoderException  {
        log.info("AUTOLOAD: Adding product to card");
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }
            // The card is refused on its expiration day itself, not only after it. The same
            // applies to the user profile expiration date.
            if ( DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate() ||
                    DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate() ) {
                throw new CardEncoderException("Card Expired!", Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }

            // Stored value lives in a default slot and is topped up through addValueAutoload. This
            // path only adds new products.
            if (product.getProductType() == Constants.ProductType.STORED_VALUE.getProductType()) {
                log.warning("addProductAutoload(): Cannot add product to existing default stored value slot");
                throw new CardEncoderException("Cannot add product to existing default stored value slot",
                        Constants.AutoloadReasonCode.DUPLICATE_PRODUCT.getAutoloadReasonCode());
            }

            byte[] productFileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(productFileBytes);

            long currentLoadSequenceNumber = 0;
            if (isRangeAutoload) {
                currentLoadSequenceNumber = productListFile.getRangeLoadSeqNo();
            } else {
                currentLoadSequenceNumber = productListFile.getIndividualLoadSeqNo();
            }

            // Range and individual autoloads keep separate sequence numbers on the card. The
            // order's number is checked against the matching one.
            boolean isValidAutoload = validateAutoload(isRangeAutoload, loadSeqNo, currentLoadSequenceNumber);
            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }

            // addProduct writes the card itself. The product list is read again afterwards so that
            // only the load sequence number changes here, and the new product entry is not
            // overwritten with the copy read before the add.
            addProduct(product);

            if (CurrentCard == null) {
                getCard();
            }
            channel = CurrentCard.getBasicChannel();

            productFileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            productListFile = cardFileBuilder.loadProductListFile(productFileBytes);

            if (isRangeAutoload) {
                log.info("Updating range load seq no to: " + loadSeqNo);
                productListFile.setRangeLoadSeqNo(loadSeqNo);
            } else {
                log.info("Updating individual load seq no to: " + loadSeqNo);
                // The individual sequence number is stored as a short, so only the low 16 bits of
                // loadSeqNo are kept.
                productListFile.setIndividualLoadSeqNo((short) loadSeqNo);
            }

            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(productListFileCrc);
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }

    public void addValueAutoload(long loadSeqNo, boolean isRangeAutoload, byte slot, ProductBase product) throws CardEncoderException  {
        log.info("AUTOLOAD: Adding value to card in slot " + slot);
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }
            if ( DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate() ||
                    DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate() ) {
                throw new CardEncoderException("Card Expired!", Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }
            byte[] productFileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(productFileBytes);

            // A badlisted card is refused before any slot is looked at or written.
            if(productListFile.getIsCardBadListed()) {
            	log.warning("Card badlist was true, abort write.");
            	throw new CardEncoderException("Detected badlisted card, cannot write.", Constants.AutoloadReasonCode.BADLISTED_CARD.getAutoloadReasonCode());
            }

            long currentLoadSequenceNumber = 0;
            if (isRangeAutoload) {
                currentLoadSequenceNumber = productListFile.getRangeLoadSeqNo();
            } else {
                currentLoadSequenceNumber = productListFile.getIndividualLoadSeqNo();
            }

            boolean isValidAutoload = validateAutoload(isRangeAutoload, loadSeqNo, currentLoadSequenceNumber);
            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }

            ProductNumber productNumber = ProductNumber.getByValue(slot);
            productListFile.getProductPriorityAndCondition(productNumber);
            byte productType = productListFile.getProductType(productNumber);
            short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);

            productFileBytes = readFile(channel, FileNumber.getByValue(productNumber.getFileNumber()));
            ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);

            boolean bExhaustedStoredRides = false;
            if( Constants.ProductType.getByValue((byte)productFile.getProductType()) == Constants.ProductType.STORED_RIDE) {
                if( ((StoredRideProductFile)productFile).getRemainingRides() == 0) { // if there are zero remaining rides, allow update/overwrite to slot even if it is not closed
                    bExhaustedStoredRides = true;
                }
            }

            int startDate = productFile.getStartDate();
            int expDate = productFile.getExpDate();

            int periodPassPendingCount = 0;
            if (Constants.ProductType.getByValue((byte) productFile.getProductType()) == Constants.ProductType.PERIOD_PASS) {
                periodPassPendingCount = ((PeriodPassProductFile)productFile).getRechargesPending();
            }

            // The slot counts as free, so a fresh product is written over it, in any of four
            // cases. The product type is 0. The slot status says available and no period pass
            // recharges are pending. The product has expired, meaning its start date is before
            // today and its expiry is today or earlier, with 0 and 0xFFFF excluded as expiry
            // values and 0xFFFF as a start date, and nothing is pending. Or a stored ride product
            // has 0 rides left. Anything else is treated as an existing product and gets value
            // added.
            boolean isSlotAvailable = slotStatusUtil.isSlotAvailable(priorityAndCondition);

            // If product does not exist in slot, add product
            if ( productType == 0 || (isSlotAvailable && 0 == periodPassPendingCount) ||
                    (startDate != 0xFFFF && startDate < DateUtil.getCurrentEpochDays() &&
                            expDate != 0 && expDate != 0xFFFF && expDate <= DateUtil.getCurrentEpochDays() &&
                            0 == periodPassPendingCount) || bExhaustedStoredRides) {

                log.info("adding product to available slot..");
                // addProductToSlot disconnects the card in its own finally block. The card is
                // opened again below if its reference was cleared. The product list is then read
                // fresh so the sequence number update lands on top of the list it just wrote, not
                // on the stale copy read above.
                addProductToSlot(product, slot);

                if (CurrentCard == null) {
                    getCard();
                    channel = CurrentCard.getBasicChannel();
                }
                byte[] productListFileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
                productListFile = cardFileBuilder.loadProductListFile(productListFileBytes);

            } else { // Product exists in slot, add value

                int beforeAutoload = 0;
                int afterAutoload = 0;

                log.info("Filenumber: " + productNumber.getFileNumber());
                log.info("File product type: " + productFile.getProductType() + ", product type: " + product.getProductType());


                // Verify Product Type, abort if it doesn't match what's in the order
                if (productFile.getProductType() != product.getProductType()) {
                    throw new CardEncoderException("Product type does not match in slot " + slot,
                            Constants.AutoloadReasonCode.PRODUCT_TYPE_MISMATCH.getAutoloadReasonCode());
                }

                // Verify Designator, abort if it doesn't match what's in the order
                if (productFile.getDesignator() != product.getDesignator()) {
                    throw new CardEncoderException("Designator does not match in slot " + slot,
                            Constants.AutoloadReasonCode.PRODUCT_NOT_FOUND.getAutoloadReasonCode());
                }

                // Verify Product isn't Badlisted, abort if it is
                if( true == slotStatusUtil.isSlotBadlisted(priorityAndCondition)) {
                    throw new CardEncoderException("Cannot add to badlisted product.");
                }

                // Verify this is correct type of product
                if (Constants.ProductType.getByValue((byte) productFile.getProductType()) == Constants.ProductType.PERIOD_PASS) {
                    // Only rolling start passes, those with a start date of 0 or less, can be
                    // recharged in place. A fixed start pass in the order is refused.
                    if (((PeriodPassProduct)product).getStartDateEpochDays() > 0) {
                        throw new CardEncoderException("Cannot add value to fixed start period pass in slot " + slot);
                    }
                }

                switch (Constants.ProductType.getByValue((byte) productFile.getProductType())) {
                    case PERIOD_PASS:
                        // verify product matchs new order
                        // the days on pass should match what's already on the product
                        int productDaysOnPass = ((PeriodPassProduct)product).getDays()-1;	//Product days don't include the current day, file days do so subtract one here
                        int currentDaysOnPass = ((PeriodPassProductFile)productFile).getDays();
                        if(productDaysOnPass != currentDaysOnPass) {
                        	log.warning("Period pass product in the order doesn't match product in slot.");
                        	throw new CardEncoderException("Period pass roduct in the order doesn't match product in slot.",
                                    Constants.AutoloadReasonCode.PRODUCT_TYPE_MISMATCH.getAutoloadReasonCode());
                        }

                        byte rechargesPending = ((PeriodPassProductFile)productFile).getRechargesPending();

                        // Verify we haven't exceeded our limit of pending passes
                        rechargesPending += 1;
                        if( rechargesPending > config.getMaxPendingPasses() ) {
                            throw new CardEncoderException("Transaction exceeds pending period pass limit.",
                                    Constants.AutoloadReasonCode.VALUE_EXCEEDED_LIMIT.getAutoloadReasonCode());
                        }
                        ((PeriodPassProduct)product).setRechargesPending(rechargesPending);
                        ((PeriodPassProductFile)productFile).setRechargesPending(rechargesPending);

                        // For period passes, the journal's before value is the pass length in days
                        // and its after value is the new pending recharge count, not a balance.
                        beforeAutoload = currentDaysOnPass;
                        afterAutoload = rechargesPending;
                        break;
                    case STORED_RIDE:
                        // get the current rides from the product file
                        boolean isRidesNegative = ((StoredRideProductFile)productFile).getIsNegative();
                        short remainingRides = ((StoredRideProductFile)productFile).getRemainingRides();
                        // Balances are stored as a magnitude plus a separate negative flag. For
                        // example, a stored 3 with the flag set and an order of 10 rides gives -3
                        // + 10 = 7, which is written back as 7 with the flag cleared.
                        int newRides = isRidesNegative ? (remainingRides * -1) : remainingRides;

                        newRides = newRides + ((StoredRideProduct)product).getRemainingRides();

                        if(newRides >= 0) {
                            isRidesNegative = false;
                        } else {
                            isRidesNegative = true;
                        }

                        product.setBalance(newRides);

                        // The signed total has already gone to the product balance. The file only
                        // takes the magnitude, because the sign is carried by the negative flag
                        // set below.
                        newRides = Math.abs(newRides);

                        ((StoredRideProductFile)productFile).setIsNegative(isRidesNegative);
                        ((StoredRideProductFile)productFile).setRemainingRides((short)newRides);

                        // Resets the slot's priority to the stored ride default only when the slot
                        // had been marked available, reactivating it. Otherwise the existing
                        // priority is kept.
                        if (isSlotAvailable) {
                            // Update the priority and condition for Stored Ride
                            priorityAndCondition = prioritiesAndConfiguration.getStoredRide();
                        }

                        beforeAutoload = remainingRides;
                        afterAutoload = newRides;
                        break;
                    case STORED_VALUE:
                        // Pay-As-You-Go
                        // get the current balance from the product file
                        boolean isValueNegative = ((StoredValueProductFile)productFile).getIsNegative();
                        int remainingValue = ((StoredValueProductFile)productFile).getRemainingValue();

                        // Same sign and magnitude scheme as stored rides. A stored 500 with the
                        // flag set plus an order of 200 gives -300, which is written as 300 with
                        // the flag set.
                        int newValue = isValueNegative ? (remainingValue * -1) : remainingValue;
                        newValue = newValue + ((StoredValueProduct)product).getRemainingValue();

                        log.info("Pay as you to be added: " + newValue);

                        if(newValue >= 0) {
                            isValueNegative = false;
                        } else {
                            isValueNegative = true;
                        }

                        // Verify the final balance does not exceed the limit
                        //  If balance is negative, don't need to check how much money is left
                        if( (isValueNegative == false) && (newValue > config.getMaxStoredValue()) ) {
                            throw new CardEncoderException("Transaction exceeds stored value limit.",
                                    Constants.AutoloadReasonCode.VALUE_EXCEEDED_LIMIT.getAutoloadReasonCode());
                        }

                        product.setBalance(newValue);

                        newValue = Math.abs(newValue);

                        ((StoredValueProductFile)productFile).setIsNegative(isValueNegative);
                        ((StoredValueProductFile)productFile).setRemainingValue(newValue);

                        if (isSlotAvailable) {
                            priorityAndCondition = prioritiesAndConfiguration.getStoredValue();
                        }

                        beforeAutoload = remainingValue;
                        afterAutoload = newValue;
                        break;
                    default:
                        throw new CardEncoderException("Unhandled product type: " + productFile.getProductType(),
                                Constants.AutoloadReasonCode.PRODUCT_NOT_FOUND.getAutoloadReasonCode());
                }

                //Update Product File CRC before writing back to card.
                short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                productFile.setCRC(crc);

                writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());
                // The product file is written before the journal record. The product list, which
                // holds the new priority and sequence number, is written last, below.
                writeAutoLoadJournalRecord(channel, (byte) productNumber.getProductNumber(), beforeAutoload, afterAutoload);

                product.setPriorityAndCondition(priorityAndCondition);
                ProductStatus productStatus = productConverter.getStatus(priorityAndCondition);
                // Same status rule as for new products: a period pass reported inactive is shown
                // as active.
                if (Constants.ProductType.getByValue((byte) product.getProductType()) == Constants.ProductType.PERIOD_PASS) {
                    if (productStatus == ProductStatus.INACTIVE) {
                        productStatus = ProductStatus.ACTIVE;
                    }
                }
                product.setStatus(productStatus);
                product.setExpDateEpochDays(productFile.getExpDate());
                product.setSlotNumber((short) productNumber.getProductNumber());

                log.info("Updating priority and condition to: " + priorityAndCondition);
                // Only the in-memory list is updated here. It reaches the card in the single list
                // write after the sequence number is set.
                productListFile.setProductPriorityAndCondition(productNumber, priorityAndCondition);
            }

            if (isRangeAutoload) {
                log.info("Updating range load seq no to: " + loadSeqNo);
                productListFile.setRangeLoadSeqNo(loadSeqNo);
            } else {
                log.info("Updating individual load seq no to: " + loadSeqNo);
                productListFile.setIndividualLoadSeqNo((short) loadSeqNo);
            }

            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(productListFileCrc);
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }
}
