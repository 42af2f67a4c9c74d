/*
 * Builds product beans from product files read off a card and interprets each product's
 * priority-and-condition code. createProductBean picks the bean subclass from the product type and
 * copies that type's fields out of the matching file subclass. It then sets the fields shared by
 * every product. Status and the bad-list flag come from getStatus and isBadlisted, which read the
 * code against scheme 1 or 2 as set in EncoderConfig and throw for any other scheme.
 */
package com.zentalio.smartcard.desfire.converter;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EmployeePassProduct;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.config.PrioritiesAndConfigurationType1;
import com.zentalio.smartcard.config.PrioritiesAndConfigurationType2;
import com.zentalio.smartcard.desfire.file.EmployeePassProductFile;
import com.zentalio.smartcard.desfire.file.PeriodPassProductFile;
import com.zentalio.smartcard.desfire.file.ProductFile;
import com.zentalio.smartcard.desfire.file.StoredRideProductFile;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.desfire.file.v3.StoredValueProductFileV3;
import com.zentalio.smartcard.enums.ProductStatus;
import com.zentalio.smartcard.exception.CardEncoderException;

// Converter types:  Desfire Files <-> Smart Card Product Beans
public class ProductConverter {

    // Instance data
    EncoderConfig encoderConfig;
    
    // Holds the encoder configuration.
    public ProductConverter(EncoderConfig encoderConfig) {
        this.encoderConfig = encoderConfig;
    }
    
