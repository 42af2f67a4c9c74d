package com.zentalio.smartcard.ultralightc.file;

import com.zentalio.smartcard.enums.UltralightJournalTransactionType;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.ultralightc.bean.Constants;
import com.zentalio.smartcard.ultralightc.bean.EncoderConfigUltralightC;
import com.zentalio.smartcard.ultralightc.bean.PeriodPassProduct;
import com.zentalio.smartcard.ultralightc.bean.StoredRideProduct;
import com.zentalio.smartcard.ultralightc.bean.StoredValueProduct;
import com.zentalio.smartcard.ultralightc.file.v0.AutoLoadJournalFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.CardFormatVersionFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.CardPropertiesFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.CommonJournalFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.PeriodPassJournalFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.PeriodPassProductFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.PrintedIDFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.ProductFileBaseV0;
import com.zentalio.smartcard.ultralightc.file.v0.SerialNumberFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.StoredRideJournalFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.StoredRideProductFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.StoredValueJournalFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.StoredValueProductFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.TransferFileV0;
import com.zentalio.smartcard.ultralightc.file.v0.TransferJournalFileV0;

import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Creates, loads and checksums the version 0 card files, and compares the sequence numbers of the
 * two card sides.
 */
public class CardFileBuilder {
    private static final Logger log = Logger.getLogger(CardFileBuilder.class.getName());

    private EncoderConfigUltralightC config;

    /**
     * Constructor, takes the config as a parameter.
     * @param config The encoder configuration.
     */
    public CardFileBuilder(EncoderConfigUltralightC config) {
        this.config = config;
    }

    /**
     * Builder for a product file from the bean.
     * @param periodPassProduct Transfer data used to build file.
     * @return The built file, or null if the product is null.
     */
    public PeriodPassProductFile buildPeriodPassProductFile(PeriodPassProduct periodPassProduct) throws CardEncoderException {
        // Stays null, and a null product returns null, matching the stored value builder.
        PeriodPassProductFile periodPassProductFile = null;
        PeriodPassProductFileV0 periodPassProductFileV0 = new PeriodPassProductFileV0();

        if (null != periodPassProduct) {

            periodPassProductFileV0.setLoadSequenceNumber(periodPassProduct.getLoadSequenceNumber());
            periodPassProductFileV0.setRecharges_pending(periodPassProduct.getRechargesPending());
            periodPassProductFileV0.setType_expiration(periodPassProduct.getTypeExpiration());
            periodPassProductFileV0.setAdd_time(periodPassProduct.getAddTime());

            // Example: a 30 day product is written as 29; zero or negative days are written as 0.
            short daysOnCard = 0;
            if (periodPassProduct.getDays() > 0) {
                // Days are stored on the card as one less than the product's days
                daysOnCard = (short) (periodPassProduct.getDays() - 1);
            }

            periodPassProductFileV0.setDays(daysOnCard);

            // The CRC must be computed last, after every other field is set, or it will not match
            // the file bytes.
            short crc = calculateCrc16(periodPassProductFileV0.toByteArray());
            periodPassProductFileV0.setCRC(crc);

            periodPassProductFile = periodPassProductFileV0;
        }

        return periodPassProductFile;
    }

    /**
     * Builder for a stored ride product file from the bean.
     * @param storedRideProduct Transfer data used to build file.
     * @return The built file; left empty apart from defaults if the product is null.
     */
    public StoredRideProductFile buildStoredRideProductFile(StoredRideProduct storedRideProduct) throws CardEncoderException {
        StoredRideProductFile storedRideProductFile = null;
        StoredRideProductFileV0 storedRideProductFileV0 = new StoredRideProductFileV0();

        if (null != storedRideProduct) {

            storedRideProductFileV0.setLoadSequenceNumber(storedRideProduct.getLoadSequenceNumber());
            storedRideProductFileV0.setRemainingRides(storedRideProduct.getRemaining_rides());

            // The CRC is set only when a product is given; otherwise the file keeps its zeroed
            // defaults.
            short crc = calculateCrc16(storedRideProductFileV0.toByteArray());
            storedRideProductFileV0.setCRC(crc);
        }

        storedRideProductFile = storedRideProductFileV0;

        return storedRideProductFile;
    }

