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
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * Card encoder is responsible for managing and encoding DESFire cards
 */
public class CardEncoder {
    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());
    private Card CurrentCard = null;
    private EncoderConfig config = null;
    private PrioritiesAndConfiguration prioritiesAndConfiguration = null;
    private ProductConverter productConverter = null;
    private SlotStatusUtil slotStatusUtil = null;

    // Card keys used for authentication, by key number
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
         * Key number -1 (NONE) maps to an empty array.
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
                    return new byte[0];
            }
        }
    }

    private Keys authenticatedKey = Keys.NONE;

    /**
     * Docks a card, encodes it and ejects it again
     * @return card PID
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public String bulkEncodeCard(int userProfile, int preferredLanguage, int accessibilityFlags,
                                 PeriodPassProduct periodPassProduct, StoredRideProduct storedRideProduct,
                                 StoredValueProduct storedValueProduct, int dockDelay, int ejectDelay) throws CardEncoderException {
        String cardPID = "";

        // Eject any card still in the reader
        if (isCardPresent()) {
            ejectCard();
            try {
                Thread.sleep(ejectDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!dockCard()) {
            throw new CardEncoderException("Could not dock card");
        }

        // Wait for the docked card to be detected
        for (int waitCount = 0; !isCardPresent() && waitCount < 10; waitCount++) {
            try {
                Thread.sleep(dockDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!isCardPresent()) {
            throw new CardEncoderException("Card Not Docked");
        }

        // encodeCard's result is returned only after a successful eject; an eject failure throws
        // and the PID is lost.
        cardPID = encodeCard(userProfile, preferredLanguage, accessibilityFlags, periodPassProduct, storedRideProduct,
                storedValueProduct);

        if (!ejectCard()) {
            throw new CardEncoderException("Could not eject card");
        }
        try {
            Thread.sleep(ejectDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return cardPID;
    }

    /**
     * Adds a product to a card
     * @param product - product to add
     * @return card PID (always empty)
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public String addProduct(ProductBase product) throws CardEncoderException {
        log.info("Adding product to card");

        String cardPID = "";

        try {
            // Get a reference to the card and store it.
            if (CurrentCard == null) {
                getCard();
            }

            CardChannel channel = CurrentCard.getBasicChannel();

            // Prepare file builder
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            // Step 1: Read and Verify card properties
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);
            // Nothing is read or written beyond this point unless the properties file checks out,
            // and its product count sets the slot limit used below.
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }

            int maxNumberOfProducts = cardPropertiesFile.getNumberOfProducts();

            // Step 2: Read current product list
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            /** Step 3: Processing the products **/
            if (productListFile.getIsCardBadListed()) {
                log.warning("Card badlist was true, abort write.");
                throw new CardEncoderException("Detected badlisted card, cannot write.", Constants.AutoloadReasonCode.BADLISTED_CARD.getAutoloadReasonCode());
            }
            List<ProductNumber> availableSlots = new ArrayList<>();
            int productCount = 0;
            int periodPassProductCount = 0;
            boolean productMatched = false;


            //Count slots first
            int fullSlotCount = 0;
            for(ProductNumber productNumber: ProductNumber.values()) {

                byte productType = productListFile.getProductType(productNumber);
                if (productType != 0)
                    fullSlotCount++;
            }
            // Step 3.1: Iterate over the list of products and verify data
            for(ProductNumber productNumber: ProductNumber.values()) {
                byte productType = productListFile.getProductType(productNumber);
                short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);
                boolean isStoredUpdate = false;

                // Add to list for later consideration
                if (productType == 0) {
                    availableSlots.add(productNumber);
                }
                else {
                    // Determine if the product already on the card is valid
                    boolean validProduct = true;
                    byte[] productFileBytes = readFile(channel, FileNumber.getByValue(productNumber.getFileNumber()));
                    ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);

                    // Existing products are only re-validated when the card is at or over its
                    // product limit, or when the slot holds a period pass with the same type and
                    // designator as the incoming product. Any other occupied slot is kept as valid
                    // without any date or balance checks.
                    if((maxNumberOfProducts <= fullSlotCount) ||
                       ((Constants.ProductType.getByValue((byte)productFile.getProductType()) ==
                          Constants.ProductType.PERIOD_PASS) &&
                          (productFile.getProductType() == product.getProductType()) &&
                          (productFile.getDesignator() == product.getDesignator()))){
                        int startDate = productFile.getStartDate();
                        int expDate = productFile.getExpDate();
                        int periodPassPendingCount = 0;
                        // Get number of periodpassPendingCount
                        if (Constants.ProductType.getByValue((byte)productFile.getProductType()) ==
                                Constants.ProductType.PERIOD_PASS)
                            periodPassPendingCount = ((PeriodPassProductFile)productFile).getRechargesPending();
                        // Check available/good list condition
                        if (true == slotStatusUtil.isSlotAvailable(priorityAndCondition) &&
                                0 == periodPassPendingCount)
                            validProduct = false;
                        // Check startDate & expDate
                        else if (((startDate != 0xFFFF) && (startDate < DateUtil.getCurrentEpochDays())) &&
                                ((expDate != 0) && (expDate != 0xFFFF) && (expDate <= DateUtil.getCurrentEpochDays())) &&
                                0 == periodPassPendingCount) {
                            validProduct = false;
                        }
                        // Check for 0 stored rides
                        else if ((Constants.ProductType.getByValue((byte)productFile.getProductType()) ==
                                Constants.ProductType.STORED_RIDE) &&
                                (((StoredRideProductFile) productFile).getRemainingRides() == 0))
                            validProduct = false;
                    }

                    // If product failed validation, then mark the slot as available
                    if (!validProduct) {
                        availableSlots.add(productNumber);
                    }
                    else {
                        // Otherwise, product is good on card
                        productCount++;
                        if (Constants.ProductType.getByValue((byte)productFile.getProductType()) ==
                                Constants.ProductType.PERIOD_PASS) {
                            periodPassProductCount++;
                        }
                        boolean fixedStartPeriodPass = false;
                        // The cast to PeriodPassProduct is reached only when the incoming type is
                        // PERIOD_PASS, because && short-circuits.
                        if ((Constants.ProductType.getByValue((byte) product.getProductType()) ==
                                Constants.ProductType.PERIOD_PASS)&&(((PeriodPassProduct) product).getStartDateEpochDays() > 0)){
                            fixedStartPeriodPass = true;
                        }
                        // Product type and designator match is "product already exist on card"
                        if ((productFile.getProductType() == product.getProductType()) ){
                            // If products are employee passes, they are duplicates
                            if ((Constants.ProductType.getByValue((byte) product.getProductType()) ==
                                    Constants.ProductType.EMPLOYEE_PASS)) {
                                throw new CardEncoderException("Employee pass already on card", Constants.AutoloadReasonCode.DUPLICATE_PRODUCT.getAutoloadReasonCode());
                            }
                            // Fixed start period passes are always added as a new product
                            else if ((productFile.getDesignator() == product.getDesignator()) && !fixedStartPeriodPass) {
                                int beforeAutoload = 0;
                                int afterAutoload = 0;

                                // If badlisted slot
                                if (true == slotStatusUtil.isSlotBadlisted(priorityAndCondition)) {
                                    throw new CardEncoderException("Cannot add to badlisted product.");
                                }
                                // Process updates
                                productMatched = true;

                                product.setSlotNumber((short)productNumber.getProductNumber());
                                product.setPriorityAndCondition(priorityAndCondition);
                                ProductStatus productStatus = productConverter.getStatus(priorityAndCondition);
                                if (Constants.ProductType.getByValue((byte) product.getProductType()) ==
                                        Constants.ProductType.PERIOD_PASS){
                                    if (productStatus == ProductStatus.INACTIVE) {
                                        productStatus = ProductStatus.ACTIVE;
                                    }
                                }
                                product.setStatus(productStatus);
                                product.setStartDateEpochDays(productFile.getStartDate());
                                product.setExpDateEpochDays(productFile.getExpDate());

                                switch(Constants.ProductType.getByValue((byte)productFile.getProductType())) {
                                    /** PERIOD PASS **/
                                    case PERIOD_PASS:


                                        // Limit the number of pending recharges
                                        byte rechargesPending = ((PeriodPassProductFile) productFile).getRechargesPending();
                                        // Adds one for this recharge plus whatever the incoming
                                        // product already carries pending. The sum is cast to
                                        // byte, so it wraps past 127 before the limit check runs.
                                        // Example: 2 on card + 1 + 0 incoming = 3, which is
                                        // rejected when the configured maximum is 2.
                                        rechargesPending = (byte)(rechargesPending + 1 + ((PeriodPassProduct) product).getRechargesPending());
                                        if (rechargesPending > config.getMaxPendingPasses()) {
                                            throw new CardEncoderException("Transaction exceeds pending period pass limit.", Constants.AutoloadReasonCode.VALUE_EXCEEDED_LIMIT.getAutoloadReasonCode());
                                        }

                                        ((PeriodPassProductFile) productFile).setRechargesPending(rechargesPending);

                                        product.setBalance(((PeriodPassProduct) product).getDays());
                                        ((PeriodPassProduct)product).setRechargesPending(rechargesPending);

                                        beforeAutoload = rechargesPending;
                                        afterAutoload = product.getBalance();
                                        break;

                                    /** STORED RIDES **/
                                    case STORED_RIDE:
                                        // Read current value and sign
                                        boolean isRidesNegative = ((StoredRideProductFile) productFile).getIsNegative();
                                        short remainingRides = ((StoredRideProductFile) productFile).getRemainingRides();
                                        // The card stores a magnitude and a separate sign flag, so
                                        // the signed value is rebuilt first. Example: negative
                                        // flag with 3 rides gives -3; adding 5 gives 2, which is
                                        // written back as 2 with the flag cleared.
                                        int newRides = isRidesNegative ? remainingRides * -1 : remainingRides;

                                        // The new value is added to the old value
                                        newRides += ((StoredRideProduct) product).getRemainingRides();

                                        // Determine sign of new value and absolute value, then write to file
                                        isRidesNegative = (newRides >= 0) ? false : true;
                                        product.setBalance(newRides);
                                        // product status was copied from the slot condition above,
                                        // so an inactive stored ride slot is reactivated here and
                                        // the product list is rewritten after the product file.
                                        if(product.getStatus() == ProductStatus.INACTIVE){
                                            product.setStatus(ProductStatus.ACTIVE);
                                            isStoredUpdate = true;
                                            log.info("Trying to change the product status to active");
                                        }
                                        newRides = Math.abs(newRides);
                                        ((StoredRideProductFile) productFile).setIsNegative(isRidesNegative);
                                        ((StoredRideProductFile) productFile).setRemainingRides((short)newRides);

                                        beforeAutoload = remainingRides;
                                        afterAutoload = newRides;
                                        break;

                                    /** PAY AS YOU GO TOTAL **/
                                    case STORED_VALUE:
                                        // Read current value and sign
                                        boolean isValueNegative = ((StoredValueProductFile) productFile).getIsNegative();
                                        int remainingValue = ((StoredValueProductFile) productFile).getRemainingValue();
                                        // Same sign and magnitude scheme as stored rides. The
                                        // maximum is checked only on a non-negative result, so a
                                        // balance that stays negative is never rejected by the
                                        // cap.
                                        int newValue = isValueNegative ? remainingValue * -1 : remainingValue;

                                        // The new value is added to the old value
                                        newValue += ((StoredValueProduct) product).getRemainingValue();
                                        log.info("Pay as you to be added: "+newValue);
                                        // Determine sign of new value and absolute value, then write to file
                                        isValueNegative = (newValue >= 0) ? false : true;

                                        // Limit value to stored value max
                                        if (!isValueNegative && (newValue > config.getMaxStoredValue().intValue())) {
                                            throw new CardEncoderException("Transaction exceeds stored value limit.", Constants.AutoloadReasonCode.VALUE_EXCEEDED_LIMIT.getAutoloadReasonCode());
                                        }

                                        // balance keeps the signed value while the file gets the
                                        // magnitude, so afterAutoload in the journal is unsigned.
                                        product.setBalance(newValue);
                                        newValue = Math.abs(newValue);
                                        ((StoredValueProductFile) productFile).setIsNegative(isValueNegative);
                                        ((StoredValueProductFile) productFile).setRemainingValue(newValue);

                                        beforeAutoload = remainingValue;
                                        afterAutoload = newValue;
                                        break;

                                    /** DEFAULT **/
                                    default:
                                        throw new CardEncoderException("Unhandled product type: "+productFile.getProductType(), Constants.AutoloadReasonCode.PRODUCT_NOT_FOUND.getAutoloadReasonCode());
                                }

                                // Recalculate CRC and write file
                                short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                                productFile.setCRC(crc);
                                writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());
                                if(isStoredUpdate)
                                {
                                    log.info("Priority and Condition:" +priorityAndCondition);
                                    priorityAndCondition = prioritiesAndConfiguration.getStoredRide();
                                    log.info("Priority and Condition1111:" +priorityAndCondition);
                                    productListFile.setProductPriorityAndCondition(productNumber, priorityAndCondition);
                                    short crc1= cardFileBuilder.calculateCrc16(productListFile.toByteArray());
                                    productListFile.setCRC(crc1);
                                    writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());
                                }
                                // Write to autoload journal
                                writeAutoLoadJournalRecord(channel, productNumber.getProductNumber(), beforeAutoload, afterAutoload);
                            }
                        }
                    }
                }
            }

            // If product was not matched, must find an empty slot and write it there
            if (!productMatched) {


                // A slot can be free while productCount is already at the card maximum. Both must
                // allow the write, and the else branch reports which limit blocked it.
                if ((availableSlots.size() > 0) && (productCount < maxNumberOfProducts)) {

                    ProductFile productFile = null;

                    int beforeAutoload = 0;
                    int afterAutoload = 0;

                    short priorityAndCondition = 0;
                    switch (Constants.ProductType.getByValue((byte)product.getProductType())) {
                        /** PERIOD PASS **/
                        case PERIOD_PASS:
                            PeriodPassProduct periodPassProduct = (PeriodPassProduct)product;
                            productFile = cardFileBuilder.buildPeriodPassProductFile(periodPassProduct);

                            // Rolling start passes take the configured base priority, incremented
                            // when one or two valid period passes already exist; from three on,
                            // the add is refused. Fixed start passes use their own priority
                            // without a count limit.
                            if(product.getStartDateEpochDays()<=0)
                            {
                                priorityAndCondition = prioritiesAndConfiguration.getRollingStartPeriodPass();
                                if(periodPassProductCount == 1)
                                    priorityAndCondition++;
                                else if(periodPassProductCount == 2)
                                    priorityAndCondition++;
                                else if(periodPassProductCount > 2)
                                    throw new CardEncoderException("Maximum number of period passes reached", Constants.AutoloadReasonCode.PRODUCT_COUNT_EXCEEDED_LIMIT.getAutoloadReasonCode());
                            }
                            else{
                                priorityAndCondition = prioritiesAndConfiguration.getFixedStartPeriodPass();
                            }
                            // period pass balance is its day count, and for a new product
                            // afterAutoload stays 0 in the journal record.
                            product.setBalance(((PeriodPassProduct) product).getDays());
                            beforeAutoload = product.getBalance();
                            break;

                        /** STORED RIDES **/
                        case STORED_RIDE:
                            productFile = cardFileBuilder.buildStoredRideProductFile((StoredRideProduct)product);
                            priorityAndCondition = prioritiesAndConfiguration.getStoredRide();
                            product.setBalance(((StoredRideProduct) product).getRemainingRides());

                            beforeAutoload = product.getBalance();
                            break;

                        /** PAY AS YOU GO TOTAL **/
                        case STORED_VALUE:
                            productFile = cardFileBuilder.buildStoredValueProductFile((StoredValueProduct)product);
                            priorityAndCondition = prioritiesAndConfiguration.getStoredValue();
                            product.setBalance(((StoredValueProduct) product).getRemainingValue());

                            beforeAutoload = product.getBalance();
                            break;

                        /** EMPLOYEE PASS **/
                        case EMPLOYEE_PASS:
                            // Employee passes set no balance, so both journal values stay 0.
                            productFile = cardFileBuilder.buildEmployeePassProductFile((EmployeePassProduct)product);
                            priorityAndCondition = prioritiesAndConfiguration.getEmployeePass();
                            break;

                        default:
                            throw new CardEncoderException("Unhandled product type "+product.getProductType(), Constants.AutoloadReasonCode.PRODUCT_NOT_FOUND.getAutoloadReasonCode());
                    }

                    product.setPriorityAndCondition(priorityAndCondition);
                    ProductStatus productStatus = productConverter.getStatus(priorityAndCondition);
                    // A new period pass is never recorded as inactive, whatever its priority and
                    // condition maps to.
                    if (Constants.ProductType.getByValue((byte) product.getProductType()) ==
                            Constants.ProductType.PERIOD_PASS) {
                        if (productStatus == ProductStatus.INACTIVE) {
                            productStatus = ProductStatus.ACTIVE;
                        }
                    }
                    product.setStatus(productStatus);

                    // Set the expiration date on the product
                    product.setExpDateEpochDays(productFile.getExpDate());

                    // Create the file on the card if the slot has none yet; this resets the authenticated key
                    ProductNumber newProductNumber = availableSlots.get(0);
                    log.info("newProductNumber: " + newProductNumber.getProductNumber() + " (" + newProductNumber.getFileNumber() + ")");
                    FileSettings productFileSettings = readFileSettings(channel, newProductNumber.getFileNumber());
                    // createBackupFile changes the card's file state, so the session key is
                    // dropped and later writes must authenticate again.
                    if (productFileSettings == null) {
                        createBackupFile(channel, FileNumber.getByValue(newProductNumber.getFileNumber()), productFile.getAccessRights(), productFile.getFileSize());
                        authenticatedKey  = Keys.NONE;
                    }

                    // The product file is written before the product list, so the list never
                    // points at a slot whose data is missing.
                    writeFile(channel, FileNumber.getByValue(newProductNumber.getFileNumber()), productFile.toByteArray());

                    // Update Product List - Slot will hold NEW data
                    productListFile.setProductType(newProductNumber, (byte)productFile.getProductType());
                    productListFile.setProductPriorityAndCondition(newProductNumber, priorityAndCondition);

                    // Update CRC & write
                    short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
                    productListFile.setCRC(crc);
                    writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

                    // Write to autoload journal
                    writeAutoLoadJournalRecord(channel, newProductNumber.getProductNumber(), beforeAutoload, afterAutoload);

                    product.setSlotNumber((short)newProductNumber.getProductNumber());
                }
                else {
                    if (productCount >= maxNumberOfProducts) {
                        throw new CardEncoderException("Card cannot hold any additional products", Constants.AutoloadReasonCode.PRODUCT_COUNT_EXCEEDED_LIMIT.getAutoloadReasonCode());
                    }
                    throw new CardEncoderException("No available slots on card", Constants.AutoloadReasonCode.PRODUCT_COUNT_EXCEEDED_LIMIT.getAutoloadReasonCode());
                }
            }
        }
        catch(CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        }
        catch(CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return cardPID;
    }
}
