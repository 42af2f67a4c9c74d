/*
 * Turns a journal file read from a card into a journal bean. The subtype is chosen first by the
 * file's transaction type: transfer, pay-as-you-go and bonus trips become a TransferJournal and
 * autoloads an AutoLoadJournal. Only for other transaction types does the product type byte
 * decide. The type-specific fields are cast out of the matching file subclass, then every bean
 * gets the common fields and a readable timestamp string shifted by the agency offset from
 * EncoderConfig.
 */
package com.zentalio.smartcard.desfire.converter;

import com.zentalio.smartcard.bean.AutoLoadJournal;
import com.zentalio.smartcard.bean.CommonJournal;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.JournalBase;
import com.zentalio.smartcard.bean.PeriodPassJournal;
import com.zentalio.smartcard.bean.StoredRideJournal;
import com.zentalio.smartcard.bean.StoredValueJournal;
import com.zentalio.smartcard.bean.TransferJournal;
import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.desfire.file.AutoLoadJournalFile;
import com.zentalio.smartcard.desfire.file.JournalFile;
import com.zentalio.smartcard.desfire.file.PeriodPassJournalFile;
import com.zentalio.smartcard.desfire.file.StoredRideJournalFile;
import com.zentalio.smartcard.desfire.file.StoredValueJournalFile;
import com.zentalio.smartcard.desfire.file.TransferJournalFile;