    /**
     * Builder for a stored value product file from the bean.
     * @param storedValueProduct Transfer data used to build file.
     * @return The built file, or null if the product is null.
     */
    public StoredValueProductFile buildStoredValueProductFile(StoredValueProduct storedValueProduct) throws CardEncoderException {
        StoredValueProductFile storedValueProductFile = null;
        StoredValueProductFileV0 storedValueProductFileV0 = new StoredValueProductFileV0();

        if (null != storedValueProduct) {

            storedValueProductFileV0.setLoadSequenceNumber(storedValueProduct.getLoadSequenceNumber());
            // The remaining value is narrowed to short; its two bytes read back unsigned, so only
            // values above 65535 wrap.
            storedValueProductFileV0.setRemainingValue((short) storedValueProduct.getRemainingValue());

            short crc = calculateCrc16(storedValueProductFileV0.toByteArray());
            storedValueProductFileV0.setCRC(crc);

            storedValueProductFile = storedValueProductFileV0;
        }

        return storedValueProductFile;    }

    /**
     * Builder for a journal file. Doesn't pop any bean so creates sample journal file.
     */
    public PeriodPassJournalFile buildPeriodPassJournalFile() {
        log.info("Building period pass journal file.");
        PeriodPassJournalFile periodPassJournalFile = null;
        PeriodPassJournalFileV0 periodPassJournalFileV0 = new PeriodPassJournalFileV0();

        // Sample trip journal with fixed charge, equipment and manufacturer values.
        periodPassJournalFileV0.setTransactionType((short) UltralightJournalTransactionType.TRIP.getTransactionType());

        // Use the local default time zone
        DateTimeZone tz = DateTimeZone.getDefault();

        // Local time is stored, not UTC. Example: at UTC-5 the offset is -18000 s, so the stored
        // value is epochSeconds - 18000.
        Long instant = DateTime.now().getMillis();

        // Millis to standard unix seconds since 1970-01-01
        int epochSeconds = (int) (instant / 1000);

        // + offset in seconds
        int offset = tz.getOffset(instant) / 1000;
        int secondsSinceEpoch = epochSeconds + offset;

        periodPassJournalFileV0.setTimestamp(secondsSinceEpoch);

        periodPassJournalFileV0.setCharge((short) 1);
        periodPassJournalFileV0.setEquipmentType((byte) 2);
        periodPassJournalFileV0.setMfgID((byte) 3);

        periodPassJournalFile = periodPassJournalFileV0;

        return periodPassJournalFile;
    }

    /**
     * Builder for a journal file. Doesn't pop any bean so creates sample journal file.
     */
    public StoredRideJournalFile buildStoredRideJournalFile() {
        log.info("Building period pass journal file.");
        StoredRideJournalFile storedRideJournalFile = null;
        StoredRideJournalFileV0 storedRideJournalFileV0 = new StoredRideJournalFileV0();

        storedRideJournalFileV0.setTransactionType((short) UltralightJournalTransactionType.TRIP.getTransactionType());

        // Use the local default time zone
        DateTimeZone tz = DateTimeZone.getDefault();

        Long instant = DateTime.now().getMillis();

        // Millis to standard unix seconds since 1970-01-01
        int epochSeconds = (int) (instant / 1000);

        // + offset in seconds
        int offset = tz.getOffset(instant) / 1000;
        int secondsSinceEpoch = epochSeconds + offset;

        storedRideJournalFileV0.setTimestamp(secondsSinceEpoch);

        storedRideJournalFileV0.setCharge((short) 2);
        storedRideJournalFileV0.setEquipmentType((byte) 3);
        storedRideJournalFileV0.setMfgID((byte) 1);

        storedRideJournalFile = storedRideJournalFileV0;

        return storedRideJournalFile;
    }