     // Translates a ProductFile (Desfire File) into a ProductBase (Product Bean).
    public ProductBase createProductBean(Constants.ProductType productType, short priorityAndCondition, short slotNumber, ProductFile productFile) throws CardEncoderException {
        // Assigned in every case that does not throw, so the shared setters below always have a
        // bean.
        ProductBase product;

        // productFile must be the file subclass for productType; a mismatch throws
        // ClassCastException, which this method does not catch.
        switch (productType) {
            case PERIOD_PASS:
                product = new PeriodPassProduct();
                ((PeriodPassProduct) product).setRechargesPending(((PeriodPassProductFile) productFile).getRechargesPending());
                ((PeriodPassProduct) product).setTypeExpiration(((PeriodPassProductFile) productFile).getTypeExpiration());
                ((PeriodPassProduct) product).setAddTime(((PeriodPassProductFile) productFile).getAddTime());
                ((PeriodPassProduct) product).setDays(((PeriodPassProductFile) productFile).getDays());
                ((PeriodPassProduct) product).setFileVersion((short)((PeriodPassProductFile) productFile).getFileVersion());
                break;
            case STORED_RIDE:
                product = new StoredRideProduct();
                ((StoredRideProduct) product).setRemainingRides(((StoredRideProductFile) productFile).getRemainingRides());
                ((StoredRideProduct) product).setIsNegative(((StoredRideProductFile) productFile).getIsNegative());
                ((StoredRideProduct) product).setFileVersion((short)((StoredRideProductFile) productFile).getFileVersion());
                break;
            case STORED_VALUE:
                product = new StoredValueProduct();
                ((StoredValueProduct) product).setRemainingValue(((StoredValueProductFile) productFile).getRemainingValue());
                ((StoredValueProduct) product).setIsNegative(((StoredValueProductFile) productFile).getIsNegative());
                ((StoredValueProduct) product).setFileVersion((short)((StoredValueProductFile) productFile).getFileVersion());
                // Tested on the version just copied into the bean. The three pay-as-you-go and
                // bonus fields are read only when it is exactly 3, which also requires productFile
                // to be a StoredValueProductFileV3. Any other version, higher ones included,
                // leaves them unset.
                if(product.getFileVersion() == 3)
                {
                    ((StoredValueProduct) product).setPayAsYouGoPeriodEndDay(((StoredValueProductFileV3) productFile).getPayAsYouGoPeriodEndDay());
                    ((StoredValueProduct) product).setPayAsYouGoRideCount(((StoredValueProductFileV3) productFile).getPayAsYouGoRideCount());
                    ((StoredValueProduct) product).setBonusRideCount(((StoredValueProductFileV3) productFile).getBonusRideCount());
                }
                break;
            case EMPLOYEE_PASS:
                product = new EmployeePassProduct();
                ((EmployeePassProduct) product).setEmployeeId(((EmployeePassProductFile) productFile).getEmployeeId());
                ((EmployeePassProduct) product).setTypeExpiration(((EmployeePassProductFile) productFile).getTypeExpiration());
                ((EmployeePassProduct) product).setAddTime(((EmployeePassProductFile) productFile).getAddTime());
                ((EmployeePassProduct) product).setFileVersion((short)((EmployeePassProductFile) productFile).getFileVersion());
                break;
            // PURSE is a known type with no bean here and gets its own message; the default covers
            // every remaining constant and reports its numeric code.
            case PURSE:
                throw new CardEncoderException("Unhandled Product Type PURSE");
            default:
                throw new CardEncoderException("Unhandled Product Type: " + productType.getProductType());
        }
        // The bean stores the numeric product code from the enum, not the enum itself.
        product.setProductType(productType.getProductType());
        product.setPriorityAndCondition(priorityAndCondition);
        // getStatus throws for an unsupported scheme, so the bean built above is lost and no
        // partial product is returned. Example: code 0x19 is an ACTIVE stored ride under scheme 1
        // but, not being a scheme 2 code, INACTIVE under scheme 2.
        ProductStatus productStatus = getStatus(priorityAndCondition);
        product.setStatus(productStatus);
        // Runs the same scheme check as getStatus; with the configuration unchanged since that
        // call, it cannot throw here.
        boolean isBadlisted = isBadlisted(priorityAndCondition);
        product.setIsBadlisted(isBadlisted);
        product.setDesignator(productFile.getDesignator());
        product.setDesignatorDetails(productFile.getDesignatorDetails());
        // Start and expiry dates are copied as the file's int values, with no conversion.
        int startDate = productFile.getStartDate();
        int expDate = productFile.getExpDate();
        product.setStartDateEpochDays(startDate);
        product.setExpDateEpochDays(expDate);
        product.setIsLinkedToUserProfile(productFile.getIsLinkedToUserProfile());
        // The slot number comes from the caller, not from the file.
        product.setSlotNumber(slotNumber);
        product.setSourceZone(productFile.getSourceZone());
        product.setDestinationZone(productFile.getDestinationZone());
        product.setMfgId(productFile.getMfgId());
        product.setEquipmentType(productFile.getEquipmentType());
        product.setEquipmentId(productFile.getEquipmentId());
        product.setIndividualLoadSeqNo(productFile.getIndividualLoadSeqNo());
        product.setTpbLock(productFile.getIsTpbLock());
        product.setTpbCode(productFile.getTpbCode());
        product.setRangeLoadSeqNo(productFile.getRangeLoadSeqNo());
        product.setFileSize(productFile.getFileSize());
        product.setAccessRights(productFile.getAccessRights());
        return product;
    }
    
