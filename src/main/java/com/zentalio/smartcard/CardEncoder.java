/*
 * Reads, encodes, badlists and repairs transit smart cards through a javax.smartcardio reader. The
 * data lives in fixed-numbered files in two card applications, one with a card-based layout and
 * one with an account layout. Most card operations connect when CurrentCard is null and read files
 * through helpers that run an AES handshake only when authenticatedKey differs from the key the
 * file needs. They decode the files with builder and converter classes, change fields, recompute
 * each file's CRC, then write and commit. They end by disconnecting in a finally block, which also
 * clears authenticatedKey, so nested public calls reconnect. The unlocked keys are static and
 * shared by all instances.
 */
package com.zentalio.smartcard;

import com.zentalio.accountbased.desfire.file.AccountCardFileBuilder;
import com.zentalio.accountbased.desfire.file.AccountFile;
import com.zentalio.accountbased.desfire.file.AccountPrintedIDFile;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EmployeePassProduct;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.JournalBase;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.Transfer;
import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.config.PrioritiesAndConfiguration;
import com.zentalio.smartcard.config.PrioritiesAndConfigurationType1;
import com.zentalio.smartcard.config.PrioritiesAndConfigurationType2;
import com.zentalio.smartcard.desfire.converter.CardPropertiesConverter;
import com.zentalio.smartcard.desfire.converter.JournalConverter;
import com.zentalio.smartcard.desfire.converter.ProductConverter;
import com.zentalio.smartcard.desfire.converter.TransferConverter;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.desfire.file.AutoLoadJournalFile;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.FileSettings;
import com.zentalio.smartcard.desfire.file.JournalFile;
import com.zentalio.smartcard.desfire.file.PeriodPassProductFile;
import com.zentalio.smartcard.desfire.file.PrintedIDFile;
import com.zentalio.smartcard.desfire.file.ProductFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.file.RecordFileSettings;
import com.zentalio.smartcard.desfire.file.StoredRideProductFile;
import com.zentalio.smartcard.desfire.file.StoredValueProductFile;
import com.zentalio.smartcard.desfire.file.TransferFile;
import com.zentalio.smartcard.desfire.file.v0.ProductFileV0;
import com.zentalio.smartcard.desfire.file.v0.TransferFileV0;
import com.zentalio.smartcard.desfire.file.v1.PrintedIDFileV1;
import com.zentalio.smartcard.desfire.file.v2.StoredValueProductFileV2;
import com.zentalio.smartcard.desfire.file.v3.ProductListFileV3;
import com.zentalio.smartcard.desfire.file.v3.StoredValueProductFileV3;
import com.zentalio.smartcard.desfire.file.v4.CardPropertiesFileV4;
import com.zentalio.smartcard.enums.ProductStatus;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.DateUtil;
import com.zentalio.smartcard.util.SlotStatusUtil;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.print.PrintService;
import javax.print.attribute.standard.QueuedJobCount;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Card encoder is responsible for managing and encoding DESFire cards
 */
public class CardEncoder {

    private static final Logger log = Logger.getLogger( CardEncoder.class.getName() );

    /**
     * Class byte put on every wrapped card command built here. The helpers treat a response as
     * good only when SW1 equals SCR_HID_GOOD_RETURN_CODE_2 and SW2 is OK. The exception is
     * authenticate, which looks at SW2 alone.
     */
    private static final int SCR_HID_APDU_CLASS = 0x90;

    /**
     * Instruction bytes for the wrapped card commands. Write file, write record and create backup
     * file are each followed by a COMMIT_WRITE whose status is checked. Clear record file also
     * sends a commit, but only the clear's own status is checked.
     */
    private static final int SCR_APDU_COMMAND_WRITE_RECORD = 0x3b;
    private static final int SCR_APDU_COMMAND_WRITE_FILE   = 0x3d;
    private static final int SCR_APDU_COMMAND_GET_FILE_IDS = 0x6f;
    private static final int SCR_APDU_COMMAND_SELECT_APPLICATION = 0x5a;
    /**
     * Starts the three-pass AES handshake in authenticate. The card answers with SW2 equal to
     * SCR_APDU_RETURN_CODE_ADDITIONAL_FRAME, and the second pass is sent with
     * SCR_APDU_COMMAND_CONTINUATION.
     */
    private static final int SCR_APDU_COMMAND_AES_CHALLENGE = 0xaa;
    private static final int SCR_APDU_COMMAND_CONTINUATION = 0xaf;
    private static final int SCR_APDU_COMMAND_READ_RECORD = 0xbb;
    private static final int SCR_APDU_COMMAND_READ_FILE = 0xbd;
    private static final int SCR_APDU_COMMAND_COMMIT_WRITE = 0xc7;
    private static final int SCR_APDU_COMMAND_CREATE_BACKUP_FILE = 0xcb;
    private static final int SCR_APDU_COMMAND_GET_FILE_SETTINGS = 0xf5;
    private static final int SCR_APDU_COMMAND_CLEAR_RECORD_FILE = 0xeb;
    private static final int SCR_APDU_COMMAND_GET_VERSION = 0x60;


    /**
     * Expected SW1 for success on every wrapped command. Together with SW2 0x00 it means OK;
     * commits also accept SW2 SCR_APDU_RETURN_CODE_NO_CHANGES.
     */
    private static final int SCR_HID_GOOD_RETURN_CODE_2 = 0x91;

    private static final int SCR_APDU_RETURN_CODE_OPERATION_OK = 0x00;
    private static final int SCR_APDU_RETURN_CODE_ADDITIONAL_FRAME = 0xaf;
    /**
     * Accepted as a successful commit status alongside OK in createBackupFile, writeFile and
     * writeRecord, so a commit with nothing pending does not raise an error.
     */
    private static final int SCR_APDU_RETURN_CODE_NO_CHANGES = 0x0c;

    /**
     * File type codes compared against FileSettings.getFileType in dumpCard. Standard and backup
     * files are read whole with readFile; linear and cyclic record files are read record by
     * record.
     */
    private static final int SCR_DESFIRE_FILE_TYPE_STANDARD = 0x00;
    private static final int SCR_DESFIRE_FILE_TYPE_BACKUP = 0x01;
    private static final int SCR_DESFIRE_FILE_TYPE_LINEAR = 0x03;
    private static final int SCR_DESFIRE_FILE_TYPE_CYCLIC = 0x04;

    /**
     * Written as the second data byte of the create-backup-file command in createBackupFile.
     */
    private static final int SCR_DESFIRE_COMM_SETTINGS = 0x00; // Plain communication

    private static final int SCR_APDU_COMMAND_GET_FREE_MEMORY = 0x6e;

    /**
     * Three-byte application IDs passed to selectApplication, which sends them least significant
     * byte first, so 0xf21201 goes out as 01 12 F2. getCard selects the card-based application and
     * getAccountCard the account one.
     */
    private static final int ZENTALIO_CARD_APPLICATION_ID = 0xf21201;
    private static final int ZENTALIO_ACCOUNT_APPLICATION_ID = 0xf21202;

    /**
     * Transfer designators checked by addTransferAutoload when the product list file is version 3
     * or later. 0x1f (31) in the TRANSFER3 file marks a bonus ride, and 0x1e (30) in TRANSFER2
     * marks a pay-as-you-go load.
     */
    private static final int BONUS_RIDE_DESIGNATOR = 0x1f;
    private static final int PAY_AS_YOU_GO_DESIGNATOR = 0x1e;

    /**
     * Reader found by name in the constructor and reused for every connection. CurrentCard is
     * non-null only between a getCard or getAccountCard call and the next successful
     * disconnectCard. Public card methods connect when it is null and disconnect in their finally
     * block.
     */
    private CardTerminal CurrentReader;
    private Card CurrentCard;
    private boolean isCardbased = true;
    private EncoderConfig config;
    /**
     * Chosen in the constructor from config's type, 1 or 2. It supplies the priority-and-condition
     * codes written into the product list for new or reactivated products, and it is the table
     * slotStatusUtil is built on.
     */
    private PrioritiesAndConfiguration prioritiesAndConfiguration;
    /**
     * Built from config. It turns product files into beans and turns priority-and-condition codes
     * into ProductStatus values.
     */
    private ProductConverter productConverter;
    private SlotStatusUtil slotStatusUtil;

    /**
     * Unlocked AES keys for card key numbers 4, 9 and 12. They are static, so every CardEncoder
     * shares them and the most recent constructor's keys win. Key 12 is the exception: only the
     * five-argument constructor sets it. Keys.getKey returns these arrays directly.
     */
    private static byte[] key4Bytes = new byte[16];
    private static byte[] key9Bytes = new byte[16];
    private static byte[] key12Bytes = new byte[16];
    
    /**
     * Card key slots this code can authenticate with. The key number is the one byte sent in the
     * AES challenge; NONE (-1) marks that no session key is in force.
     */
    private enum Keys {
        NONE (-1),
        KEY4 (4),
        KEY9 (9),
        KEY12 (12);
        
        private int keyNumber;
        
        private Keys(int keyNumber) {
            this. keyNumber = keyNumber;
        }
        
        public int getKeyNumber() {
            return keyNumber;
        }
        
        /**
         * Looks up the static array at call time, so it reflects the latest constructor. NONE
         * returns an empty array, which authenticate rejects with its 16-byte length check before
         * sending anything.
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
    
    /**
     * Key the current card session is authenticated with. Read, write and settings helpers
     * authenticate only when the needed key differs from it. It is reset to NONE after disconnect,
     * after a failed file read or settings request, after product file creation, and before record
     * loops that need a fresh handshake.
     */
    private Keys authenticatedKey = Keys.NONE;
    
    /**
     * File numbers inside the card-based application: printed ID 0, card properties 1, product
     * list 2, transfer files 3 to 5, product slots 6 to 15, and the journal record file 20.
     */
    public enum FileNumber {
        PRINTED_ID((byte)0),
        CARD_PROPERTIES((byte)1),
        PRODUCT_LIST((byte)2),
        TRANSFER1((byte)3),
        TRANSFER2((byte)4),
        TRANSFER3((byte)5),
        PRODUCT1((byte)6),
        PRODUCT2((byte)7),
        PRODUCT3((byte)8),
        PRODUCT4((byte)9),
        PRODUCT5((byte)10),
        PRODUCT6((byte)11),
        PRODUCT7((byte)12),
        PRODUCT8((byte)13),
        PRODUCT9((byte)14),
        PRODUCT10((byte)15),
        JOURNAL((byte)20);
        
        private byte fileNumber;
        
        private FileNumber(byte fileNumber) {
            this.fileNumber = fileNumber;
        }
        
        public byte getFileNumber() {
            return fileNumber;
        }
        
        /**
         * Key a file is read and written with when it is accessed through the FileNumber
         * overloads. Printed ID and card properties use KEY9; every other file uses KEY4. Changing
         * this changes which handshake runs before each access.
         */
        public Keys getReadWriteKeyNumber() {
            switch(this) {
                case PRINTED_ID:
                    return Keys.KEY9;
                case CARD_PROPERTIES:
                    return Keys.KEY9;
                default:
                    return Keys.KEY4;
            }
        }
        
        /**
         * Linear search over all constants; a byte with no constant, such as 16, throws
         * IllegalArgumentException. It is used to turn ProductNumber file numbers back into
         * FileNumber values so the right key is looked up.
         */
        public static FileNumber getByValue(byte fileNumber) {
            for(FileNumber item : FileNumber.values()) {
                if( item.fileNumber == fileNumber) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No FileNumber for " + fileNumber + " exists");
        }
    }
    
    /**
     * File numbers inside the account application: printed ID 0 and the account-based product file
     * 1.
     */
    public enum AccountFileNumber {
        PRINTED_ID((byte)0),
        ACCOUNT_BASED_PRODUCT((byte)1);

        private byte fileNumber;

        private AccountFileNumber(byte fileNumber) {
            this.fileNumber = fileNumber;
        }

        public byte getFileNumber() {
            return fileNumber;
        }

        /**
         * The printed ID uses KEY9 and the account product file uses KEY12. With only these two
         * constants the default branch is never taken.
         */
        public Keys getReadWriteKeyNumber() {
            switch(this) {
                case PRINTED_ID:
                    return Keys.KEY9;
                case ACCOUNT_BASED_PRODUCT:
                    return Keys.KEY12;
                default:
                    return Keys.KEY12;
            }
        }

        /**
         * Same linear lookup as FileNumber.getByValue; any byte other than 0 or 1 throws
         * IllegalArgumentException.
         */
        public static AccountFileNumber getByValue(byte fileNumber) {
            for(AccountFileNumber item : AccountFileNumber.values()) {
                if( item.fileNumber == fileNumber) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No FileNumber for " + fileNumber + " exists");
        }
    }

    /**
     * Builds an encoder bound to one named reader. The reader is looked up first, and a missing
     * one throws RuntimeException. Next, config selects the priorities type. Finally the three key
     * strings are parsed and unlocked into the static key arrays. A bad hex token or an
     * unsupported priorities type becomes a RuntimeException, but keys unlocked before the failure
     * stay in the shared static arrays.
     */
    public CardEncoder(String encoderName, EncoderConfig config, 
            String key4BytesStr, String key9BytesStr, String key12BytesStr) {
        CardTerminalFacade terminalProxy = new CardTerminalFacade();
        CurrentReader = terminalProxy.getEncoder(encoderName);
        if (CurrentReader == null) {
            throw new RuntimeException("Cannot find encoder: " + encoderName);
        }
        this.config = config;
        productConverter = new ProductConverter(config);
        try {
            // Only types 1 and 2 are accepted. Any other value throws CardEncoderException, which
            // the catch below turns into a RuntimeException.
            if(config.getPrioritiesAndConfigurationType() == 1) {
                prioritiesAndConfiguration = new PrioritiesAndConfigurationType1();
            }
            else if(config.getPrioritiesAndConfigurationType() == 2) {
                prioritiesAndConfiguration = new PrioritiesAndConfigurationType2();
            }
            else {
                throw new CardEncoderException("Unsupported Priorities And Configuration Type: " + config.getPrioritiesAndConfigurationType());
            }
            // slotStatusUtil reads the same priorities table, so it can only be built after the
            // type has been chosen.
            slotStatusUtil = new SlotStatusUtil(prioritiesAndConfiguration);
            // Key strings are hex byte tokens separated by single spaces, such as "0A FF 10 ...".
            // Tokens fill the 16-byte buffer from index 0, and fewer than 16 leave the rest at
            // zero. More than 16 throw ArrayIndexOutOfBoundsException, which is not caught here.
            String[] key4BytesStrArr = key4BytesStr.split(" ");
            byte[] key4EncryptedBytes = new byte[16];
            for (int i = 0;i < key4BytesStrArr.length; i++) {
                String byteStr = key4BytesStrArr[i];
                // parseInt in base 16 followed by a byte cast keeps the low eight bits: "FF" gives
                // 255 and then -1, and "1FF" also gives -1. A non-hex token throws
                // NumberFormatException, which the catch below handles.
                byte byteVal = (byte)Integer.parseInt(byteStr, 16);
                key4EncryptedBytes[i] = byteVal;
            }
            // The buffer holds the encrypted form. unlockKey decrypts it with the class's fixed
            // wrapping key, and the result replaces the shared static key4Bytes.
            key4Bytes = unlockKey(key4EncryptedBytes);

            String[] key9BytesStrArr = key9BytesStr.split(" ");
            byte[] key9EncryptedBytes = new byte[16];
            for (int i = 0;i < key9BytesStrArr.length; i++) {
                String byteStr = key9BytesStrArr[i];
                byte byteVal = (byte)Integer.parseInt(byteStr, 16);
                key9EncryptedBytes[i] = byteVal;
            }
            key9Bytes = unlockKey(key9EncryptedBytes);

            // Same parsing for key 12, which authenticates access to the account application's
            // product file.
            String[] key12BytesStrArr = key12BytesStr.split(" ");
            byte[] key12EncryptedBytes = new byte[16];
            for (int i = 0;i < key12BytesStrArr.length; i++) {
                String byteStr = key12BytesStrArr[i];
                byte byteVal = (byte)Integer.parseInt(byteStr, 16);
                key12EncryptedBytes[i] = byteVal;
            }
            key12Bytes = unlockKey(key12EncryptedBytes);
        } catch (NumberFormatException ex) {
            log.warning( "Error reading configuration properties file" + ex.getMessage() );
            // The underlying message only goes to the log; callers see a fixed text.
            throw new RuntimeException("Error reading configuration properties file.");
        } catch (CardEncoderException ex) {
            log.warning( "Error reading configuration property" + ex.getMessage() );
            throw new RuntimeException("Error reading configuration property.");        
        }
    }

    /**
     * Same as the five-argument constructor, but without a key-12 string. key12Bytes keeps
     * whatever the static array already holds, so access to the account product file depends on
     * what an earlier encoder left there.
     */
    public CardEncoder(String encoderName, EncoderConfig config,
            String key4BytesStr, String key9BytesStr) {
        CardTerminalFacade terminalProxy = new CardTerminalFacade();
        CurrentReader = terminalProxy.getEncoder(encoderName);
        if (CurrentReader == null) {
            throw new RuntimeException("Cannot find encoder: " + encoderName);
        }
        this.config = config;
        productConverter = new ProductConverter(config);
        try {
            if(config.getPrioritiesAndConfigurationType() == 1) {
                prioritiesAndConfiguration = new PrioritiesAndConfigurationType1();
            }
            else if(config.getPrioritiesAndConfigurationType() == 2) {
                prioritiesAndConfiguration = new PrioritiesAndConfigurationType2();
            }
            else {
                throw new CardEncoderException("Unsupported Priorities And Configuration Type: " + config.getPrioritiesAndConfigurationType());
            }
            slotStatusUtil = new SlotStatusUtil(prioritiesAndConfiguration);
            String[] key4BytesStrArr = key4BytesStr.split(" ");
            byte[] key4EncryptedBytes = new byte[16];
            for (int i = 0;i < key4BytesStrArr.length; i++) {
                String byteStr = key4BytesStrArr[i];
                byte byteVal = (byte)Integer.parseInt(byteStr, 16);
                key4EncryptedBytes[i] = byteVal;
            }
            key4Bytes = unlockKey(key4EncryptedBytes);

            String[] key9BytesStrArr = key9BytesStr.split(" ");
            byte[] key9EncryptedBytes = new byte[16];
            for (int i = 0;i < key9BytesStrArr.length; i++) {
                String byteStr = key9BytesStrArr[i];
                byte byteVal = (byte)Integer.parseInt(byteStr, 16);
                key9EncryptedBytes[i] = byteVal;
            }
            key9Bytes = unlockKey(key9EncryptedBytes);

        } catch (NumberFormatException ex) {
            log.warning( "Error reading configuration properties file" + ex.getMessage() );
            throw new RuntimeException("Error reading configuration properties file.");
        } catch (CardEncoderException ex) {
            log.warning( "Error reading configuration property" + ex.getMessage() );
            throw new RuntimeException("Error reading configuration property.");        
        }
    }

    /**
     * Encrypts two raw 16-byte keys with lockKey and logs each as space-separated hex, the format
     * the constructors parse and unlock again. A lockKey failure becomes a RuntimeException.
     */
    public static void testLoadConfig(byte[] key4, byte[] key9) {
        try {
            byte[] results4 = lockKey(key4);
            log.info("Results 4: " + convertBytesToString(results4));
            byte[] results9 = lockKey(key9);
            log.info("Results 9: " + convertBytesToString(results9));
        } catch (CardEncoderException ex) {
            throw new RuntimeException("Cannot find configuration properties file.");        
        }
    }

    /**
     * Command-line entry that runs testLoadConfig on two of the local 16-byte arrays and prints
     * their encrypted form.
     */
    public static void main(String[] args) {
        // Placeholder key material
        byte[] gKey4 = new byte[16];
        byte[] gKey9 = new byte[16];
        byte[] gKey12 = new byte[16];
        byte[] keyKey4   = new byte[16];
        byte[] keyKey9   = new byte[16];
        byte[] keyKeyp4  = new byte[16];
        byte[] keyKeyp9  = new byte[16];
        byte[] keyKeym4  = new byte[16];
        byte[] keyKeym9  = new byte[16];
        byte[] keyKeyC9  = new byte[16];
        byte[] keyKeyC12 = new byte[16];
        byte[] keyKeytarc4 = new byte[16];
        byte[] keyKeytarc9 = new byte[16];
        byte[] keykeytarc12 = new byte[16];
        byte[] keyKeycats4 = new byte[16];
        byte[] keyKeycats9 = new byte[16];
        byte[] keyKeyfresno4 = new byte[16];
        byte[] keyKeyfresno9 = new byte[16];
        byte[] keyKeyfresnolucc = new byte[16];
        byte[] keyKeycota4  = new byte[16];
        byte[] keyKeycota9  = new byte[16];
        byte[] keyCtran4    = new byte[16];
        byte[] keyCtran9    = new byte[16];
        byte[] keyCtran12   = new byte[16];

        testLoadConfig(gKey4, gKey12);

    }

    /**
     * Opens a fresh connection with the T=1 protocol, logs the ATR and selects the card-based
     * application. CurrentCard is cleared first, so if connect throws it stays null and the next
     * call retries. Callers usually ignore the returned channel and call
     * CurrentCard.getBasicChannel() themselves, which refers to the same basic channel.
     */
    private CardChannel getCard() throws CardNotPresentException, CardException, CardEncoderException {
        CurrentCard = null;

        log.info("Connecting card...");

        CurrentCard = CurrentReader.connect("T=1");

        log.info("Got Card!");

        ATR atr = CurrentCard.getATR();
        printATR(atr);


        CardChannel channel = CurrentCard.getBasicChannel();

        selectApplication(channel, ZENTALIO_CARD_APPLICATION_ID);

        return channel;
    }