    /**
     * Builder for a journal file. Doesn't pop any bean so creates sample journal file.
     */
    public StoredValueJournalFile buildStoredValueJournalFile() {
        log.info("Building period pass journal file.");
        StoredValueJournalFile storedValueJournalFile = null;
        StoredValueJournalFileV0 storedValueJournalFileV0 = new StoredValueJournalFileV0();

        storedValueJournalFileV0.setTransactionType((short) UltralightJournalTransactionType.TRIP.getTransactionType());

        // Use the local default time zone
        DateTimeZone tz = DateTimeZone.getDefault();

        Long instant = DateTime.now().getMillis();

        // Millis to standard unix seconds since 1970-01-01
        int epochSeconds = (int) (instant / 1000);

        // + offset in seconds
        int offset = tz.getOffset(instant) / 1000;
        int secondsSinceEpoch = epochSeconds + offset;

        storedValueJournalFileV0.setTimestamp(secondsSinceEpoch);

        storedValueJournalFileV0.setDeduction((short) 3);
        storedValueJournalFileV0.setEquipmentType((byte) 1);
        storedValueJournalFileV0.setMfgID((byte) 2);

        storedValueJournalFile = storedValueJournalFileV0;

        return storedValueJournalFile;
    }

    /**
     * Builder for a transfer journal file. Doesn't pop any bean so creates sample journal file.
     */
    public TransferJournalFile buildTransferJournalFile() {
        log.info("Building period pass journal file.");
        TransferJournalFile transferJournalFile = null;
        TransferJournalFileV0 transferJournalFileV0 = new TransferJournalFileV0();

        transferJournalFileV0.setTransactionType((short) UltralightJournalTransactionType.TRANSFER.getTransactionType());

        // Use the local default time zone
        DateTimeZone tz = DateTimeZone.getDefault();

        Long instant = DateTime.now().getMillis();

        // Millis to standard unix seconds since 1970-01-01
        int epochSeconds = (int) (instant / 1000);

        // + offset in seconds
        int offset = tz.getOffset(instant) / 1000;
        int secondsSinceEpoch = epochSeconds + offset;

        transferJournalFileV0.setTimestamp(secondsSinceEpoch);

        transferJournalFileV0.setCharge((short) 1);
        transferJournalFileV0.setEquipmentType((byte) 2);
        transferJournalFileV0.setMfgID((byte) 3);

        transferJournalFile = transferJournalFileV0;

        return transferJournalFile;
    }

    /**
     * Builder for a default journal file, where the type of file isn't known yet.
     */
    public CommonJournalFile buildCommonJournalFile() {
        log.info("Building period pass journal file.");
        CommonJournalFile commonJournalFile = null;
        CommonJournalFileV0 commonJournalFileV0 = new CommonJournalFileV0();

        // Defaults to TRANSFER until the real journal type is known.
        commonJournalFileV0.setTransactionType((short) UltralightJournalTransactionType.TRANSFER.getTransactionType());

        commonJournalFile = commonJournalFileV0;

        return commonJournalFile;
    }

    /**
     * Builder for an autoload journal record for the given product number.
     */
    public AutoLoadJournalFile buildAutoLoadJournalRecord(short productNumber) throws CardEncoderException {
        log.info("Building autoload journal file with productNumber " + productNumber);
        AutoLoadJournalFile autoLoadJournalFile = null;
        AutoLoadJournalFileV0 autoLoadJournalFileV0 = new AutoLoadJournalFileV0();

        // The enum value is narrowed to short to match the JournalFile setter.
        short transactionType = (short) UltralightJournalTransactionType.AUTOLOAD.getTransactionType();
        log.info("Transtype " + UltralightJournalTransactionType.AUTOLOAD.getTransactionType() + " from " + transactionType);

        autoLoadJournalFileV0.setTransactionType(transactionType);

        // Use the local default time zone
        DateTimeZone tz = DateTimeZone.getDefault();

        Long instant = DateTime.now().getMillis();

        // Millis to standard unix seconds since 1970-01-01
        int epochSeconds = (int) (instant / 1000);

        // + offset in seconds
        int offset = tz.getOffset(instant) / 1000;
        int secondsSinceEpoch = epochSeconds + offset;

        autoLoadJournalFileV0.setTimestamp(secondsSinceEpoch);

        autoLoadJournalFileV0.setPkg_product_id(productNumber);
        autoLoadJournalFileV0.setRange_flag(false);
        autoLoadJournalFileV0.setPending_periods((short) 0);
        // Return code 1 and sequence 0 are fixed defaults for a new autoload record.
        autoLoadJournalFileV0.setAutoload_return_code((short) 1);
        autoLoadJournalFileV0.setLoad_sequence_number((short) 0);

        autoLoadJournalFile = autoLoadJournalFileV0;

        return autoLoadJournalFile;
    }

