/*
 * Converts transfer, fare-product and auto-load data into versioned card file objects, and parses
 * raw card file bytes back into the matching versioned class. Each build method picks a layout
 * from the version numbers in the shared EncoderConfig and copies the bean's fields, narrowing
 * them to the file's widths. It then serializes the file, computes a CRC-16 over those bytes and
 * stores it, so the CRC must be the last field set. Each load method reads the version from byte 0
 * (for products and journals, also a type from later bytes) and hands the whole array to that
 * class's constructor. Unknown versions mostly raise CardEncoderException, but product journals
 * fall back to their version 2 class. The CRC lookup table is built on the first checksum and kept
 * by the instance.
 */
package com.zentalio.smartcard.desfire.file;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EmployeePassProduct;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.Transfer;
import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.desfire.file.v0.JournalFileV0;
import com.zentalio.smartcard.desfire.file.v0.ProductFileV0;
import com.zentalio.smartcard.desfire.file.v0.TransferFileV0;
import com.zentalio.smartcard.desfire.file.v1.AutoLoadJournalFileV1;
import com.zentalio.smartcard.desfire.file.v1.CommonJournalFileV1;
import com.zentalio.smartcard.desfire.file.v1.PeriodPassJournalFileV1;
import com.zentalio.smartcard.desfire.file.v1.PrintedIDFileV1;
import com.zentalio.smartcard.desfire.file.v1.ProductListFileV1;
import com.zentalio.smartcard.desfire.file.v1.StoredRideJournalFileV1;
import com.zentalio.smartcard.desfire.file.v1.StoredValueJournalFileV1;
import com.zentalio.smartcard.desfire.file.v1.TransferFileV1;
import com.zentalio.smartcard.desfire.file.v1.TransferJournalFileV1;
import com.zentalio.smartcard.desfire.file.v2.AutoLoadJournalFileV2;
import com.zentalio.smartcard.desfire.file.v2.CardPropertiesFileV2;
import com.zentalio.smartcard.desfire.file.v2.EmployeePassProductFileV2;
import com.zentalio.smartcard.desfire.file.v2.PeriodPassJournalFileV2;
import com.zentalio.smartcard.desfire.file.v2.PeriodPassProductFileV2;
import com.zentalio.smartcard.desfire.file.v2.PrintedIDFileV2;
import com.zentalio.smartcard.desfire.file.v2.ProductListFileV2;
import com.zentalio.smartcard.desfire.file.v2.StoredRideJournalFileV2;
import com.zentalio.smartcard.desfire.file.v2.StoredRideProductFileV2;
import com.zentalio.smartcard.desfire.file.v2.StoredValueJournalFileV2;
import com.zentalio.smartcard.desfire.file.v2.StoredValueProductFileV2;
import com.zentalio.smartcard.desfire.file.v2.TransferJournalFileV2;
import com.zentalio.smartcard.desfire.file.v3.CardPropertiesFileV3;
import com.zentalio.smartcard.desfire.file.v3.EmployeePassProductFileV3;
import com.zentalio.smartcard.desfire.file.v3.PeriodPassProductFileV3;
import com.zentalio.smartcard.desfire.file.v3.ProductListFileV3;
import com.zentalio.smartcard.desfire.file.v3.StoredRideProductFileV3;
import com.zentalio.smartcard.desfire.file.v3.StoredValueProductFileV3;
import com.zentalio.smartcard.desfire.file.v4.CardPropertiesFileV4;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.DateUtil;

import java.util.TimeZone;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An instance is bound to one EncoderConfig, and every version switch reads it again on each call.
 * Changing the config's version numbers after construction therefore changes what later calls
 * build.
 */
public class CardFileBuilder {

	private static final Logger log = Logger.getLogger(CardFileBuilder.class.getName());
    
    /**
     * Widened to short where the file field takes one, this is written as the manufacturer ID of
     * every product built from a non-null bean and of every auto-load record.
     */
    private static final byte GFI_MANUFACTURER_ID = (byte) 0x05;
    /**
     * Written alongside the manufacturer ID as the equipment type of the same records; the
     * equipment ID itself comes from the config.
     */
    private static final byte GFI_EQUIPMENT_TYPE_EPAY = (byte) 0x03;
    
    /**
     * Held by reference, not copied. The constructor writes into this same object, and later
     * changes the caller makes to it are seen by every build method.
     */
    private EncoderConfig config;

    /**
     * A null equipment ID is replaced with 0 in the caller's own config object. Later reads in the
     * build methods then get 0 instead of null, and the caller sees the change too.
     */
    public CardFileBuilder(EncoderConfig config) {
        this.config = config;
        if (this.config.getEquipmentID() == null) {
            this.config.setEquipmentID(0L);
        }
    }

