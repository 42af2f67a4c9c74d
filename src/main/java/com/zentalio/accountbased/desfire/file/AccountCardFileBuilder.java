/*
 * Converts between in-memory product, transfer and journal beans and the versioned byte-level file
 * objects stored on an account-based card, in both directions. The build methods choose a file
 * class from the version numbers held in the EncoderConfig. They copy bean fields into it, stamp
 * the fixed manufacturer and equipment-type codes plus the configured equipment ID, and finish by
 * computing a CRC-16 over the serialized bytes and storing it in the file. The load methods work
 * the other way: they choose a file class from the version byte at offset 0 and, for products and
 * journals, from a type byte or bit field further in. The CRC lookup table belongs to each builder
 * instance and is built on the first checksum.
 */
package com.zentalio.accountbased.desfire.file;

import com.zentalio.accountbased.desfire.file.v0.JournalFileV0;
import com.zentalio.accountbased.desfire.file.v0.ProductFileV0;
import com.zentalio.accountbased.desfire.file.v0.TransferFileV0;
import com.zentalio.accountbased.desfire.file.v1.AccountBasedProductV1;
import com.zentalio.accountbased.desfire.file.v1.AutoLoadJournalFileV1;
import com.zentalio.accountbased.desfire.file.v1.CommonJournalFileV1;
import com.zentalio.accountbased.desfire.file.v1.PeriodPassJournalFileV1;
import com.zentalio.accountbased.desfire.file.v1.PrintedIDFileV1;
import com.zentalio.accountbased.desfire.file.v1.ProductListFileV1;
import com.zentalio.accountbased.desfire.file.v1.StoredRideJournalFileV1;
import com.zentalio.accountbased.desfire.file.v1.StoredValueJournalFileV1;
import com.zentalio.accountbased.desfire.file.v1.TransferFileV1;
import com.zentalio.accountbased.desfire.file.v1.TransferJournalFileV1;
import com.zentalio.accountbased.desfire.file.v2.AutoLoadJournalFileV2;
import com.zentalio.accountbased.desfire.file.v2.EmployeePassProductFileV2;
import com.zentalio.accountbased.desfire.file.v2.PeriodPassJournalFileV2;
import com.zentalio.accountbased.desfire.file.v2.PeriodPassProductFileV2;
import com.zentalio.accountbased.desfire.file.v2.PrintedIDFileV2;
import com.zentalio.accountbased.desfire.file.v2.ProductListFileV2;
import com.zentalio.accountbased.desfire.file.v2.StoredRideJournalFileV2;
import com.zentalio.accountbased.desfire.file.v2.StoredRideProductFileV2;
import com.zentalio.accountbased.desfire.file.v2.StoredValueJournalFileV2;
import com.zentalio.accountbased.desfire.file.v2.StoredValueProductFileV2;
import com.zentalio.accountbased.desfire.file.v2.TransferJournalFileV2;
import com.zentalio.accountbased.desfire.file.v3.EmployeePassProductFileV3;
import com.zentalio.accountbased.desfire.file.v3.PeriodPassProductFileV3;
import com.zentalio.accountbased.desfire.file.v3.ProductListFileV3;
import com.zentalio.accountbased.desfire.file.v3.StoredRideProductFileV3;
import com.zentalio.accountbased.desfire.file.v3.StoredValueProductFileV3;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EmployeePassProduct;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.Transfer;
import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.DateUtil;