    // Converts an encoded product status to a ProductStatus value
    public ProductStatus getStatus(short priorityAndConfiguration) throws CardEncoderException {
        ProductStatus productStatus = ProductStatus.INACTIVE;
        
        // The scheme comes from encoderConfig on each call, not from the code itself; the case
        // labels work because the scheme constants are compile-time short constants.
        if(encoderConfig.getPrioritiesAndConfigurationType() == 1)
        {           
            switch (priorityAndConfiguration) {
                // 0x05 to 0x07 are the rolling-start codes, so scheme 1's
                // getRollingStartPeriodPass value 0x05 reads back as INACTIVE.
                case PrioritiesAndConfigurationType1.UNASSIGNED: //    0x00,
                case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_1: //    0x05,
                case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_2: //    0x06,
                case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_3: //    0x07,
                case PrioritiesAndConfigurationType1.EMPTY_PRODUCT: //    0x80,            inactive
                    productStatus = ProductStatus.INACTIVE;
                    break;
                // These four codes are exactly the ones isBadlisted reports true for under scheme
                // 1; a change to one list must be made in the other.
                case PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS: //    0x83,            inactive
                case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_FAIREST_FARE: // = 0x88,    inactive
                case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_RIDE: //= 0x89,        inactive
                case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_NO_FAIREST_FARE: //= 0x8A,    inactive
                    productStatus = ProductStatus.DEACTIVATED;
                    break;
                // Plain expired and expired-with-remaining codes both map to EXPIRED, so status
                // alone does not tell whether value or rides remain.
                case PrioritiesAndConfigurationType1.EXPIRED_PERIOD_PASS: //= 0x93,         inactive
                case PrioritiesAndConfigurationType1.EXPIRED_STORED_VALUE_FAREST_FARE: //= 0x98,        inactive
                case PrioritiesAndConfigurationType1.EXPIRED_STORED_RIDE: //= 0x99,         inactive
                case PrioritiesAndConfigurationType1.EXPIRED_STORED_VALUE_NO_FAIREST_FARE: //= 0x9A,        inactive
                case PrioritiesAndConfigurationType1.EXPIRED_WITH_REMAINING_VALUE_FAIREST_FARE: //    = 0xF8, // inactive
                case PrioritiesAndConfigurationType1.EXPIRED_WITH_REMAINING_RIDES: //    = 0xF9, // inactive  
                case PrioritiesAndConfigurationType1.EXPIRED_WITH_REMAINING_VALUE_NO_FAIREST_FARE: //    = 0xFA, // inactive 
                    productStatus = ProductStatus.EXPIRED;
                    break;
                case PrioritiesAndConfigurationType1.EMPLOYEE_PASS:     //--> active
                case PrioritiesAndConfigurationType1.SPECIAL_EVENT_PASS: //    0x02,
                case PrioritiesAndConfigurationType1.FIXED_START_PERIOD_PASS: //--> active
                case PrioritiesAndConfigurationType1.STORED_VALUE_FAIREST_FARE:
                case PrioritiesAndConfigurationType1.STORED_RIDE:
                case PrioritiesAndConfigurationType1.STORED_VALUE_NO_FAIREST_FARE:
                // Negative balance codes still count as ACTIVE.
                case PrioritiesAndConfigurationType1.NEGATIVE_STORED_VALUE_FAIREST_FARE: //= 0xA8,        active
                case PrioritiesAndConfigurationType1.NEGATIVE_STORED_RIDE: //= 0xA9,         active
                case PrioritiesAndConfigurationType1.NEGATIVE_STORED_VALUE_NO_FAIREST_FARE: //= 0xAA,        active
                case PrioritiesAndConfigurationType1.ACTIVE_PERIOD_PASS:
                    productStatus = ProductStatus.ACTIVE;
                    break;
                // Codes with no scheme 1 constant, such as scheme 2's 0x08 and 0x09 stored ride
                // and stored value codes, fall here and read as INACTIVE rather than throwing.
                default:
                    productStatus = ProductStatus.INACTIVE;
                    break;
            }
        }
        else if(encoderConfig.getPrioritiesAndConfigurationType() == 2)
        {
            switch(priorityAndConfiguration)
            {
                // Pending and additional period pass codes 0x04 to 0x07, empty 0x80 and printed ID
                // 0xE0 all read as INACTIVE.
                case PrioritiesAndConfigurationType2.PENDING_FIXED_START_PERIOD_PASS:
                case PrioritiesAndConfigurationType2.ADDITIONAL_PENDING_FIXED_START_PERIOD_PASS:
                case PrioritiesAndConfigurationType2.PENDING_ROLLING_START_PERIOD_PASS:
                case PrioritiesAndConfigurationType2.ADDITIONAL_ROLLING_START_PERIOD_PASS:
                case PrioritiesAndConfigurationType2.EMPTY:
                case PrioritiesAndConfigurationType2.PRINTED_ID:
                    productStatus = ProductStatus.INACTIVE;
                    break;
                // Again exactly the four codes isBadlisted reports true for under scheme 2.
                case PrioritiesAndConfigurationType2.BAD_LISTED_SPECIAL_EVENT:
                case PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS:
                case PrioritiesAndConfigurationType2.BAD_LISTED_STORED_RIDE:
                case PrioritiesAndConfigurationType2.BAD_LISTED_STORED_VALUE:
                    productStatus = ProductStatus.DEACTIVATED;
                    break;
                // Same raw value, different meaning: 0x98 is an expired stored ride here and an
                // expired fairest-fare stored value under scheme 1, yet both map to EXPIRED.
                case PrioritiesAndConfigurationType2.EXPIRED:
                case PrioritiesAndConfigurationType2.EXPIRED_SPECIAL_EVENT:
                case PrioritiesAndConfigurationType2.EXPIRED_PERIOD_PASS:
                case PrioritiesAndConfigurationType2.EXPIRED_STORED_RIDE:
                case PrioritiesAndConfigurationType2.EXPIRED_STORED_VALUE:
                case PrioritiesAndConfigurationType2.EXPIRED_WITH_REMAINING_RIDES_OR_VALUE:
                    productStatus = ProductStatus.EXPIRED;
                    break;
                // Each base product code is ACTIVE here, but no pending code is, so scheme 2's
                // getFixedStartPeriodPass value 0x04 reads as INACTIVE where scheme 1's 0x04 reads
                // as ACTIVE.
                case PrioritiesAndConfigurationType2.SPECIAL_EVENT_PASS:
                case PrioritiesAndConfigurationType2.ACTIVE_PERIOD_PASS:
                case PrioritiesAndConfigurationType2.STORED_RIDE:
                case PrioritiesAndConfigurationType2.STORED_VALUE:
                case PrioritiesAndConfigurationType2.NEGATIVE_STORED_RIDE:
                case PrioritiesAndConfigurationType2.NEGATIVE_STORED_VALUE:
                case PrioritiesAndConfigurationType2.EMPLOYEE_PASS:
                    productStatus = ProductStatus.ACTIVE;
                    break;
                // 0x00 has no scheme 2 constant and lands here as INACTIVE, as does any other
                // unlisted value.
                default:
                    productStatus = ProductStatus.INACTIVE;
                    break;                
            }
        }
        else
        {
            // Any scheme number other than 1 or 2, such as 0 or 3, is rejected.
            throw new CardEncoderException("Unsupported Priorities And Configuration Type: " + encoderConfig.getPrioritiesAndConfigurationType());
        }
        
        return productStatus;
    }