    /**
     * Chooses the layout from the config's transfer file version. Version 0 yields an empty file.
     * Version 1 copies every transfer field and then sets the CRC. A null transfer under version 1
     * returns a blank V1 with no fields or CRC set. Any other version throws.
     */
    public TransferFile buildTransferFile(Transfer transfer) throws CardEncoderException {
        TransferFile transferFile = null;
        
        switch (config.getTransferFileVersion()) {
            case 0:
                // The version 0 file is created with no arguments, so the transfer argument is not
                // read at all on this path.
                transferFile = new TransferFileV0();
                break;
                
            case 1:
                TransferFileV1 transferFileV1 = new TransferFileV1();
                // When transfer is null, the V1 object is returned exactly as its constructor left
                // it, and no CRC is computed.
                if(transfer != null){
                    transferFileV1.setDesignator(transfer.getDesignator());
                    transferFileV1.setSourceZone(transfer.getSourceZone());
                    transferFileV1.setDestinationZone(transfer.getDestinationZone());
                    transferFileV1.setExpirationTime(transfer.getExpirationTime());
                    transferFileV1.setOriginatingRoute(transfer.getOriginatingRoute());
                    transferFileV1.setOriginatingDirection(transfer.getOriginatingDirection());
                    transferFileV1.setOriginatingFarePaid(transfer.getOriginatingFarePaid());
                    transferFileV1.setLatestFarePaid(transfer.getLatestFarePaid());
                    transferFileV1.setLatestRoute(transfer.getLatestRoute());
                    transferFileV1.setLatestDirection(transfer.getLatestDirection());
                    transferFileV1.setRideCount(transfer.getRideCount());
                    transferFileV1.setStartTime(transfer.getStartTime());
                    
                    // The CRC is computed only after every field is copied, because toByteArray
                    // snapshots the current field values. calculateCrc16 skips the last two bytes
                    // of that snapshot, so the unset CRC slot does not affect the result. Setting
                    // any field after this point would leave a stale CRC.
                    short crc = calculateCrc16(transferFileV1.toByteArray());
                    transferFileV1.setCRC(crc);
                }
                
                transferFile = transferFileV1;
                break;
                
            default:
                throw new CardEncoderException("Unhandled Transfer File Version: " + config.getTransferFileVersion());
        }

        return transferFile;
    }

    /**
     * Builds a period pass product file. Config product versions 1 and 2 share the V2 layout and
     * version 3 uses V3; other versions throw. In both layouts the dates, days and fixed origin
     * fields follow the same rules, and only the width of the add time differs.
     */
    public PeriodPassProductFile buildPeriodPassProductFile(PeriodPassProduct periodPassProduct) throws CardEncoderException {
        PeriodPassProductFile periodPassProductFile = null;

        switch (config.getProductFileVersion()) {
            case 1:
            // Version 1 falls through to version 2, so a config set to 1 produces a V2 file. The
            // stored ride and stored value builders do the same, and loadProductFile reads
            // versions 1 and 2 with the V2 class, so such files round-trip.
            case 2:
            	PeriodPassProductFileV2 periodPassProductFileV2 = new PeriodPassProductFileV2();
                
                if(periodPassProduct != null){
                	periodPassProductFileV2.setDesignator((short) periodPassProduct.getDesignator());
                	periodPassProductFileV2.setDesignatorDetails((short) periodPassProduct.getDesignatorDetails());                   

                    // The product's own start and expiry epoch days are copied only when the start
                    // is positive and not ROLLING_START. A start of 0, a negative start, or
                    // ROLLING_START instead writes ROLLING_START with NO_EXPIRATION, and the
                    // bean's expiry date is discarded. For example, start 0 with any expiry
                    // becomes a rolling, non-expiring pass.
                    if(periodPassProduct.getStartDateEpochDays() > 0 && periodPassProduct.getStartDateEpochDays() != DateUtil.ROLLING_START){
                    	int startDate = periodPassProduct.getStartDateEpochDays();
                    	int expDate = periodPassProduct.getExpDateEpochDays();
                     
                    	periodPassProductFileV2.setStartDate(startDate);
                    	periodPassProductFileV2.setExpDate(expDate);
                    }else{
                    	periodPassProductFileV2.setStartDate(DateUtil.ROLLING_START);
                    	periodPassProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);                      
                    }
                    
                    // The manufacturer and equipment type constants are widened to short. The
                    // equipment ID comes from the config, which the constructor guarantees was
                    // non-null at construction.
                    periodPassProductFileV2.setMfgId((short) GFI_MANUFACTURER_ID);
                    periodPassProductFileV2.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    periodPassProductFileV2.setEquipmentId(config.getEquipmentID());
                  
                    periodPassProductFileV2.setIsLinkedToUserProfile(periodPassProduct.getIsLinkedToUserProfile());
                  
                    periodPassProductFileV2.setTypeExpiration((byte) periodPassProduct.getTypeExpiration());
                    
                    // The add time is narrowed to a byte first, then sign-extended to short. A
                    // value of 200 is stored as -56, and values from -128 to 127 pass through
                    // unchanged. The V3 branch narrows only to short and keeps 200.
                    periodPassProductFileV2.setAddTime((short) ((byte)periodPassProduct.getAddTime()));
                    
                    periodPassProductFileV2.setRechargesPending((byte) periodPassProduct.getRechargesPending());

                    // The card stores the day count minus one. A 30-day pass is written as 29,
                    // while a count of 1, 0 or any negative value is written as 0, so those counts
                    // cannot be told apart on the card.
                    short daysOnCard;
                    if (periodPassProduct.getDays() > 0) {
                        daysOnCard = (short) (periodPassProduct.getDays() - 1);
                    }else{
                        daysOnCard = 0;
                    }
                    
                    periodPassProductFileV2.setDays(daysOnCard);
                    
                    // Same ordering rule as the transfer file: the CRC covers every field set
                    // above, so it must come last.
                    short crc = calculateCrc16(periodPassProductFileV2.toByteArray());
                    periodPassProductFileV2.setCRC(crc);
                }
                
                // With a null product, the V2 object reaches the caller blank, with no CRC set.
                periodPassProductFile = periodPassProductFileV2;
                break;
                
            case 3:
                // Version 3 applies the same date, days and origin rules as version 2, but writes
                // the add time as a short.
                PeriodPassProductFileV3 periodPassProductFileV3 = new PeriodPassProductFileV3();
                if(periodPassProduct != null){
                    periodPassProductFileV3.setDesignator((short) periodPassProduct.getDesignator());
                    periodPassProductFileV3.setDesignatorDetails((short) periodPassProduct.getDesignatorDetails());
                    if(periodPassProduct.getStartDateEpochDays() > 0 && periodPassProduct.getStartDateEpochDays() != DateUtil.ROLLING_START){
                    	int startDate = periodPassProduct.getStartDateEpochDays();
                    	int expDate = periodPassProduct.getExpDateEpochDays();
                    	periodPassProductFileV3.setStartDate(startDate);
                    	periodPassProductFileV3.setExpDate(expDate);
                    }else{
                        periodPassProductFileV3.setStartDate(DateUtil.ROLLING_START);
                        periodPassProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    }

                    periodPassProductFileV3.setMfgId((short) GFI_MANUFACTURER_ID);
                    periodPassProductFileV3.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    periodPassProductFileV3.setEquipmentId(config.getEquipmentID());
                    
                    periodPassProductFileV3.setIsLinkedToUserProfile(periodPassProduct.getIsLinkedToUserProfile());
                    
                    periodPassProductFileV3.setTypeExpiration((byte) periodPassProduct.getTypeExpiration());
                    // Only a short cast here, unlike the byte-then-short cast in V2. An add time
                    // of 200 stays 200 in V3 but becomes -56 in V2.
                    periodPassProductFileV3.setAddTime((short) periodPassProduct.getAddTime());
                    periodPassProductFileV3.setRechargesPending((byte) periodPassProduct.getRechargesPending());

                    short daysOnCard;
                    if (periodPassProduct.getDays() > 0) {
                        daysOnCard = (short) (periodPassProduct.getDays() - 1);
                    }else{
                        daysOnCard = 0;
                    }
                    
                    periodPassProductFileV3.setDays(daysOnCard);
                    
                    short crc = calculateCrc16(periodPassProductFileV3.toByteArray());
                    periodPassProductFileV3.setCRC(crc);
                }
                
                periodPassProductFile = periodPassProductFileV3;
                break;

            default:
                throw new CardEncoderException("Unhandled Period Pass File Version: " + config.getProductFileVersion());
        }