    /**
     * Loads serial number file, for reading.
     * @param fileBytes The bytes of the file.
     * @return The loaded file, or null if the bytes are null.
     */
    public SerialNumberFile loadSerialNumberFile(byte[] fileBytes) throws CardEncoderException {
        // Each loader wraps the bytes in the version 0 class. Too short an array throws from
        // FileBase.
        SerialNumberFile serialNumberFile = null;
        SerialNumberFileV0 serialNumberFileV0;
        if (fileBytes != null) {
            serialNumberFileV0 = new SerialNumberFileV0(fileBytes);
            serialNumberFile = serialNumberFileV0;
        }
        return serialNumberFile;
    }

    /**
     * Loads printed ID file, for reading.
     * @param fileBytes The bytes of the file.
     * @return The loaded file, or null if the bytes are null.
     */
    public PrintedIDFile loadPrintedIDFile(byte[] fileBytes) throws CardEncoderException {
        PrintedIDFile printedIDFile = null;
        PrintedIDFileV0 printedIDFileV0;
        if (fileBytes != null) {
            printedIDFileV0 = new PrintedIDFileV0(fileBytes);
            printedIDFile = printedIDFileV0;
        }
        return printedIDFile;
    }

    /**
     * Loads card properties file, for reading.
     * @param fileBytes The bytes of the file.
     * @return The loaded file, or null if the bytes are null.
     */
    public CardPropertiesFile loadCardPropertiesFile(byte[] fileBytes) throws CardEncoderException {
        CardPropertiesFile cardPropertiesFile = null;
        CardPropertiesFileV0 cardPropertiesFileV0;
        if (fileBytes != null) {
            cardPropertiesFileV0 = new CardPropertiesFileV0(fileBytes);
            cardPropertiesFile = cardPropertiesFileV0;
        }
        return cardPropertiesFile;
    }

    /**
     * Loads format version file, for reading.
     * @param fileBytes The bytes of the file.
     * @return The loaded file, or null if the bytes are null.
     */
    public CardFormatVersionFile loadCardFormatVersionFile(byte[] fileBytes) throws CardEncoderException {
        CardFormatVersionFile cardFormatVersionFile = null;
        CardFormatVersionFileV0 cardFormatVersionFileV0;
        if (fileBytes != null) {
            cardFormatVersionFileV0 = new CardFormatVersionFileV0(fileBytes);
            cardFormatVersionFile = cardFormatVersionFileV0;
        }
        return cardFormatVersionFile;
    }

    /**
     * Loads transfer file, for reading
     * @param fileBytes The bytes of the file.
     * @return A transfer file from the builder, or null if the bytes are null.
     */
    public TransferFile loadTransferFile(byte[] fileBytes) throws CardEncoderException {
        log.info("Entering loadTransferFile");
        TransferFile transferFile = null;
        TransferFileV0 transferFileV0;

        if (fileBytes != null) {
            transferFileV0 = new TransferFileV0(fileBytes);
            transferFile = transferFileV0;
        }

        return transferFile;
    }