import java.util.TimeZone;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AccountCardFileBuilder {
    
    private static final Logger log = Logger.getLogger(
    AccountCardFileBuilder.class.getName());
    
    /**
     * Fixed codes written into the manufacturer and equipment-type fields of every product file
     * and autoload journal record built here; the product setters receive them widened to short,
     * the journal setters as bytes.
     */
    private static final byte GFI_MANUFACTURER_ID = (byte) 0x05;
    private static final byte GFI_EQUIPMENT_TYPE_EPAY = (byte) 0x03;

    /**
     * Supplies the file versions that steer each build method and the equipment ID; the builder
     * keeps the caller's object, so the defaulting in the constructor changes it for the caller
     * too.
     */
    private EncoderConfig config;
    
    public AccountCardFileBuilder(EncoderConfig config) {
            this.config = config;
            // A missing equipment ID is replaced by 0 on the config itself, so the (long) unboxing
            // casts in the product builders have a value to unbox unless something clears it
            // later.
            if (this.config.getEquipmentID() == null) {
                this.config.setEquipmentID(0L);
            }
    }
    
    /**
     * Chooses the transfer file layout from the configured transfer file version. Version 0 yields
     * an empty TransferFileV0 whatever t holds, version 1 copies every transfer field and seals it
     * with a CRC, and any other version throws. A null t with version 1 returns a fresh
     * TransferFileV1 with no fields set and no CRC computed.
     */
    public TransferFile buildTransferFile(Transfer t) throws CardEncoderException {
        TransferFile transferFile = null;
        
        switch(this.config.getTransferFileVersion()) {
            case 0:
                transferFile = new TransferFileV0();

                break;
            case 1:
                TransferFileV1 transferFileV1 = new TransferFileV1();
                if (t != null) {
                    transferFileV1.setDesignator(t.getDesignator());
                    transferFileV1.setSourceZone(t.getSourceZone());
                    transferFileV1.setDestinationZone(t.getDestinationZone());
                    transferFileV1.setExpirationTime(t.getExpirationTime());
                    transferFileV1.setOriginatingRoute(t.getOriginatingRoute());
                    transferFileV1.setOriginatingDirection(t.getOriginatingDirection());
                    transferFileV1.setOriginatingFarePaid(t.getOriginatingFarePaid());
                    transferFileV1.setLatestFarePaid(t.getLatestFarePaid());
                    transferFileV1.setLatestRoute(t.getLatestRoute());
                    transferFileV1.setLatestDirection(t.getLatestDirection());
                    transferFileV1.setRideCount(t.getRideCount());
                    transferFileV1.setStartTime(t.getStartTime());
                    // The CRC must be taken after every field is set, because it covers the
                    // serialized bytes; any setter called after setCRC would leave the stored
                    // checksum stale.
                    short crc = calculateCrc16(transferFileV1.toByteArray());
                    transferFileV1.setCRC(crc);
                }
                transferFile = transferFileV1;

                break;
            default:
                throw new CardEncoderException("Unhandled Transfer File Version: " + this.config.getTransferFileVersion()); // shouldn't get here
        }
        
        return transferFile;
    }
    
    /**
     * Builds a period pass product file in the layout of the configured product file version, 2 or
     * 3, and throws for any other version. Both versions receive the same fields and differ only
     * in how addTime is narrowed.
     */
    public PeriodPassProductFile buildPeriodPassProductFile(PeriodPassProduct ppp) throws CardEncoderException {
        PeriodPassProductFile productFile = null;
        
        switch(this.config.getProductFileVersion()) {
            case 2:
                PeriodPassProductFileV2 periodProductFileV2 = new PeriodPassProductFileV2();
                // A null bean yields a blank file of the chosen version with nothing set, not even
                // the CRC; the version switch still runs first, so an unknown version throws even
                // for null.
                if (ppp != null) {
                    periodProductFileV2.setDesignator((short) ppp.getDesignator());
                    periodProductFileV2.setDesignatorDetails((short) ppp.getDesignatorDetails());
                    // Real dates are copied only when the start is positive and not the
                    // rolling-start marker. A start of 0, a negative start or the marker itself
                    // all go to the else branch, which ignores the bean's expiration date and
                    // writes the rolling-start and no-expiration markers.
                    if (ppp.getStartDateEpochDays() > 0 && ppp.getStartDateEpochDays() != DateUtil.ROLLING_START) {
                        int startDate = ppp.getStartDateEpochDays();
                        int expDate = ppp.getExpDateEpochDays();
                        periodProductFileV2.setStartDate(startDate);
                        periodProductFileV2.setExpDate(expDate);
                    } else {
                        // no start date given: write the empty date values
                        periodProductFileV2.setStartDate(DateUtil.ROLLING_START);
                        periodProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    periodProductFileV2.setMfgId((short)GFI_MANUFACTURER_ID);
                    periodProductFileV2.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    // Unboxes the config's Long; the constructor's default of 0 is what keeps this
                    // from meeting null.
                    periodProductFileV2.setEquipmentId((long) this.config.getEquipmentID());
                    periodProductFileV2.setIsLinkedToUserProfile(ppp.getIsLinkedToUserProfile());
                    periodProductFileV2.setTypeExpiration((byte) ppp.getTypeExpiration());
                    // Casting through byte keeps only the low eight bits and sign-extends them, so
                    // an addTime of 200 is stored as -56, while V3 below casts straight to short
                    // and keeps 200.
                    periodProductFileV2.setAddTime((short) (byte) ppp.getAddTime());
                    periodProductFileV2.setRechargesPending((byte) ppp.getRechargesPending());
                    // Days are stored as the count minus one: a 30-day pass is written as 29, and
                    // a count of 0 or less is written as 0, the same as a 1-day pass.
                    short days = 0;
                    if(ppp.getDays()>0) {
                        days = (short) (ppp.getDays()-1);
                    }

                    periodProductFileV2.setDays(days);
                    short crc = calculateCrc16(periodProductFileV2.toByteArray());
                    periodProductFileV2.setCRC(crc);
                }
                productFile = periodProductFileV2;
                break;
            case 3:
                PeriodPassProductFileV3 periodProductFileV3 = new PeriodPassProductFileV3();
                if (ppp != null) {
                    periodProductFileV3.setDesignator((short) ppp.getDesignator());
                    periodProductFileV3.setDesignatorDetails((short) ppp.getDesignatorDetails());
                    if (ppp.getStartDateEpochDays() > 0 && ppp.getStartDateEpochDays() != DateUtil.ROLLING_START) {
                        int startDate = ppp.getStartDateEpochDays();
                        int expDate = ppp.getExpDateEpochDays();
                        periodProductFileV3.setStartDate(startDate);
                        periodProductFileV3.setExpDate(expDate);
                    } else {
                        // no start date given: write the empty date values
                        periodProductFileV3.setStartDate(DateUtil.ROLLING_START);
                        periodProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    periodProductFileV3.setMfgId((short)GFI_MANUFACTURER_ID);
                    periodProductFileV3.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    periodProductFileV3.setEquipmentId((long) this.config.getEquipmentID());
                    periodProductFileV3.setIsLinkedToUserProfile(ppp.getIsLinkedToUserProfile());
                    periodProductFileV3.setTypeExpiration((byte) ppp.getTypeExpiration());
                    // Here the add time is narrowed only to short, so values up to 32767 are kept
                    // unchanged.
                    periodProductFileV3.setAddTime((short) ppp.getAddTime());
                    periodProductFileV3.setRechargesPending((byte) ppp.getRechargesPending());
                    short days = 0;
                    if(ppp.getDays()>0) {
                        days = (short) (ppp.getDays()-1);
                    }

                    periodProductFileV3.setDays(days);
                    short crc = calculateCrc16(periodProductFileV3.toByteArray());
                    periodProductFileV3.setCRC(crc);
                }
                productFile = periodProductFileV3;
                break;
            default:
                throw new CardEncoderException("Unhandled Period Pass File Version: " + this.config.getProductFileVersion());     
        }
        
        return productFile;
    }
    
    /**
     * Builds a stored ride product file for product file version 2 or 3 and throws otherwise. V2
     * carries remaining rides, recharge rides and a threshold, while V3 keeps only remaining
     * rides; the date and equipment fields follow the same rules as the period pass builder.
     */
    public StoredRideProductFile buildStoredRideProductFile(StoredRideProduct srp) throws CardEncoderException {
        StoredRideProductFile productFile = null;
        
        switch(this.config.getProductFileVersion()) {
            case 2:
                StoredRideProductFileV2 storedRideProductFileV2 = new StoredRideProductFileV2();
                if (srp != null) {
                    storedRideProductFileV2.setDesignator((short) srp.getDesignator());
                    storedRideProductFileV2.setDesignatorDetails((short) srp.getDesignatorDetails());
                    if (srp.getStartDateEpochDays() > 0 && srp.getStartDateEpochDays() != DateUtil.ROLLING_START) {
                        int startDate = srp.getStartDateEpochDays();
                        int expDate = srp.getExpDateEpochDays();
                        storedRideProductFileV2.setStartDate(startDate);
                        storedRideProductFileV2.setExpDate(expDate);
                    } else {
                        // no start date given: write the empty date values
                        storedRideProductFileV2.setStartDate(DateUtil.ROLLING_START);
                        storedRideProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    storedRideProductFileV2.setMfgId((short)GFI_MANUFACTURER_ID);
                    storedRideProductFileV2.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    storedRideProductFileV2.setEquipmentId((long) config.getEquipmentID());
                    storedRideProductFileV2.setIsLinkedToUserProfile(srp.getIsLinkedToUserProfile());
                    // Both ride counts pass through byte first, so anything above 127 wraps
                    // negative before widening: 130 remaining rides becomes -126.
                    storedRideProductFileV2.setRemainingRides((short) (byte) srp.getRemainingRides());
                    storedRideProductFileV2.setRechargeRides((short) (byte) srp.getRechargeRides());
                    storedRideProductFileV2.setThreshold((byte) srp.getThreshold());
                    short crc = calculateCrc16(storedRideProductFileV2.toByteArray());
                    storedRideProductFileV2.setCRC(crc);
                }
                productFile = storedRideProductFileV2;
                break;
            case 3:
                StoredRideProductFileV3 storedRideProductFileV3 = new StoredRideProductFileV3();
                if (srp != null) {
                    storedRideProductFileV3.setDesignator((short) srp.getDesignator());
                    storedRideProductFileV3.setDesignatorDetails((short) srp.getDesignatorDetails());
                    if (srp.getStartDateEpochDays() > 0 && srp.getStartDateEpochDays() != DateUtil.ROLLING_START) {
                        int startDate = srp.getStartDateEpochDays();
                        int expDate = srp.getExpDateEpochDays();
                        storedRideProductFileV3.setStartDate(startDate);
                        storedRideProductFileV3.setExpDate(expDate);
                    } else {
                        // no start date given: write the empty date values
                        storedRideProductFileV3.setStartDate(DateUtil.ROLLING_START);
                        storedRideProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    storedRideProductFileV3.setMfgId((short)GFI_MANUFACTURER_ID);
                    storedRideProductFileV3.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    storedRideProductFileV3.setEquipmentId((long) config.getEquipmentID());
                    storedRideProductFileV3.setIsLinkedToUserProfile(srp.getIsLinkedToUserProfile());
                    // V3 narrows remaining rides only to short, so counts above 127 are not
                    // wrapped as they are in V2.
                    storedRideProductFileV3.setRemainingRides((short) srp.getRemainingRides());
                    short crc = calculateCrc16(storedRideProductFileV3.toByteArray());
                    storedRideProductFileV3.setCRC(crc);
                }
                productFile = storedRideProductFileV3;
                break;
            default:
                throw new CardEncoderException("Unhandled Stored Ride File Version: " + this.config.getProductFileVersion()); // Shouldn't get here
        }
        
        return productFile;
    }
    
    /**
     * Builds a stored value product file for version 2 or 3 and throws for any other. V2 stores
     * replenish amount and threshold; V3 drops those and stores the pay-as-you-go period end day,
     * bonus ride count and pay-as-you-go ride count instead.
     */
    public StoredValueProductFile buildStoredValueProductFile(StoredValueProduct svp) throws CardEncoderException {
        StoredValueProductFile productFile = null;
        
        // switch on product file version from config
        switch(this.config.getProductFileVersion()) {
            case 2:
                StoredValueProductFileV2 storedValueProductFileV2 = new StoredValueProductFileV2();
                if (svp != null) {
                    // Designator values pass through byte, so only the low eight bits are kept and
                    // values from 128 to 255 become negative shorts, e.g. 200 becomes -56.
                    storedValueProductFileV2.setDesignator((short) (byte) svp.getDesignator());
                    storedValueProductFileV2.setDesignatorDetails((short) (byte) svp.getDesignatorDetails());
                    if (svp.getStartDateEpochDays() > 0 && svp.getStartDateEpochDays() != DateUtil.ROLLING_START) {
                        int startDate = svp.getStartDateEpochDays();
                        int expDate = svp.getExpDateEpochDays();
                        storedValueProductFileV2.setStartDate(startDate);
                        storedValueProductFileV2.setExpDate(expDate);
                    } else {
                        // no start date given: write the empty date values
                        storedValueProductFileV2.setStartDate(-1);
                        storedValueProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    storedValueProductFileV2.setMfgId((short)GFI_MANUFACTURER_ID);
                    storedValueProductFileV2.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    storedValueProductFileV2.setEquipmentId((long) config.getEquipmentID());
                    storedValueProductFileV2.setIsLinkedToUserProfile(svp.getIsLinkedToUserProfile());
                    // Remaining value is narrowed to short, keeping its low sixteen bits; a value
                    // of 40000 would be stored as -25536.
                    storedValueProductFileV2.setRemainingValue((short) svp.getRemainingValue());
                    storedValueProductFileV2.setReplenishAmount((short) svp.getReplenishAmount());
                    storedValueProductFileV2.setThreshold((byte) svp.getThreshold());
                    
                    short crc = calculateCrc16(storedValueProductFileV2.toByteArray());
                    storedValueProductFileV2.setCRC(crc);
                }
                
                productFile = storedValueProductFileV2;
                break;
            case 3:
                StoredValueProductFileV3 storedValueProductFileV3 = new StoredValueProductFileV3();
                if (svp != null) {
                    storedValueProductFileV3.setDesignator((short) (byte) svp.getDesignator());
                    storedValueProductFileV3.setDesignatorDetails((short) (byte) svp.getDesignatorDetails());
                    if (svp.getStartDateEpochDays() > 0 && svp.getStartDateEpochDays() != DateUtil.ROLLING_START) {
                        int startDate = svp.getStartDateEpochDays();
                        int expDate = svp.getExpDateEpochDays();
                        storedValueProductFileV3.setStartDate(startDate);
                        storedValueProductFileV3.setExpDate(expDate);
                    } else {
                        // no start date given: write the empty date values
                        storedValueProductFileV3.setStartDate(-1);
                        storedValueProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    storedValueProductFileV3.setMfgId((short)GFI_MANUFACTURER_ID);
                    storedValueProductFileV3.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    storedValueProductFileV3.setEquipmentId((long) config.getEquipmentID());
                    storedValueProductFileV3.setIsLinkedToUserProfile(svp.getIsLinkedToUserProfile());
                    storedValueProductFileV3.setRemainingValue((short) svp.getRemainingValue());
                    storedValueProductFileV3.setPayAsYouGoPeriodEndDay((short) svp.getPayAsYouGoPeriodEndDay());
                    storedValueProductFileV3.setBonusRideCount((short) svp.getBonusRideCount());
                    // The ride count is narrowed to byte, keeping only its low eight bits.
                    storedValueProductFileV3.setPayAsYouGoRideCount((byte) svp.getPayAsYouGoRideCount());
                    
                    short crc = calculateCrc16(storedValueProductFileV3.toByteArray());
                    storedValueProductFileV3.setCRC(crc);
                }
                productFile = storedValueProductFileV3;
                break;
            default:
                throw new CardEncoderException("Unhandled Stored Value File Version: " + this.config.getProductFileVersion()); // Shouldn't get here
        }
        return productFile;
    }
    
    /**
     * Builds an employee pass product file for version 2 or 3, carrying employee ID, expiration
     * type and add time alongside the common product fields. Any other version throws.
     */
    public EmployeePassProductFile buildEmployeePassProductFile(EmployeePassProduct epp) throws CardEncoderException {
        EmployeePassProductFile productFile = null;
        
        // switch on product file version from config
        switch(this.config.getProductFileVersion()) {
            case 2:
                EmployeePassProductFileV2 employeePassProductFileV2 = new EmployeePassProductFileV2();
                if (epp != null) {
                    employeePassProductFileV2.setDesignator((short) (byte) epp.getDesignator());
                    employeePassProductFileV2.setDesignatorDetails((short) (byte) epp.getDesignatorDetails());
                    if (epp.getStartDateEpochDays() > 0 && epp.getStartDateEpochDays() != DateUtil.ROLLING_START) {
                        int startDate = epp.getStartDateEpochDays();
                        int expDate = epp.getExpDateEpochDays();
                        employeePassProductFileV2.setStartDate(startDate);
                        employeePassProductFileV2.setExpDate(expDate);
                    } else {
                        // no start date given: write the empty date values
                        employeePassProductFileV2.setStartDate(-1);
                        employeePassProductFileV2.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    employeePassProductFileV2.setMfgId((short)GFI_MANUFACTURER_ID);
                    employeePassProductFileV2.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    employeePassProductFileV2.setEquipmentId((long) config.getEquipmentID());
                    employeePassProductFileV2.setEmployeeId(epp.getEmployeeId());
                    employeePassProductFileV2.setTypeExpiration((byte) epp.getTypeExpiration());
                    int addTime=0;
                    System.out.println(addTime);
                    employeePassProductFileV2.setAddTime((short) epp.getAddTime());
                    
                    
                    
                    short crc = calculateCrc16(employeePassProductFileV2.toByteArray());
                    employeePassProductFileV2.setCRC(crc);
                }
                productFile = employeePassProductFileV2;
                break;
            case 3:
                EmployeePassProductFileV3 employeePassProductFileV3 = new EmployeePassProductFileV3();
                if (epp != null) {
                    employeePassProductFileV3.setDesignator((short) (byte) epp.getDesignator());
                    employeePassProductFileV3.setDesignatorDetails((short) (byte) epp.getDesignatorDetails());

                    if (epp.getStartDateEpochDays() > 0) {
                        int startDate = epp.getStartDateEpochDays();
                        int expDate = epp.getExpDateEpochDays();
                        employeePassProductFileV3.setStartDate(startDate);
                        employeePassProductFileV3.setExpDate(expDate);
                    } else {
                        employeePassProductFileV3.setStartDate(-1);
                        employeePassProductFileV3.setExpDate(DateUtil.NO_EXPIRATION);
                    }
                    employeePassProductFileV3.setMfgId((short)GFI_MANUFACTURER_ID);
                    employeePassProductFileV3.setEquipmentType((short)GFI_EQUIPMENT_TYPE_EPAY);
                    employeePassProductFileV3.setEquipmentId((long) config.getEquipmentID());
                    employeePassProductFileV3.setEmployeeId(epp.getEmployeeId());
                    employeePassProductFileV3.setTypeExpiration((byte) epp.getTypeExpiration());
                    employeePassProductFileV3.setAddTime((short) epp.getAddTime());
                    
                    
                    
                    short crc = calculateCrc16(employeePassProductFileV3.toByteArray());
                    employeePassProductFileV3.setCRC(crc);
                }
                productFile = employeePassProductFileV3;
                break;
            default:
                throw new CardEncoderException("Unhandled Employee Pass File Version: " + this.config.getProductFileVersion()); // Shouldn't get here
        }
        return productFile;
    }
    
    /**
     * Builds one autoload journal record for the configured journal file version, 1 or 2, and
     * throws for any other. productNumber is written as both the package product ID and the
     * product ID. V2 also records the value before and after the autoload, while V1 ignores
     * oldValue and newValue. The other fields are fixed: range flag off, no pending periods,
     * fulfill return code 1, load sequence 0 and package ID 0.
     */
    public AutoLoadJournalFile buildAutoLoadJournalRecord(byte productNumber, int oldValue, int newValue) throws CardEncoderException {
        AutoLoadJournalFile autoloadJournalFile = null;
        
        // switch on journal file versions
        switch(this.config.getJournalFileVersion()) {
            
            case 1:
                AutoLoadJournalFileV1 autoloadJournalFileV1 = new AutoLoadJournalFileV1();
                autoloadJournalFileV1.setPkgProdID(productNumber);
                autoloadJournalFileV1.setProductID(productNumber);
                autoloadJournalFileV1.setMfgID(GFI_MANUFACTURER_ID);
                autoloadJournalFileV1.setEquipmentType(GFI_EQUIPMENT_TYPE_EPAY);

                // Falls back to 0 when the config holds no equipment ID at this point, so the
                // record always carries a number.
                Long eqId = this.config.getEquipmentID();
                if(eqId == null) {
                    eqId = 0L;
                }
                autoloadJournalFileV1.setEquipmentID(eqId);

                // set the timestamp to now
                DateTimeZone.getDefault();
                // Joda's current instant in epoch milliseconds, which does not depend on any zone.
                Long instant = DateTime.now().getMillis();

                // Milliseconds are divided by 1000 and truncated to int seconds. For example,
                // 1,700,000,000,750 ms gives 1,700,000,000 s; with a default zone five hours
                // behind UTC, the offset of -18,000,000 ms adds -18,000 s, for a stored
                // 1,699,982,000.
                int seconds = (int) (instant / 1000);
                // Local time is stored: the default zone's offset at this instant is added to the
                // UTC seconds, as V2 does below.
                autoloadJournalFileV1.setTimestamp(seconds + (TimeZone.getDefault().getOffset(instant) / 1000));
                autoloadJournalFileV1.setRangeFlag(false);
                autoloadJournalFileV1.setPendingPeriods((byte) 0);
                autoloadJournalFileV1.setFulfillReturnCode((byte) 1);
                autoloadJournalFileV1.setLoadSequenceNumber((short) 0);
                autoloadJournalFileV1.setPkgID(0L);
                short crc = calculateCrc16(autoloadJournalFileV1.toByteArray());
                autoloadJournalFileV1.setCRC(crc);
                
                autoloadJournalFile = autoloadJournalFileV1;
                
                break;
            case 2:
                AutoLoadJournalFileV2 autoLoadJournalFileV2 = new AutoLoadJournalFileV2();
                autoLoadJournalFileV2.setPkgProdID(productNumber);
                autoLoadJournalFileV2.setProductID(productNumber);
                autoLoadJournalFileV2.setMfgID(GFI_MANUFACTURER_ID);
                autoLoadJournalFileV2.setEquipmentType(GFI_EQUIPMENT_TYPE_EPAY);

                // eqId, instant, seconds and crc were declared under case 1. A switch body is one
                // block, so they are in scope here, and this case assigns each one before reading
                // it. Wrapping case 1 in braces or renaming those locals would stop this case
                // compiling.
                eqId = this.config.getEquipmentID();
                if(eqId == null) {
                    eqId = 0L;
                }
                autoLoadJournalFileV2.setEquipmentID(eqId);

                // set the timestamp to now
                DateTimeZone.getDefault();
                instant = DateTime.now().getMillis();

                seconds = (int) (instant / 1000);
                // The agency time zone offset is only logged; the timestamp below uses the JVM
                // default zone's offset, as V1 does.
                log.info("In Cardfile Builder " + config.getAgencyTimeZoneOffset());
                autoLoadJournalFileV2.setTimestamp(seconds + (TimeZone.getDefault().getOffset(instant) / 1000));
                autoLoadJournalFileV2.setRangeFlag(false);
                autoLoadJournalFileV2.setPendingPeriods((byte) 0);
                autoLoadJournalFileV2.setFulfillReturnCode((byte) 1);
                autoLoadJournalFileV2.setLoadSequenceNumber((short) 0);
                autoLoadJournalFileV2.setPkgID(0L);
                // Only V2 records the balance change; the V1 record above has no such fields set.
                autoLoadJournalFileV2.setBeforeAutoload(oldValue);
                autoLoadJournalFileV2.setAfterAutoload(newValue);
                crc = calculateCrc16(autoLoadJournalFileV2.toByteArray());
                autoLoadJournalFileV2.setCRC(crc);

                autoloadJournalFile = autoLoadJournalFileV2;
                
                break;

            default:
                throw new CardEncoderException("Unhandled Journal File Version: " + this.config.getJournalFileVersion());
        } // switch version
        
        return autoloadJournalFile;
    }
    
    /**
     * Parses printed ID bytes by the version in byte 0: versions 1 and 2 map to their classes, any
     * other version throws, and an empty array returns null. Byte 0 is sign-extended, so 0x81
     * reads as -127 and is rejected.
     */
    public AccountPrintedIDFile loadPrintedIDFile(byte[] fileBytes) throws CardEncoderException {
        AccountPrintedIDFile printedIDFile = null;
        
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
     * Only version 1 is known and yields an AccountBasedProductV1. Other versions are logged and
     * rejected, and an empty array returns null.
     */
    public AccountFile loadCardPropertiesFile(byte[] fileBytes) throws CardEncoderException{
        AccountFile cardpropertiesfile = null;
        
        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];
            
            switch (fileVersion) {
                case 1:
                    cardpropertiesfile = new AccountBasedProductV1(fileBytes);
                    break;
                default:
                    log.info("Card Properties File - fileVersion is " + fileVersion);
                    throw new CardEncoderException("Unhandled Card Properties File Version: " + fileVersion);
            }
        }
        
        return cardpropertiesfile;
    }  
    /**
     * Versions 1, 2 and 3 of the product list are parsed by their own classes. An unknown version
     * is logged before the exception, and an empty array returns null.
     */
    public ProductListFile loadProductListFile(byte[] fileBytes) throws CardEncoderException{
        ProductListFile profilelistfile = null;
        
        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];
            
            switch (fileVersion) {
                case 1:
                    profilelistfile = new ProductListFileV1(fileBytes);
                    break;
                case 2:
                    profilelistfile = new ProductListFileV2(fileBytes);
                    break;
                case 3:
                    profilelistfile = new ProductListFileV3(fileBytes);
                    break;
                default:
                    log.info("ProfileListFile Version is " + fileVersion);
                    throw new CardEncoderException("Unhandled Product List File Version: " + fileVersion);
            }
        }
        
        return profilelistfile;
    }         
    
    /**
     * Version 0 returns an empty TransferFileV0 without reading the bytes, matching
     * buildTransferFile. Version 1 parses them, other versions throw, and an empty array returns
     * null.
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
     * Unlike the other loaders, this one needs at least two bytes, because byte 0 holds the
     * version and byte 1 the product type; it throws on null or shorter input instead of returning
     * null. Dispatch is by type first, then by version. A blank product accepts only version 0 and
     * yields an empty ProductFileV0. The four product kinds accept versions 2 and 3, the same
     * versions their build methods write.
     */
    public ProductFile loadProductFile(byte[] fileBytes) throws CardEncoderException {
        ProductFile productFile = null;
        
        if (fileBytes == null || fileBytes.length < 2) {
            throw new CardEncoderException("Invalid file bytes!");
        }
        
        int fileVersion = (int) fileBytes[0];
        Constants.ProductType productType = Constants.ProductType.getByValue(fileBytes[1]);
        
        switch(productType) {
            case BLANK:
                switch(fileVersion) {
                    case 0:
                        productFile = new ProductFileV0();
                        break;
                    default:
                        throw new CardEncoderException("Unhandled Blank File Version: " + fileVersion);
                }
                break;
            case PERIOD_PASS:
                switch(fileVersion) {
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
                switch(fileVersion) {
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
                switch(fileVersion) {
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
                switch(fileVersion) {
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
            // Purse products have no file class here and are rejected by name before the generic
            // message.
            case PURSE:
                throw new CardEncoderException("Unhandled Product Type PURSE");
            default:
                throw new CardEncoderException("Unhandled Product Type: " + productType.getProductType());
        }
        
        return productFile;
    }
    
    /**
     * Selects a journal class from up to three fields: byte 0 is the version, byte 2 the
     * transaction type, and for product transactions a three-bit product type. An empty array
     * returns null. Every non-empty array is read at index 2, and product transactions at index 16
     * or 17 too, so callers pass a full journal record.
     */
    public JournalFile loadJournalFile(byte[] fileBytes) throws CardEncoderException {
        JournalFile journalFile = null;
        
        if (fileBytes.length >= 1) {
            int fileVersion = (int) fileBytes[0];
            log.info("File Version in loadJournal File is: " + fileVersion);
            // Masking with 0xFF reads the byte as unsigned, so 0xC8 compares as 200 rather than
            // -56.
            int transactionType = (fileBytes[2] & 0xFF);
            log.info("Journal transactionType is: " + transactionType);
            // Transfer, pay-as-you-go trip and bonus trip records all share the transfer journal
            // classes.
            if ((transactionType == TransactionType.TRANSFER.getTransactionType()) || (transactionType == TransactionType.PAY_AS_YOU_GO_TRIP.getTransactionType())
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
            } else if (transactionType == TransactionType.AUTOLOAD.getTransactionType()) {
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
            } else {
                // product type sits in the top three bits of a version-dependent byte
                byte productType;
                // Records of version 0 and 1 keep the product type in byte 17, one byte later than
                // records of version 2 and above, which use byte 16.
                if(fileVersion < 2){
                     // The byte is sign-extended to int before the shift, but the 0x7 mask drops
                     // those bits: 0xA3 shifts right by five and masks to 5.
                     productType = (byte) ((fileBytes[17] >>> 5) & 0x7);
                } else {
                     productType = (byte) ((fileBytes[16] >>> 5) & 0x7);
                }
                log.info("Product Type in load journal: " + Constants.ProductType.getByValue(productType));
                
                 switch (Constants.ProductType.getByValue(productType)) {
                     case PERIOD_PASS:{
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
                             default:
                                 // An unlisted version falls back to the V2 period pass layout
                                 // instead of throwing, unlike the transfer and autoload branches;
                                 // the two cases below do the same with their own V2 classes.
                                 journalFile = new PeriodPassJournalFileV2(fileBytes);
                         }
                         break;
                     }
                     case STORED_RIDE:{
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
                     }
                     case STORED_VALUE:{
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
                     }
                     default: { 
                         // Any other product type is read with the common V1 journal layout,
                         // whatever the version byte says.
                         journalFile = new CommonJournalFileV1(fileBytes);
                         break;
                     }    
                 }    
            }
        }
        
        return journalFile;
    }
    
    /**
     * Lookup table for calculateCrc16, built on the first checksum and then reused by every later
     * call on this builder.
     */
    private short[] crcTable = null;
    /**
     * Fills each of the 256 entries from its index. The first three steps fold i down to its
     * parity bit, an odd parity contributes 0xC001, and the index shifted left by 6 and by 7 is
     * XORed in. For i = 1 the parity is odd, giving 0xC001 ^ 0x40 ^ 0x80 = 0xC0C1; for i = 3 it is
     * even, giving 0xC0 ^ 0x180 = 0x140.
     */
    private void crcTableInit() {
        crcTable = new short[256];
        
        for (short i = 0; i < 256; i++) {
            short z = (short) ((i >>> 4) ^ (i & 0x0F));
            z = (short) ((z >>> 2) ^ (z & 0x03));
            z = (short) (((z >>> 1) ^ (z & 0x01)) != 0 ? 0xC001 : 0);
            // Entries above 0x7FFF wrap to negative shorts; calculateCrc16 only XORs them, so the
            // sign does not change the result.
            crcTable[i] = (short) (z ^ (i << 6) ^ (i << 7));
        }
    }
    
    // CRC over all bytes except the trailing two CRC bytes
    public short calculateCrc16(byte[] fileBytes) {
        // Starts from 0xFFFF. For each byte, it indexes the table with the byte XOR the register's
        // low eight bits, then shifts the register right eight bits and XORs in the entry. An
        // array of two bytes or fewer runs no iterations and returns 0xFFFF, which as a short is
        // -1.
        short r1 = (short) 0xFFFF;
        
        if (crcTable == null) {
            crcTableInit();
        }
        
        for (int i = 0; i < (fileBytes.length - 2); i++) {
            // The & 0xFF on both operands keeps the index within 0 to 255 whatever the signs of
            // the byte and the register.
            short index = (short) ((fileBytes[i] ^ (r1 & 0xFF)) & 0xFF);
            try {
                // r1 & 0xFFFF widens the register without its sign before >>> 8, so the top byte
                // fills with zeros; shifting the sign-extended short would keep ones there.
                r1 = (short) ((short) ((r1 & 0xFFFF) >>> 8) ^ crcTable[index]);
            } catch (IndexOutOfBoundsException ex) {
                // Logs the offending index and rethrows, so the caller still sees the exception.
                log.severe("Index OOB! " + index);
                throw ex;
            }
        }
        
        return r1;
    }
}