        return periodPassProductFile;
    }

    /**
     * Builds a stored ride product file. Versions 1 and 2 use V2, which carries remaining rides,
     * recharge rides and a threshold. Version 3 uses V3, which carries remaining rides only. Other
     * versions throw.
     */
    public StoredRideProductFile buildStoredRideProductFile(StoredRideProduct storedRideProduct) throws CardEncoderException {
        StoredRideProductFile storedRideProductFile = null;

        switch (config.getProductFileVersion()) {
            case 1:
            case 2:
            	StoredRideProductFileV2 storedRideProductFileV2 = new StoredRideProductFileV2();
                if(storedRideProduct != null){
                	storedRideProductFileV2.setDesignator((short) storedRideProduct.getDesignator());
                	storedRideProductFileV2.setDesignatorDetails((short) storedRideProduct.getDesignatorDetails());

                    // Same date rule as the period pass: the bean's dates are copied only for a
                    // positive start that is not ROLLING_START, and otherwise the file gets
                    // ROLLING_START with NO_EXPIRATION.
                    if(storedRideProduct.getStartDateEpochDays() > 0 && storedRideProduct.getStartDateEpochDays() != DateUtil.ROLLING_START){
                    	int startDate = storedRideProduct.getStartDateEpochDays();
                    	int expDate = storedRideProduct.getExpDateEpochDays();
                    	storedRideProductFileV2.setStartDate(startDate);
                    	storedRideProductFileV2.setExpDate(expDate);
                    }else{
                    	storedRideProductFileV2.setStartDate(DateUtil.ROLLING_START);
                    	storedRideProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);

                    }
                    
                    storedRideProductFileV2.setMfgId((short) GFI_MANUFACTURER_ID);
                    storedRideProductFileV2.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    storedRideProductFileV2.setEquipmentId(config.getEquipmentID());
                    
                    storedRideProductFileV2.setIsLinkedToUserProfile(storedRideProduct.getIsLinkedToUserProfile());
                    
                    // Narrowed to a byte and sign-extended back to short, so only the low eight
                    // bits survive. For example, 300 is stored as 44 (300 minus 256) and 200 as
                    // -56.
                    storedRideProductFileV2.setRemainingRides((short) ((byte)storedRideProduct.getRemainingRides()));
                    
                    // The recharge ride count goes through the same byte-then-short narrowing, so
                    // 300 also becomes 44 here.
                    storedRideProductFileV2.setRechargeRides((short) (byte) storedRideProduct.getRechargeRides());
                    
                    // The threshold keeps only its low eight bits.
                    storedRideProductFileV2.setThreshold((byte) storedRideProduct.getThreshold());
                    
                    short crc = calculateCrc16(storedRideProductFileV2.toByteArray());
                    storedRideProductFileV2.setCRC(crc);
                }
                
                storedRideProductFile = storedRideProductFileV2;
                break;
                
            case 3:
                // The V3 layout has no recharge rides or threshold. Remaining rides are narrowed
                // only to short, so 300 stays 300.
                StoredRideProductFileV3 storedRideProductFileV3 = new StoredRideProductFileV3();
                if(storedRideProduct != null){
                	
                    storedRideProductFileV3.setDesignator((short) storedRideProduct.getDesignator());
                    storedRideProductFileV3.setDesignatorDetails((short) storedRideProduct.getDesignatorDetails());
                    
                    if(storedRideProduct.getStartDateEpochDays() > 0 && storedRideProduct.getStartDateEpochDays() != DateUtil.ROLLING_START){
                    	int startDate = storedRideProduct.getStartDateEpochDays();
                    	int expDate = storedRideProduct.getExpDateEpochDays();
                    	storedRideProductFileV3.setStartDate(startDate);
                      	storedRideProductFileV3.setExpDate(expDate);
                    	
                    }else{
                    	storedRideProductFileV3.setStartDate(DateUtil.ROLLING_START);
                    	storedRideProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    }

                    storedRideProductFileV3.setMfgId((short) GFI_MANUFACTURER_ID);
                    storedRideProductFileV3.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    storedRideProductFileV3.setEquipmentId(config.getEquipmentID());
                    
                    storedRideProductFileV3.setIsLinkedToUserProfile(storedRideProduct.getIsLinkedToUserProfile());
                    
                    storedRideProductFileV3.setRemainingRides((short) storedRideProduct.getRemainingRides());
                    
                    short crc = calculateCrc16(storedRideProductFileV3.toByteArray());
                    storedRideProductFileV3.setCRC(crc);
                }
                
                storedRideProductFile = storedRideProductFileV3;
                break;

            default:
                throw new CardEncoderException("Unhandled Stored Ride File Version: " + config.getProductFileVersion());
        }

        return storedRideProductFile;
    }

    /**
     * Builds a stored value product file. Versions 1 and 2 use V2 with a replenish amount and
     * threshold. Version 3 uses V3 with pay-as-you-go period and ride counters instead. Other
     * versions throw. Designators go through a byte cast first, so 144 becomes -112.
     */
    public StoredValueProductFile buildStoredValueProductFile(StoredValueProduct storedValueProduct) throws CardEncoderException {
        StoredValueProductFile storedValueProductFile = null;
                
        switch (config.getProductFileVersion()) {
            case 1:
            case 2:
            	StoredValueProductFileV2 storedValueProductFileV2 = new StoredValueProductFileV2();
                if(storedValueProduct != null){
                	storedValueProductFileV2.setDesignator((short) (byte) storedValueProduct.getDesignator());
                	storedValueProductFileV2.setDesignatorDetails((short) (byte) storedValueProduct.getDesignatorDetails());
                    
                    // The test is the same as for passes and rides, but the fallback start written
                    // is the literal 0xFFFFFFFF (the int -1) rather than the ROLLING_START
                    // constant. The expiry is still NO_EXPIRATION.
                    if(storedValueProduct.getStartDateEpochDays() > 0 && storedValueProduct.getStartDateEpochDays() != DateUtil.ROLLING_START){
                    	int startDate = storedValueProduct.getStartDateEpochDays();
                    	storedValueProductFileV2.setStartDate(startDate);
                    	storedValueProductFileV2.setExpDate(storedValueProduct.getExpDateEpochDays());
                    }else{
                        storedValueProductFileV2.setStartDate(0xFFFFFFFF);
                        storedValueProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    
                    storedValueProductFileV2.setMfgId((short) GFI_MANUFACTURER_ID);
                    storedValueProductFileV2.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    storedValueProductFileV2.setEquipmentId(config.getEquipmentID());

                    storedValueProductFileV2.setIsLinkedToUserProfile(storedValueProduct.getIsLinkedToUserProfile());
                    
                    // Narrowed to short, so amounts above 32767 wrap; for example, 40000 is stored
                    // as -25536. The replenish amount on the next line is narrowed the same way.
                    storedValueProductFileV2.setRemainingValue((short) storedValueProduct.getRemainingValue());
                    storedValueProductFileV2.setReplenishAmount((short) storedValueProduct.getReplenishAmount());
                    storedValueProductFileV2.setThreshold((byte) storedValueProduct.getThreshold());
                    
                    short crc = calculateCrc16(storedValueProductFileV2.toByteArray());
                    storedValueProductFileV2.setCRC(crc);  
                }
                
                storedValueProductFile = storedValueProductFileV2;
                break;
                
            case 3:
                // V3 repeats the V2 designator, date and origin handling. It then records the
                // pay-as-you-go period end day, the bonus ride count and the pay-as-you-go ride
                // count.
                StoredValueProductFileV3 storedValueProductFileV3 = new StoredValueProductFileV3();
                if(storedValueProduct != null){
                    storedValueProductFileV3.setDesignator((short) (byte) storedValueProduct.getDesignator());
                    storedValueProductFileV3.setDesignatorDetails((short) (byte) storedValueProduct.getDesignatorDetails());
                   
                    if(storedValueProduct.getStartDateEpochDays() > 0 && storedValueProduct.getStartDateEpochDays() != DateUtil.ROLLING_START){
                    	int startDate = storedValueProduct.getStartDateEpochDays();
                      	storedValueProductFileV3.setStartDate(startDate);
                      	storedValueProductFileV3.setExpDate(storedValueProduct.getExpDateEpochDays());                    	
                    }else{
                        storedValueProductFileV3.setStartDate(0xFFFFFFFF);
                        storedValueProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    
                    storedValueProductFileV3.setMfgId((short) GFI_MANUFACTURER_ID);
                    storedValueProductFileV3.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    storedValueProductFileV3.setEquipmentId(config.getEquipmentID());

                    storedValueProductFileV3.setIsLinkedToUserProfile(storedValueProduct.getIsLinkedToUserProfile());
                    
                    storedValueProductFileV3.setRemainingValue((short) storedValueProduct.getRemainingValue());
                   
                    storedValueProductFileV3.setPayAsYouGoPeriodEndDay((short) storedValueProduct.getPayAsYouGoPeriodEndDay());
                   
                    storedValueProductFileV3.setBonusRideCount((short) storedValueProduct.getBonusRideCount());
                    
                      
                    // The pay-as-you-go ride count keeps only its low eight bits, while the bonus
                    // ride count above keeps sixteen.
                    storedValueProductFileV3.setPayAsYouGoRideCount((byte) storedValueProduct.getPayAsYouGoRideCount());
                    
                    short crc = calculateCrc16(storedValueProductFileV3.toByteArray());
                    storedValueProductFileV3.setCRC(crc);
                }
                
                storedValueProductFile = storedValueProductFileV3;
                break;

            default:
                throw new CardEncoderException("Unhandled Stored Value File Version: " + config.getProductFileVersion());
        }

        return storedValueProductFile;
    }
    
    /**
     * Builds an employee pass product file. Only config versions 2 and 3 are accepted, so version
     * 1, which the other product builders map to V2, throws here.
     */
    public EmployeePassProductFile buildEmployeePassProductFile(EmployeePassProduct employeePassProduct) throws CardEncoderException {
        EmployeePassProductFile employeePassProductFile = null;
                
        switch (config.getProductFileVersion()) {
            case 2:
                EmployeePassProductFileV2 employeePassProductFileV2 = new EmployeePassProductFileV2();
                if(employeePassProduct != null){
                    employeePassProductFileV2.setDesignator((short) (byte) employeePassProduct.getDesignator());
                    employeePassProductFileV2.setDesignatorDetails((short) (byte) employeePassProduct.getDesignatorDetails());
                    
                    // Same rule as the stored value builder: a positive start that is not
                    // ROLLING_START is copied with the bean's expiry, and anything else writes
                    // 0xFFFFFFFF with NO_EXPIRATION.
                    if(employeePassProduct.getStartDateEpochDays() > 0 && employeePassProduct.getStartDateEpochDays() != DateUtil.ROLLING_START){
                    	int startDate = employeePassProduct.getStartDateEpochDays();
                    	employeePassProductFileV2.setStartDate(startDate);
                    	employeePassProductFileV2.setExpDate(employeePassProduct.getExpDateEpochDays());
               	}else{
                        employeePassProductFileV2.setStartDate(0xFFFFFFFF);
                        employeePassProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    
                    employeePassProductFileV2.setMfgId((short) GFI_MANUFACTURER_ID);
                    employeePassProductFileV2.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    employeePassProductFileV2.setEquipmentId(config.getEquipmentID());

                    // The employee ID is copied as given; only the designators, expiration type
                    // and add time are narrowed.
                    employeePassProductFileV2.setEmployeeId(employeePassProduct.getEmployeeId());
                    employeePassProductFileV2.setTypeExpiration((byte) employeePassProduct.getTypeExpiration());
                    int addTime = 0;
                    System.out.println(addTime);
                    // The add time is narrowed only to short, so 200 stays 200.
                    employeePassProductFileV2.setAddTime((short) employeePassProduct.getAddTime());
                    
                    short crc = calculateCrc16(employeePassProductFileV2.toByteArray());
                    employeePassProductFileV2.setCRC(crc);
                }
                
                employeePassProductFile = employeePassProductFileV2;
                break;
                
            case 3:
                // Version 3 uses the same fields and CRC step as version 2, but with a different
                // start date test.
                EmployeePassProductFileV3 employeePassProductFileV3 = new EmployeePassProductFileV3();
                if(employeePassProduct != null){
                    employeePassProductFileV3.setDesignator((short) (byte) employeePassProduct.getDesignator());
                    employeePassProductFileV3.setDesignatorDetails((short) (byte) employeePassProduct.getDesignatorDetails());
                    
                    // Here only a start of zero or less selects the fallback. A start equal to
                    // ROLLING_START is therefore written as given, together with the bean's own
                    // expiry date.
                    if(employeePassProduct.getStartDateEpochDays() <= 0){
                        employeePassProductFileV3.setStartDate(0xFFFFFFFF);
                        employeePassProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    } else {
                        int startDate = employeePassProduct.getStartDateEpochDays();
                        employeePassProductFileV3.setStartDate(startDate);
                        employeePassProductFileV3.setExpDate(employeePassProduct.getExpDateEpochDays());
                    }
                    
                    employeePassProductFileV3.setMfgId((short) GFI_MANUFACTURER_ID);
                    employeePassProductFileV3.setEquipmentType((short) GFI_EQUIPMENT_TYPE_EPAY);
                    employeePassProductFileV3.setEquipmentId(config.getEquipmentID());

                    employeePassProductFileV3.setEmployeeId(employeePassProduct.getEmployeeId());
                    employeePassProductFileV3.setTypeExpiration((byte) employeePassProduct.getTypeExpiration());
                    employeePassProductFileV3.setAddTime((short) employeePassProduct.getAddTime());
                    
                    short crc = calculateCrc16(employeePassProductFileV3.toByteArray());
                    employeePassProductFileV3.setCRC(crc);
                }
                
                employeePassProductFile = employeePassProductFileV3;
                break;

            default:
                throw new CardEncoderException("Unhandled Stored Value File Version: " + config.getProductFileVersion());
        }

        return employeePassProductFile;
    }

    /**
     * Builds an auto-load journal record chosen by the config's journal file version. The product
     * number fills both the package product ID and the product ID. The balances before and after
     * the load are recorded only in version 2, so version 1 ignores oldValue and newValue. Any
     * other version throws.
     */
    public AutoLoadJournalFile buildAutoLoadJournalRecord(byte productNumber, int oldValue, int newValue) throws CardEncoderException {
        AutoLoadJournalFile autoLoadJournalFile = null;

        switch (config.getJournalFileVersion()) {
            case 1:
                AutoLoadJournalFileV1 autoLoadJournalFileV1 = new AutoLoadJournalFileV1();
                
                autoLoadJournalFileV1.setPkgProdID(productNumber);
                autoLoadJournalFileV1.setProductID(productNumber);
                autoLoadJournalFileV1.setMfgID(GFI_MANUFACTURER_ID);
                autoLoadJournalFileV1.setEquipmentType(GFI_EQUIPMENT_TYPE_EPAY);
                
                // Repeats the constructor's null guard, since the config object may have been set
                // back to null after construction.
                Long eqId = config.getEquipmentID();
                if(eqId == null) {
                    eqId = 0L;
                }
                autoLoadJournalFileV1.setEquipmentID(eqId.longValue());
                
                DateTimeZone zone = DateTimeZone.getDefault();
                Long instant = DateTime.now().getMillis();
                // Milliseconds are divided down to whole seconds, which drops the fraction, and
                // then cast to int.
                int epochSeconds = (int) (instant/1000);
                int secondsSinceEpoch = epochSeconds;        
                
                // Local time is stored: the JVM default zone offset at this instant (DST included)
                // is added, as version 2 does below. For a zone at UTC-5 both write now-18000.
                autoLoadJournalFileV1.setTimestamp(secondsSinceEpoch + TimeZone.getDefault().getOffset(instant) / 1000);
                
                // These header fields are fixed for every record built here: range flag off, no
                // pending periods, return code 1, sequence number 0 and package ID 0.
                autoLoadJournalFileV1.setRangeFlag(false);
                autoLoadJournalFileV1.setPendingPeriods((byte) 0);
                autoLoadJournalFileV1.setFulfillReturnCode((byte) 1);
                autoLoadJournalFileV1.setLoadSequenceNumber((short) 0);
                autoLoadJournalFileV1.setPkgID(0L);
                
                // The CRC is taken after all fields are set, over every serialized byte except the
                // trailing two.
                short crc = calculateCrc16(autoLoadJournalFileV1.toByteArray());
                autoLoadJournalFileV1.setCRC(crc);                
                
                autoLoadJournalFile = autoLoadJournalFileV1;
                
                break;
            case 2:
                // Version 2 sets the same fixed header and local timestamp as version 1 and adds
                // the before and after auto-load values.
                AutoLoadJournalFileV2 autoLoadJournalFileV2 = new AutoLoadJournalFileV2();
                
                autoLoadJournalFileV2.setPkgProdID(productNumber);
                autoLoadJournalFileV2.setProductID(productNumber);
                autoLoadJournalFileV2.setMfgID(GFI_MANUFACTURER_ID);
                autoLoadJournalFileV2.setEquipmentType(GFI_EQUIPMENT_TYPE_EPAY);
                
                // These locals were declared in the case 1 block of the same switch. Java scopes
                // them to the whole switch, but the declarations do not run when control jumps to
                // case 2, so each must be assigned here before it is used.
                eqId = config.getEquipmentID();
                if(eqId == null) {
                    eqId = 0L;
                }
                autoLoadJournalFileV2.setEquipmentID(eqId.longValue());
                
                zone = DateTimeZone.getDefault();
                instant = DateTime.now().getMillis();
                epochSeconds = (int) (instant/1000);
                secondsSinceEpoch = epochSeconds;
                // The config's agency time zone offset is only logged. The timestamp on the next
                // line uses the JVM default zone, not this value.
                log.info("In Cardfile Builder " +config.getAgencyTimeZoneOffset());
                autoLoadJournalFileV2.setTimestamp(secondsSinceEpoch + TimeZone.getDefault().getOffset(instant)/1000);
                autoLoadJournalFileV2.setRangeFlag(false);
                autoLoadJournalFileV2.setPendingPeriods((byte) 0);
                autoLoadJournalFileV2.setFulfillReturnCode((byte) 1);
                autoLoadJournalFileV2.setLoadSequenceNumber((short) 0);
                autoLoadJournalFileV2.setPkgID(0L);
                // The before and after values are stored as passed in, with no narrowing in this
                // method.
                autoLoadJournalFileV2.setBeforeAutoload(oldValue);
                autoLoadJournalFileV2.setAfterAutoload(newValue);                
                
                crc = calculateCrc16(autoLoadJournalFileV2.toByteArray());
                autoLoadJournalFileV2.setCRC(crc);                
                
                autoLoadJournalFile = autoLoadJournalFileV2;
                
                break;
            default:
                throw new CardEncoderException("Unhandled Journal File Version: " + config.getJournalFileVersion());
        }

        return autoLoadJournalFile;
    }

    
    /**
     * Byte 0 selects the printed ID layout, version 1 or 2, and the whole array, version byte
     * included, goes to that constructor. An empty array returns null instead of throwing. Because
     * the byte is sign-extended, a first byte of 0x80 or above gives a negative version and
     * throws.
     */
    public PrintedIDFile loadPrintedIDFile(byte[] fileBytes) throws CardEncoderException {
        PrintedIDFile printedIDFile = null;

        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];

            switch (fileVersion) {
                case 1:
                    printedIDFile = new PrintedIDFileV1(fileBytes);
                    break;
                case 2:
                    printedIDFile = new PrintedIDFileV2(fileBytes);
                    break;
                default:
                    throw new CardEncoderException("Unhandled Printed ID File Version: " + fileVersion);
            }
        }

        return printedIDFile;
    }
    
    
    /**
     * Byte 0 selects the card properties layout, versions 2, 3 or 4. An empty array returns null,
     * and any other version is logged and then throws.
     */
    public CardPropertiesFile loadCardPropertiesFile(byte[] fileBytes) throws CardEncoderException {
        CardPropertiesFile cardPropertiesFile = null;

        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];

            switch (fileVersion) {
                case 2:
                    cardPropertiesFile = new CardPropertiesFileV2(fileBytes);
                    break;
                case 3:
                    cardPropertiesFile = new CardPropertiesFileV3(fileBytes);
                    break;
                case 4:
                    cardPropertiesFile = new CardPropertiesFileV4(fileBytes);
                    break;
                    
                    // Version 0 is rewritten and read as version 3
                case 0:
                    // The caller's array is changed in place, so anything that later writes these
                    // same bytes back to a card carries version 3 in byte 0.
                    fileBytes[0] = 0x03;
                    cardPropertiesFile = new CardPropertiesFileV3(fileBytes);

                    break;
                default:
                    log.info("Card Properties File - fileVersion is " + fileVersion);

                    throw new CardEncoderException("Unhandled Card Properties File Version: " + fileVersion);
            }
        }

        return cardPropertiesFile;
    }
    
    /**
     * Byte 0 selects product list version 1, 2 or 3. An empty array returns null, and any other
     * version is logged and then throws.
     */
    public ProductListFile loadProductListFile(byte[] fileBytes) throws CardEncoderException {
        ProductListFile productListFile = null;

        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];

            switch (fileVersion) {
                case 1:
                    productListFile = new ProductListFileV1(fileBytes);
                    break;
                case 2:
                	productListFile = new ProductListFileV2(fileBytes);
                    break;
                case 3:
                    productListFile = new ProductListFileV3(fileBytes);
                    break;
                default:
                    log.info("ProfileListFile Version is " + fileVersion);
                    throw new CardEncoderException("Unhandled Product List File Version: " + fileVersion);
            }
        }

        return productListFile;
    }
    
    /**
     * Byte 0 selects the transfer layout. For version 0 the bytes are not passed to the
     * constructor, so the result is a blank V0 whatever the rest of the array holds. An empty
     * array returns null.
     */
    public TransferFile loadTransferFile(byte[] fileBytes) throws CardEncoderException {
        TransferFile transferFile = null;

        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];

            switch (fileVersion) {
                case 0:
                    transferFile = new TransferFileV0();
                    break;

                case 1:
                    transferFile = new TransferFileV1(fileBytes);
                    break;

                default:
                    throw new CardEncoderException("Unhandled Transfer File Version: " + fileVersion);
            }
        }

        return transferFile;
    }

    /**
     * Unlike the other loaders, a null or too-short array throws instead of returning null. Two
     * bytes are needed because byte 0 is the version and byte 1 the product type.
     */
    public ProductFile loadProductFile(byte[] fileBytes) throws CardEncoderException {
        ProductFile productFile = null;

        if (fileBytes == null || fileBytes.length < 2){
            throw new CardEncoderException("Invalid file bytes!");
        }
        
        int fileVersion = (int) fileBytes[0];
        Constants.ProductType productType = Constants.ProductType.getByValue(fileBytes[1]);

        switch (productType) {
            // A blank product exists only as version 0 and is created empty, without reading the
            // bytes.
            case BLANK:
                switch (fileVersion) {
                    case 0:
                        productFile = new ProductFileV0();
                        break;

                    default:
                        throw new CardEncoderException("Unhandled Blank File Version: " + fileVersion);
                }
                break;

            case PERIOD_PASS:
                switch (fileVersion) {
                    // Versions 1 and 2 both map to the V2 class, mirroring
                    // buildPeriodPassProductFile. The stored ride and stored value cases below do
                    // the same.
                    case 1:
                    case 2:
                        productFile = new PeriodPassProductFileV2(fileBytes);
                        break;

                    case 3:
                        productFile = new PeriodPassProductFileV3(fileBytes);
                        break;

                    default:
                        throw new CardEncoderException("Unhandled Period Pass File Version: " + fileVersion);
                }
                break;

            case STORED_RIDE:
                switch (fileVersion) {
                    case 1:
                    case 2:
                        productFile = new StoredRideProductFileV2(fileBytes);
                        break;

                    case 3:
                        productFile = new StoredRideProductFileV3(fileBytes);
                        break;

                    default:
                        throw new CardEncoderException("Unhandled Stored Ride File Version: " + fileVersion);
                }
                break;

            case STORED_VALUE:
                switch (fileVersion) {
                    case 1:
                    case 2:
                        productFile = new StoredValueProductFileV2(fileBytes);
                        break;

                    case 3:
                        productFile = new StoredValueProductFileV3(fileBytes);
                        break;

                    default:
                        throw new CardEncoderException("Unhandled Stored Value File Version: " + fileVersion);
                }
                break;
                
            case EMPLOYEE_PASS:
                switch (fileVersion) {
                    case 2:
                        productFile = new EmployeePassProductFileV2(fileBytes);
                        break;
                        
                    case 3:
                        productFile = new EmployeePassProductFileV3(fileBytes);
                        break;

                    default:
                        throw new CardEncoderException("Unhandled Employee Pass File Version: " + fileVersion);
                }
                break;

            // PURSE is a known product type, but no layout is handled for it, so it is rejected
            // explicitly.
            case PURSE:
                throw new CardEncoderException("Unhandled Product Type PURSE");

            default:
                throw new CardEncoderException("Unhandled Product Type: " + productType.getProductType());
        }

        return productFile;
    }

    /**
     * Byte 0 is the version and byte 2 the transaction type, so the array needs at least three
     * bytes. Transfer, pay-as-you-go and bonus trip records share the transfer journal layouts,
     * and auto-loads have their own. All other records are dispatched on a product type packed
     * into a later byte. An empty array returns null.
     */
    public JournalFile loadJournalFile(byte[] fileBytes) throws CardEncoderException {
        JournalFile journalFile = null;

        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];
            log.info("File Version in loadJournal File is: " + fileVersion);
            
            // Masking with 0xFF keeps the transaction type unsigned, so a byte of 0x90 compares as
            // 144 rather than -112.
            int transactionType = ((int) fileBytes[2]) & 0xFF;
            log.info("Journal transactionType is: " + transactionType);

            // Pay-as-you-go and bonus trip records are parsed with the transfer journal classes,
            // so all three transaction types are assumed to share one record shape per version.
            if ((transactionType == TransactionType.TRANSFER.getTransactionType())
                    || (transactionType == TransactionType.PAY_AS_YOU_GO_TRIP.getTransactionType())
                    || (transactionType == TransactionType.BONUS_TRIP.getTransactionType())) {
                switch (fileVersion) {
                    case 0:
                        journalFile = new JournalFileV0(fileBytes);
                        break;

                    case 1:
                        journalFile = new TransferJournalFileV1(fileBytes);
                        break;
                            
                    case 2:
                        journalFile = new TransferJournalFileV2(fileBytes);
                        break;
                    default:
                        throw new CardEncoderException("Unhandled Transfer Journal File Version: " + fileVersion);
                }

            }else if(transactionType == TransactionType.AUTOLOAD.getTransactionType()){
                switch (fileVersion) {
                    case 0:
                        journalFile = new JournalFileV0(fileBytes);
                        break;

                    case 1:
                        journalFile = new AutoLoadJournalFileV1(fileBytes);
                        break;
                        
                    case 2:
                        journalFile = new AutoLoadJournalFileV2(fileBytes);
                        break;
                        
                    default:
                        throw new CardEncoderException("Unhandled AutoLoad Journal File Version: " + fileVersion);
                }
            }
            else {
                // The product type sits in the top three bits of one byte, so the array must reach
                // index 17 for versions below 2 and index 16 otherwise.
                byte productID;

                // File versions prior to 2 have the product type at offset 17; versions 2+ have it at offset 16.
                if (fileVersion < 2) {
                    // The shift and mask take bits 7 to 5. For example, 0x45 (binary 0100 0101)
                    // gives 2, and 0xA0 gives 5. The mask also removes the ones that sign
                    // extension shifts in from a negative byte.
                    productID =  (byte) ((fileBytes[17] >>> 5) & 0x07);
                } else {
                    productID =  (byte) ((fileBytes[16] >>> 5) & 0x07);
                }
                log.info("Product Type in load journal: " +  Constants.ProductType.getByValue(productID));
                
                switch (Constants.ProductType.getByValue(productID)) {
                    case PERIOD_PASS:
                        switch (fileVersion) {
                            case 0:
                                journalFile = new JournalFileV0(fileBytes);
                                break;

                            case 1:
                                journalFile = new PeriodPassJournalFileV1(fileBytes);
                                break;
                                    
                            case 2:
                                journalFile = new PeriodPassJournalFileV2(fileBytes);
                                break;
                            
                            // Versions above 2, and negative versions, are read as V2 here instead
                            // of throwing, unlike the transfer and auto-load branches. The stored
                            // ride and stored value cases below behave the same way.
                            default:
                                journalFile = new PeriodPassJournalFileV2(fileBytes);
                        }
                        
                        break;
                        
                    case STORED_RIDE:
                        switch (fileVersion) {
                            case 0:
                                journalFile = new JournalFileV0(fileBytes);
                                break;

                            case 1:
                                journalFile = new StoredRideJournalFileV1(fileBytes);
                                break;
                                    
                            case 2:
                                journalFile = new StoredRideJournalFileV2(fileBytes);
                                break;
                                
                            default:
                                journalFile = new StoredRideJournalFileV2(fileBytes);
                        }
                        
                        break;
                        
                    case STORED_VALUE:
                        switch (fileVersion) {
                            case 0:
                                journalFile = new JournalFileV0(fileBytes);
                                break;

                            case 1:
                                journalFile = new StoredValueJournalFileV1(fileBytes);
                                break;
                                    
                            case 2:
                                journalFile = new StoredValueJournalFileV2(fileBytes);
                                break;
                                
                            default:
                                journalFile = new StoredValueJournalFileV2(fileBytes);
                        }
                        
                        break;
                        
                    // Every other product type, blank and unmatched ones included, is read with
                    // the common V1 journal class, whatever the version byte says.
                    default :
                        journalFile = new CommonJournalFileV1(fileBytes);                   
                }
            }
        }

        return journalFile;
    }
    
    /**
     * Built once per instance by crcTableInit on the first calculateCrc16 call and reused by every
     * later checksum.
     */
    private short[] crcTable = null;
    /**
     * Fills all 256 entries. Each entry combines a parity-selected constant with two shifted
     * copies of the index.
     */
    private void crcTableInit() {
        crcTable = new short[256];
        for (short i = 0; i < 256; i++) {
            // Folds the index down to its parity: the two nibbles are XORed into 4 bits, then into
            // 2 bits below, then into 1 bit. For example, i = 3 gives 3, then 3, then 1 XOR 1 = 0,
            // so it has even parity.
            short z = (short) ((i >>> 4) ^  (i & 0x0f));
            z = (short) ((z >>> 2) ^ (z & 0x03));

            z = (short) (((z >>> 1) ^ (z & 0x01)) != 0 ? 0xC001 : 0x0000);

            // An entry is 0xC001 for odd parity (0 for even), XORed with i shifted left by 6 and
            // by 7, then truncated to 16 bits. For example, i = 1 gives 0xC001 ^ 0x40 ^ 0x80 =
            // 0xC0C1, and i = 3 gives 0xC0 ^ 0x180 = 0x140.
            crcTable[i] = (short)(z ^ (i << 6) ^ (i << 7));
        }
    }

    /**
     * The register starts at -1 (0xFFFF) and is updated by one table lookup per byte, covering
     * every byte except the last two. An array shorter than three bytes processes at most one
     * byte, and one shorter than two returns -1 unchanged. Results of 0x8000 and above come back
     * as negative shorts.
     */
    public short calculateCrc16(byte[] fileBytes) { 
        if(crcTable == null) {
            crcTableInit();
        }
        short crc = -1;

        // The last two bytes hold the CRC itself and are excluded
        for(int i=0; i<fileBytes.length-2; i++) {
            // Both operands are masked to eight bits, so the index is always in 0..255 and within
            // the 256-entry table.
            short index = (short)((crc&0xff) ^ (fileBytes[i]&0xff));
            try {
                // Masking with 0xffff before the shift stops sign extension. A register of -1
                // becomes 0xFFFF >>> 8 = 0x00FF, whereas an unmasked -1 >>> 8 would be 0x00FFFFFF.
                // The XOR with the table entry is then cut back to 16 bits by the short cast.
                crc = (short)(((crc&0xffff) >>> 8) ^ crcTable[index]);
            } catch (IndexOutOfBoundsException ex) {
                log.severe("Index OOB! " + index);
                throw ex;
            }
        }

        // The caller stores this value with setCRC. Because only the trailing two bytes are
        // skipped, the CRC field has to occupy the end of each file's byte layout.
        return crc;
    }
}