    /**
     * Loads product file, for reading.
     * @param fileBytes The bytes of the file.
     * @param productType The product type, determines what to instantiate.
     * @return The loaded file, or null if the bytes are null or the type is unknown.
     */
    public ProductFile loadProductFile(byte[] fileBytes, short productType) throws CardEncoderException {
        log.info("Entering loadProductFile, productType: " + productType);
        ProductFile productFile = null;

        if (fileBytes != null) {
            // Any type other than the listed ones yields null.
            if (productType == Constants.CardType.PERIOD_PASS.getCardType()) {
                log.info("loadProductFile matched PERIOD_PASS");
                productFile = new PeriodPassProductFileV0(fileBytes);
            } else if (productType == Constants.CardType.STORED_RIDE.getCardType()) {
                log.info("loadProductFile matched STORED_RIDE");
                productFile = new StoredRideProductFileV0(fileBytes);
            } else if (productType == Constants.CardType.STORED_VALUE.getCardType()) {
                log.info("loadProductFile matched STORED_VALUE");
                productFile = new StoredValueProductFileV0(fileBytes);
            } else if (productType == 0) {
                log.info("Pretend test card is STORED_VALUE");
                productFile = new StoredRideProductFileV0(fileBytes);
            }
        }

        return productFile;
    }

    /**
     * Loader for journal files
     * @param fileBytes The bytes of the file, expects an array not null
     * @param cardType The card type, not necessarily the same as the journal transaction type.
     * @return One of the journal file types, or null for an empty array
     */
    public JournalFile loadJournalFile(byte[] fileBytes, short cardType) throws CardEncoderException {
        JournalFile journalFile = null;

        // The transaction type is the first byte of the file. Transfer and autoload journals are chosen by it,
        // all other journals by the card type.
        byte transactionType = fileBytes.length >= 1 ? fileBytes[0] : 0;

        log.info("transactionType " + transactionType);

        if (fileBytes.length >= 1) {
            // Transfer and autoload are checked first, so they take precedence over the card type.
            if (transactionType == (short) UltralightJournalTransactionType.TRANSFER.getTransactionType()) {
                log.info("Build a transfer journal.");
                journalFile = new TransferJournalFileV0(fileBytes);
            } else if (transactionType == (short) UltralightJournalTransactionType.AUTOLOAD.getTransactionType()) {
                log.info("Build an autoload journal.");
                journalFile = new AutoLoadJournalFileV0(fileBytes);
            } else {
                log.info("Build a product journal.");
                if (cardType == Constants.CardType.PERIOD_PASS.getCardType()) {
                    log.info("loadJournalFile matched PERIOD_PASS");
                    journalFile = new PeriodPassJournalFileV0(fileBytes);
                } else if (cardType == Constants.CardType.STORED_RIDE.getCardType()) {
                    log.info("loadJournalFile matched STORED_RIDE");
                    journalFile = new StoredRideJournalFileV0(fileBytes);
                } else if (cardType == Constants.CardType.STORED_VALUE.getCardType()) {
                    log.info("loadJournalFile matched STORED_VALUE");
                    journalFile = new StoredValueJournalFileV0(fileBytes);
                } else if (cardType == 0) {
                    log.info("loadJournalFile type was 0, assume test crd");
                    journalFile = new CommonJournalFileV0(fileBytes);
                } else {
                    log.warning("Unhandled journal, transaction type was: " + transactionType + " and card type was: " + cardType);
                    journalFile = new CommonJournalFileV0(fileBytes);
                }
            }
        }

        return journalFile;
    }

    /**
     * Built lazily on the first CRC call and reused; it is not guarded for concurrent use.
     */
    private short[] crcTable = null;

    /* Build the crc table. Init the array only once (not every time we compute a crc!).
     */
    private void crcTableInit() {
        short remainder;
        crcTable = new short[256];
        for (short i = 0; i < 256; i++) {
            // XOR-folds i down to its parity bit: nibbles, then pairs, then bits.
            remainder = (short) (i >>> 4 ^ (i & 0x0F));
            remainder = (short) (remainder >>> 2 ^ (remainder & 0x03));
            // Odd parity of i selects the constant 0xC001
            remainder = (short) ((remainder >>> 1 ^ (remainder & 0x01)) != 0 ? 0xC001 : 0x0000);
            crcTable[i] = (short) (remainder ^ (i << 6) ^ (i << 7));
        }
    }

