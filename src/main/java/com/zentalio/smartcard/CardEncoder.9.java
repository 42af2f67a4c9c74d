package com.zentalio.smartcard;

import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.util.DateUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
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
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Drives card encoding over javax.smartcardio and a bulk card printer. The bulk printer is cached
 * in a static field, so it is shared by every instance, while the connected card and config belong
 * to each instance.
 */
public class CardEncoder {

    private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

    private Card CurrentCard = null; 
    private EncoderConfig config = null;

    // ----------------------------------------------------------------------------------------------------------------
    // Card Reader/Dispenser
    // ----------------------------------------------------------------------------------------------------------------
    
    private void printCommand(CommandAPDU command) {
        String commandData = convertBytesToString(command.getData());
        // Integer.toHexString prints no leading zeros, so a byte such as 0x05 is logged as "5".
        log.log(Level.INFO, "--> CLA[" + Integer.toHexString(command.getCLA()) + "] INS[" + Integer.toHexString(command.getINS())
                + "] P1[" + Integer.toHexString(command.getP1()) + "] P2[" + Integer.toHexString(command.getP2()) + "] NC["
                + Integer.toHexString(command.getNc()) + "] NE[" + Integer.toHexString(command.getNe()) + "] Data[" + commandData
                + "]");
    }

    private void printResponse(ResponseAPDU response) {
        String responseBody = convertBytesToString(response.getData());
        log.log(Level.INFO, "<-- SW1[" + Integer.toHexString(response.getSW1()) + "] SW2[" + Integer.toHexString(response.getSW2())
                + "] Body Byte Count[" + response.getNr() + "] Data[" + responseBody + "]");
    }

