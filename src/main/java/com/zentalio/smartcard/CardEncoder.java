package com.zentalio.smartcard;

import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.config.PrioritiesAndConfiguration;
import com.zentalio.smartcard.config.PrioritiesAndConfigurationType1;
import com.zentalio.smartcard.config.PrioritiesAndConfigurationType2;
import com.zentalio.smartcard.desfire.converter.ProductConverter;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.SlotStatusUtil;
import java.util.logging.Logger;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CardEncoder {

    private static final Logger log = Logger.getLogger( CardEncoder.class.getName() );

    private static final int SCR_HID_APDU_CLASS = 0x90;

    private static final int SCR_APDU_COMMAND_WRITE_RECORD = 0x3b;
    private static final int SCR_APDU_COMMAND_WRITE_FILE   = 0x3d;
    private static final int SCR_APDU_COMMAND_GET_FILE_IDS = 0x6f;
    private static final int SCR_APDU_COMMAND_SELECT_APPLICATION = 0x5a;
    private static final int SCR_APDU_COMMAND_AES_CHALLENGE = 0xaa;
    private static final int SCR_APDU_COMMAND_CONTINUATION = 0xaf;
    private static final int SCR_APDU_COMMAND_READ_RECORD = 0xbb;
    private static final int SCR_APDU_COMMAND_READ_FILE = 0xbd;
    private static final int SCR_APDU_COMMAND_COMMIT_WRITE = 0xc7;
    private static final int SCR_APDU_COMMAND_CREATE_BACKUP_FILE = 0xcb;
    private static final int SCR_APDU_COMMAND_GET_FILE_SETTINGS = 0xf5;
    private static final int SCR_APDU_COMMAND_CLEAR_RECORD_FILE = 0xeb;
    private static final int SCR_APDU_COMMAND_GET_VERSION = 0x60;


    private static final int SCR_HID_GOOD_RETURN_CODE_2 = 0x91;

    private static final int SCR_APDU_RETURN_CODE_OPERATION_OK = 0x00;
    private static final int SCR_APDU_RETURN_CODE_ADDITIONAL_FRAME = 0xaf;
    private static final int SCR_APDU_RETURN_CODE_NO_CHANGES = 0x0c;

    private static final int SCR_DESFIRE_FILE_TYPE_STANDARD = 0x00;
    private static final int SCR_DESFIRE_FILE_TYPE_BACKUP = 0x01;
    private static final int SCR_DESFIRE_FILE_TYPE_LINEAR = 0x03;
    private static final int SCR_DESFIRE_FILE_TYPE_CYCLIC = 0x04;

    private static final int SCR_DESFIRE_COMM_SETTINGS = 0x00; // Plain communication

    private static final int SCR_APDU_COMMAND_GET_FREE_MEMORY = 0x6e;

    private static final int ZENTALIO_CARD_APPLICATION_ID = 0xf21201;
    private static final int ZENTALIO_ACCOUNT_APPLICATION_ID = 0xf21202;

    private static final int BONUS_RIDE_DESIGNATOR = 0x1f;
    private static final int PAY_AS_YOU_GO_DESIGNATOR = 0x1e;

    /**
     * These are set by the constructor and by getCard. They are reassigned on every connect, so
     * instances are not meant to be shared across threads.
     */
    private CardTerminal CurrentReader;
    private Card CurrentCard;
    private boolean isCardbased = true;
    private EncoderConfig config;
    private PrioritiesAndConfiguration prioritiesAndConfiguration;
    private ProductConverter productConverter;
    private SlotStatusUtil slotStatusUtil;

    /**
     * These key buffers are static, so every CardEncoder shares them. Constructing any instance
     * replaces the keys used by all instances, including ones already talking to a card.
     */
    private static byte[] key4Bytes = new byte[16];
    private static byte[] key9Bytes = new byte[16];
    private static byte[] key12Bytes = new byte[16];
    
    /**
     * Each constant maps a key slot number to its shared key buffer. NONE maps to a fresh empty
     * array on every call.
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
     * Starts as NONE, meaning no key slot has been authenticated on this instance yet.
     */
    private Keys authenticatedKey = Keys.NONE;
    
    /**
     * File numbers jump from 15 to 20 for JOURNAL, so numbers 16 to 19 map to no constant.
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
         * The printed ID and card properties files use key 9. Every other card file, including
         * transfers, products and the journal, uses key 4.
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
         * This is a linear search over all constants. An unknown number throws instead of
         * returning null.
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
         * The printed ID file uses key 9. Every other account file uses key 12.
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

        public static AccountFileNumber getByValue(byte fileNumber) {
            for(AccountFileNumber item : AccountFileNumber.values()) {
                if( item.fileNumber == fileNumber) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No FileNumber for " + fileNumber + " exists");
        }
    }

    public CardEncoder(String encoderName, EncoderConfig config, 
            String key4BytesStr, String key9BytesStr, String key12BytesStr) {
        CardTerminalFacade terminalProxy = new CardTerminalFacade();
        CurrentReader = terminalProxy.getEncoder(encoderName);
        // The constructor fails at once when the named reader is absent, so an instance always
        // holds a reader.
        if (CurrentReader == null) {
            throw new RuntimeException("Cannot find encoder: " + encoderName);
        }
        this.config = config;
        productConverter = new ProductConverter(config);
        try {
            // Only configuration types 1 and 2 are accepted. Any other value becomes a
            // RuntimeException, after the reader lookup has already succeeded.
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
            // Tokens must be separated by single spaces. Two spaces in a row produce an empty
            // token, which fails to parse.
            String[] key4BytesStrArr = key4BytesStr.split(" ");
            // The buffer is always 16 bytes. Fewer hex tokens leave the trailing bytes zero, and
            // more than 16 tokens throw ArrayIndexOutOfBoundsException, which the catch clauses
            // below do not handle.
            byte[] key4EncryptedBytes = new byte[16];
            for (int i = 0;i < key4BytesStrArr.length; i++) {
                String byteStr = key4BytesStrArr[i];
                // Each token is parsed as hex and narrowed to a byte, so "ff" becomes -1. A token
                // above ff keeps only its low 8 bits, and a blank or non-hex token raises
                // NumberFormatException.
                byte byteVal = (byte)Integer.parseInt(byteStr, 16);
                key4EncryptedBytes[i] = byteVal;
            }
            // The stored key is whatever unlockKey returns for the parsed bytes, not the parsed
            // bytes themselves.
            key4Bytes = unlockKey(key4EncryptedBytes);

            String[] key9BytesStrArr = key9BytesStr.split(" ");
            byte[] key9EncryptedBytes = new byte[16];
            for (int i = 0;i < key9BytesStrArr.length; i++) {
                String byteStr = key9BytesStrArr[i];
                byte byteVal = (byte)Integer.parseInt(byteStr, 16);
                key9EncryptedBytes[i] = byteVal;
            }
            key9Bytes = unlockKey(key9EncryptedBytes);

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
            throw new RuntimeException("Error reading configuration properties file.");
        } catch (CardEncoderException ex) {
            log.warning( "Error reading configuration property" + ex.getMessage() );
            throw new RuntimeException("Error reading configuration property.");        
        }
    }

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
            // This constructor never sets key12Bytes. KEY12 keeps the value from an earlier
            // three-key construction, or the initial zero-filled array if there was none.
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
     * This locks each given key and logs the result as text. Any CardEncoderException is reported
     * as a RuntimeException.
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

        // Only key 4 and key 12 are passed here. The other arrays are not used.
        testLoadConfig(gKey4, gKey12);

    }

    /**
     * This reconnects with protocol T=1 on every call and replaces the current card. It always
     * leaves the card application selected, so callers working on account files have to select
     * that application again.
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

    private void selectApplication(CardChannel channel, int applicationID) throws CardNotPresentException, CardException, CardEncoderException {
        log.info("Select Application " + Integer.toHexString(applicationID));

        // DESFire application IDs are sent as three bytes, least significant first: 0xf21201
        // becomes 01 12 f2.
        byte[] dataArray = new byte[3];
        dataArray[0] = (byte) ((applicationID) & 0xff);
        dataArray[1] = (byte) ((applicationID >>> 8) & 0xff);
        dataArray[2] = (byte) ((applicationID >>> 16) & 0xff);

        // Le of 256 lets the card return a response of any length. The select command carries only
        // the three-byte AID.
        CommandAPDU command = new CommandAPDU(SCR_HID_APDU_CLASS, SCR_APDU_COMMAND_SELECT_APPLICATION, 0x00, 0x00, dataArray, 256);
        printCommand(command);

        ResponseAPDU response = channel.transmit(command);

        // Success is only status word 0x91 0x00. Any other status, including 0x91 0xaf (more
        // frames), is treated as a failure.
        if(response.getSW1() == SCR_HID_GOOD_RETURN_CODE_2 && response.getSW2() == SCR_APDU_RETURN_CODE_OPERATION_OK) {
            return;
        }
        throw new CardEncoderException("Error selecting card application");
    }

}