    // Determines if a product is badlisted
    public boolean isBadlisted(short priorityAndConfiguration) throws CardEncoderException {
        // False unless the code is one of the scheme's four bad-listed values.
        boolean value = false;
        
        if(encoderConfig.getPrioritiesAndConfigurationType() == 1)
        {
            // Example: 0x88 is true under both schemes, once as bad-listed fairest-fare stored
            // value and once as bad-listed stored ride, while 0x82 is true only under scheme 2.
            if (priorityAndConfiguration == PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS
                    || priorityAndConfiguration == PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_FAIREST_FARE
                    || priorityAndConfiguration == PrioritiesAndConfigurationType1.BAD_LISTED_STORED_RIDE
                    || priorityAndConfiguration == PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_NO_FAIREST_FARE) {
                value = true;
            }
        }
        else if(encoderConfig.getPrioritiesAndConfigurationType() == 2)
        {
            if(priorityAndConfiguration == PrioritiesAndConfigurationType2.BAD_LISTED_SPECIAL_EVENT
                    || priorityAndConfiguration == PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS
                    || priorityAndConfiguration == PrioritiesAndConfigurationType2.BAD_LISTED_STORED_RIDE
                    || priorityAndConfiguration == PrioritiesAndConfigurationType2.BAD_LISTED_STORED_VALUE)
            {
                value = true;
            }
        }

        else
        {
            // Same rejection as getStatus for any scheme but 1 or 2.
            throw new CardEncoderException("Unsupported Priorities And Configuration Type: " + encoderConfig.getPrioritiesAndConfigurationType());
        }
        return value;
    }
    
    
    
    
}