    /**
     * Sends SELECT APPLICATION with the 3-byte ID, least significant byte first, and throws unless
     * the card answers 91 00. For example 0xf21202 is sent as 02 12 F2.
     */
    private void selectApplication(CardChannel channel, int applicationID) throws CardNotPresentException, CardException, CardEncoderException {
        log.info("Select Application " + Integer.toHexString(applicationID));

        byte[] dataArray = new byte[3];
        dataArray[0] = (byte) ((applicationID) & 0xff);
        dataArray[1] = (byte) ((applicationID >>> 8) & 0xff);
        dataArray[2] = (byte) ((applicationID >>> 16) & 0xff);

        CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_SELECT_APPLICATION, 0x00, 0x00, dataArray, 256);
        printCommand(command);

        ResponseAPDU response = channel.transmit(command);

        if(response.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && response.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK) {
            return;
        }
        throw new CardEncoderException("Error selecting card application");
    }

	/**
	 * Reads the whole card-based layout into a TransitCard: UID, printed ID, card properties, up
	 * to three transfer files, every occupied product slot and every journal record. If
	 * bValidateCardProperties is false, no check runs. If it is true, a wrong agency throws inside
	 * validateCardProperties, and a bad security code or CRC throws here. Card I/O failures are
	 * rethrown as CardEncoderException, and the card is disconnected in every case.
	 */
	public TransitCard readCard(boolean bValidateCardProperties) throws CardEncoderException {

		log.info("Reading DESFire card");

		TransitCard transitCard = new TransitCard();
		try {
			if (CurrentCard == null) {
				// A card is not currently connected, get it
				getCard();
			}
			CardChannel channel = CurrentCard.getBasicChannel();

			// One builder per operation, configured from config and used to load every file read
			// below.
			CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

			// getCardUID authenticates with KEY4 before asking the reader for the UID, so the
			// session starts on KEY4 and the printed ID read just below switches to KEY9.
			long uid = getCardUID(channel);
			transitCard.setUid(uid);

			byte[] printedIDfileBytes = readFile(channel, FileNumber.PRINTED_ID);

			if (printedIDfileBytes == null) {
				log.severe("Printed ID File not found");
				throw new CardEncoderException("Printed ID File not found");
			}

			// The loaded file's version is copied onto the bean next to the printed ID, so callers
			// can tell layouts apart.
			PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);

			log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");

			String printedId = printedIDFile.getPrintedId();

			transitCard.setPrintedId(printedId);
			transitCard.setPrintedIDFileVersion((short) printedIDFile.getFileVersion());

			// Card properties share KEY9 with the printed ID, so this read reuses the session set
			// up just above.
			byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);

			CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

			transitCard.setCardPropertiesFileVersion((short) cardPropertiesFile.getFileVersion());

			// The priorities type comes from config, not from the card. Only 1 and 2 are valid,
			// matching the constructor's check.
			if (config.getPrioritiesAndConfigurationType().intValue() == 1) {
				transitCard.setPrioritiesAndConfigurationType((short) 1);
			} else if (config.getPrioritiesAndConfigurationType().intValue() == 2) {
				transitCard.setPrioritiesAndConfigurationType((short) 2);
			} else {
				log.warning("Invalid PrioritiesAndConfigurationType");
				throw new CardEncoderException(
						"Unsupported Priorities And Configuration Type: " + config.getPrioritiesAndConfigurationType());
			}

			//validate card properties file
			if ((true == bValidateCardProperties) && (validateCardProperties(cardPropertiesFile) == false)) {
				// Reached only when validation was requested and the security code or the CRC
				// check failed; an agency mismatch has already thrown inside
				// validateCardProperties.
				log.warning("Invalid card properties file!");
				throw new CardEncoderException("Invalid card properties file!");
			}

			short userProfile = cardPropertiesFile.getUserProfile();

			transitCard.setCardExpirationDate(cardPropertiesFile.getCardExpirationDate());
			transitCard.setUserProfileExpirationDate(cardPropertiesFile.getUserProfileExpirationDate());

			transitCard.setManufacturerId(cardPropertiesFile.getMfgId());
			transitCard.setEquipmentId(cardPropertiesFile.getEquipmentId());
			transitCard.setEquipmentType(cardPropertiesFile.getEquipmentType());

			transitCard.setNumProducts(cardPropertiesFile.getNumberOfProducts());

			transitCard.setUserProfile(userProfile);

			transitCard.setAgency(cardPropertiesFile.getAgencyID());
			transitCard.setSecurityCode(cardPropertiesFile.getSecurityCode());

			transitCard.setNumTransfers(cardPropertiesFile.getNumberOfTransfers());

			// Only version 4 of the card properties file carries bonus and pay-as-you-go pass
			// counts. For other versions those counts keep the TransitCard defaults, and the reads
			// of TRANSFER2 and TRANSFER3 below run only when they are above zero.
			if (cardPropertiesFile.getFileVersion() == 4) {

				transitCard.setNumBonusPasses(((CardPropertiesFileV4) cardPropertiesFile).getNumberOfBonusPasses());
				transitCard.setNumPayAsYouGoPasses(
						((CardPropertiesFileV4) cardPropertiesFile).getNumberOfPayAsYouGoPasses());
			}

			// One converter serves all three transfer files. Each TransferFile is decoded by the
			// builder and then turned into a Transfer bean.
			TransferConverter transferConverter = new TransferConverter();

			// The transfer file is read only when the card properties allow at least one transfer.
			// readFileSettings returns null for any non-OK status; that is logged and skipped
			// rather than failing the read, and it also clears authenticatedKey, so the next read
			// re-authenticates.
			if (transitCard.getNumTransfers() > 0) {
				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER1.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 1 File Settings Not Found!");
				} else {
					// Read with KEY4 through the byte overload, the same key FileNumber.TRANSFER1
					// would select.
					byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER1.getFileNumber(), Keys.KEY4);

					TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);

					Transfer transfer = transferConverter.createTransferBean(transferFile);