    /**
     * Produces space-separated uppercase hex. For example, {0x0A, 0xFF} gives "0A FF". A null
     * array returns an empty string.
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
     * The bytes are read as one big-endian unsigned number. For example, {0x01, 0x02} gives 258.
     * Seven bytes always fit in a long. Eight bytes with the top bit set, or more than eight
     * bytes, make parseLong throw NumberFormatException. A null array returns 0, but an empty
     * array reaches parseLong with an empty string and throws.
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
    private static byte[] keyIV = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * AES/CBC with NoPadding requires the input length to be a multiple of 16 bytes. Any other
     * length fails with IllegalBlockSizeException, which is rethrown as CardEncoderException.
     */
    private static byte[] unlockKey(byte[] cipherBytes) throws CardEncoderException {
        byte[] results = null;
        try {
            SecretKey secret = new SecretKeySpec(keyKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The key and IV are fixed, so the same ciphertext always decrypts to the same
            // plaintext.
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
     * The input must be a multiple of 16 bytes, since no padding is added. The output is the same
     * length as the input.
     */
    private static byte[] lockKey(byte[] plainBytes) throws CardEncoderException {
        byte[] results = null;
        try {
            SecretKey secret = new SecretKeySpec(keyKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // With a fixed IV, equal plaintexts always produce equal ciphertexts.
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
        // The lookup runs again on every call while no printer has been found. Once a printer is
        // found, it is kept for the life of the class.
        if (bulkPrinter == null) {
            CardTerminalFacade cardTerminalFacade = new CardTerminalFacade();
            bulkPrinter = cardTerminalFacade.findAvailableBulkPrinter();
        }
    }

    /**
     * Returns -1 when no bulk printer is found. It returns 0 both when the printer does not report
     * a queued job count and when the queue is really empty.
     */
    public int getQueuedJobCount() throws CardEncoderException {
        int queuedJobCount = 0;
        initializeBulkPrinter();

        if (bulkPrinter == null) {
            log.warning("Bulk printer not available!");
            return -1;
        }

        QueuedJobCount queuedJobCountAttribute =
                (QueuedJobCount) bulkPrinter.getAttribute(QueuedJobCount.class);

        if (queuedJobCountAttribute == null) {
            log.warning("Cannot get Bulk Printer queued job count");
            return 0;
        }

        queuedJobCount =  queuedJobCountAttribute.getValue();
        log.info("Bulk Printed queued job count: " + queuedJobCount);
        return queuedJobCount;
    }    

    /**
     * Returns false without throwing when no bulk printer is available. Print failures are wrapped
     * in CardEncoderException.
     */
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

        // The card is polled once per second for at most 11 checks, roughly 11 seconds. An
        // interrupt is only printed, and polling continues.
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
        // The extra 3 seconds happen only when a card was seen. If the timeout is reached instead,
        // the method still returns true, because success reflects only that the dock command was
        // sent.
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

            // The card is polled for at most 10 seconds while it is still present. The following
            // 6-second wait always runs, even if the card never left.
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
            // The card is disconnected in the finally block on every path, including failures.
            // Each call therefore connects to the card again.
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

    /**
     * This method rejects the update if the card properties are invalid, if the card or user
     * profile has expired, or if the autoload sequence check fails.
     */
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
            // Both dates are in epoch days and compared with >=, so a card counts as expired on
            // its expiration day itself, not only after it.
            if (DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getCardExpirationDate()
                    || DateUtil.getCurrentEpochDays() >= cardPropertiesFile.getUserProfileExpirationDate()) {
                throw new CardEncoderException("Card Expired!", com.zentalio.smartcard.bean.Constants.AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode());
            }
            fileBytes = this.readFile(channel, FileNumber.PRODUCT_LIST);
            ProductListFile productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            short currentLoadSequenceNumber = productListFile.getIndividualLoadSeqNo();
            // The load sequence number is checked before anything is written. A rejected autoload
            // therefore leaves the card untouched.
            boolean isValidAutoload = this.validateAutoload(false, (long) loadSeqNo, (long) currentLoadSequenceNumber);
            if (!isValidAutoload) {
                throw new CardEncoderException("Invalid autoload!");
            }
            // updateCardBadlist writes the product list file itself and throws if the card is
            // already in the requested state. In that case the sequence number below is never
            // stored.
            this.updateCardBadlist(channel, isCardBadlisted);
            // Re-read the product list file written above, then save the load sequence number in it.
            fileBytes = this.readFile(channel, FileNumber.PRODUCT_LIST);
            productListFile = cardFileBuilder.loadProductListFile(fileBytes);
            // Setting the sequence number on the copy read before updateCardBadlist would write
            // back the old badlist flag. That is why the file is read again first.
            productListFile.setIndividualLoadSeqNo(loadSeqNo);
            // The CRC must be recomputed after the sequence number changes, or the file written to
            // the card carries a CRC for the old contents.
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

                // Asking for the status the card already has is treated as an error, so the file
                // is not rewritten and its CRC is not recomputed.
                if(isCardBadlisted == productListFile.getIsCardBadListed()) {
                    log.info("same");
                    throw new CardEncoderException("Card already set to badlist status: " + isCardBadlisted);
                } else {
                    log.info("diff");
                }

                productListFile.setIsCardBadListed(isCardBadlisted);

                result = "Success, card badlist status set to: " + isCardBadlisted;

                // The CRC is recalculated after the flag is changed, so the written file stays
                // consistent.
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
                // As with the card badlist, the finally block always disconnects the card, so
                // later calls reconnect.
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
    
    /**
     * The returned result is null on every path. Callers learn about success only because no
     * exception was thrown.
     */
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
                       // 0x88, 0x89 and 0x8A. The "already badlisted" cases are matched here as
                       // negative shorts. For example, -125 is 0x83 read as a signed byte, and
                       // -120, -119 and -118 are 0x88, 0x89 and 0x8A.
                       case -125:
                           throw new CardEncoderException("Product already badlisted");
                       case -120:
                           throw new CardEncoderException("Product already badlisted");
                       case -119:
                           throw new CardEncoderException("Product already badlisted");
                       case -118:
                           throw new CardEncoderException("Product already badlisted");
                        //Employee Pass (Card Level Bad)
                       case 1:
                           throw new CardEncoderException("Employee pass badlist is set at card level.");
                        // Type 1 badlisting maps statuses 2 to 7 to 0x83, and statuses 24, 25 and
                        // 26 to 0x88, 0x89 and 0x8A. Any status not listed is refused, and nothing
                        // is written.
                        case 2:
                           productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);  
                           break;
                        case 3:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);
                            break;
                        case 4:
                           productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);
                           break;
                        case 5:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);
                            break;
                        case 6:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);
                            break;
                        case 7:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);
                            break;
                        case 24:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x88);
                            break;
                        case 25:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x89);
                            break;
                        case 26:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x8A);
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
                        case 1:
                            throw new CardEncoderException("Employee pass badlist is set at card level.");
                         case 2:
                            throw new CardEncoderException("Cannot remove badlist, active product.");                            
                        case 3:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                              
                        case 4:
                            throw new CardEncoderException("Cannot remove badlist, active product.");   
                        case 5:
                             throw new CardEncoderException("Cannot remove badlist, active product."); 
                        case 6:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case 7:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case 24:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case 25:
                             throw new CardEncoderException("Cannot remove badlist, active product.");     
                        case 26:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                              
                                
                        
                        // Type 1 removal undoes the mapping above: 131 (0x83) becomes 0x03, and
                        // 136, 137 and 138 become 0x18, 0x19 and 0x1A. A product that was
                        // badlisted from statuses 2 to 6 therefore comes back as status 3.
                        case 131:
                             productListFile.setProductPriorityAndCondition(productNumber, (short)0x03);
                             break;
                        case 136:
                             productListFile.setProductPriorityAndCondition(productNumber, (short)0x18);
                             break;
                        case 137:
                             productListFile.setProductPriorityAndCondition(productNumber, (short)0x19);
                             break;
                        case 138:
                             productListFile.setProductPriorityAndCondition(productNumber, (short)0x1A);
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
                       // In type 2, -126, -125, -120 and -119 are 0x82, 0x83, 0x88 and 0x89 read
                       // as signed bytes. These are the codes this branch writes when it badlists
                       // a product.
                       case -126:
                           throw new CardEncoderException("Product already badlisted");  
                       case -125:
                           throw new CardEncoderException("Product already badlisted");   
                       case -120:
                            throw new CardEncoderException("Product already badlisted");   
                       case -119:
                            throw new CardEncoderException("Product already badlisted");  
                        //Employee Pass (Card Level Bad)
                        case 1:
                            throw new CardEncoderException("Employee pass badlist is set at card level.");                              
                         // Type 2 maps status 2 to 0x82, statuses 3 to 7 to 0x83, and statuses 8
                         // and 9 to 0x88 and 0x89. That is the original status with bit 0x80 set,
                         // except that statuses 4 to 7 collapse into 0x83.
                         case 2:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x82);                           
                            break;                            
                        case 3:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);                            
                            break;                            
                        case 4:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);                            
                            break;
                        case 5:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);                                                     
                            break;
                        case 6:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);  
                            break;                            
                        case 7:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x83);                            
                            break;
                        case 8:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x88);                            
                            break;                                            
                        case 9:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x89);                            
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
                        case 1:
                            throw new CardEncoderException("Employee pass badlist is set at card level."); 
                         case 2:
                            throw new CardEncoderException("Cannot remove badlist, active product.");                            
                        case 3:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                              
                        case 4:
                            throw new CardEncoderException("Cannot remove badlist, active product.");
                        case 5:
                             throw new CardEncoderException("Cannot remove badlist, active product."); 
                        case 6:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case 7:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case 8:
                             throw new CardEncoderException("Cannot remove badlist, active product.");
                        case 9:
                             throw new CardEncoderException("Cannot remove badlist, active product.");                         
                                
                        // Type 2 removal clears bit 0x80: 130 becomes 0x02, 131 becomes 0x03, 136
                        // becomes 0x08 and 137 becomes 0x09.
                        case 130:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x02);                            
                            break;
                        case 131:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x03);                            
                            break;
                        case 136:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x08);
                            break;
                        case 137:
                            productListFile.setProductPriorityAndCondition(productNumber, (short)0x09);                            
                            break;                            
                        default:
                            throw new CardEncoderException("Cannot badlist, unhandled product status.");        
                    }//end switch   
                    
                }//end else                
            }
            else
            {
                // Any configuration type other than 1 or 2 throws here, before the CRC is computed
                // or anything is written to the card.
                throw new CardEncoderException("Product not valid, cannot set autobuy");
            }
            
            // The CRC is computed only after the status has changed, so the CRC written to the
            // card matches the new contents. Changing any field after this line would leave a
            // stale CRC on the card.
            short crc = cardFileBuilder.calculateCrc16(productListFile.toByteArray());
            productListFile.setCRC(crc);

            writeFile(channel, FileNumber.PRODUCT_LIST, productListFile.toByteArray());           

        } catch (CardNotPresentException ex) {
            // The original CardException is not attached to the thrown exception. Only its message
            // reaches this log line.
            log.warning("Card not present" + ex.getMessage());
            throw new CardEncoderException("Card not present.");
        } catch (CardException ex) {
            log.warning("Error while encoding " + ex);
            throw new CardEncoderException("Error while encoding product badlist.");
        }
        return result;
    }
}