    /* Compute a CRC-16 version, via table lookup
     */
    public short calculateCrc16(byte[] fileBytes) {
        // Builds the table on the first call.
        if (crcTable == null) {
            crcTableInit();
        }

        // Starts at 0xFFFF, and the result is not inverted. An empty array returns -1.
        short crc = -1; // 0xFFFF
        short index = 0;
        for (int i = 0; i < fileBytes.length; i++) {
            try {
                // Masking with 0xFF keeps the index in 0..255 even for negative bytes.
                index = (short) ((short) ((crc ^ fileBytes[i]) & 0xFF) & 0xff);
                // Masking before the unsigned shift stops sign bits of the short crc from entering
                // the high byte.
                crc = (short) ((crc & 0x0000FFFF) >>> 8 ^ crcTable[index]);
            } catch (IndexOutOfBoundsException ex) {
                log.severe("Index OOB! " + index);
                throw ex;
            }
        }
        return crc;
    }

    /**
     * Enum to differentiate between types of transactions by their byte value.
     */
    public enum TransactionType {
        AUTOLOAD((byte) 0x05),
        TRANSFER((byte) 0x07);

        private byte transactionType;

        /**
         * Constructor, pops value and wraps around that.
         *
         * @param transactionType The byte value of the type.
         */
        TransactionType(byte transactionType) {
            this.transactionType = transactionType;
        }

        public byte getTransactionType() {
            return this.transactionType;
        }

        /**
         * Throws IllegalArgumentException for any byte except 0x05 and 0x07.
         */
        public static TransactionType getByValue(byte transactionType) {
            for (TransactionType item : TransactionType.values()) {
                if (item.transactionType == transactionType) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No TransactionType for " + transactionType + " exists");
        }
    }

    /**
     * Compares the sequence numbers of the two card sides. Sequence numbers run 0..3 and wrap from 3 to 0.
     *
     * @param sequenceNumberA Sequence number of side A
     * @param sequenceNumberB Sequence number of side B
     * @return 0 if both are equal, 1 if side A is the newer one, 2 if side B is the newer one
     */
    public byte evaluateSwitch(short sequenceNumberA, short sequenceNumberB) {
        byte result = 0;

        if (sequenceNumberA == sequenceNumberB) {
            result = 0x00;
        } else if (sequenceNumberA < sequenceNumberB) {
            // A wrapped around from 3 to 0
            if (sequenceNumberA == 0 && sequenceNumberB == 3) {
                result = 1;
            } else {
                result = 2;
            }
        } else if (sequenceNumberB == 0 && sequenceNumberA == 3) {
            // B wrapped around from 3 to 0
            result = 2;
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Increments the sequence number, wrapping from 3 back to 0.
     *
     * @param sequenceNumber The current sequence number, at most 3
     * @return The next sequence number
     */
    public byte incrementSequenceNumber(short sequenceNumber) {
        if (0x03 < sequenceNumber) {
            throw new IllegalArgumentException("Internal error. Product sequence number out of range.");
        }else if (0x03 == sequenceNumber) {
            return 0;
        }else {
            return (byte) (sequenceNumber + 1);
        }
    }

    /**
     * Helper function that dumps product file variables, to be used by product file objects.
     * @param iProductFile The product file object to be dumped
     * @return A string filled with the object's properties, probably best to print to log
     */
    public String dumpProductFile(ProductFile iProductFile) {
        String result = "";
        // The cast needs a version 0 product file; any other implementation throws
        // ClassCastException.
        ProductFileBaseV0 productFile = (ProductFileBaseV0) iProductFile;

        if (productFile != null) {
            result += String.format("\tFile Type: %d\n", productFile.getSequenceNumber());
        } else {
            result += "\tProduct is null\n";
        }
        return result;
    }
}