					transitCard.setTransfer(transfer);
				}

			}

			// TRANSFER2 holds the pay-as-you-go pass and is read only when the version-4 count
			// allows one.
			if (transitCard.getNumPayAsYouGoPasses() > 0) {

				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 2 File Settings Not Found!");
				} else {
					byte[] payAsYouGoPassFileBytes = readFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4);

					TransferFile payAsYouGoPassFile = cardFileBuilder.loadTransferFile(payAsYouGoPassFileBytes);

					Transfer payAsYouGoPass = transferConverter.createTransferBean(payAsYouGoPassFile);

					transitCard.setPayAsYouGoPass(payAsYouGoPass);
				}

			}

			// TRANSFER3 holds the bonus pass and follows the same rule, using the bonus pass
			// count.
			if (transitCard.getNumBonusPasses() > 0) {

				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER3.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 3 File Settings Not Found!");
				} else {
					byte[] bonusPassFileBytes = readFile(channel, FileNumber.TRANSFER3.getFileNumber(), Keys.KEY4);

					TransferFile bonusPassFile = cardFileBuilder.loadTransferFile(bonusPassFileBytes);

					Transfer bonusPass = transferConverter.createTransferBean(bonusPassFile);

					transitCard.setBonusPass(bonusPass);
				}

			}

			// The product list holds each slot's product type and priority-and-condition code,
			// plus card-level flags and both load sequence numbers. It is read with KEY4.
			byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);

			ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

			//card bad listed and registered flags
			transitCard.setIsCardBadListed(productListFile.getIsCardBadListed());
			transitCard.setIsCardRegistered(productListFile.getIsCardRegistered());

			//Accessibility Flags, Preferred Language
			transitCard.setAccessibilityFlags(productListFile.getAccessibilityFlags());
			transitCard.setPreferredLanguage(productListFile.getPreferredLanguage());

			transitCard.setProductListFileVersion((short) productListFile.getFileVersion());
			transitCard.setIndividualLoadSeqNo(productListFile.getIndividualLoadSeqNo());
			transitCard.setRangeLoadSeqNo(productListFile.getRangeLoadSeqNo());

			List<ProductBase> products = new ArrayList<>();

			// Slots are visited in ProductNumber order. A type byte of 0 means the slot is empty
			// and its file is not read. Any other type requires the slot's product file to be
			// readable, or the whole read fails. The bean's slot number is the product number, not
			// the file number.
			for (ProductNumber productNumber : ProductNumber.values()) {
				byte productTypeByte = productListFile.getProductType(productNumber);
				if (productTypeByte != 0) {
					log.info("Product Type: " + productTypeByte);
					// Maps the raw type byte to Constants.ProductType. The converter then builds
					// the matching bean from the product file and the slot's
					// priority-and-condition code.
					Constants.ProductType productType = Constants.ProductType.getByValue(productTypeByte);
					short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);

					// Product files are read with KEY4 through the byte overload, so no key switch
					// is needed after the product list read.
					byte[] productFileBytes = readFile(channel, productNumber.getFileNumber(), Keys.KEY4);
					if (productFileBytes == null) {
						throw new CardEncoderException(
								"Product defined in slot " + productNumber.getFileNumber() + " but no data found");
					}

					ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);
					short slotNumber = (short) productNumber.getProductNumber();
					ProductBase product = productConverter.createProductBean(productType, priorityAndCondition, slotNumber,
							productFile);
					products.add(product);
				}
			}
			transitCard.setProducts(products);

			List<JournalBase> journals = new ArrayList<>();

			// The journal is a record file. Its settings give the record size and the number of
			// records currently stored, which bounds the loop below.
			FileSettings fileSettings = readFileSettings(channel, FileNumber.JOURNAL.getFileNumber());
			RecordFileSettings recordFileSettings = new RecordFileSettings(fileSettings.toByteArray());
			int recordSize = recordFileSettings.getRecordSize();
			int recordCount = recordFileSettings.getCurrentRecords();
			// Clearing the key makes readRecord run a fresh KEY4 handshake before the first
			// record, even though the session already used KEY4 for the settings request.
			authenticatedKey = Keys.NONE;

			JournalConverter journalConverter = new JournalConverter(config);

			// Records are read one per command, from index 0 up to the current count minus one. A
			// failed record throws from readRecord and aborts the whole read.
			for (int recordNumber = 0; recordNumber < recordCount; recordNumber++) {
				byte[] recordBytes = readRecord(channel, FileNumber.JOURNAL.getFileNumber(), recordNumber, recordSize);
				if (recordBytes == null) {
					throw new CardEncoderException("Journal record number " + recordNumber + " not found");
				}
				JournalBase journal = null;
				JournalFile journalFile = cardFileBuilder.loadJournalFile(recordBytes);

				byte productType;
				// Byte 0 of each record is its version. Example: in a version-1 record whose byte
				// 17 is 0xA5, (0xA5 >>> 5) & 0x07 gives 5; the & 0x07 masks off the sign extension
				// of the byte.
				int fileVersion = (int) recordBytes[0];

				// The product type sits in the top three bits of a byte whose offset depends on the journal version
				if (fileVersion < 2) {
					productType = (byte) ((recordBytes[17] >>> 5) & 0x07);
				} else {
					productType = (byte) ((recordBytes[16] >>> 5) & 0x07);
				}

				// The 3-bit product type decides which journal bean the converter builds from the
				// loaded record.
				journal = journalConverter.createJournalBean(productType, journalFile);

				// The raw version byte is also kept on the bean, because the converter receives
				// only the product type and the loaded record.
				journal.setJournalVersion(fileVersion);

				journals.add(journal);
			}
			transitCard.setJournals(journals);
		} catch (CardNotPresentException ex) {
			log.warning("Card not present" + ex.getMessage());
			throw new CardEncoderException("Card not present.");
		} catch (CardException ex) {
			log.warning("Error while encoding " + ex.getMessage());
			throw new CardEncoderException("Error while reading card.");
		} finally {
			log.info("finally...disconnecting card");
			// Runs on success and failure alike, leaving CurrentCard null and authenticatedKey
			// NONE for the next operation.
			disconnectCard();
		}
		if (transitCard != null) {
			log.info("Transit Card: " + transitCard.toString());
			log.info("Cardexp " + transitCard.getCardExpirationDate());
			if (transitCard.getProducts() != null) {
				log.info("Transit Card Product Count: " + transitCard.getProducts().size());
			}
		}
		return transitCard;
	}


	/**
	 * Reads the card-based layout like readCard, but it always validates the card properties, and
	 * does so before asking for the UID. It skips TRANSFER1 and the journal, leaving the transfer
	 * and the journals null on the bean, so fewer commands are sent per card.
	 */
	public TransitCard quickReadCard() throws CardEncoderException {

		log.info("Reading DESFire card");

		TransitCard transitCard = new TransitCard();
		try {
			if (CurrentCard == null) {
				// A card is not currently connected, get it
				getCard();
			}
			CardChannel channel = CurrentCard.getBasicChannel();

			CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

			// Card properties are read first here, so the session starts with a KEY9 handshake.
			// getCardUID later switches to KEY4, and the printed ID read then switches back to
			// KEY9.
			byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);

			CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

			transitCard.setCardPropertiesFileVersion((short) cardPropertiesFile.getFileVersion());

			if (config.getPrioritiesAndConfigurationType().intValue() == 1) {
				transitCard.setPrioritiesAndConfigurationType((short) 1);
			} else if (config.getPrioritiesAndConfigurationType().intValue() == 2) {
				transitCard.setPrioritiesAndConfigurationType((short) 2);
			} else {
				log.warning("Invalid PrioritiesAndConfigurationType");
				throw new CardEncoderException(
						"Unsupported Priorities And Configuration Type: " + config.getPrioritiesAndConfigurationType());
			}

			//validate card properties file
			if (validateCardProperties(cardPropertiesFile) == false) {
				// Reached when the security code is not 5 or the stored CRC differs from the
				// recalculated one; a wrong agency has already thrown inside
				// validateCardProperties.
				log.warning("Invalid card properties file!");
				throw new CardEncoderException("Invalid card properties file!");
			}

			long uid = getCardUID(channel);

			transitCard.setUid(uid);

			byte[] printedIDfileBytes = readFile(channel, FileNumber.PRINTED_ID);

			if (printedIDfileBytes == null) {
				log.severe("Printed ID File not found");
				throw new CardEncoderException("Printed ID File not found");
			}

			PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);

			log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");

			String printedId = printedIDFile.getPrintedId();

			transitCard.setPrintedId(printedId);
			transitCard.setPrintedIDFileVersion((short) printedIDFile.getFileVersion());

			short userProfile = cardPropertiesFile.getUserProfile();

			transitCard.setCardExpirationDate(cardPropertiesFile.getCardExpirationDate());
			transitCard.setUserProfileExpirationDate(cardPropertiesFile.getUserProfileExpirationDate());

			transitCard.setManufacturerId(cardPropertiesFile.getMfgId());
			transitCard.setEquipmentId(cardPropertiesFile.getEquipmentId());
			transitCard.setEquipmentType(cardPropertiesFile.getEquipmentType());

			transitCard.setNumProducts(cardPropertiesFile.getNumberOfProducts());

			transitCard.setUserProfile(userProfile);

			transitCard.setAgency(cardPropertiesFile.getAgencyID());
			transitCard.setSecurityCode(cardPropertiesFile.getSecurityCode());

			transitCard.setNumTransfers(cardPropertiesFile.getNumberOfTransfers());

			if (cardPropertiesFile.getFileVersion() == 4) {

				transitCard.setNumBonusPasses(((CardPropertiesFileV4) cardPropertiesFile).getNumberOfBonusPasses());
				transitCard.setNumPayAsYouGoPasses(
						((CardPropertiesFileV4) cardPropertiesFile).getNumberOfPayAsYouGoPasses());
			}

			TransferConverter transferConverter = new TransferConverter();

			// Quick read skips the card transfer file
			transitCard.setTransfer(null);

			// The pay-as-you-go and bonus pass files are still read, under the same version-4
			// count rules as in readCard.
			if (transitCard.getNumPayAsYouGoPasses() > 0) {

				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 2 File Settings Not Found!");
				} else {
					byte[] payAsYouGoPassFileBytes = readFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4);

					TransferFile payAsYouGoPassFile = cardFileBuilder.loadTransferFile(payAsYouGoPassFileBytes);

					Transfer payAsYouGoPass = transferConverter.createTransferBean(payAsYouGoPassFile);

					transitCard.setPayAsYouGoPass(payAsYouGoPass);
				}

			}

			if (transitCard.getNumBonusPasses() > 0) {

				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER3.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 3 File Settings Not Found!");
				} else {
					byte[] bonusPassFileBytes = readFile(channel, FileNumber.TRANSFER3.getFileNumber(), Keys.KEY4);

					TransferFile bonusPassFile = cardFileBuilder.loadTransferFile(bonusPassFileBytes);

					Transfer bonusPass = transferConverter.createTransferBean(bonusPassFile);

					transitCard.setBonusPass(bonusPass);
				}

			}

			byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);

			ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

			//card bad listed and registered flags
			transitCard.setIsCardBadListed(productListFile.getIsCardBadListed());
			transitCard.setIsCardRegistered(productListFile.getIsCardRegistered());

			//Accessibility Flags, Preferred Language
			transitCard.setAccessibilityFlags(productListFile.getAccessibilityFlags());
			transitCard.setPreferredLanguage(productListFile.getPreferredLanguage());

			transitCard.setProductListFileVersion((short) productListFile.getFileVersion());
			transitCard.setIndividualLoadSeqNo(productListFile.getIndividualLoadSeqNo());
			transitCard.setRangeLoadSeqNo(productListFile.getRangeLoadSeqNo());

			List<ProductBase> products = new ArrayList<>();

			// Same slot scan as readCard: empty type bytes are skipped, and every occupied slot
			// must have a readable product file.
			for (ProductNumber productNumber : ProductNumber.values()) {
				byte productTypeByte = productListFile.getProductType(productNumber);
				if (productTypeByte != 0) {
					log.info("Product Type: " + productTypeByte);
					Constants.ProductType productType = Constants.ProductType.getByValue(productTypeByte);
					short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);

					byte[] productFileBytes = readFile(channel, productNumber.getFileNumber(), Keys.KEY4);
					if (productFileBytes == null) {
						throw new CardEncoderException(
								"Product defined in slot " + productNumber.getFileNumber() + " but no data found");
					}

					ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);
					short slotNumber = (short) productNumber.getProductNumber();
					ProductBase product = productConverter.createProductBean(productType, priorityAndCondition, slotNumber,
							productFile);
					products.add(product);
				}
			}
			transitCard.setProducts(products);

			//quick read does not read in any journals
			transitCard.setJournals(null);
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
		if (transitCard != null) {
			log.info("Transit Card: " + transitCard.toString());
			log.info("Cardexp " + transitCard.getCardExpirationDate());
			if (transitCard.getProducts() != null) {
				log.info("Transit Card Product Count: " + transitCard.getProducts().size());
			}
		}
		return transitCard;
	}

	/**
	 * Collects the three optional products into a list in the order period pass, stored ride,
	 * stored value, skipping nulls, then delegates to the list form.
	 */
	public String encodeCard(int userProfile, int preferredLanguage, int accessibilityFlags, PeriodPassProduct periodPassProduct,
			StoredRideProduct storedRideProduct, StoredValueProduct storedValueProduct) throws CardEncoderException {

		log.info("Encoding Card");

		List<ProductBase> products = new ArrayList<>();

		if (periodPassProduct != null) {
			products.add(periodPassProduct);
		}
		if (storedRideProduct != null) {
			products.add(storedRideProduct);
		}
		if (storedValueProduct != null) {
			products.add(storedValueProduct);
		}

		String cardPID = encodeCard(userProfile, preferredLanguage, accessibilityFlags, products);

		return cardPID;
	}

    /**
     * First encoding of a card-based card with a set of products. Before writing anything it
     * checks three things. If the card's user profile is 0 it is set to the order's profile;
     * otherwise the two must match. The card must not be badlisted. Every slot must be empty,
     * except that when config requires it, slot 1 must hold a zero-balance stored value product.
     * Only then are the list flags written and each product added.
     */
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

            // The printed ID is read first because it is the return value; reading it with KEY9
            // also opens the session used for the properties read.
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
                // The double cast keeps the low byte and sign-extends it: 44 stays 44, 300 becomes
                // 44 and 200 becomes -56. setCardUserProfile reads, changes and rewrites the card
                // properties file on the same channel.
                setCardUserProfile(channel, (short) (byte) userProfile);
            } else if (cardPropertiesFile.getUserProfile() != (short) userProfile) {
                log.info("error! Card (" + cardPropertiesFile.getUserProfile() + ") does not match user profile ("
                        + userProfile + ")!");
                throw new CardEncoderException("Card User Profile does not match Order User Profile");
            }

            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            // A badlisted card is refused before any write, including the list flags below.
            if (productListFile.getIsCardBadListed()) {
                log.warning("Card badlist was true, abort write.");
                throw new CardEncoderException("Detected a badlisted card, cannot write.");
            }

            // When config.getFirstProductMustBeStoredValue() is set, both slot 1's list entry and
            // the slot-1 file itself must say stored value, and the remaining value must be 0, or
            // encoding stops.
            byte productType = productListFile.getProductType(ProductNumber.PRODUCT1);
            boolean firstProductMustBeStoredvalue = config.getFirstProductMustBeStoredValue();
            if (firstProductMustBeStoredvalue) {
                if (productType != Constants.ProductType.STORED_VALUE.getProductType()) {
                    log.info("error! Product 1 in ProductList is not Stored Value");
                    throw new CardEncoderException("Product 1 in ProductList is not Stored Value");
                }
                // PRODUCT1 is read with KEY4 through the FileNumber overload. The cast below
                // relies on the type check just above.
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
                // Every slot must be empty; when the stored value rule is on, slot 1 is exempt
                // because it was checked above.
                if (!firstProductMustBeStoredvalue || productNumber != ProductNumber.PRODUCT1) {
                    productType = productListFile.getProductType(productNumber);
                    if (productType != 0) {
                        log.info("error! card has product in Product " + productNumber.getProductNumber());
                        throw new CardEncoderException("Card ID " + cardPID + " already has product on it");
                    }
                }
            }

            // The casts keep only the low byte of each int, so values above 255 wrap.
            productListFile.setAccessibilityFlags((byte) accessibilityFlags);
            productListFile.setPreferredLanguage((byte) preferredLanguage);
            // The CRC is computed over the serialized file and then stored in it. Every field
            // change has to be followed by this recalculation, or the stored CRC no longer matches
            // the contents.
            short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(crc);
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

            // Each addProduct call runs its own read-validate-write cycle and disconnects in its
            // finally block. Later calls therefore reconnect through getCard and re-read the
            // product list written above. Once at least one product was added, the outer finally
            // finds no card left and only logs a warning.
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

    /**
     * Adds a list of products in two passes: first every product whose type value is 3, then all
     * the others. Within each pass the list order is kept. The printed ID is read only for the
     * return value.
     */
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
                // Type-3 products are written in the first pass, so they take the lowest candidate
                // slots before any other product in the list.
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

    /**
     * Removes each product in turn through removeProduct, which opens and closes its own session
     * for every entry; the final disconnect then finds no card and only logs.
     */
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

    /**
     * Takes a product's quantity back off every slot whose file has the same product type and
     * designator as the product. A stored ride that would go negative, or a period pass with no
     * pending recharges, has its slot emptied in the product list instead; stored value may go
     * negative. Each changed slot gets its product file rewritten with a new CRC, plus an autoload
     * journal record holding the before and after values. The loop does not stop at the first
     * match.
     */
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
                // A slot counts as empty when either its type or its priority-and-condition code
                // is 0, and its file is then not read.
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

                // The product bean records which slot it was taken from; when several slots match
                // it ends up with the last one processed.
                product.setSlotNumber((short) productNumber.getProductNumber());
                switch (Constants.ProductType.getByValue((byte) productFile.getProductType())) {
                    case STORED_RIDE:
                        // Rides are stored as a magnitude plus a negative flag. Example: 5 rides
                        // on the card minus 3 gives 2, written back with the flag clear. 5 minus 7
                        // gives -2, so the slot is emptied in the list instead, and the product
                        // file itself is not written.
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
                            // clearSlot only rewrites the product list, with this slot's type and
                            // code set to 0 and a new list CRC.
                            short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                            productFile.setCRC(crc);
                            clearSlot(channel, productListFile, productNumber, productFile);
                            continue;
                        }

                        // The journal's before value is the stored magnitude and the after value
                        // is the new ride count.
                        beforeAutoload = remainingRides;
                        newRides = Math.abs(newRides);

                        ((StoredRideProductFile) productFile).setIsNegative(isRidesNegative);
                        ((StoredRideProductFile) productFile).setRemainingRides((short) newRides);

                        afterAutoload = newRides;

                        break;
                    case PERIOD_PASS:
                        // A period pass with no pending recharges has its slot emptied. Otherwise
                        // one recharge is taken off and the product's own pending count is added;
                        // for example, 2 pending and a product with 0 leaves 1. These are byte
                        // sums, so they wrap past 127.
                        byte rechargesPending = ((PeriodPassProductFile) productFile).getRechargesPending();

                        if (0 == rechargesPending) {
                            short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                            productFile.setCRC(crc);
                            clearSlot(channel, productListFile, productNumber, productFile);
                            continue;
                        }
                        rechargesPending -= 1;

                        //add the product's pending recharges to the card field
                        rechargesPending += ((PeriodPassProduct) product).getRechargesPending();

                        ((PeriodPassProductFile) productFile).setRechargesPending(rechargesPending);

                        // The balance reported for a period pass is its length in days. The
                        // journal gets the new pending count as before and the days as after.
                        product.setBalance(((PeriodPassProduct) product).getDays());

                        beforeAutoload = rechargesPending;
                        afterAutoload = product.getBalance();

                        break;
                    case STORED_VALUE:
                        // Stored value never clears the slot; a result below zero is kept with the
                        // negative flag set. Example: 500 on the card minus 800 gives -300, stored
                        // as 300 with the flag set and reported as a balance of -300.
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
                        // Employee passes and any other type stop the removal with an exception,
                        // by which point earlier matching slots may already have been written.
                        throw new CardEncoderException("Unhandled product type: " + productFile.getProductType());
                }

                short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                productFile.setCRC(crc);

                // The product file is written first and the autoload journal record second, each
                // with its own commit.
                writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());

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
     * Empties one slot in the list: type and code become 0, the list CRC is recalculated, and the
     * list is written and committed. The product file is left untouched.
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

    /**
     * Converts epoch milliseconds to a Date and delegates.
     */
    public String updateCardData(String field, long inputDate, short inputShort) throws CardEncoderException {
        return updateCardData(field, new Date(inputDate), inputShort);
    }

    /**
     * Changes one card properties field chosen by name. The options are the two expiry dates, the
     * user profile, deliberately corrupting the CRC, security code or agency, clearing the
     * properties file, or toggling the card badlist flag. The card properties read at the start
     * are always written back at the end, with the CRC recomputed unless the change is meant to
     * break it or lives in another file. Unknown names throw.
     */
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

            // Only the printed ID is needed for the return value; reading it first also opens a
            // KEY9 session for the properties file.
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

            // The date becomes whole local days since 1970-01-01, read in the default time zone.
            // Partial days truncate, so 36 hours counts as 1 day.
            if (field.equals("changecardexp")) {
                log.info("Entering change card exp");
                LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
                LocalDateTime epochInput = new LocalDateTime(inputDate.getTime());
                log.info("epochInput millis = " + epochInput.toDateTime().getMillis());
                Days days = Days.daysBetween(epoch, epochInput);
                // Card expiry is stored as this day count. The autoload methods refuse the card
                // once DateUtil.getCurrentEpochDays() reaches it.
                cardPropertiesFile.setCardExpirationDate(days.getDays());
                log.info("Card exp days set to: " + days.getDays());
                setCRC = true;
            } else if (field.equals("changeprofileexp")) {
                log.info("Entering change profile exp");
                LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
                LocalDateTime epochInput = new LocalDateTime(inputDate.getTime());
                log.info("epochInput millis = " + epochInput.toDateTime().getMillis());
                Days days = Days.daysBetween(epoch, epochInput);
                cardPropertiesFile.setUserProfileExpirationDate(days.getDays());
                log.info("User profile exp days set to: " + days.getDays());
                setCRC = true;
            } else if (field.equals("invalidatecrc")) {
                //the CRC is deliberately made wrong, so it is not recalculated
                log.info("Entering invalidate crc");
                // Adding 1 as a short wraps 32767 to -32768, so the stored value always differs
                // from the one read.
                cardPropertiesFile.setCRC((short) (cardPropertiesFile.getCRC() + 1));
            } else if (field.equals("invalidateseccode")) {
                log.info("Entering invalidate security code");
                // The security code is bumped and the CRC recomputed, so if the code was 5 before,
                // only the check that requires code 5 fails on the next validation.
                cardPropertiesFile.setSecurityCode((short) (cardPropertiesFile.getSecurityCode() + 1));
                setCRC = true;
            } else if (field.equals("invalidateagencyid")) {
                log.info("Entering invalidate agency id");
                // A changed agency makes validateCardProperties throw INVALID_AGENCY on the next
                // validated operation; the CRC is still recomputed to match.
                cardPropertiesFile.setAgencyID((short) (cardPropertiesFile.getAgencyID() + 1));
                setCRC = true;
            } else if (field.equals("removerequiredfile")) {
                log.info("Entering remove required file");
                // Sends the clear-record-file command with the card properties file number. The
                // properties read earlier are still written back, with a fresh CRC, at the end.
                clearRecordFile(channel, FileNumber.CARD_PROPERTIES.getFileNumber());
                log.info("Cleared card properties file.");
                setCRC = true;
            } else if (field.equals("togglebadlistcard")) {
                log.info("Entering badlist card");
                // The badlist flag lives in the product list, not the properties file.
                // updateCardBadlist flips it and writes the list itself; setCRC stays false
                // because the properties file written below is unchanged.
                byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
                ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
                boolean isCardBadlisted = productListFile.getIsCardBadListed();
                log.info("Setting badlist to: " + !isCardBadlisted);
                updateCardBadlist(channel, !isCardBadlisted);
                log.info("Badlisted card.");
                setCRC = false;
            } else {
                // Any field name other than changeuserprofile that reaches this branch is refused
                // before anything is written.
                if (!field.equals("changeuserprofile")) {
                    throw new CardEncoderException("Unhandled card write requested.");
                }
                log.info("Entering change user profiles");
                log.info("Profile to set was: " + inputShort);
                // The profile is set on the properties read above, which are written back below
                // with a new CRC.
                cardPropertiesFile.setUserProfile(inputShort);
                setCRC = true;
            }

            if (setCRC) {
                log.info("Calculating new CRC");
                short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
                cardPropertiesFile.setCRC(crc);
            }

            log.info("Writing file");
            // Every branch ends here, so even the badlist toggle rewrites the properties file
            // unchanged.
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

    /**
     * Changes a product's start and expiry dates and leaves its designator as it is.
     */
    public String updateProductDates(byte prodNumber, Date startDate, Date endDate) throws CardEncoderException {
        return updateProductDates(prodNumber, startDate, endDate, null);
    }

    /**
     * Rewrites the start and expiry dates of the product in slot prodNumber, and its designator
     * when one is given. Both dates become whole local days since 1970-01-01 through
     * Days.daysBetween, as in updateCardData; for example, a start of 1970-01-03 at noon gives 2.
     * The slot lookup runs before connecting, so an unknown slot number fails before any card
     * access.
     */
    public String updateProductDates(byte prodNumber, Date startDate, Date endDate, Short designator) throws CardEncoderException {
        log.info("Encoding Card");
        String cardPID = "";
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

            // Read with KEY4 through the byte overload. Any product type is accepted, since only
            // fields common to every ProductFile change.
            byte[] prodFileBytes = readFile(channel, fileNumber, Keys.KEY4);
            if (prodFileBytes == null) {
                throw new CardEncoderException("Product not found");
            }
            ProductFile productFile = cardFileBuilder.loadProductFile(prodFileBytes);

            LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
            LocalDateTime epochInput = new LocalDateTime(startDate.getTime());
            Days days = Days.daysBetween(epoch, epochInput);
            productFile.setStartDate(days.getDays());

            epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
            epochInput = new LocalDateTime(endDate.getTime());
            days = Days.daysBetween(epoch, epochInput);
            productFile.setExpDate(days.getDays());

            if (designator != null) {
                log.info("designator set value>>>>>>>" + designator);
                productFile.setDesignator(designator);
            }

            // The CRC has to follow the date and designator changes because it covers the
            // serialized file.
            short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
            productFile.setCRC(crc);

            // The file number is mapped back to a FileNumber so that the write uses that file's
            // read/write key.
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

    /**
     * Expires the card by setting its card expiration date to the current day count. The autoload
     * methods refuse a card whose expiration date is at or before DateUtil.getCurrentEpochDays().
     */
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

            // Unlike the Days.daysBetween conversions elsewhere, this uses a Duration. It counts
            // elapsed milliseconds from local midnight on 1970-01-01 and divides them into
            // standard 24-hour days, truncating, so 36 hours gives 1.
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
     * Docks a card, encodes it and ejects it again
     * @return card PID
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public String bulkEncodeCard(int userProfile, int preferredLanguage, int accessibilityFlags,
                                 PeriodPassProduct periodPassProduct, StoredRideProduct storedRideProduct,
                                 StoredValueProduct storedValueProduct, int dockDelay, int ejectDelay) throws CardEncoderException {
        // Encodes one card from the bulk printer. Any card already in the reader is ejected, a new
        // one is docked, and presence is polled up to 10 times with dockDelay milliseconds between
        // checks. The card is then encoded and ejected, with a final ejectDelay pause. Interrupted
        // sleeps are printed and ignored. These delays come on top of the fixed waits inside
        // dockCard and ejectCard.
        String cardPID = "";

        // Eject any card still in the reader
        if (isCardPresent()) {
            // isCardPresent opens and closes its own connection, so no session is held while the
            // printer moves cards.
            ejectCard();
            try {
                Thread.sleep(ejectDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // dockCard returns false only when no bulk printer is found; a print failure throws
        // instead.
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
        // After 10 checks without a card, the card counts as not docked and nothing is written.
        if (!isCardPresent()) {
            throw new CardEncoderException("Card Not Docked");
        }

        // encodeCard connects, writes and disconnects on its own. A failure there throws before
        // the eject, leaving the card in the reader.
        cardPID = encodeCard(userProfile, preferredLanguage, accessibilityFlags, periodPassProduct, storedRideProduct,
                storedValueProduct);

        // A failed eject is an exception even though encoding succeeded, so in that case the
        // caller gets no printed ID back.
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
        // Adds or tops up one product on a card-based card. After validating the card properties
        // and refusing badlisted cards, it scans every slot. Empty and reusable slots become
        // candidates, valid products are counted, and a valid slot with the same type and
        // designator is topped up in place. If nothing matched, the product goes into the lowest
        // candidate slot with a code from prioritiesAndConfiguration, the list is updated and a
        // journal record written.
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
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }

            // Capacity comes from the card, not config. It decides both whether the reuse rule
            // below applies to every slot and whether a new slot may be used.
            int maxNumberOfProducts = cardPropertiesFile.getNumberOfProducts();

            // Step 2: Read current product list
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            /** Step 3: Processing the products **/
            if (productListFile.getIsCardBadListed()) {
                log.warning("Card badlist was true, abort write.");
                throw new CardEncoderException("Detected badlisted card, cannot write.", Constants.AutoloadReasonCode.BADLISTED_CARD.getAutoloadReasonCode());
            }
            // Candidate slots in slot order; the first one is used when the product is not a
            // top-up.
            List<ProductNumber> availableSlots = new ArrayList<>();
            int productCount = 0;
            int periodPassProductCount = 0;
            boolean productMatched = false;


            //Count slots first
            int fullSlotCount = 0;
            // Counts occupied slots by list type alone. When this count reaches the card's
            // capacity, every occupied slot is checked for reuse, not just matching period passes.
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

                    // An existing product is tested for reuse only when the card is full, or when
                    // it is a period pass with the same type and designator as the new product. In
                    // every other case it is counted as valid without checking dates or balances.
                    if((maxNumberOfProducts <= fullSlotCount) ||
                       ((Constants.ProductType.getByValue((byte)productFile.getProductType()) ==
                          Constants.ProductType.PERIOD_PASS) &&
                          (productFile.getProductType() == product.getProductType()) &&
                          (productFile.getDesignator() == product.getDesignator()))){
                        // A slot is reusable in three cases: slotStatusUtil reports its code as
                        // available and no recharges are pending; a dated product has expired with
                        // none pending; or a stored ride has 0 rides left. Expired means a real
                        // start date before today and an expiry at or before today, excluding
                        // DateUtil's rolling-start and no-expiration markers and 0xFFFF. Example:
                        // start 19000, expiry 19010 and today 19011 qualifies when nothing is
                        // pending.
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
                        else if (((startDate != DateUtil.ROLLING_START) && (startDate < DateUtil.getCurrentEpochDays())) &&
                                ((expDate != DateUtil.NO_EXPIRATION) && (expDate != 0xFFFF) && (expDate <= DateUtil.getCurrentEpochDays())) &&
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
                        // A reusable slot is appended in scan order, so it can be chosen ahead of
                        // a higher-numbered empty slot.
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
                        // A period pass with a start date is a fixed-start pass. It never tops up
                        // an existing pass and always needs its own slot.
                        if ((Constants.ProductType.getByValue((byte) product.getProductType()) ==
                                Constants.ProductType.PERIOD_PASS)&&(((PeriodPassProduct) product).getStartDateEpochDays() > 0)){
                            fixedStartPeriodPass = true;
                        }
                        // Product type and designator match is "product already exist on card"
                        if ((productFile.getProductType() == product.getProductType()) ){
                            // If products are employee passes, they are duplicates
                            if ((Constants.ProductType.getByValue((byte) product.getProductType()) ==
                                    Constants.ProductType.EMPLOYEE_PASS)) {
                                // A second employee pass is refused with DUPLICATE_PRODUCT,
                                // whatever its designator.
                                throw new CardEncoderException("Employee pass already on card", Constants.AutoloadReasonCode.DUPLICATE_PRODUCT.getAutoloadReasonCode());
                            }
                            // Fixed start period passes are always added as a new product
                            else if ((productFile.getDesignator() == product.getDesignator()) && !fixedStartPeriodPass) {
                                // From here the slot is topped up in place. The loop keeps going
                                // after a match, so another valid slot with the same type and
                                // designator would be topped up as well.
                                int beforeAutoload = 0;
                                int afterAutoload = 0;

                                // If badlisted slot
                                if (true == slotStatusUtil.isSlotBadlisted(priorityAndCondition)) {
                                    // A badlisted slot stops the whole call, even when another
                                    // matching slot exists.
                                    throw new CardEncoderException("Cannot add to badlisted product.");
                                }
                                // Process updates
                                productMatched = true;

                                product.setSlotNumber((short)productNumber.getProductNumber());
                                product.setPriorityAndCondition(priorityAndCondition);
                                // The bean's status comes from the slot's code, and a period pass
                                // reported as INACTIVE is set to ACTIVE.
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
                                        // The new pending count is the file's count plus one for
                                        // this purchase plus the product's own pending recharges.
                                        // Example: 1 on the card and 0 on the product gives 2,
                                        // accepted when config.getMaxPendingPasses() is 2 or more.
                                        // A larger result throws VALUE_EXCEEDED_LIMIT before
                                        // anything is written.
                                        rechargesPending = (byte)(rechargesPending + 1 + ((PeriodPassProduct) product).getRechargesPending());
                                        if (rechargesPending > config.getMaxPendingPasses()) {
                                            throw new CardEncoderException("Transaction exceeds pending period pass limit.", Constants.AutoloadReasonCode.VALUE_EXCEEDED_LIMIT.getAutoloadReasonCode());
                                        }

                                        ((PeriodPassProductFile) productFile).setRechargesPending(rechargesPending);

                                        // The product bean's pending count is replaced by the
                                        // card's new total. The journal records that total as
                                        // before and the days as after.
                                        product.setBalance(((PeriodPassProduct) product).getDays());
                                        ((PeriodPassProduct)product).setRechargesPending(rechargesPending);

                                        beforeAutoload = rechargesPending;
                                        afterAutoload = product.getBalance();
                                        break;

                                    /** STORED RIDES **/
                                    case STORED_RIDE:
                                        // Read current value and sign
                                        boolean isRidesNegative = ((StoredRideProductFile) productFile).getIsNegative();
                                        // The signed ride total is the stored magnitude with the
                                        // negative flag applied, plus the new rides. Example: 2
                                        // rides owed (flag set) plus 5 gives 3, written as 3 with
                                        // the flag clear.
                                        short remainingRides = ((StoredRideProductFile) productFile).getRemainingRides();
                                        int newRides = isRidesNegative ? remainingRides * -1 : remainingRides;

                                        // The new value is added to the old value
                                        newRides += ((StoredRideProduct) product).getRemainingRides();

                                        // Determine sign of new value and absolute value, then write to file
                                        isRidesNegative = (newRides >= 0) ? false : true;
                                        product.setBalance(newRides);
                                        // An inactive stored ride becomes active. The bean's
                                        // status changes now, and isStoredUpdate makes the product
                                        // list get the stored-ride code after the product file is
                                        // written.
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
                                        // Same signed arithmetic for stored value, but the limit
                                        // applies only to a non-negative result. Example: 900 plus
                                        // 200 with a maximum of 1000 throws VALUE_EXCEEDED_LIMIT
                                        // before the file is written. -300 plus 200 is allowed and
                                        // stored as 100 with the flag set.
                                        int remainingValue = ((StoredValueProductFile) productFile).getRemainingValue();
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

                                        product.setBalance(newValue);
                                        newValue = Math.abs(newValue);
                                        ((StoredValueProductFile) productFile).setIsNegative(isValueNegative);
                                        ((StoredValueProductFile) productFile).setRemainingValue(newValue);

                                        beforeAutoload = remainingValue;
                                        afterAutoload = newValue;
                                        break;

                                    /** DEFAULT **/
                                    default:
                                        // Types other than period pass, stored ride and stored
                                        // value cannot be topped up, so a matching one fails here.
                                        throw new CardEncoderException("Unhandled product type: "+productFile.getProductType(), Constants.AutoloadReasonCode.PRODUCT_NOT_FOUND.getAutoloadReasonCode());
                                }

                                // Recalculate CRC and write file
                                short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                                productFile.setCRC(crc);
                                writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());
                                if(isStoredUpdate)
                                {
                                    log.info("Priority and Condition:" +priorityAndCondition);
                                    // The slot's code is replaced with the stored-ride code from
                                    // prioritiesAndConfiguration, and the list CRC is recomputed
                                    // before writing.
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


                // A new slot needs at least one candidate and fewer valid products than the card's
                // capacity. Otherwise one of the two errors below says which limit was hit.
                if ((availableSlots.size() > 0) && (productCount < maxNumberOfProducts)) {

                    ProductFile productFile = null;

                    int beforeAutoload = 0;
                    int afterAutoload = 0;

                    short priorityAndCondition = 0;
                    switch (Constants.ProductType.getByValue((byte)product.getProductType())) {
                        /** PERIOD PASS **/
                        case PERIOD_PASS:
                            PeriodPassProduct periodPassProduct = (PeriodPassProduct)product;
                            // A rolling-start pass, one without a start date, gets the base
                            // rolling-start code, plus 1 when one or two valid period passes are
                            // already on the card; for example, base B with 2 passes gives B+1. A
                            // fourth pass is refused. A fixed-start pass gets its own code
                            // whatever the count.
                            productFile = cardFileBuilder.buildPeriodPassProductFile(periodPassProduct);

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
                            // A period pass's balance is its days; for stored rides and stored
                            // value it is the quantity loaded. The journal's before value gets the
                            // balance and the after value stays 0.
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
                            // Employee passes get their code but no balance, and the journal
                            // records 0 and 0.
                            productFile = cardFileBuilder.buildEmployeePassProductFile((EmployeePassProduct)product);
                            priorityAndCondition = prioritiesAndConfiguration.getEmployeePass();
                            break;

                        default:
                            throw new CardEncoderException("Unhandled product type "+product.getProductType(), Constants.AutoloadReasonCode.PRODUCT_NOT_FOUND.getAutoloadReasonCode());
                    }

                    // Status and expiry are set on the bean from the new code and the built file
                    // before any write, so callers see what is about to be written.
                    product.setPriorityAndCondition(priorityAndCondition);
                    ProductStatus productStatus = productConverter.getStatus(priorityAndCondition);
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
                    // readFileSettings returns null for any non-OK status, which is taken here to
                    // mean the slot has no file. The new file uses the built product file's access
                    // rights and size.
                    FileSettings productFileSettings = readFileSettings(channel, newProductNumber.getFileNumber());
                    if (productFileSettings == null) {
                        createBackupFile(channel, FileNumber.getByValue(newProductNumber.getFileNumber()), productFile.getAccessRights(), productFile.getFileSize());
                        authenticatedKey  = Keys.NONE;
                    }

                    // Product file first, then the list entry and CRC, then the journal record.
                    // The bean gets its slot number only after all three writes succeed.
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
                    // When both limits are hit, capacity is the one reported.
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

    /**
     * Add a product to the given card slot.
     * @param product Product object to write. If the ProductType of this product is
     * not supported, this will throw a CardEncoderException
     * @param slot slot to write the product to, must be greater than zero
     * @throws CardEncoderException
     */
    public boolean addProductToSlot(ProductBase product, byte slot) throws CardEncoderException {
        // Writes a new product into one given slot, overwriting whatever is there without checking
        // its contents, the card's badlist flag or capacity. The card properties must validate.
        // Period passes listed in other slots, counted by type only, set the rolling-start code as
        // in addProduct, and a fourth one is refused with VALUE_EXCEEDED_LIMIT. Returns true once
        // the file, the list and the journal record are all written.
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
            // Period passes already held in the other slots set the rolling start limit below.
            for (ProductNumber productNumber : ProductNumber.values()) {
                if (productNumber.getProductNumber() != slot && productListFile.getProductType(productNumber) == Constants.ProductType.PERIOD_PASS.getProductType()) {
                    periodPassProductCount++;
                }
            }
            // The slot number is checked after the list scan; 0 or a negative byte is refused
            // before any write.
            if (slot <= 0) {
                throw new CardEncoderException("Cannot encode to invalid slot.");
            }

            int beforeAutoload = 0;
            int afterAutoload = 0;

            ProductFile productFile = null;
            short priorityAndCondition;
            switch (Constants.ProductType.getByValue((byte) product.getProductType())) {
                case PERIOD_PASS:
                    PeriodPassProduct periodPassProduct = (PeriodPassProduct) product;
                    productFile = cardFileBuilder.buildPeriodPassProductFile(periodPassProduct);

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

            // Maps the slot to its product file. A file missing on the card is created as a backup
            // file, with the built file's access rights and size, before the write.
            ProductNumber newProductNumber = ProductNumber.getByValue(slot);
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
            if (Constants.ProductType.getByValue((byte) product.getProductType()) == Constants.ProductType.PERIOD_PASS) {
                if (productStatus == ProductStatus.INACTIVE) {
                    productStatus = ProductStatus.ACTIVE;
                }
            }
            product.setStatus(productStatus);
            // Status and expiry are set on the bean after the product write here, whereas
            // addProduct sets them before writing.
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
            disconnectCard();
        }
        return success;
    }

    /**
     * Autoload of a new product. It validates the card, refuses an expired card or user profile,
     * rejects stored value products and checks the load sequence number before calling addProduct.
     * addProduct disconnects, so the card is reconnected and the product list re-read to pick up
     * its changes before the new sequence number and CRC are written. If addProduct throws, the
     * sequence number is not advanced.
     */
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
            // Expired means today's epoch day is at or past either expiry. Example: a card expiry
            // of 19000 with today at 19000 is refused with CARD_EXPIRED.
            if ( DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate() ||
                    DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate() ) {
                throw new CardEncoderException("Card Expired!", Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }

            // Stored value products are refused here with DUPLICATE_PRODUCT; addValueAutoload
            // handles adding value to a given slot.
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

            // validateAutoload returns false for a number already used or a range number out of
            // order, and throws when an individual number skips ahead. Here false also becomes an
            // exception.
            boolean isValidAutoload = validateAutoload(isRangeAutoload, loadSeqNo, currentLoadSequenceNumber);
            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }

            // addProduct reads card properties and the list again itself, then disconnects in its
            // finally block.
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
                // Individual numbers are stored as a short, so the long argument is cast and keeps
                // only its low 16 bits.
                productListFile.setIndividualLoadSeqNo((short) loadSeqNo);
            }

            // The CRC covers the new sequence number as well as everything addProduct wrote to the
            // list.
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

    /**
     * Autoload of value into one slot. After the card checks and sequence validation, the slot is
     * either replaced or topped up. It is replaced through addProductToSlot when it is empty,
     * available with nothing pending, expired, or a stored ride with 0 rides. Otherwise it is
     * topped up in place if it holds the same type and designator. The new sequence number, and
     * any changed code, are then written into the product list with a fresh CRC.
     */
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

            // Unlike addProductAutoload, this method checks the card badlist itself, before
            // anything is written.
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

            // The slot's file is read even when the list says the slot is empty, so the slot must
            // have a file on the card or the read throws.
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

            // Also used on the top-up path: an available stored ride or stored value slot that is
            // topped up gets its code set back to the active code for its type.
            boolean isSlotAvailable = slotStatusUtil.isSlotAvailable(priorityAndCondition);

            // If product does not exist in slot, add product
            if ( productType == 0 || (isSlotAvailable && 0 == periodPassPendingCount) ||
                    (startDate != DateUtil.ROLLING_START && startDate < DateUtil.getCurrentEpochDays() &&
                            expDate != DateUtil.NO_EXPIRATION && expDate != 0xFFFF && expDate <= DateUtil.getCurrentEpochDays() &&
                            0 == periodPassPendingCount) || bExhaustedStoredRides) {

                // Replacement path: addProductToSlot writes the product, the list and the journal,
                // then disconnects. The card is reconnected and the list re-read before the
                // sequence number is added to it. The channel is reassigned only when a reconnect
                // happens.
                log.info("adding product to available slot..");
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
                    // The file is a period pass and the types matched above, so the cast is valid.
                    // A fixed-start order cannot extend an existing pass.
                    if (((PeriodPassProduct)product).getStartDateEpochDays() > 0) {
                        throw new CardEncoderException("Cannot add value to fixed start period pass in slot " + slot);
                    }
                }

                switch (Constants.ProductType.getByValue((byte) productFile.getProductType())) {
                    case PERIOD_PASS:
                        // verify product matchs new order
                        // the days on pass should match what's already on the product
                        int productDaysOnPass = ((PeriodPassProduct)product).getDays()-1;	//Product days don't include the current day, file days do so subtract one here
                        // Example: a 30-day order matches a file storing 29 days; a 7-day order
                        // against that file throws PRODUCT_TYPE_MISMATCH.
                        int currentDaysOnPass = ((PeriodPassProductFile)productFile).getDays();
                        if(productDaysOnPass != currentDaysOnPass) {
                        	log.warning("Period pass product in the order doesn't match product in slot.");
                        	throw new CardEncoderException("Period pass roduct in the order doesn't match product in slot.",
                                    Constants.AutoloadReasonCode.PRODUCT_TYPE_MISMATCH.getAutoloadReasonCode());
                        }

                        // Exactly one recharge is added per call, whatever the order's own pending
                        // count, and the result must not exceed config.getMaxPendingPasses(). Both
                        // the bean and the file take the new count. The journal gets the days as
                        // before and the pending count as after.
                        byte rechargesPending = ((PeriodPassProductFile)productFile).getRechargesPending();

                        // Verify we haven't exceeded our limit of pending passes
                        rechargesPending += 1;
                        if( rechargesPending > config.getMaxPendingPasses() ) {
                            throw new CardEncoderException("Transaction exceeds pending period pass limit.",
                                    Constants.AutoloadReasonCode.VALUE_EXCEEDED_LIMIT.getAutoloadReasonCode());
                        }
                        ((PeriodPassProduct)product).setRechargesPending(rechargesPending);
                        ((PeriodPassProductFile)productFile).setRechargesPending(rechargesPending);

                        beforeAutoload = currentDaysOnPass;
                        afterAutoload = rechargesPending;
                        break;
                    case STORED_RIDE:
                        // get the current rides from the product file
                        boolean isRidesNegative = ((StoredRideProductFile)productFile).getIsNegative();
                        short remainingRides = ((StoredRideProductFile)productFile).getRemainingRides();
                        // Signed sum as in addProduct, without a ride limit; for example, 3 rides
                        // plus 10 gives 13.
                        int newRides = isRidesNegative ? (remainingRides * -1) : remainingRides;

                        newRides = newRides + ((StoredRideProduct)product).getRemainingRides();

                        if(newRides >= 0) {
                            isRidesNegative = false;
                        } else {
                            isRidesNegative = true;
                        }

                        product.setBalance(newRides);

                        newRides = Math.abs(newRides);

                        ((StoredRideProductFile)productFile).setIsNegative(isRidesNegative);
                        ((StoredRideProductFile)productFile).setRemainingRides((short)newRides);

                        // An available slot that is topped up is put back to the stored-ride code
                        // in the list.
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

                        // Signed sum as for rides. A non-negative result above
                        // config.getMaxStoredValue() throws before the file is written; for
                        // example, 950 plus 100 with a limit of 1000 is refused.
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

                // Write order: product file, then journal record, then, at the end of the method,
                // the list carrying both the code and the sequence number.
                writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());
                writeAutoLoadJournalRecord(channel, productNumber.getProductNumber(), beforeAutoload, afterAutoload);

                product.setPriorityAndCondition(priorityAndCondition);
                ProductStatus productStatus = productConverter.getStatus(priorityAndCondition);
                if (Constants.ProductType.getByValue((byte) product.getProductType()) == Constants.ProductType.PERIOD_PASS) {
                    if (productStatus == ProductStatus.INACTIVE) {
                        productStatus = ProductStatus.ACTIVE;
                    }
                }
                product.setStatus(productStatus);
                product.setExpDateEpochDays(productFile.getExpDate());
                product.setSlotNumber((short) productNumber.getProductNumber());

                log.info("Updating priority and condition to: " + priorityAndCondition);
                productListFile.setProductPriorityAndCondition(productNumber, priorityAndCondition);
            }

            // Both paths end here. The product list object is the freshly re-read one on the
            // replacement path and the one read at the start on the top-up path.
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

    /**
     * Adds a transfer, either Ride count based or Rider 360 pass based, to the
     * the card so that it may be autoloaded to the card.
     * 
     * @param loadSeqNo The range against which the autoload will be validated
     * @param isRangeAutoload true if the load is a range load
     * @param fileNumber The File number of the transfer file to be loaded
     * @param transfer The transfer object to be loaded
     * @throws CardEncoderException 
     */
    public void addTransferAutoload(short loadSeqNo, boolean isRangeAutoload, byte fileNumber, Transfer transfer) throws CardEncoderException {
        // Loads a transfer into one of the transfer files as an autoload. After the card and
        // sequence checks, a product list of version 3 or later also records a bonus or
        // pay-as-you-go status. The first bonus load sets the bonus flag, with a start time of now
        // and an expiry one year later; later bonus loads only move the expiry. addTransfer writes
        // the file and disconnects. The card is then reconnected, and the list read earlier is
        // written with its new flags, sequence number and a fresh CRC.
        log.info("AUTOLOAD: Adding transfer to card in file " + fileNumber);
        try {
            // Get our channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            // Before we do anything, we need to get the card properties file
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            // Create the bean object
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

            // Validate the card properties file
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }
            
            //Now check to see if card has expired
            if (DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate() || DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate()) {
            	throw new CardEncoderException("Card Expired!", Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }

            // Get the current product list file
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            // Create the bean object
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            // Validate the load sequence numbers
            long currentLoadSequenceNumber;
            if (isRangeAutoload) {
                currentLoadSequenceNumber = productListFile.getRangeLoadSeqNo();
            } else {
                currentLoadSequenceNumber = productListFile.getIndividualLoadSeqNo();
            }

            // Transfer sequence numbers arrive as a short and are widened for the check.
            boolean isValidAutoload = validateAutoload(isRangeAutoload, loadSeqNo, currentLoadSequenceNumber);

            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }

            // Check the file version of the product list
            if (productListFile.getFileVersion() >= 3) {
                if (fileNumber == FileNumber.TRANSFER3.getFileNumber() && transfer.getDesignator() == BONUS_RIDE_DESIGNATOR) {
                    // It's a bonus ride (designator 31)
                    LocalDateTime startDateTime = LocalDateTime.now();
                    // Both times are local: now, and now plus one year, each turned into epoch
                    // seconds by DateUtil.
                    LocalDateTime expirationDateTime = startDateTime.plusYears(1);
                    long startTime = DateUtil.getEpochSeconds(startDateTime);
                    long expirationTime = DateUtil.getEpochSeconds(expirationDateTime);
                    // Check the bonus status in the product list and then set it for future rides
                    if (!((ProductListFileV3)productListFile).getBonusStatus()) {
                        ((ProductListFileV3)productListFile).setBonusStatus(true);
                        transfer.setStartTime(startTime);
                        transfer.setExpirationTime(expirationTime);
                    } else {
                        // Only update the expiration time of any outstanding ride count
                        transfer.setExpirationTime(expirationTime);
                    }
                } else if (fileNumber == FileNumber.TRANSFER2.getFileNumber() && transfer.getDesignator() == PAY_AS_YOU_GO_DESIGNATOR) {
                    // It's a pay as you go autoload (designator 30), we only need to update the product list file pay as you go status
                    ((ProductListFileV3)productListFile).setPayAsYouGoStatus(true);
                }
            }

            // Write the transfer file
            addTransfer(transfer, FileNumber.getByValue(fileNumber));

            // Get back the channel (addTransfer disconnects the card when done)
            if (CurrentCard == null) {
                getCard();
            }
            channel = CurrentCard.getBasicChannel();

            // Check the load sequence numbers and update the product list file
            if (isRangeAutoload) {
                log.info("Updating range load seq no to: " + loadSeqNo);
                // loadSeqNo is a short here and is widened for the range setter.
                productListFile.setRangeLoadSeqNo(loadSeqNo);
            } else {
                log.info("Updating individual load seq no to: " + loadSeqNo);
                productListFile.setIndividualLoadSeqNo(loadSeqNo);
            }

            // Calculate the CRC
            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            // Make sure to update the CRC
            productListFile.setCRC(productListFileCrc);

            // Write the product list file
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            //disconnect the card after writing
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }

    /**
     * Adds a Bonus ride to the card so that it may be autoloaded to the card. If 
     * the card already has a bonus ride credited to it, the new bonus ride's 
     * expiration time will be updated; otherwise a new ride count item is created.
     * 
     * @param loadSeqNo The range against which the autoload will be validated
     * @param isRangeAutoload true if the load is a range load
     * @param transfer The transfer object to be loaded
     * @throws CardEncoderException 
     */
    public void addBonusRideAutoload(short loadSeqNo, boolean isRangeAutoload, Transfer transfer) throws CardEncoderException {
        // TRANSFER3 is the file that addTransferAutoload checks for the bonus designator 31.
        addTransferAutoload(loadSeqNo, isRangeAutoload, FileNumber.TRANSFER3.getFileNumber(), transfer);
    }

    /**
     * Adds a Pay As You Go balance of rides to the card so that it may be autoloaded to the card.
     * @param loadSeqNo The range against which the autoload will be validated
     * @param isRangeAutoload true if the load is a range load
     * @param transfer The transfer object to be loaded
     * @throws CardEncoderException 
     */
    public void addPayAsYouGoAutoload(short loadSeqNo, boolean isRangeAutoload, Transfer transfer) throws CardEncoderException {
        // TRANSFER2 is the file that addTransferAutoload checks for the pay-as-you-go designator
        // 30.
        addTransferAutoload(loadSeqNo, isRangeAutoload, FileNumber.TRANSFER2.getFileNumber(), transfer);
    }

    /**
     * Adds a transfer, either Ride count based or Rider 360 pass based, to the
     * card.
     * 
     * @param transfer The transfer object to be loaded
     * @param transferFileNumber The File number of the transfer file to be loaded
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     * @see com.zentalio.smartcard.CardEncoder.FileNumber
     */
    public void addTransfer(Transfer transfer, FileNumber transferFileNumber) throws CardEncoderException {

        // Ensure we only allow a valid file number
        if (transferFileNumber != FileNumber.TRANSFER1 && transferFileNumber != FileNumber.TRANSFER2 && transferFileNumber != FileNumber.TRANSFER3) {
            throw new CardEncoderException("Invalid transfer file number " + transferFileNumber.getFileNumber());
        }

        // Writes or adds to a transfer file, creating the file if the card lacks it. A blank file,
        // version 0, is replaced by one built from the transfer. Otherwise the designators must
        // match and the ride counts are added, with the expiry taken from the new transfer; for
        // example, 3 rides on the card plus 2 gives 5, which also becomes the bean's balance. The
        // file gets a fresh CRC and is written with KEY4.
        try {
            // Get the channel, and authenticate as needed
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            // Create the transfer file as needed
            FileSettings transferFileSettings = readFileSettings(channel, transferFileNumber.getFileNumber());
            
            if (transferFileSettings == null) {
                // NEED TO CREATE THE FILE
                final int PRODUCT_FILE_SIZE = 32;
                final int TRANSFER_FILE_SIZE = PRODUCT_FILE_SIZE;
                short ACCESS_RIGHTS = (short) 0x4823;
                createBackupFile(channel, transferFileNumber, ACCESS_RIGHTS, TRANSFER_FILE_SIZE);
            }

            // Now read the file
            byte[] transferFileBytes = readFile(channel, transferFileNumber);

            // Create the transfer file bean
            TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);

            // Check for a blank transfer file
            if (transferFile.getFileVersion() == 0) {
                // Blank transfer file, create a fresh transfer file
                transferFile = cardFileBuilder.buildTransferFile(transfer);
                // A fresh transfer's balance is just its own ride count.
                transfer.setBalance(transfer.getRideCount());
            } else {
                // Check the designators
                if (transferFile.getDesignator() == transfer.getDesignator()) {
                    // The sum is cast to short, so counts above 32767 wrap to negative values.
                    short newRideCount = (short) (transfer.getRideCount() + transferFile.getRideCount());
                    transferFile.setRideCount(newRideCount);
                    // The stored expiry is replaced by the incoming transfer's expiry, not
                    // extended.
                    transferFile.setExpirationTime(transfer.getExpirationTime());
                    transfer.setBalance(newRideCount);
                } else {
                    // Inform the user that the designators do not match
                    throw new CardEncoderException("Designator does not match for transfer in file " + transferFileNumber.getFileNumber());
                }
            }
            
            // Calculate the CRC and assign the new value
            
            short crc = cardFileBuilder.calculateCrc16(transferFile.toByteArray());
            transferFile.setCRC(crc);

            // Now write the data
            
            writeFile(channel, FileNumber.getByValue(transferFileNumber.getFileNumber()), transferFile.toByteArray());

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            //disconnect the card after writing
            log.info("finally...disconnecting card");
            disconnectCard();
        }

    }

    /**
     * Attempts to charge the currently presented card for the specified amount
     * @param amount - Amount of intended charge [cents]
     * @return ProductBase - The product (and new balance) displayed to the operator
     */
    public ProductBase chargeStoredValue(int amount) throws CardEncoderException {

        // Deducts amount from the first usable stored value product in slot order and returns a
        // bean for it with the new balance. Slots whose code is available or badlisted, and
        // expired slots, are skipped. A balance below the amount is refused, including any
        // negative balance. Example: 500 charged 125 leaves 375, stored with the negative flag
        // clear.
        log.info("Charging stored value");
        ProductBase storedValueProduct = null;
        try {
            // Get the channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            // Before we do anything, we need to get the card properties file
            byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
            // Create the bean object
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

            // Validate the card properties file
            if (!validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }

            // Next we have to go through the product list file to find stored value
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            // Create the bean object
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            boolean storedValueCharged = false;
            // Cycle through all possible slots 
            for (ProductNumber productNumber : ProductNumber.values()) {
                byte productType = productListFile.getProductType(productNumber);
                short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);

                // If either the product type or priorityAndCondition equals 0, then the slot is empty, so move on
                if (productType == 0 || priorityAndCondition == 0) {
                    continue;
                }
                
                // Read the product file
                byte[] productFileBytes = readFile(channel, FileNumber.getByValue(productNumber.getFileNumber()));
                // Create the bean object
                ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);

                // Check for the right product type
                if (productFile.getProductType() == Constants.ProductType.STORED_VALUE.getProductType()) {
                    int startDate = productFile.getStartDate();
                    int expDate = productFile.getExpDate();

                    // Check the priority/condition and the expiration dates
                    if (slotStatusUtil.isSlotAvailable(priorityAndCondition) || slotStatusUtil.isSlotBadlisted(priorityAndCondition)) {
                        continue; //skip record since it's not valid
                    } else if (startDate != DateUtil.ROLLING_START && startDate < DateUtil.getCurrentEpochDays() && expDate != DateUtil.NO_EXPIRATION && expDate != 0xFFFF && expDate <= DateUtil.getCurrentEpochDays()) {
                        continue; //skip record since it's expired
                    }
                    
                    //passed all validations, record is eligible for charging
                    // Get the current balance
                    boolean isValueNegative = ((StoredValueProductFile) productFile).getIsNegative();
                    int remainingValue = ((StoredValueProductFile) productFile).getRemainingValue();
                    
                    int currentValue = isValueNegative ? remainingValue*-1 : remainingValue;
                    // currentValue is signed, so a flagged balance of 300 counts as -300 and
                    // cannot pay any positive amount.
                    if (currentValue < amount){
                        throw new CardEncoderException("Not enough value left on card");    
                    }
                    
                    int newValue = currentValue - amount;
                    // A result of 0 or more clears the sign flag.
                    if (newValue >= 0){
                        isValueNegative = false;                        
                    }else{
                        isValueNegative = true;
                    }
                    
                    ((StoredValueProductFile) productFile).setIsNegative(isValueNegative);
                    // Set the amount
                    ((StoredValueProductFile) productFile).setRemainingValue(newValue);
                    // Calculate the CRC
                    short crc = cardFileBuilder.calculateCrc16(productFile.toByteArray());
                    // Update the CRC
                    productFile.setCRC(crc);

                    // Write the file back out
                    writeFile(channel, FileNumber.getByValue(productNumber.getFileNumber()), productFile.toByteArray());

                    storedValueCharged = true;
                    
                    //create the produce DTO from the StoredValuePFile
        			short slotNumber = (short) productNumber.getProductNumber();
        			Constants.ProductType pt = Constants.ProductType.getByValue((byte)productFile.getProductType());
        			// The bean is built from the updated file and the slot's code, then its
        			// balance is set to the new value.
        			storedValueProduct = productConverter.createProductBean(pt, priorityAndCondition, slotNumber, productFile);
        			storedValueProduct.setBalance(newValue);
        			break;
                }
            }
            // Having no usable stored value slot is an error, including when every one was skipped
            // as unavailable or expired.
            if (!storedValueCharged) {
                throw new CardEncoderException("Stored value not found on product");
            }

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return storedValueProduct;
    }
    
    /**
     * Write the AutoLoad Journal Record
     * 
     * @param channel
     * @param productNumber
     * @param oldValue
     * @param newValue
     * @throws CardNotPresentException
     * @throws CardException
     * @throws CardEncoderException 
     */
    private void writeAutoLoadJournalRecord(CardChannel channel, byte productNumber, int oldValue, int newValue) throws CardNotPresentException, CardException, CardEncoderException {
        // The builder fills the record from the slot number and the before and after values.
        // writeRecord adds it to the journal record file with KEY4 and commits.
        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
        
        // Get the AutoLoadJournalFile bean object for writing
        AutoLoadJournalFile autoLoadJournalFile = cardFileBuilder.buildAutoLoadJournalRecord(productNumber, oldValue, newValue);
        // Write Record to journal circular file
        writeRecord(channel, FileNumber.JOURNAL.getFileNumber(), autoLoadJournalFile.toByteArray());
    }
    
    /**
     * Validates the specified CardPropertiesFile
     * 
     * @param cardPropertiesFile
     * @return true if the card properties file is valid
     * @throws CardEncoderException if the card belongs to another agency
     */
    private boolean validateCardProperties(CardPropertiesFile cardPropertiesFile) throws CardEncoderException {
        // A wrong agency is a hard failure that throws with INVALID_AGENCY. A security code other
        // than 5, or a stored CRC that differs from the recalculated one, only makes the result
        // false, and both checks are logged. fixCardPropertiesFile writes security code 5 and a
        // matching CRC, so a file it wrote passes for the same config.
        boolean valid = true;

        // Make sure we have the correct agency
        if (cardPropertiesFile.getAgencyID() != config.getAgencyID().intValue()) {
            log.warning("Card agency ID (" + cardPropertiesFile.getAgencyID() + " ) not equal to agency ID (" + config.getAgencyID() + ")");
            throw new CardEncoderException("Invalid agency on card!", Constants.AutoloadReasonCode.INVALID_AGENCY.getAutoloadReasonCode());
        }

        // Check the security code
        if (cardPropertiesFile.getSecurityCode() != 5) {
            log.warning("Invalid Security Code (" + cardPropertiesFile.getSecurityCode() + " )");
            valid = false;
        }

        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

        // Calculate the CRC
        short calculatedCRC = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        // Now check the CRC
        if (cardPropertiesFile.getCRC() != calculatedCRC) {
            log.warning("Invalid card properties CRC (" + cardPropertiesFile.getCRC() + "), calculated (" + calculatedCRC + ")");
            valid = false;
        }

        return valid;
    }


    /**
     * Checks to see if a card is present
     * 
     * @return true if a card is present
     */
    public boolean isCardPresent() throws CardEncoderException {
        // First asks the reader. If that says no or fails, it tries a full connect with
        // application select and counts any connection as present. That fallback always ends with
        // disconnectCard, which drops any session the caller had open and resets authenticatedKey,
        // so no session should be held across this call. A failed application select throws out of
        // this method.
        boolean result = false;
        log.info("CurrentReader is set");
        // See if the card is present
        try {
            result = CurrentReader.isCardPresent();
            log.info("isCardPresent: " + result);
        } catch (CardException ex) {
            log.warning("isCardPresent: error calling CurrentReader.isCardPresent(): " + ex.getMessage());
            result = false;
        }

        if (!result) {
            // Try getCard() for a bit...
            try {
                log.info("Trying getCard()...");
                getCard();
                if (CurrentCard != null) {
                    result = true;
                }
            } catch (CardNotPresentException ex) {
                log.warning("isCardPresent: error calling getCard(): CardNotPresentException: " + ex.getMessage());
                result = false;
            } catch (CardException ex) {
                log.warning("isCardPresent: error calling getCard(): CardException: " + ex.getMessage());
                result = false;
            } finally {
                disconnectCard();
            }
            log.info("isCardPresent (getATR): " + result);
        }

        return result;
    }

    /**
     * Connects to the card
     * @return true if the connection to the card completed successfully
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public boolean connectCard() throws CardEncoderException {
        // Probes the card with the get-version command and two continuation frames. The responses
        // are only logged, and isConnected becomes true whenever the three exchanges complete
        // without a reader exception, whatever status the card returns. The card is disconnected
        // afterwards.
        boolean isConnected = false;

        try {
            // Get the basic channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            // Request the version, then the two additional frames
            byte [] commandArray1 = {
                ( byte ) SCR_HID_APDU_CLASS, ( byte ) SCR_APDU_COMMAND_GET_VERSION, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, };
            // Each command is built from a raw byte array: class, instruction, P1 0, P2 0 and a
            // trailing 0 taken as Le.
            CommandAPDU command1 = new CommandAPDU( commandArray1 );
            printCommand( command1 );
            ResponseAPDU response1 = channel.transmit( command1 );
            printResponse( response1 );

            byte [] commandArray2 = {
                ( byte ) SCR_HID_APDU_CLASS, ( byte ) SCR_APDU_COMMAND_CONTINUATION, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, };
            CommandAPDU command2 = new CommandAPDU( commandArray2 );
            printCommand( command2 );
            ResponseAPDU response2 = channel.transmit( command2 );
            printResponse( response2 );

            byte [] commandArray3 = {
                ( byte ) SCR_HID_APDU_CLASS, ( byte ) SCR_APDU_COMMAND_CONTINUATION, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, };
            CommandAPDU command3 = new CommandAPDU( commandArray3 );
            printCommand( command3 );
            ResponseAPDU response3 = channel.transmit( command3 );
            printResponse( response3 );

            isConnected = true;
            log.info("Card isConnected: " + isConnected);
        } catch (CardNotPresentException cnpex) {
            cnpex.printStackTrace(System.out);
        } catch (CardException cex) {
            cex.printStackTrace(System.out);
        } finally {
            disconnectCard();
        }

        return isConnected;
    }

    /**
     * Gets the UID of the present card
     * 
     * @return the card UID
     */
    public long getCardUID() throws CardEncoderException {
        // Public wrapper: connects to the card-based application, reads the UID after a KEY4
        // handshake and disconnects.
        long uid = 0;
        try {
            // Get the channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            uid = getCardUID(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            disconnectCard();
        }
        return uid;
    }

    /**
     * Uses the card channel to query the card for it's UID
     * Note you have to authenticate to the card first!
     * 
     * @param channel
     * @return the card UID
     * @throws CardEncoderException 
     */
    private long getCardUID(CardChannel channel) throws CardEncoderException {
        // Authenticates with KEY4, then sends the reader command FF CA 00 00 with Le 256 and turns
        // the returned bytes into a long. A failed handshake does not throw, so the UID request is
        // sent anyway. Example: data 04 A1 B2 becomes 0x04A1B2 = 303538. Bytes that do not fit a
        // positive long, or an empty reply, make Long.parseLong throw NumberFormatException, which
        // is wrapped here.
        long uid = 0;
        try {
            log.info("Getting UID (authenticated)");
            // Authenticate
            authenticate(channel, Keys.KEY4 );

            // retrieve the UID
            CommandAPDU getUIDCommand = new CommandAPDU(0xFF, 0xCA, 0x00, 0x00, null, 0x100); // unsigned
            printCommand(getUIDCommand);
            ResponseAPDU response = channel.transmit(getUIDCommand);
            printResponse(response);

            // Bytes to long
            uid = convertBytesToLong(response.getData());

            return uid;

        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } catch (RuntimeException ex) {
            throw new CardEncoderException(ex);
        }
    }

    /**
     * Get the free memory on the card
     * 
     * @param channel
     * @return
     * @throws CardNotPresentException
     * @throws CardException
     * @throws CardEncoderException 
     */
    private int getFreeMemory(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        // Asks the card for its free memory and reads the first two data bytes as a little-endian
        // unsigned value. Example: data 00 1C gives 0x1C00 = 7168. The mask maps a negative short
        // into the range 0 to 65535.
        CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_GET_FREE_MEMORY, 0x00, 0x00, null, 0x100); // unsigned
        printCommand(command);
        ResponseAPDU response = channel.transmit(command);
        printResponse(response);

        // Get the free memory value - response is little-endian
        ByteBuffer byteBuffer = ByteBuffer.wrap(response.getData());
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        short freeMemory = byteBuffer.getShort(0);
        return ((int) freeMemory & 0x0FFFF);
    }

    /**
     * Attempts to locate and return the PrintedID string from the printed ID file
     * @return PrintedID string
     * @throws CardEncoderException 
     */
    public String getCardPID() throws CardEncoderException {
        // Reads the printed ID file with KEY9 and always parses it as a version-1 printed ID,
        // whatever version the card holds. "FAILED" comes back only when the read yields null.
        String cardPID = "FAILED";
        try {
            // Get the basic channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            // Read the file
            byte[] fileBytes = readFile(channel, FileNumber.PRINTED_ID);

            if (fileBytes != null) {
                // Create the bean
                PrintedIDFileV1 printedIDFile = new PrintedIDFileV1(fileBytes);
                log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");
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
     * This method makes a smartcard call to read the entire card. 
     * * It reads and prints the file id's
     * * File settings
     * * File data 
     * * Record files data
     * * Does not write to the card
     * @return String - results 
     * 
     * @throws com.zentalio.smartcard.exception.CardEncoderException
     */
    public String adminDumpCard() throws CardEncoderException {
        // Connects, dumps every file through dumpCard and disconnects; nothing is written.
        String results = "NOT CHECKED";
        log.info("Testing dumpCard");
        try {
            // Get the basic channel
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            results = dumpCard(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return results;
    }

    /**
     * This method makes a smartcard call to read the entire card. 
     * * It reads and prints the file id's
     * * File settings
     * * File data 
     * * Record files data
     * * Does not write to the card
     * 
     * @param channel
     * @return
     * @throws CardNotPresentException
     * @throws CardException
     * @throws CardEncoderException 
     */
    private String dumpCard(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        // Lists the application's file IDs, then logs and appends each file's settings bytes and
        // contents. Standard and backup files are read whole, record files one record at a time,
        // and other types are read as files. Every file, including the printed ID and card
        // properties, is read with KEY4 here. A read failure for one file is appended to the text
        // and the dump goes on.
        String results = "";
        // Read all the file id's
        List<Integer> fileIds = readFileIds(channel);

        for (Integer fileId : fileIds) {
            log.info("File: " + fileId);
            results += "FILE: " + fileId + System.getProperty("line.separator");
            // Get/print the file settings
            FileSettings fileSettings = readFileSettings(channel, fileId);
            log.info("File: " + fileId + " Settings [" + convertBytesToString(fileSettings.toByteArray()) + "]");
            results += "Settings [" + convertBytesToString(fileSettings.toByteArray()) + "]" + System.getProperty("line.separator");

            // Determine the file type and read as necessary
            if ((fileSettings.getFileType() == SCR_DESFIRE_FILE_TYPE_STANDARD) || (fileSettings.getFileType() == SCR_DESFIRE_FILE_TYPE_BACKUP)) {
                // Normal file data
                try {
                    byte[] fileBytes = readFile(channel, fileId.byteValue(), Keys.KEY4);
                    log.info("File: " + fileId + " Data [" + convertBytesToString(fileBytes) + "]");
                    results += "Data [" + convertBytesToString(fileBytes) + "]" + System.getProperty("line.separator");
                } catch (CardEncoderException e) {
                    e.printStackTrace();
                    log.info("ERROR READING File: " + fileId + " : " + e.getMessage());
                    results += "ERROR READING File: " + fileId + " : " + e.getMessage();
                }
            } else if ((fileSettings.getFileType() == SCR_DESFIRE_FILE_TYPE_CYCLIC) || (fileSettings.getFileType() == SCR_DESFIRE_FILE_TYPE_LINEAR)) {
                // Cyclic/Linear Record file data
                RecordFileSettings recordFileSettings = new RecordFileSettings(fileSettings.toByteArray());
                // Get the record size
                int recordSize = recordFileSettings.getRecordSize();
                // Get the number of records
                int recordCount = recordFileSettings.getCurrentRecords();

                // Authenticating with KEY4 before a record loop starts a fresh session for
                // readRecord, as readCard does by clearing the key.
                authenticate(channel, Keys.KEY4 );

                // Now loop through the records and read each one
                for (int r = 0; r < recordCount; r++) {
                    try {
                        byte[] recordBytes = readRecord(channel, fileId.byteValue(), r, recordSize);
                        log.info("File: " + fileId + " Record: " + r + " Data [" + convertBytesToString(recordBytes) + "]");
                        results += "Record: " + r + " Data [" + convertBytesToString(recordBytes) + "]" + System.getProperty("line.separator");
                    } catch (CardEncoderException e) {
                        e.printStackTrace();
                        log.info("ERROR READING File: " + fileId + " : " + e.getMessage());
                        results += "ERROR READING File: " + fileId + " : " + e.getMessage();
                    }
                }
            } else {
                try {

                    byte[] fileBytes = readFile(channel, fileId.byteValue(), Keys.KEY4);
                    log.info("UNKNOWN FILE TYPE! File: " + fileId + " Data [" + convertBytesToString(fileBytes) + "]");
                    results += "Data [" + convertBytesToString(fileBytes) + "]" + System.getProperty("line.separator");

                } catch (CardEncoderException e) {
                    e.printStackTrace();
                    log.info("ERROR READING File: " + fileId + " : " + e.getMessage());
                    results += "ERROR READING File: " + fileId + " : " + e.getMessage();
                }
            }
            results += System.getProperty("line.separator");
        }
        return results;
    }

    /**
     * Decode a smart card.
     *
     * @return string results of the decoding
     * @throws CardEncoderException encoder exception
     */
    public String adminDecodeCard() throws CardEncoderException {
        String results = "NOT CHECKED";
        log.info("Testing decodeCard");
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            results = decodeCard(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return results;
    }

    /**
     * Print the card contents to a string.
     *
     * @param channel Card to read
     * @return string of the card contents
     * @throws CardNotPresentException card not present exception
     * @throws CardException card exception
     * @throws CardEncoderException encoder exception
     */
    private String decodeCard(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException {
        // Builds a text report in card order: UID and free memory, printed ID, card properties,
        // the transfer files the property counts allow, the product list, each occupied slot's
        // product file, and every journal record. Journal records whose byte 2 equals the autoload
        // transaction type are decoded field by field; others print only that byte. Missing file
        // settings are written into the report as text.
        String results = "";

        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

        results += "CARD INFO" + System.getProperty("line.separator");
        //UID
        results += "Card UID: " + getCardUID(channel) + System.getProperty("line.separator");
        // Free memory is read without another handshake, on the KEY4 session left by the UID read.
        results += "Free Memory: " + getFreeMemory(channel) + " bytes" + System.getProperty("line.separator");

        //PRINTED ID
        byte[] printedIDFileBytes = readFile(channel, FileNumber.PRINTED_ID);
        PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDFileBytes);
        results += System.getProperty("line.separator");
        results += "PRINTED ID FILE (Version " + printedIDFile.getFileVersion() + ")" + System.getProperty("line.separator");
        // Byte 0 of each file is printed raw next to the version the builder reports, so the two
        // can be compared.
        results += "Printed ID - byte[0]: " + printedIDFileBytes[0] + System.getProperty("line.separator");
        results += "Printed ID - Card Printed ID: " + printedIDFile.getPrintedId() + System.getProperty("line.separator");
        // Masking with 0xFFFF prints a negative short CRC as four hex digits; for example, -1
        // prints as FFFF.
        results += String.format("Printed ID - CRC: %04X", printedIDFile.getCRC() & 0xFFFF) + System.getProperty("line.separator");

        //CARD PROPERTIES
        results += System.getProperty("line.separator");
        byte[] cardPropertiesFileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesFileBytes);
        results += "CARD PROPERTIES FILE (Version " + cardPropertiesFile.getFileVersion() + ")" + System.getProperty("line.separator");
        results += "Card Properties byte[0]: " + cardPropertiesFileBytes[0] + System.getProperty("line.separator");
        results += "Card Properties - User Profile: " + cardPropertiesFile.getUserProfile() + System.getProperty("line.separator");
        results += "Card Properties - Card Expiration Date: " + cardPropertiesFile.getCardExpirationDate() + System.getProperty("line.separator");
        results += "Card Properties - User Profile Expiration Date: " + cardPropertiesFile.getUserProfileExpirationDate() + System.getProperty("line.separator");
        results += "Card Properties - Agency ID: " + cardPropertiesFile.getAgencyID() + System.getProperty("line.separator");
        results += "Card Properties - Number of Products: " + cardPropertiesFile.getNumberOfProducts() + System.getProperty("line.separator");
        results += "Card Properties - Number of Transfers: " + cardPropertiesFile.getNumberOfTransfers() + System.getProperty("line.separator");
        // Pass counts exist only in version 4 of the card properties, so they are printed only for
        // that version.
        if (cardPropertiesFile.getFileVersion() == 4) {
            results += "Card Properties - Number of Bonus Passes: " + ((CardPropertiesFileV4)cardPropertiesFile).getNumberOfBonusPasses() + System.getProperty("line.separator");
            results += "Card Properties - Number of Pay As You Go passes: " + ((CardPropertiesFileV4)cardPropertiesFile).getNumberOfPayAsYouGoPasses() + System.getProperty("line.separator");
        }
        results += "Card Properties - Security Code: " + cardPropertiesFile.getSecurityCode() + System.getProperty("line.separator");
        results += String.format("Card Properties - CRC: %04X", cardPropertiesFile.getCRC() & 0xFFFF) + System.getProperty("line.separator");

        //TRANSFER 1
        results += System.getProperty("line.separator");
        if (cardPropertiesFile.getNumberOfTransfers() > 0) {
            FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER1.getFileNumber());
            if (fileSettings == null) {
                results += "\tTRANSFER 1 FILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
            } else {
                byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER1.getFileNumber(), Keys.KEY4);
                TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);
                results += transferFile;
                results += System.getProperty("line.separator");
            }
        }

        if (cardPropertiesFile.getFileVersion() == 4) {
            //TRANSFER 2
            if (((CardPropertiesFileV4)cardPropertiesFile).getNumberOfPayAsYouGoPasses() > 0) {
                FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());
                if (fileSettings == null) {
                    results += "TRANSFER 2 FILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
                    results += System.getProperty("line.separator");
                } else {
                    byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4);
                    TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);
                    results += transferFile;
                    results += System.getProperty("line.separator");
                }
            }

            //TRANSFER 3
            if (((CardPropertiesFileV4) cardPropertiesFile).getNumberOfBonusPasses() > 0) {
                FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER3.getFileNumber());
                if (fileSettings == null) {
                    results += "TRANSFER 3 FILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
                    results += System.getProperty("line.separator");
                } else {
                    byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER3.getFileNumber(), Keys.KEY4);
                    TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);
                    results += transferFile;
                    results += System.getProperty("line.separator");
                }
            }
        }

        //PRODUCT LIST
        byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
        ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
        results += productListFile;
        results += System.getProperty("line.separator");

        //PRODUCT FILES
        for (ProductNumber productNumber : ProductNumber.values()) {
            byte productType = productListFile.getProductType(productNumber);
            short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);
            results += "Product List - Product " + productNumber.getProductNumber() + " Type : " + productType + System.getProperty("line.separator");
            results += "Product List - Priority and Condition " + productNumber.getProductNumber() + " Type : " + priorityAndCondition + System.getProperty("line.separator");
            // Only slots with a non-zero type have their file settings and contents decoded.
            if (productType != 0 /* NONE */) {
                //Product file is assigned
                FileSettings fileSettings = readFileSettings(channel, productNumber.getFileNumber());
                if (fileSettings == null) {
                    results += "\tFILE SETTINGS NOT FOUND!" + System.getProperty("line.separator");
                } else {
                    byte[] productFileBytes = readFile(channel, productNumber.getFileNumber(), Keys.KEY4);
                    if (productFileBytes != null) {
                        ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);
                        results += productFile;
                    } else {
                        results += "\tPRODUCT NOT FOUND!" + System.getProperty("line.separator");
                    }
                }
            }
            results += System.getProperty("line.separator");
        }

        //JOURNAL FILE
        FileSettings fileSettings = readFileSettings(channel, FileNumber.JOURNAL.getFileNumber());
        // The settings bytes are parsed again as record file settings to get the record size and
        // the record counts.
        RecordFileSettings recordFileSettings = new RecordFileSettings(fileSettings.toByteArray());
        int recordSize = recordFileSettings.getRecordSize();
        int recordCount = recordFileSettings.getCurrentRecords();
        results += "JOURNAL FILE" + System.getProperty("line.separator");
        results += "Journal File - Record Size: " + recordFileSettings.getRecordSize() + System.getProperty("line.separator");
        results += "Journal File - Current Records: " + recordCount + System.getProperty("line.separator");
        results += "Journal File - Max Records: " + recordFileSettings.getMaxRecords() + System.getProperty("line.separator");
        results += System.getProperty("line.separator");

        authenticatedKey = Keys.NONE; //Clear the key

        // A null record is reported in the text and the loop continues; a failed status still
        // throws from readRecord.
        for (int r = 0; r < recordCount; r++) {
            byte[] recordBytes = readRecord(channel, FileNumber.JOURNAL.getFileNumber(), r, recordSize);
            if (recordBytes == null) {
                log.warning("ERROR READING RECORD!");
                results += "Error Reading Journal Record " + r + System.getProperty("line.separator");
            } else {
                // Byte 2 of a record holds its transaction type; only autoload records are cast to
                // AutoLoadJournalFile.
                if (recordBytes[2] == TransactionType.AUTOLOAD.getTransactionType()) {
                    AutoLoadJournalFile autoLoadJournalFile = (AutoLoadJournalFile) cardFileBuilder.loadJournalFile(recordBytes);

                    results += "\tAutoLoad Record (Version " + autoLoadJournalFile.getFileVersion() + ")" + System.getProperty("line.separator");
                    results += "\tAutoLoad byte[0]: " + recordBytes[0] + System.getProperty("line.separator");
                    results += "\tPackage Product ID: " + autoLoadJournalFile.getPkgProdID() + System.getProperty("line.separator");
                    results += "\tProduct ID: " + autoLoadJournalFile.getProductID() + System.getProperty("line.separator");
                    results += "\tTransaction Type: " + autoLoadJournalFile.getTransactionType() + System.getProperty("line.separator");
                    results += "\tMfg ID: " + autoLoadJournalFile.getMfgID() + System.getProperty("line.separator");
                    results += "\tEquipment Type: " + autoLoadJournalFile.getEquipmentType() + System.getProperty("line.separator");
                    results += "\tEquipment ID: " + autoLoadJournalFile.getEquipmentID() + System.getProperty("line.separator");
                    results += "\tTimestamp: " + autoLoadJournalFile.getTimestamp() + System.getProperty("line.separator");
                    results += "\tRange Flag: " + autoLoadJournalFile.getRangeFlag() + System.getProperty("line.separator");
                    results += "\tPending Periods: " + autoLoadJournalFile.getPendingPeriods() + System.getProperty("line.separator");
                    results += "\tFulfill RC: " + autoLoadJournalFile.getFulfillReturnCode() + System.getProperty("line.separator");
                    results += "\tLoad Sequence Number: " + autoLoadJournalFile.getLoadSequenceNumber() + System.getProperty("line.separator");
                    results += "\tPackage ID: " + autoLoadJournalFile.getPkgID() + System.getProperty("line.separator");
                    results += String.format("\tCRC: %04X", autoLoadJournalFile.getCRC() & 0xFFFF) + System.getProperty("line.separator");
                } else {
                    results += "\tRecord for Transaction Type " + recordBytes[2] + System.getProperty("line.separator");
                }
                results += System.getProperty("line.separator");
            }
        }

        return results;
    }

    /**
     * Clear all products and journal off the card.
     * Removes all transfers.
     *
     * @return string status message
     * @throws CardEncoderException encoder exception
     */
    @Deprecated
    public String adminClearCard() throws CardEncoderException {
        // Deprecated form of the clear. It always restores the card properties with user profile 1
        // and clears with designator 0x001F. The message mentions the default stored value product
        // only when config requires one in slot 1.
        String results = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            short fullFareCode = 1;
            //Fix the card properties file if it was corrupted
            fixCardPropertiesFile(channel, fullFareCode);
            short defaultStoredValueDesignator = 0x001F;
            clearCard(channel, defaultStoredValueDesignator);
            if (config.getFirstProductMustBeStoredValue()) {
                results = "Card products and journal cleared! Default $0 stored value product added!";
            } else {
                results = "Card products and journal cleared!";
            }
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return results;
    }

    /**
     * Clear all products and journal off the card.
     * Removes all transfers.
     *
     * @param userProfile card user profile used when fixing the card properties file
     * @param storedValueDesignator default stored value product designator
     * @return string status message
     * @throws CardEncoderException encoder exception
     */
    public String adminClearCard(short userProfile, short storedValueDesignator) throws CardEncoderException {
        // Restores the card properties with the given user profile, then clears products, journal
        // and transfers through clearCard.
        String results = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            //Fix the card properties file if it was corrupted
            fixCardPropertiesFile(channel, userProfile);
            //Clear all products, transfers and journal
            clearCard(channel, storedValueDesignator);
            results = "Card products and journal cleared! Default $0 stored value product added!";
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return results;
    }

    /**
     * Clear all products, transfers and journal off the card.
     * It may also pre-load a $0 stored value product.
     * Removes all transfers.
     *
     * @param channel card channel
     * @param storedValueDesignator default stored value product designator
     * @throws CardNotPresentException card not present exception
     * @throws CardException card exception
     * @throws CardEncoderException encoder exception
     */
    private void clearCard(CardChannel channel, short storedValueDesignator) throws CardNotPresentException, CardException, CardEncoderException {
        // Resets the card-based layout in six steps. The product list loses its flags, both load
        // sequence numbers and every slot entry. Existing product files are overwritten with blank
        // version-0 files. The journal is cleared. When config requires stored value first and the
        // designator is positive, slot 1 gets a new zero-balance stored value product and one
        // journal record. The list is then written, after the slot-1 product, so its entries match
        // the files. Finally, existing transfer files are blanked.
        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

        //PRODUCT LIST
        byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
        // A version byte of 0 is replaced by the configured product list version before loading,
        // so a blank list can still be decoded and written back in that version.
        if (fileBytes[0] == 0) {
            fileBytes[0] = config.getProductListFileVersion().byteValue();
        }
        ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
        productListFile.setAccessibilityFlags((byte)0);
        productListFile.setPreferredLanguage((byte)0);
        productListFile.setIndividualLoadSeqNo((short)0);
        productListFile.setRangeLoadSeqNo(0L);
        productListFile.setIsCardBadListed(false);
        productListFile.setIsCardRegistered(false);
        // Only version-3 lists carry the bonus and pay-as-you-go status flags.
        if (productListFile.getFileVersion() == 3) {
            ((ProductListFileV3)productListFile).setBonusStatus(false);
            ((ProductListFileV3)productListFile).setPayAsYouGoStatus(false);
        }

        for (ProductNumber productNumber : ProductNumber.values()) {
            productListFile.setProductType(productNumber, (byte) 0);
            productListFile.setProductPriorityAndCondition(productNumber, (short) 0);

            // Only slots whose file already exists are blanked. A null from readFileSettings also
            // clears authenticatedKey, and the next call re-authenticates.
            FileSettings fileSettings = readFileSettings(channel, productNumber.getFileNumber());
            if (fileSettings != null) {
                ProductFileV0 blankProductFile = new ProductFileV0();
                writeFile(channel, productNumber.getFileNumber(), Keys.KEY4, blankProductFile.toByteArray());
            }
        }

        authenticatedKey = Keys.NONE; //Clear the key

        //Clear the journal
        clearRecordFile(channel, FileNumber.JOURNAL.getFileNumber());

        //Pre-load a $0 stored value product in the first product slot
        if (storedValueDesignator > 0 && config.getFirstProductMustBeStoredValue()) {
            // The slot-1 entry is set in the list object now and reaches the card with the list
            // write below.
            productListFile.setProductType(ProductNumber.PRODUCT1, Constants.ProductType.STORED_VALUE.getProductType());
            productListFile.setProductPriorityAndCondition(ProductNumber.PRODUCT1, (short) 26); //Stored Value is always priority 26!
            StoredValueProductFile storedValueProductFile = null;
            // Only product file versions 2 and 3 have a stored value class here. Any other version
            // throws after the journal has already been cleared and before the list is written.
            switch (config.getProductFileVersion()) {
                case 2:
                    storedValueProductFile = new StoredValueProductFileV2();
                    break;
                case 3:
                    storedValueProductFile = new StoredValueProductFileV3();
                    break;
                default:
                    throw new CardEncoderException("Unhandled product file version " + config.getProductFileVersion());
            }
            storedValueProductFile.setDesignator(storedValueDesignator);
            // The new product has a rolling start and no value, and its CRC is set before the file
            // is created or written.
            storedValueProductFile.setStartDate(DateUtil.ROLLING_START);
            //Calculate the CRC
            short crc = cardFileBuilder.calculateCrc16(storedValueProductFile.toByteArray());
            storedValueProductFile.setCRC(crc);

            // Slot 1's file may not exist yet; if not, it is created with the stored value file's
            // access rights and size.
            FileSettings product1FileSettings = readFileSettings(channel, ProductNumber.PRODUCT1.getFileNumber());
            if (product1FileSettings == null) {
                //Create backup Product File 1
                createBackupFile(channel, FileNumber.PRODUCT1, storedValueProductFile.getAccessRights(), storedValueProductFile.getFileSize());
            }

            writeFile(channel, FileNumber.PRODUCT1, storedValueProductFile.toByteArray());
            // The first journal record after the clear logs slot 1, with before and after values
            // of 0.
            writeAutoLoadJournalRecord(channel, ProductNumber.PRODUCT1.getProductNumber(), 0, 0);
        }

        //Calculate the CRC
        short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
        productListFile.setCRC(productListFileCrc);
        writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());

        //Remove all transfers
        FileSettings transferFileSettings = readFileSettings(channel, FileNumber.TRANSFER1.getFileNumber());
        // One blank version-0 transfer file is reused for all three transfer slots, each written
        // with KEY4 only when its file exists.
        TransferFileV0 blankTransferFile = new TransferFileV0();
        if (transferFileSettings != null) {
            writeFile(channel, FileNumber.TRANSFER1.getFileNumber(), Keys.KEY4, blankTransferFile.toByteArray());
        }
        transferFileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());
        if (transferFileSettings != null) {
            writeFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4, blankTransferFile.toByteArray());
        }
        transferFileSettings = readFileSettings(channel, FileNumber.TRANSFER3.getFileNumber());
        if (transferFileSettings != null) {
            writeFile(channel, FileNumber.TRANSFER3.getFileNumber(), Keys.KEY4, blankTransferFile.toByteArray());
        }
    }

    /**
     * For testing only - Set the priority and condition of a product in a slot
     *
     * @param productNumber 1-16
     * @param value         uint16 Priority and Condition Registers
     * @return status message
     * @throws CardEncoderException encoder exception
     */
    public String adminSetSlotPriority(byte productNumber, short value) throws CardEncoderException {
        // Overwrites one slot's priority-and-condition code in the product list and rewrites the
        // list CRC; the product type and product file are left as they are. The key is cleared
        // before the write, which forces a fresh KEY4 handshake.
        String results = "";
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            //PRODUCT LIST
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);

            ProductNumber productNum = ProductNumber.getByValue(productNumber);
            productListFile.setProductPriorityAndCondition(productNum, value);

            authenticatedKey = Keys.NONE; //Clear the key

            //Calculate the CRC
            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(productListFileCrc);
            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());
            results = "Card products and journal cleared! Default $0 stored value product added!";
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return results;
    }

    /**
     * Sets the card user profile
     * @param userProfile card user profile to set
     * @throws CardEncoderException encoder exception
     */
    public void setCardUserProfile(short userProfile) throws CardEncoderException {
        // Connects, sets the user profile in the card properties file and disconnects.
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            setCardUserProfile(channel, userProfile);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

    }

    /**
     * Set the card user profile on the card file
     *
     * @param channel Card Channel to talk to the smart card
     * @param userProfile card user profile
     * @throws CardNotPresentException card not present exception
     * @throws CardException card exception
     * @throws CardEncoderException encoder exception
     */
    private void setCardUserProfile(CardChannel channel, short userProfile) throws CardNotPresentException, CardException, CardEncoderException {
        // Reads the card properties with KEY9, replaces the user profile, recomputes the CRC and
        // writes the file back, all within the caller's session.
        CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
        //CARD PROPERTIES
        byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);

        cardPropertiesFile.setUserProfile(userProfile);
        //Calculate the CRC
        short crc = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        cardPropertiesFile.setCRC(crc);

        writeFile(channel, FileNumber.CARD_PROPERTIES, cardPropertiesFile.toByteArray());
    }

    /**
     * Gets the card user profile
     *
     * @return card user profile
     * @throws CardEncoderException encoder exception
     */
    public short getCardUserProfile() throws CardEncoderException {
        // Connects, reads the user profile from the card properties and disconnects.
        short userProfile;
        try {
            if (CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            userProfile = getCardUserProfile(channel);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException(ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
        return userProfile;
    }

	// ===================================================================
	// Private Methods
	// ===================================================================

	private short getCardUserProfile(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException
    {
        // Reads the profile without changing anything; the caller owns the session.
        CardFileBuilder cardFileBuilder = new CardFileBuilder(this.config);
        byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        short userProfile = cardPropertiesFile.getUserProfile();
        return userProfile;
    }

    /**
     * Rewrites the card properties into a known state. The converter first brings the file to the
     * configured version. Then the user profile, both expiries set to 0xFFFF, the agency, security
     * code 5 and the product, transfer and (for version 4) pass counts are set from the argument
     * or config, followed by a fresh CRC.
     */
    private void fixCardPropertiesFile(CardChannel channel, short userProfile) throws CardNotPresentException, CardException, CardEncoderException {
        CardFileBuilder cardFileBuilder = new CardFileBuilder(this.config);

        byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        CardPropertiesConverter cardPropertiesConverter = new CardPropertiesConverter(this.config);
        // The converter's result replaces the loaded object, so every field below is set on the
        // updated version.
        cardPropertiesFile = cardPropertiesConverter.updateVersion(cardPropertiesFile);
        cardPropertiesFile.setUserProfile(userProfile);
        cardPropertiesFile.setCardExpirationDate(0xFFFF);
        cardPropertiesFile.setUserProfileExpirationDate(0xFFFF);
        cardPropertiesFile.setAgencyID(this.config.getAgencyID().shortValue());
        cardPropertiesFile.setSecurityCode((short)5);
        cardPropertiesFile.setNumberOfProducts(this.config.getNumberOfProducts());
        cardPropertiesFile.setNumberOfTransfers(this.config.getNumberOfTransfers());
        if (cardPropertiesFile.getFileVersion() == 4) {
            ((CardPropertiesFileV4)cardPropertiesFile).setNumberOfBonusPasses(this.config.getNumberOfBonusPasses());
            ((CardPropertiesFileV4)cardPropertiesFile).setNumberOfPayAsYouGoPasses(this.config.getNumberOfPayAsYouGoPasses());
        }

        // Calculate updated CRC
        short calculatedCRC = cardFileBuilder.calculateCrc16(cardPropertiesFile.toByteArray());
        cardPropertiesFile.setCRC(calculatedCRC);

        writeFile(channel, FileNumber.CARD_PROPERTIES, cardPropertiesFile.toByteArray());
    }

	/**
	 * Sets the version byte of the card properties file only when it is 0 and writes the raw bytes
	 * back; the CRC is not recomputed.
	 */
	private void setCardPropertiesFileVersion(CardChannel channel, byte version) throws CardNotPresentException, CardException, CardEncoderException
	{
		byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
		if (fileBytes != null && fileBytes.length > 0 && fileBytes[0] == (byte)0)
		{
			fileBytes[0] = version;
			writeFile(channel, FileNumber.CARD_PROPERTIES, fileBytes);
		}
	}

    /**
     * Lists the file IDs of the selected application after a KEY4 handshake. Every data byte
     * except the final 8 is taken as an ID, so a 12-byte reply yields 4 IDs. Errors are printed,
     * and the IDs collected so far, possibly none, are returned.
     */
    private List<Integer> readFileIds(CardChannel channel)
    {
        List<Integer> fileIds = new ArrayList<>();

        try
        {
            if (authenticatedKey != Keys.KEY4)
            {
                authenticate(channel, Keys.KEY4);
            }

            CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_GET_FILE_IDS, 0x00, 0x00, null, 256);
            printCommand(command);
            ResponseAPDU  response = channel.transmit(command);
            printResponse(response);
            log.info("Get File IDs: " + convertBytesToString(response.getBytes()));

            byte[] fileIdBytes = response.getData();
            for(int i = 0; i < (fileIdBytes.length - 8); i++)
            {
                fileIds.add((int) fileIdBytes[i]);
            }
        }
        catch (CardNotPresentException cnpex)
        {
            cnpex.printStackTrace(System.out);
        }
        catch (CardException cex)
        {
            cex.printStackTrace(System.out);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
        return fileIds;
    }

    /**
     * Asks for one file's settings with KEY4. Any non-OK status returns null and clears
     * authenticatedKey. Callers treat the null as the file not existing, and the next helper call
     * re-authenticates.
     */
    private FileSettings readFileSettings(CardChannel channel, int fileId) throws CardNotPresentException, CardException, CardEncoderException
    {
        FileSettings fileSettings = null;

        if (authenticatedKey != Keys.KEY4)
        {
            authenticate(channel, Keys.KEY4);
        }

        byte[] dataArray = new byte[] { (byte)fileId };

        CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_GET_FILE_SETTINGS, 0x00, 0x00, dataArray, 256);
        printCommand(command);
        ResponseAPDU  response = channel.transmit(command);
        printResponse(response);

        if (response.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && response.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK)
        {
            // The raw settings data is wrapped here; callers parse it again as RecordFileSettings
            // for record files.
            fileSettings = new FileSettings(response.getData());
        }
        else
        {
            log.info("Error loading file settings");
            authenticatedKey = Keys.NONE;
        }
        return fileSettings;
    }

    /**
     * Reads a card-based file with the key FileNumber assigns to it.
     */
    private byte[] readFile(CardChannel channel, FileNumber fileNumber) throws CardNotPresentException, CardException, CardEncoderException
	{
		return readFile(channel, fileNumber.getFileNumber(), fileNumber.getReadWriteKeyNumber());
	}

    /**
     * Reads from offset 0 with a requested length of 32 bytes. The data is the file number, a
     * 3-byte offset 00 00 00 and a 3-byte little-endian length 20 00 00. It authenticates only
     * when the session key differs. A non-OK status clears the key and throws.
     */
    private byte[] readFile(CardChannel channel, byte fileNumber, Keys key) throws CardNotPresentException, CardException, CardEncoderException
	{
		byte[] fileBytes = null;
		if (authenticatedKey != key)
		{
			authenticate(channel, key);
		}

		byte[] dataArray = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x20, 0x00, 0x00 };
		dataArray[0] = fileNumber;

		CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_READ_FILE, 0x00, 0x00, dataArray, 256);
		printCommand(command);
		ResponseAPDU  response = channel.transmit(command);
		printResponse(response);

		if (response.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && response.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK)
		{
			fileBytes = response.getData();
		}
		else
		{
			log.severe("Error reading file");
			authenticatedKey = Keys.NONE;
            throw new CardEncoderException("Error reading file");
		}
		return fileBytes;
	}

	/**
	 * Creates a backup data file and commits. The 7 data bytes are the file number, the comm
	 * settings byte, the access rights as high byte then low byte, and the size as 3 little-endian
	 * bytes. For example, a 32-byte file with rights 0x4823 gives nn 00 48 23 20 00 00. The commit
	 * accepts OK or no-changes.
	 */
	private void createBackupFile(CardChannel channel, FileNumber fileNumber, short accessRights, int fileSize) throws CardNotPresentException, CardException, CardEncoderException
	{
		if (authenticatedKey != fileNumber.getReadWriteKeyNumber())
		{
			authenticate(channel, fileNumber.getReadWriteKeyNumber());
		}

		byte[] dataArray = new byte[7];
		dataArray[0] = fileNumber.getFileNumber();
		dataArray[1] = (byte)SCR_DESFIRE_COMM_SETTINGS;
		dataArray[2] = (byte)((accessRights >>> 8) & 0xFF);
		dataArray[3] = (byte)(accessRights & 0xFF);
		dataArray[4] = (byte)(fileSize & 0xFF);
		dataArray[5] = (byte)((fileSize >>> 8) & 0xFF);
		dataArray[6] = (byte)((fileSize >>> 16) & 0xFF);

		CommandAPDU writeCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_CREATE_BACKUP_FILE, 0x00, 0x00, dataArray, 256);
		printCommand(writeCommand);
		ResponseAPDU  writeResponse = channel.transmit(writeCommand);
		printResponse(writeResponse);

		if (writeResponse.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && writeResponse.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK)
		{
			// The commit carries no data; its Le is 256, as on every other command here.
			CommandAPDU commitCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_COMMIT_WRITE, 0x00, 0x00, null, 256);
			printCommand(commitCommand);
			ResponseAPDU commitResponse = channel.transmit(commitCommand);
			printResponse(commitResponse);

			if (commitResponse.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && (commitResponse.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK || commitResponse.getSW2() == SCR_APDU_RETURN_CODE_NO_CHANGES))
			{
				// Commit successful, continue
			}
			else
			{
				log.severe("SW2 ERROR!");
				throw new CardEncoderException("Error during file commit");
			}
		}
		else
		{
			log.info("SW2 ERROR!");
			throw new CardEncoderException("Error creating backup file");
		}
	}

	private void writeFile(CardChannel channel, FileNumber fileNumber, byte[] fileBytes) throws CardNotPresentException, CardException, CardEncoderException
	{
		writeFile(channel, fileNumber.getFileNumber(), fileNumber.getReadWriteKeyNumber(), fileBytes);
	}

	/**
	 * Writes the whole buffer from offset 0 in a single command, then commits. The 7-byte header
	 * is the file number, offset 00 00 00 and the length as 3 little-endian bytes; for example, a
	 * 32-byte file gives nn 00 00 00 20 00 00. A non-OK write or commit throws.
	 */
	private void writeFile(CardChannel channel, byte fileNumber, Keys key, byte[] fileBytes) throws CardNotPresentException, CardException, CardEncoderException
	{
		if (authenticatedKey != key)
		{
			authenticate(channel, key);
		}
		byte[] writeDataArray = new byte[fileBytes.length + 7];
		writeDataArray[0] = fileNumber;
		writeDataArray[1] = (byte)0x00;
		writeDataArray[2] = (byte)0x00;
		writeDataArray[3] = (byte)0x00;
		writeDataArray[4] = (byte)(fileBytes.length & 0xFF);
		writeDataArray[5] = (byte)((fileBytes.length >>> 8) & 0xFF);
		writeDataArray[6] = (byte)((fileBytes.length >>> 16) & 0xFF);
		System.arraycopy(fileBytes, 0, writeDataArray, 7, fileBytes.length);

		CommandAPDU writeCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_WRITE_FILE, 0x00, 0x00, writeDataArray, 256);
		printCommand(writeCommand);
		ResponseAPDU  writeResponse = channel.transmit(writeCommand);
		printResponse(writeResponse);

		if (writeResponse.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && writeResponse.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK)
		{
			CommandAPDU commitCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_COMMIT_WRITE, 0x00, 0x00, null, 256);
			printCommand(commitCommand);
			ResponseAPDU commitResponse = channel.transmit(commitCommand);
			printResponse(commitResponse);

			if (commitResponse.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && (commitResponse.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK || commitResponse.getSW2() == SCR_APDU_RETURN_CODE_NO_CHANGES))
			{
				// Commit successful, continue
			}
			else
			{
				log.severe("SW2 ERROR!");
				throw new CardEncoderException("Error during file commit");
			}
		}
		else
		{
			log.severe("SW2 ERROR!");
			throw new CardEncoderException("Error writing file");
		}
	}

    /**
     * Reads exactly one record. The header is the file ID, the record index as 3 little-endian
     * bytes and a count of 01 00 00; for example, record 2 gives nn 02 00 00 01 00 00. recordSize
     * is only logged. A failed status throws but, unlike readFile, leaves authenticatedKey as it
     * was.
     */
    private byte[] readRecord(CardChannel channel, byte fileId, int recordId, int recordSize) throws CardNotPresentException, CardException, CardEncoderException
	{
		byte[] recordBytes = null;

		if (authenticatedKey != Keys.KEY4)
		{
			authenticate(channel, Keys.KEY4);
		}

		byte[] dataArray = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		dataArray[0] = fileId;
		dataArray[1] = (byte)(recordId & 0xFF);
		dataArray[2] = (byte)((recordId >>> 8) & 0xFF);
		dataArray[3] = (byte)((recordId >>> 16) & 0xFF);
		dataArray[4] = (byte)0x01;
		dataArray[5] = (byte)0x00;
		dataArray[6] = (byte)0x00;

		CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_READ_RECORD, 0x00, 0x00, dataArray, 256);
		printCommand(command);
		ResponseAPDU  response = channel.transmit(command);
		printResponse(response);

		if (response.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && response.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK)
		{
			recordBytes = response.getData();
		}
		else
		{
			log.info("Error loading file: " + fileId + ", record: " + recordId + ", record size: " + recordSize);
            throw new CardEncoderException("Error reading record");
		}
		return recordBytes;
	}

    /**
     * Adds one record using the same header layout as writeFile, offset 0 and a little-endian
     * length, then commits. A failed write or commit throws.
     */
    private void writeRecord(CardChannel channel, byte fileId, byte[] recordBytes) throws CardNotPresentException, CardException, CardEncoderException
    {
        if (authenticatedKey != Keys.KEY4)
        {
            authenticate(channel, Keys.KEY4);
        }

        byte[] writeDataArray = new byte[recordBytes.length + 7];
        writeDataArray[0] = fileId;
        writeDataArray[1] = (byte) 0x00;
        writeDataArray[2] = (byte) 0x00;
        writeDataArray[3] = (byte) 0x00;
        writeDataArray[4] = (byte) (recordBytes.length & 0xFF);
        writeDataArray[5] = (byte) ((recordBytes.length >>> 8) & 0xFF);
        writeDataArray[6] = (byte) ((recordBytes.length >>> 16) & 0xFF);
        System.arraycopy(recordBytes, 0, writeDataArray, 7, recordBytes.length);

        CommandAPDU writeCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_WRITE_RECORD, 0x00, 0x00, writeDataArray, 256);
        printCommand(writeCommand);
        ResponseAPDU  writeResponse = channel.transmit(writeCommand);
        printResponse(writeResponse);

        if (writeResponse.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && writeResponse.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK)
        {
            CommandAPDU commitCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_COMMIT_WRITE, 0x00, 0x00, null, 256);
            printCommand(commitCommand);
            ResponseAPDU commitResponse = channel.transmit(commitCommand);
            printResponse(commitResponse);

            if (commitResponse.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && (commitResponse.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK || commitResponse.getSW2() == SCR_APDU_RETURN_CODE_NO_CHANGES))
            {
                // Commit successful, continue
            }
            else
            {
                log.severe("SW2 ERROR!");
                throw new CardEncoderException("Error during record commit");
            }
        }
        else
        {
            log.severe("SW2 ERROR!");
            throw new CardEncoderException("Error writing record");
        }
    }

	/**
	 * Clears every record of a record file with KEY4 and commits. Only the clear status is
	 * checked; the commit response is only logged.
	 */
	private void clearRecordFile(CardChannel channel, int fileId) throws CardNotPresentException, CardException, CardEncoderException
	{
		if (authenticatedKey != Keys.KEY4)
		{
			authenticate(channel, Keys.KEY4);
		}

		byte[] dataArray = new byte[] { (byte)fileId };
		CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_CLEAR_RECORD_FILE, 0x00, 0x00, dataArray, 256);
		printCommand(command);
		ResponseAPDU  response = channel.transmit(command);
		printResponse(response);

		if (response.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && response.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK)
		{
			CommandAPDU commitCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_COMMIT_WRITE, 0x00, 0x00, null, 256);
			printCommand(commitCommand);
			ResponseAPDU commitResponse = channel.transmit(commitCommand);
			printResponse(commitResponse);
			log.info("Journal cleared and commited");
		}
		else
		{
			log.severe("Error clearing record file: " + fileId);
            throw new CardEncoderException("Error clearing record file");
		}
	}

	/**
	 * Three-pass AES handshake on one key. The card sends RndB encrypted; it is decrypted, rotated
	 * left one byte, and sent back after a fresh 16-byte RndA, both enciphered with the key. The
	 * card replies with RndA rotated, which is decrypted and compared. authenticatedKey is set
	 * only when that comparison matches. Every failure path logs and returns without throwing,
	 * leaving authenticatedKey NONE, so the caller's next command goes out unauthenticated and the
	 * next helper call tries again.
	 */
	private void authenticate(CardChannel channel, Keys keyToAuthenticate) throws CardNotPresentException, CardException, CardEncoderException
	{
		// Set authenticatedKey to NONE until we know the card is authenticated
		authenticatedKey = Keys.NONE;
		byte[] key = keyToAuthenticate.getKey();

		if (key.length != 16)
		{
			log.severe("Invalid key length for key number " + keyToAuthenticate.getKeyNumber());
			return;
		}

		// THIS IS THE CHALLENGE COMMAND (one byte of data giving the key number).
		byte[] challengeDataArray = new byte[] { (byte)keyToAuthenticate.getKeyNumber() };
		CommandAPDU challengeCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_AES_CHALLENGE, 0x00, 0x00, challengeDataArray, 256);
		printCommand(challengeCommand);
		ResponseAPDU  challengeResponse = channel.transmit(challengeCommand);
		printResponse(challengeResponse);

		// Checking SW2 is AF.
		if (challengeResponse.getSW2() != SCR_APDU_RETURN_CODE_ADDITIONAL_FRAME)
		{
			log.warning("SW2 ERROR!");
			return;
		}

		log.info("This is the key: " + keyToAuthenticate.getKeyNumber());

		byte[] challengeCipher = challengeResponse.getData();
		// In receive mode, decipher XORs the IV back out of the first CBC block, which leaves the
		// raw block decryption. It also saves the first received cipher block as the next iv.
		byte[] randomB = decipher(key, challengeCipher, MifareCryptoDirection.MCD_RECEIVE);

		if (randomB == null)
		{
			log.warning("ERROR DECIPHERING!");
			return;
		}

		// Rotate randomB left by one byte
		int shift = 1;
		// Rotate left by one byte: 01 02 ... 10 becomes 02 03 ... 10 01.
		for (int i = 0; i < shift; i++)
		{
			byte tempByte = randomB[0];
			for (int j = 0; j < randomB.length - 1; j++)
			{
				randomB[j] = randomB[j + 1];
			}
			randomB[randomB.length - 1] = tempByte;
		}

		byte[] randomAB = new byte[32];
		byte[] randomA = new byte[16];
		// RndA is new for each handshake and comes from SecureRandom.
		new SecureRandom().nextBytes(randomA);
		System.arraycopy(randomA, 0, randomAB, 0, 16);
		System.arraycopy(randomB, 0, randomAB, 16, 16);

		// In send mode, encipher overwrites the first 16 bytes of randomAB with their XOR against
		// iv before encrypting. The expected value taken from randomAB below is read after that
		// change.
		byte[] answerCipher = encipher(key, randomAB, MifareCryptoDirection.MCD_SEND);
		CommandAPDU answerCommand = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_CONTINUATION, 0x00, 0x00, answerCipher, 256);
		printCommand(answerCommand);
		ResponseAPDU  answerResponse = channel.transmit(answerCommand);
		printResponse(answerResponse);

		// As with the challenge step, only SW2 is checked here; SW1 is not examined.
		if (answerResponse.getSW2() != SCR_APDU_RETURN_CODE_OPERATION_OK)
		{
			log.warning("SW2 ERROR! " + keyToAuthenticate.getKeyNumber() + " NOT AUTHENTICATED!");
			return;
		}
		log.info(keyToAuthenticate.getKeyNumber() + " AUTHENTICATED ENOUGH!");

		byte[] randomAResponseCipher = answerResponse.getData();
		// The reply must be exactly one 16-byte block and the sent answer exactly two blocks, or
		// the handshake stops.
		if (randomAResponseCipher == null || randomAResponseCipher.length != 16 || answerCipher == null || answerCipher.length != 32)
		{
			log.warning("SW2 ERROR! " + keyToAuthenticate.getKeyNumber() + " NOT AUTHENTICATED!");
			return;
		}
		byte[] randomAResponse = decipher(key, randomAResponseCipher, MifareCryptoDirection.MCD_RECEIVE);
		if (randomAResponse == null || randomAResponse.length != 16)
		{
			log.warning("ERROR DECIPHERING!");
			return;
		}

		// The card answers with randomA as it received it, rotated left and chained to the last block sent
		byte[] lastSentBlock = Arrays.copyOfRange(answerCipher, 16, 32);
		byte[] randomARol = xorAES(lastSentBlock, randomAResponse);
		byte[] expectedRandomARol = Arrays.copyOfRange(randomAB, 0, 16);

		// The expected value is rotated left by one byte the same way, then compared with the
		// decrypted reply.
		for (int i = 0; i < shift; i++)
		{
			byte tempByte = expectedRandomARol[0];

			for (int j = 0; j < expectedRandomARol.length - 1; j++)
			{
				expectedRandomARol[j] = expectedRandomARol[j + 1];
			}
			expectedRandomARol[expectedRandomARol.length - 1] = tempByte;
		}

		if (Arrays.equals(randomARol, expectedRandomARol))
		{
			// Only assign authenticatedKey to keyToAuthenticate once both rounds of authentication pass
			authenticatedKey = keyToAuthenticate;
			log.info("AUTHENTICATED! YOU DID IT!");
		}
		else
		{
			log.warning("Final authentication step failed, " + keyToAuthenticate.getKeyNumber() + " NOT AUTHENTICATED!");
		}
	}

	/**
	 * Chaining state shared by encipher and decipher across calls. Send mode leaves the first
	 * output block in it, and receive mode the first input block; nothing resets it between
	 * handshakes.
	 */
	private byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Selects how encipher and decipher fold iv into the data and what they leave in iv
	 * afterwards.
	 */
	private enum MifareCryptoDirection
	{
		MCD_SEND,
		MCD_RECEIVE
	}

    /**
     * AES-CBC decryption without padding, using the shared iv. Send mode first XORs the first 16
     * bytes of cipherBytes with iv in place; receive mode remembers the first input block. The
     * input length must be a multiple of 16, or the IllegalBlockSizeException is wrapped in
     * CardEncoderException.
     */
    private byte[] decipher(byte[] key, byte[] cipherBytes, MifareCryptoDirection direction) throws CardEncoderException
	{
		byte[] results = null;

		try
		{
			// tempIv holds the first input block in receive mode and becomes the new iv after
			// decryption.
			byte[] tempIv = new byte[iv.length];
			if (direction == MifareCryptoDirection.MCD_SEND)
			{
				byte[] xorBytes = xorAES(iv, cipherBytes);
				System.arraycopy(xorBytes, 0, cipherBytes, 0, xorBytes.length);
			}
			else
			{
				System.arraycopy(cipherBytes, 0, tempIv, 0, iv.length);
			}

			SecretKey secret = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
			results = cipher.doFinal(cipherBytes);

			if (direction == MifareCryptoDirection.MCD_SEND)
			{
				System.arraycopy(results, 0, iv, 0, iv.length);
			}
			else
			{
				byte[] xorBytes = xorAES(iv, results);
				System.arraycopy(xorBytes, 0, results, 0, xorBytes.length);
				System.arraycopy(tempIv, 0, iv, 0, iv.length);
			}
    	}
		catch (IllegalBlockSizeException e)
		{
			throw new CardEncoderException(e);
		}
		catch (BadPaddingException e)
		{
            throw new CardEncoderException(e);
        }
		catch (InvalidKeyException e)
		{
            throw new CardEncoderException(e);
        }
		catch (NoSuchAlgorithmException e)
		{
            throw new CardEncoderException(e);
        }
		catch (NoSuchPaddingException e)
		{
            throw new CardEncoderException(e);
        }
		catch (InvalidAlgorithmParameterException e)
		{
            throw new CardEncoderException(e);
        }
		return results;
    }

    /**
     * AES-CBC encryption without padding, with the same iv handling as decipher. In send mode
     * plainBytes is changed in place, and iv ends as the first output block.
     */
    private byte[] encipher(byte[] key, byte[] plainBytes, MifareCryptoDirection direction) throws CardEncoderException
	{
		byte[] results = null;
		try
		{
			byte[] tempIv = new byte[iv.length];
			if (direction == MifareCryptoDirection.MCD_SEND)
			{
				byte[] xorBytes = xorAES(iv, plainBytes);
				System.arraycopy(xorBytes, 0, plainBytes, 0, xorBytes.length);
			}
			else
			{
				System.arraycopy(plainBytes, 0, tempIv, 0, iv.length);
			}

            SecretKey secret = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            results = cipher.doFinal(plainBytes);

			if (direction == MifareCryptoDirection.MCD_SEND)
			{
				System.arraycopy(results, 0, iv, 0, iv.length);
			}
			else
			{
				byte[] xorBytes = xorAES(iv, results);
				System.arraycopy(xorBytes, 0, results, 0, xorBytes.length);
				System.arraycopy(tempIv, 0, iv, 0, iv.length);
			}
		}
		catch (IllegalBlockSizeException e)
		{
			throw new CardEncoderException(e);
		}
		catch (BadPaddingException e)
		{
            throw new CardEncoderException(e);
        }
		catch (InvalidKeyException e)
		{
            throw new CardEncoderException(e);
        }
		catch (NoSuchAlgorithmException e)
		{
            throw new CardEncoderException(e);
        }
		catch (NoSuchPaddingException e)
		{
            throw new CardEncoderException(e);
        }
		catch (InvalidAlgorithmParameterException e)
		{
            throw new CardEncoderException(e);
        }
		return results;
    }

	/**
	 * XORs the first ivect.length bytes of data with ivect. The result has ivect's length, so a
	 * 32-byte data array gives a 16-byte result; data must be at least as long as ivect.
	 */
	private static byte[] xorAES(byte[] ivect, byte[] data)
	{
		byte[] result = new byte[ivect.length];

		for (int i = 0; i < ivect.length; i++)
		{
			result[i] = (byte)(data[i] ^ ivect[i]);
		}
		return result;
	}

    /**
     * Disconnects with a card reset, clears CurrentCard and always resets authenticatedKey. Public
     * card methods call it in their finally block; when a nested call has already disconnected, it
     * only logs a warning.
     */
    private void disconnectCard()
	{
		if (CurrentCard != null)
		{
			try
			{
				// CurrentCard is cleared only when the disconnect succeeds. After an error it
				// stays set, and the next public call uses it without reconnecting.
				CurrentCard.disconnect(true);
				CurrentCard = null;
			}
			catch (CardException ex)
			{
				log.warning("Error disconnecting Card");
			}
		}
		else
		{
			log.warning("Error disconnecting Card - CurrentCard is null");
		}
		authenticatedKey = Keys.NONE;
		log.info("CARD DISCONNECTED and RESET");
	}

	private void printATR(ATR atr)
	{
		String atrData = convertBytesToString(atr.getBytes());
		log.info("<-- ATR[" + atrData + "]");
	}

    // ----------------------------------------------------------------------------------------------------------------
    // Card Reader/Dispenser
    // ----------------------------------------------------------------------------------------------------------------
    
    private void printCommand(CommandAPDU command) {
        // Logs a command as hex fields. NC is the data length and NE the expected response length,
        // so 256 shows as 100.
        String commandData = convertBytesToString(command.getData());
        log.log(Level.INFO, "--> CLA[" + Integer.toHexString(command.getCLA()) + "] INS[" + Integer.toHexString(command.getINS())
                + "] P1[" + Integer.toHexString(command.getP1()) + "] P2[" + Integer.toHexString(command.getP2()) + "] NC["
                + Integer.toHexString(command.getNc()) + "] NE[" + Integer.toHexString(command.getNe()) + "] Data[" + commandData
                + "]");
    }

    /**
     * Logs the status words, the response data length and the data as hex.
     */
    private void printResponse(ResponseAPDU response) {
        String responseBody = convertBytesToString(response.getData());
        log.log(Level.INFO, "<-- SW1[" + Integer.toHexString(response.getSW1()) + "] SW2[" + Integer.toHexString(response.getSW2())
                + "] Body Byte Count[" + response.getNr() + "] Data[" + responseBody + "]");
    }

    /**
     * Two upper-case hex digits per byte, separated by spaces; {0x0A, (byte)0xFF} gives "0A FF".
     * Null gives an empty string.
     */
    private static String convertBytesToString(byte[] bytes) {
        String results = "";
        if (bytes == null) {
            return results;
        }

        for (int i = 0; i < bytes.length; i++) {
            results += String.format("%02X ", bytes[i]);
        }
        return results.trim();
    }

    /**
     * Concatenates the bytes as hex and parses the result in base 16; getCardUID shows an example.
     * Null returns 0. An empty array throws NumberFormatException, as does any value above
     * Long.MAX_VALUE, such as 8 bytes starting at 0x80.
     */
    private static long convertBytesToLong(byte[] bytes) {
        long results = 0;
        if (bytes == null) {
            return results;
        }

        String hexString = "";
        for (int i = 0; i < bytes.length; i++) {
            hexString += String.format("%02X", bytes[i]);
        }
        results = Long.parseLong(hexString, 16);
        log.info("UID long: " + results);
        return results;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Security Functions
    // ----------------------------------------------------------------------------------------------------------------
    private static byte[] keyKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Fixed AES key and IV that wrap the configured card keys. unlockKey decrypts the
     * constructors' key strings with them, and lockKey produces those strings.
     */
    private static byte[] keyIV = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * A single AES-CBC decryption without padding, so the input must be a whole number of 16-byte
     * blocks. lockKey(unlockKey(x)) returns x.
     */
    private static byte[] unlockKey(byte[] cipherBytes) throws CardEncoderException {
        byte[] results = null;
        try {
            SecretKey secret = new SecretKeySpec(keyKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(keyIV));
            results = cipher.doFinal(cipherBytes);
        } catch (IllegalBlockSizeException e) {
            throw new CardEncoderException(e);
        } catch (BadPaddingException e) {
            throw new CardEncoderException(e);
        } catch (InvalidKeyException e) {
            throw new CardEncoderException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CardEncoderException(e);
        } catch (NoSuchPaddingException e) {
            throw new CardEncoderException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CardEncoderException(e);
        }
        return results;
    }

    /**
     * Inverse of unlockKey; testLoadConfig uses it to produce the encrypted key strings.
     */
    private static byte[] lockKey(byte[] plainBytes) throws CardEncoderException {
        byte[] results = null;
        try {
            SecretKey secret = new SecretKeySpec(keyKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(keyIV));
            results = cipher.doFinal(plainBytes);
        } catch (IllegalBlockSizeException e) {
            throw new CardEncoderException(e);
        } catch (BadPaddingException e) {
            throw new CardEncoderException(e);
        } catch (InvalidKeyException e) {
            throw new CardEncoderException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CardEncoderException(e);
        } catch (NoSuchPaddingException e) {
            throw new CardEncoderException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CardEncoderException(e);
        }
        return results;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Bulk Printer Functions
    // ----------------------------------------------------------------------------------------------------------------
    private static final byte[] printerDockCommand = {
        0x46, 0x67, 0x00, 0x00, 0x20, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x12, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x65, 0x50
    };
    byte[] printerEjectCommand = {
        0x46, 0x67, 0x00, 0x00, 0x20, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x12, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x65, 0x50
    };
    private static PrintService bulkPrinter = null;

    
    private void initializeBulkPrinter() {
        if (bulkPrinter == null) {
            CardTerminalFacade cardTerminalFacade = new CardTerminalFacade();
            bulkPrinter = cardTerminalFacade.findAvailableBulkPrinter();
        }
    }

    public int getQueuedJobCount() throws CardEncoderException {
        int queuedJobCount = 0;
        initializeBulkPrinter();

        if (bulkPrinter == null) {
            log.warning("Bulk printer not available!");
            return -1;
        }

        QueuedJobCount queuedJobCountAttribute =
                bulkPrinter.getAttribute(QueuedJobCount.class);

        if (queuedJobCountAttribute == null) {
            log.warning("Cannot get Bulk Printer queued job count");
            return 0;
        }

        queuedJobCount =  queuedJobCountAttribute.getValue();
        log.info("Bulk Printed queued job count: " + queuedJobCount);
        return queuedJobCount;
    }    

    public boolean dockCard() throws CardEncoderException {
        boolean success = false;
        int waitCount;
        boolean cardPresent;

        initializeBulkPrinter();

        if (bulkPrinter == null) {
            log.warning("Bulk printer not available!");
            return false;
        }

        try {
            PrintRaw.print(bulkPrinter, printerDockCommand);
            success = true;
        } catch (javax.print.PrintException ex) {
            success = false;
            throw new CardEncoderException(ex);
        } catch (java.io.UnsupportedEncodingException ex) {
            success = false;
            throw new CardEncoderException(ex);
        } catch (java.lang.InterruptedException ex) {
            success = false;
            throw new CardEncoderException(ex);
        }

        waitCount = 0;
        do {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            waitCount++;
            cardPresent = isCardPresent();
        } while ((!cardPresent) && (waitCount <= 10));
        if (cardPresent) {
            log.info("Waiting another 3 seconds...");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        log.info("Done waiting for card to arrive!");

        return success;
    }

    public boolean ejectCard() throws CardEncoderException {
        boolean success = false;
        int waitCount;

        initializeBulkPrinter();

        if (bulkPrinter == null) {
            log.warning("Bulk printer not available!");
            return false;
        }

        try {
            PrintRaw.print(bulkPrinter, printerEjectCommand);
            success = true;

            waitCount = 0;
            while ((isCardPresent()) && (waitCount < 10)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitCount++;
            }

            log.info("Waiting another 6 seconds...");
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (javax.print.PrintException ex) {
            success = false;
            throw new CardEncoderException(ex);
        } catch (java.io.UnsupportedEncodingException ex) {
            success = false;
            throw new CardEncoderException(ex);
        } catch (java.lang.InterruptedException ex) {
            success = false;
            throw new CardEncoderException(ex);
        }

        return success;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Card Badlist Functions
    // ----------------------------------------------------------------------------------------------------------------
    public String setCardBadlist(boolean isCardBadlisted) throws CardEncoderException {

        log.info("Setting card badlist: " + isCardBadlisted);
        String result = null;
        try {
            if(CurrentCard == null) {
                log.info("Getting card");
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            result = updateCardBadlist(channel, isCardBadlisted);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return result;
    }

    public void setCardBadlistAutoload(short loadSeqNo, boolean isCardBadlisted) throws CardEncoderException
    {
        log.info("AUTOLOAD: Setting card badlist");
        byte[] cardPropertiesBytes = null;
        byte[] fileBytes = null;
        try {
            if(CurrentCard == null) {
                getCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            cardPropertiesBytes = this.readFile(channel, FileNumber.CARD_PROPERTIES);
            CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);
            if (!this.validateCardProperties(cardPropertiesFile)) {
                log.warning("Invalid card properties file!");
                throw new CardEncoderException("Invalid card properties file!");
            }
            if (DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate()
                    || DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate()) {
                throw new CardEncoderException("Card Expired!", com.zentalio.smartcard.bean.Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }
            fileBytes = this.readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            short currentLoadSequenceNumber = productListFile.getIndividualLoadSeqNo();
            boolean isValidAutoload = this.validateAutoload(false, (long) loadSeqNo, (long) currentLoadSequenceNumber);
            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }
            this.updateCardBadlist(channel, isCardBadlisted);
            // Re-read the product list file written above, then save the load sequence number in it.
            fileBytes = this.readFile(channel, FileNumber.PRODUCT_LIST);
            productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            productListFile.setIndividualLoadSeqNo(loadSeqNo);
            short productListFileCrc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(productListFileCrc);
            this.writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex.getMessage(), ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }
    }

    private String updateCardBadlist(CardChannel channel, boolean isCardBadlisted)
            throws CardEncoderException
    {

        String result = null;
        try {

            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            log.info("Got product list file");

            if (fileBytes == null) {
                log.severe("Product List file not found");
                throw new CardEncoderException("Product List File not found");
            } else {
                log.info("not null");

                if(isCardBadlisted == productListFile.getIsCardBadListed()) {
                    log.info("same");
                    throw new CardEncoderException("Card already set to badlist status: " + isCardBadlisted);
                } else {
                    log.info("diff");
                }

                productListFile.setIsCardBadListed(isCardBadlisted);

                result = "Success, card badlist status set to: " + isCardBadlisted;

                short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
                productListFile.setCRC(crc);

                writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());
                log.info("wrote to file");
            }
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
        }

        return result;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Product Badlist Functions
    // ----------------------------------------------------------------------------------------------------------------
    public String setProductBadlist(byte productNum, boolean isProductBadlisted) throws CardEncoderException
    {

        log.info("Setting card badlist: " + isProductBadlisted);
        String result = null;
        try {
            if(CurrentCard == null) {
                getCard(); 
            }
            CardChannel channel = CurrentCard.getBasicChannel();
            result = updateProductBadlist(channel, productNum, isProductBadlisted);
        } catch (CardNotPresentException ex) {
            throw new CardEncoderException("Card not present", ex);
        } catch (CardException ex) {
            throw new CardEncoderException("Error while encoding " + ex);
        } finally {
            log.info("finally...disconnecting card");
            disconnectCard();
        }

        return result;
    }
    
    private String updateProductBadlist(CardChannel channel, byte productNum, boolean isProductBadlisted) 
            throws CardEncoderException
    {
        String result = null;
        try {
            CardFileBuilder cardFileBuilder = new CardFileBuilder(config);
            byte[] fileBytes = readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            ProductNumber productNumber = ProductNumber.getByValue(productNum);
            short productPNC = productListFile.getProductPriorityAndCondition(productNumber); 
            
            // Priorities and configuration type 1
            if(config.getPrioritiesAndConfigurationType() == 1) 
            {
                //Badlist Status - on
                if(isProductBadlisted)
                {
                    // Select based on the current product status.
                    switch(productPNC)
                    {
                       // In type 1, the codes a product moves to when it is badlisted are 0x83,
                       // 0x88, 0x89 and 0x8A, the values the removal below matches.
                       case PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS:
                           throw new CardEncoderException("Product already badlisted");
                       case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_FAIREST_FARE:
                           throw new CardEncoderException("Product already badlisted");
                       case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_RIDE:
                           throw new CardEncoderException("Product already badlisted");
                       case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_NO_FAIREST_FARE:
                           throw new CardEncoderException("Product already badlisted");
                        //Employee Pass (Card Level Bad)
                       case PrioritiesAndConfigurationType1.EMPLOYEE_PASS:
                           throw new CardEncoderException("Employee pass badlist is set at card level.");
                        case PrioritiesAndConfigurationType1.SPECIAL_EVENT_PASS:
                           productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS);  
                           break;
                        case PrioritiesAndConfigurationType1.ACTIVE_PERIOD_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS);
                            break;
                        case PrioritiesAndConfigurationType1.FIXED_START_PERIOD_PASS:
                           productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS);
                           break;
                        case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_1:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS);
                            break;
                        case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_2:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS);
                            break;
                        case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_3:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS);
                            break;
                        case PrioritiesAndConfigurationType1.STORED_VALUE_FAIREST_FARE:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_FAIREST_FARE);
                            break;
                        case PrioritiesAndConfigurationType1.STORED_RIDE:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_STORED_RIDE);
                            break;
                        case PrioritiesAndConfigurationType1.STORED_VALUE_NO_FAIREST_FARE:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_NO_FAIREST_FARE);
                            break;


                        default:
                            throw new CardEncoderException("Cannot badlist, unhandled product status.");                            
                    }//end switch
                }//end if
                //Badlist Status - Off
                else
                { 
                    switch(productPNC)
                    {
                        //Employee Pass (Card Level Bad)
                        case PrioritiesAndConfigurationType1.EMPLOYEE_PASS:
                            throw new CardEncoderException("Employee pass badlist is set at card level.");
                         case PrioritiesAndConfigurationType1.SPECIAL_EVENT_PASS:
                            throw new CardEncoderException("Cannot remove badlist, active product.");                            
                        case PrioritiesAndConfigurationType1.ACTIVE_PERIOD_PASS:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                              
                        case PrioritiesAndConfigurationType1.FIXED_START_PERIOD_PASS:
                            throw new CardEncoderException("Cannot remove badlist, active product.");   
                        case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_1:
                             throw new CardEncoderException("Cannot remove badlist, active product."); 
                        case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_2:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case PrioritiesAndConfigurationType1.INACTIVE_ROLLING_START_PERIOD_PASS_3:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case PrioritiesAndConfigurationType1.STORED_VALUE_FAIREST_FARE:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case PrioritiesAndConfigurationType1.STORED_RIDE:
                             throw new CardEncoderException("Cannot remove badlist, active product.");     
                        case PrioritiesAndConfigurationType1.STORED_VALUE_NO_FAIREST_FARE:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                              
                                
                        
                        // Type 1 removal undoes the mapping above: 0x83 becomes 0x03, and 0x88,
                        // 0x89 and 0x8A become 0x18, 0x19 and 0x1A. A product that was
                        // badlisted from statuses 2 to 7 therefore comes back as status 3.
                        case PrioritiesAndConfigurationType1.BAD_LISTED_PERIOD_PASS:
                             productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.ACTIVE_PERIOD_PASS);
                             break;
                        case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_FAIREST_FARE:
                             productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.STORED_VALUE_FAIREST_FARE);
                             break;
                        case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_RIDE:
                             productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.STORED_RIDE);
                             break;
                        case PrioritiesAndConfigurationType1.BAD_LISTED_STORED_VALUE_NO_FAIREST_FARE:
                             productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType1.STORED_VALUE_NO_FAIREST_FARE);
                             break;
                      default:
                            throw new CardEncoderException("Cannot badlist, unhandled product status.");        
                    }//end switch   
                    
                }//end else
            }
            else if(config.getPrioritiesAndConfigurationType() == 2)
            {
                //Badlist Status - on
                if(isProductBadlisted)
                {
                    // Select based on the current product status.
                    switch(productPNC)
                    {
                       // In type 2, these are the codes this branch writes when it badlists a
                       // product.
                       case PrioritiesAndConfigurationType2.BAD_LISTED_SPECIAL_EVENT:
                           throw new CardEncoderException("Product already badlisted");  
                       case PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS:
                           throw new CardEncoderException("Product already badlisted");   
                       case PrioritiesAndConfigurationType2.BAD_LISTED_STORED_RIDE:
                            throw new CardEncoderException("Product already badlisted");   
                       case PrioritiesAndConfigurationType2.BAD_LISTED_STORED_VALUE:
                            throw new CardEncoderException("Product already badlisted");  
                        //Employee Pass (Card Level Bad)
                        case PrioritiesAndConfigurationType2.EMPLOYEE_PASS:
                            throw new CardEncoderException("Employee pass badlist is set at card level.");                              
                         case PrioritiesAndConfigurationType2.SPECIAL_EVENT_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_SPECIAL_EVENT);                           
                            break;                            
                        case PrioritiesAndConfigurationType2.ACTIVE_PERIOD_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS);                            
                            break;                            
                        case PrioritiesAndConfigurationType2.PENDING_FIXED_START_PERIOD_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS);                            
                            break;
                        case PrioritiesAndConfigurationType2.ADDITIONAL_PENDING_FIXED_START_PERIOD_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS);                                                     
                            break;
                        case PrioritiesAndConfigurationType2.PENDING_ROLLING_START_PERIOD_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS);  
                            break;                            
                        case PrioritiesAndConfigurationType2.ADDITIONAL_ROLLING_START_PERIOD_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS);                            
                            break;
                        case PrioritiesAndConfigurationType2.STORED_RIDE:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_STORED_RIDE);                            
                            break;                                            
                        case PrioritiesAndConfigurationType2.STORED_VALUE:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.BAD_LISTED_STORED_VALUE);                            
                            break;        
                       default:
                            throw new CardEncoderException("Cannot remove badlist, unhandled product status.");        
                    }//end switch
                        
                    
                }//end if
                //Badlist Status - Off
                else
                {
                    switch(productPNC)
                    {
                        //Employee Pass (Card Level Bad)
                        case PrioritiesAndConfigurationType2.EMPLOYEE_PASS:
                            throw new CardEncoderException("Employee pass badlist is set at card level."); 
                         case PrioritiesAndConfigurationType2.SPECIAL_EVENT_PASS:
                            throw new CardEncoderException("Cannot remove badlist, active product.");                            
                        case PrioritiesAndConfigurationType2.ACTIVE_PERIOD_PASS:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                              
                        case PrioritiesAndConfigurationType2.PENDING_FIXED_START_PERIOD_PASS:
                            throw new CardEncoderException("Cannot remove badlist, active product.");
                        case PrioritiesAndConfigurationType2.ADDITIONAL_PENDING_FIXED_START_PERIOD_PASS:
                             throw new CardEncoderException("Cannot remove badlist, active product."); 
                        case PrioritiesAndConfigurationType2.PENDING_ROLLING_START_PERIOD_PASS:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case PrioritiesAndConfigurationType2.ADDITIONAL_ROLLING_START_PERIOD_PASS:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case PrioritiesAndConfigurationType2.STORED_RIDE:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case PrioritiesAndConfigurationType2.STORED_VALUE:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                         
                                
                        // Type 2 removal clears bit 0x80: 0x82 becomes 0x02, 0x83 becomes 0x03,
                        // 0x88 becomes 0x08 and 0x89 becomes 0x09.
                        case PrioritiesAndConfigurationType2.BAD_LISTED_SPECIAL_EVENT:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.SPECIAL_EVENT_PASS);                            
                            break;
                        case PrioritiesAndConfigurationType2.BAD_LISTED_PERIOD_PASS:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.ACTIVE_PERIOD_PASS);                            
                            break;
                        case PrioritiesAndConfigurationType2.BAD_LISTED_STORED_RIDE:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.STORED_RIDE);
                            break;
                        case PrioritiesAndConfigurationType2.BAD_LISTED_STORED_VALUE:
                            productListFile.setProductPriorityAndCondition(productNumber, PrioritiesAndConfigurationType2.STORED_VALUE);                            
                            break;                            
                        default:
                            throw new CardEncoderException("Cannot badlist, unhandled product status.");        
                    }//end switch   
                    
                }//end else                
            }
            else
            {
                throw new CardEncoderException("Product not valid, cannot set autobuy");
            }
            
            short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(crc);

            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());           

        } catch (CardNotPresentException ex) {
            log.warning("Card not present" + ex.getMessage());
            throw new CardEncoderException("Card not present.");
        } catch (CardException ex) {
            log.warning("Error while encoding " + ex);
            throw new CardEncoderException("Error while encoding product badlist.");
        }
        return result;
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
        return valid.toString();
    }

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
            if (currentLoadSeqNo == 0x7FFFFFFF) {
                expectedLoadSequenceNumber = 1;
            } else {
                expectedLoadSequenceNumber = currentLoadSeqNo + 1;
            }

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
            if (currentLoadSeqNo == 0xFF) {
                expectedLoadSequenceNumber = 1;
            } else {
                expectedLoadSequenceNumber = (short) (currentLoadSeqNo + 1);
            }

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
     * rewrites its CRC. Any failure is thrown as a CardEncoderException. The card is not
     * disconnected here.
     */
    public void setLoadSeqNumber(short loadseq, boolean isRangedAutoload) throws CardEncoderException {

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
            throw new CardEncoderException("Error while setting load sequence number", ex);
        }
    }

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
            if (cardPropertiesFile.getFileVersion() == 4) {
                transitCard.setNumBonusPasses(((CardPropertiesFileV4) cardPropertiesFile).getNumberOfBonusPasses());
                transitCard.setNumPayAsYouGoPasses(((CardPropertiesFileV4) cardPropertiesFile).getNumberOfPayAsYouGoPasses());
            }

            // Read Hotlist information
            transitCard.setIsCardBadListed(cardPropertiesFile.getIsAccountBadListed());

            transitCard.setTpbLocked(cardPropertiesFile.getIsAccountEnabled());

            // Load sequence numbers
            {
                transitCard.setIndividualLoadSeqNo(cardPropertiesFile.getIndividualLoadSeqNo());
                transitCard.setRangeLoadSeqNo(cardPropertiesFile.getRangeLoadSeqNo());
            }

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
        selectApplication(channel, ZENTALIO_ACCOUNT_APPLICATION_ID);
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
            if (cardPropertiesFile.getUserProfile() == 0) {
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

    public String updateAccountCardData(String field, long inputDate, short inputShort) throws CardEncoderException {
        return updateAccountCardData(field, new Date(inputDate), inputShort);
    }

    public String updateAccountCardData(String field, Date inputDate, short inputShort) throws CardEncoderException {
        log.info("Encoding Card field: " + field + " w/inputDate: " + inputDate);
        String cardPID = "";
        boolean setCRC = false;
        try {

            if (CurrentCard == null) {
                getAccountCard();
            }
            CardChannel channel = CurrentCard.getBasicChannel();

            AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(config);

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

            if (field.equals("changecardexp") && !cardPropertiesFile.getIsAccountFulfilled()) {
                log.info("Entering change card exp");
                // The expiry is stored as whole days since 1970-01-01. Both ends are built as
                // LocalDateTime in the default zone, and daysBetween drops any partial day. For
                // example, an input of 1970-01-11 12:00 local gives 10.
                org.joda.time.LocalDateTime epoch = new org.joda.time.LocalDateTime(1970, 01, 01, 0, 0, 0, 0);
                org.joda.time.LocalDateTime epochInput = new org.joda.time.LocalDateTime(inputDate.getTime());
                log.info("epochInput millis = " + epochInput.toDateTime().getMillis());

                Days days = Days.daysBetween(epoch, epochInput);
                cardPropertiesFile.setCardExpirationDate(days.getDays());
                log.info("Card exp days set to: " + days.getDays());
                setCRC = true;
            } else if (field.equals("changeuserprofile")) {
                log.info("Entering change user profiles for account based card");
                log.info("Profile to set was: " + inputShort);
                // The profile is set on the properties read above, which are written back below
                // with a new CRC.
                cardPropertiesFile.setUserProfile(inputShort);
                setCRC = true;
            } else if (field.equals("togglebadlistcard")) {
                // Flips the flag already stored on the card.
                cardPropertiesFile.setIsAccountBadListed(!cardPropertiesFile.getIsAccountBadListed());
                setCRC = true;
            } else {
                CardEncoder.log.severe("Unhandled operation: " + field);

            }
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
            transitCard.setTpbLocked(cardPropertiesFile.getIsAccountEnabled());
            transitCard.setCardExpirationDate(cardPropertiesFile.getCardExpirationDate());
            transitCard.setManufacturerId(cardPropertiesFile.getMfgId());
            transitCard.setEquipmentId(cardPropertiesFile.getEquipmentId());
            transitCard.setEquipmentType(cardPropertiesFile.getEquipmentType());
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

        if (transitCard != null) {
            CardEncoder.log.info("Transit Card: " + transitCard.toString());
            CardEncoder.log.info("Cardexp " + transitCard.getCardExpirationDate());
            if (transitCard.getProducts() != null) {
                CardEncoder.log.info("Transit Card Product Count: " + transitCard.getProducts().size());
            }
        }

        return transitCard;
    }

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

    private long getAccountCardUID(CardChannel channel) throws CardEncoderException {
        long uid = 0x00L;
        try {
            log.info("Getting Account UID (authenticated)");
            //  Authenticate with App Master Key - KEY 9 for Desfire account
            authenticate(channel, Keys.KEY9);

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

    private void fixAccountCardPropertiesFile(CardChannel channel, short userProfile, short defaultDes) throws CardNotPresentException, CardException, CardEncoderException {

        AccountCardFileBuilder cardFileBuilder = new AccountCardFileBuilder(this.config);

        // read account properties file
        byte[] fileBytes = readFile(channel, AccountFileNumber.ACCOUNT_BASED_PRODUCT);
        AccountFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);

        //set default
        cardPropertiesFile.setUserProfile(userProfile);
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
        return result;
    }


}