import java.util.logging.Logger;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JournalConverter {
    
    private static final Logger log = Logger.getLogger(JournalConverter.class.getName());
    /**
     * Package-private; only its agency time zone offset is read here.
     */
    EncoderConfig encoderConfig;
    
    public JournalConverter(EncoderConfig encoderConfig)
    {
        this.encoderConfig = encoderConfig;
    }

    /**
     * journalFile must be the file subclass its transaction type or product type implies;
     * productType is only looked at when the transaction type is none of the four handled ones.
     */
    public JournalBase createJournalBean(byte productType, JournalFile journalFile)
    {
        JournalBase journal = null;

        try {
            log.info("journalFile transactionType: " + journalFile.getTransactionType());

            // Transaction type wins over product type: a transfer recorded against a stored value
            // product still yields a TransferJournal with charge and trip fields, not a
            // StoredValueJournal.
            if (journalFile.getTransactionType() == TransactionType.TRANSFER.getTransactionType()
                    || journalFile.getTransactionType() == TransactionType.PAY_AS_YOU_GO_TRIP.getTransactionType()
                    || journalFile.getTransactionType() == TransactionType.BONUS_TRIP.getTransactionType()) {
                TransferJournal transferJournal;
                log.info("Journal is Transfer/Pay As You Go/Bonus");
                transferJournal = new TransferJournal();
                journal = transferJournal;
                // Each cast to TransferJournalFile throws ClassCastException if the file is
                // another subclass, which lands in the catch below.
                transferJournal.setCharge(((TransferJournalFile) journalFile).getCharge());
                transferJournal.setTransferTrips(((TransferJournalFile) journalFile).getTransferTrips());
                transferJournal.setFirstUseFlag(((TransferJournalFile) journalFile).getFirstUseFlag());
                transferJournal.setFareSet(((TransferJournalFile) journalFile).getFareSet());
                transferJournal.setType(((TransferJournalFile) journalFile).getType());
                transferJournal.setDesignator(((TransferJournalFile) journalFile).getDesignator());
            } else if (journalFile.getTransactionType() == TransactionType.AUTOLOAD.getTransactionType()) {
                AutoLoadJournal autoLoadJournal;
                log.info("Journal is Autoload");
                autoLoadJournal = new AutoLoadJournal();
                journal = autoLoadJournal;
                autoLoadJournal.setRangeFlag(((AutoLoadJournalFile) journalFile).getRangeFlag());
                autoLoadJournal.setPendingPeriods(((AutoLoadJournalFile) journalFile).getPendingPeriods());
                autoLoadJournal.setFulfillReturnCode(((AutoLoadJournalFile) journalFile).getFulfillReturnCode());
                autoLoadJournal.setLoadSequenceNumber(((AutoLoadJournalFile) journalFile).getLoadSequenceNumber());
                autoLoadJournal.setPkgID(((AutoLoadJournalFile) journalFile).getPkgID());
                autoLoadJournal.setBeforeAutoload(((AutoLoadJournalFile) journalFile).getBeforeAutoload());
                autoLoadJournal.setAfterAutoload(((AutoLoadJournalFile) journalFile).getAfterAutoload());
            } else {
                log.info("The ProductType is: " + Constants.ProductType.getByValue(productType));

                // getByValue maps the raw byte to a ProductType constant; the same lookup is run
                // twice, once for the log line and once here.
                switch (Constants.ProductType.getByValue(productType)) {
                    case STORED_VALUE: {
                        StoredValueJournal storedValueJournal;

                        log.info("Journal is STORED_VALUE");

                        storedValueJournal = new StoredValueJournal();
                        journal = storedValueJournal;
                        storedValueJournal.setDeduction(((StoredValueJournalFile) journalFile).getDeduction());
                        storedValueJournal.setBalance(((StoredValueJournalFile) journalFile).getBalance());
                        storedValueJournal.setFirstUseFlag(((StoredValueJournalFile) journalFile).getFirstUseFlag());
                        storedValueJournal.setFareSet(((StoredValueJournalFile) journalFile).getFareSet());
                        storedValueJournal.setType(((StoredValueJournalFile) journalFile).getType());
                        storedValueJournal.setDesignator(((StoredValueJournalFile) journalFile).getDesignator());
                    }
                    break;

                    case STORED_RIDE: {
                        StoredRideJournal storedRideJournal;

                        log.info("Journal is STORED_RIDE");

                        storedRideJournal = new StoredRideJournal();
                        journal = storedRideJournal;
                        storedRideJournal.setCharge(((StoredRideJournalFile) journalFile).getCharge());
                        storedRideJournal.setBalance(((StoredRideJournalFile) journalFile).getBalance());
                        storedRideJournal.setFirstUseFlag(((StoredRideJournalFile) journalFile).getFirstUseFlag());
                        storedRideJournal.setFareSet(((StoredRideJournalFile) journalFile).getFareSet());
                        storedRideJournal.setType(((StoredRideJournalFile) journalFile).getType());
                        storedRideJournal.setDesignator(((StoredRideJournalFile) journalFile).getDesignator());
                    }
                    break;

                    // Period pass journals have no balance field; only charge and the shared use,
                    // fare, type and designator fields are copied.
                    case PERIOD_PASS: {
                        PeriodPassJournal periodPassJournal;

                        log.info("Journal is PERIOD_PASS");

                        periodPassJournal = new PeriodPassJournal();
                        journal = periodPassJournal;
                        periodPassJournal.setCharge(((PeriodPassJournalFile) journalFile).getCharge());
                        periodPassJournal.setFirstUseFlag(((PeriodPassJournalFile) journalFile).getFirstUseFlag());
                        periodPassJournal.setFareSet(((PeriodPassJournalFile) journalFile).getFareSet());
                        periodPassJournal.setType(((PeriodPassJournalFile) journalFile).getType());
                        periodPassJournal.setDesignator(((PeriodPassJournalFile) journalFile).getDesignator());
                    }
                    break;

                    // Any other product type, PURSE among them, gets a CommonJournal holding only
                    // the base fields set after the try.
                    default:
                        log.info("Journal is OTHER");
                        journal = new CommonJournal();
                        break;
                }
            }
        }
        catch(ClassCastException cce)
        {
            // Each branch assigns journal before its first cast, so when a cast fails the method
            // still goes on with a partly filled bean of the chosen subtype and sets the common
            // fields on it; the exception is only logged and printed.
            log.info("Class cast exception");
            cce.printStackTrace();
        }
        // Common journal base.
        journal.setPkgProdID(journalFile.getPkgProdID());
        journal.setProductID(journalFile.getProductID());

        // These base fields are copied for every subtype, CommonJournal included, straight from
        // the file's getters.
        journal.setTransactionType(journalFile.getTransactionType());
        journal.setMfgID(journalFile.getMfgID());
        journal.setEquipmentType(journalFile.getEquipmentType());
        journal.setEquipmentID(journalFile.getEquipmentID());
        // The raw card timestamp is kept next to the formatted string built below.
        journal.setTimestamp(journalFile.getTimestamp());
        
        // Pattern output, taking an English default locale: 1,000 seconds with a zero offset gives
        // 1970-01-01 00:16:40, printed as Thu, Jan 01, 1970 12:16:40 AM, since hh counts hours 01
        // to 12.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a"); 
        // The card timestamp is in seconds. It is widened to long before multiplying by 1000,
        // because the int product would overflow past about 2,147,483 seconds. For example, 1,000
        // becomes 1,000,000 ms. The agency offset is then subtracted in milliseconds. The card
        // holds local time, so it is read in UTC and not shifted by the host's zone again.
        LocalDateTime newDate = new LocalDateTime(journalFile.getTimestamp() * 1000 - encoderConfig.getAgencyTimeZoneOffset(), DateTimeZone.UTC);
        // An offset of 3,600,000 ms moves that same reading one hour back, to Wed, Dec 31, 1969
        // 11:16:40 PM.
        String timestampStr = formatter.print(newDate);
        
        journal.setTimestampStr(timestampStr);

        return journal;
    }
}
