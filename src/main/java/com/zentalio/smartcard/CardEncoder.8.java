package com.zentalio.smartcard;

import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.desfire.converter.CardPropertiesConverter;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.FileSettings;
import com.zentalio.smartcard.desfire.file.v4.CardPropertiesFileV4;
import com.zentalio.smartcard.exception.CardEncoderException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Talks to a card over a javax.smartcardio channel using wrapped native commands (CLA 0x90). Each
 * command answers with SW1 0x91 and SW2 0x00 on success. The authenticated key and the chaining IV
 * are per-session state on this instance, so one instance should drive one card at a time.
 */
public class CardEncoder {

	private static final Logger log = Logger.getLogger(CardEncoder.class.getName());

	// ===================================================================
	// Private Variables
	// ===================================================================

	private Card CurrentCard = null;

	private EncoderConfig config = null;

	/**
	 * Card keys this encoder can authenticate with. The number is sent to the card as the key
	 * slot, and NONE (-1) marks that no authentication is in effect.
	 */
	private enum Keys
	{
		NONE(-1),
		KEY4(4),
		KEY9(9),
		KEY12(12);

		private int keyNumber;

		private Keys(int keyNumber)
		{
			this.keyNumber = keyNumber;
		}

		public int getKeyNumber()
		{
			return keyNumber;
		}

		/**
		 * Keys without a 16-byte value, including NONE's empty array, make authenticate() return
		 * early, leaving authenticatedKey at NONE.
		 */
		public byte[] getKey()
		{
			switch(this.keyNumber)
			{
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
	 * Commands compare against this to skip re-authenticating. It is reset to NONE whenever a read
	 * fails or authentication starts, so the next command authenticates again.
	 */
	private Keys authenticatedKey = Keys.NONE;

	// ===================================================================
	// Private Methods
	// ===================================================================

	private short getCardUserProfile(CardChannel channel) throws CardNotPresentException, CardException, CardEncoderException
    {
        CardFileBuilder cardFileBuilder = new CardFileBuilder(this.config);
        byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        short userProfile = cardPropertiesFile.getUserProfile();
        return userProfile;
    }

    /**
     * Rewrites the card-properties file with config values and the given profile, then recomputes
     * the CRC. The CRC must be set last, because every field change alters the bytes it covers.
     */
    private void fixCardPropertiesFile(CardChannel channel, short userProfile) throws CardNotPresentException, CardException, CardEncoderException {
        CardFileBuilder cardFileBuilder = new CardFileBuilder(this.config);

        byte[] fileBytes = readFile(channel, FileNumber.CARD_PROPERTIES);
        CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(fileBytes);
        CardPropertiesConverter cardPropertiesConverter = new CardPropertiesConverter(this.config);
        // The file may be converted to a newer layout first, so version-specific setters below
        // depend on the converted version.
        cardPropertiesFile = cardPropertiesConverter.updateVersion(cardPropertiesFile);
        cardPropertiesFile.setUserProfile(userProfile);
        cardPropertiesFile.setCardExpirationDate(0xFFFF);
        cardPropertiesFile.setUserProfileExpirationDate(0xFFFF);
        cardPropertiesFile.setAgencyID(this.config.getAgencyID().shortValue());
        cardPropertiesFile.setSecurityCode((short)5);
        cardPropertiesFile.setNumberOfProducts(this.config.getNumberOfProducts());
        cardPropertiesFile.setNumberOfTransfers(this.config.getNumberOfTransfers());
        // Only version 4 files carry bonus and pay-as-you-go counts. The cast is valid only when
        // the version check holds.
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
	 * Writes the version into byte 0 only when that byte is zero, so an already versioned file is
	 * left untouched and an empty read writes nothing.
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
     * Errors are swallowed and logged, so callers get an empty or partial list rather than an
     * exception.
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

            CommandAPDU command = new CommandAPDU(0x90, 0x6F, 0x00, 0x00, null, 256);
            printCommand(command);
            ResponseAPDU  response = channel.transmit(command);
            printResponse(response);
            log.info("Get File IDs: " + convertBytesToString(response.getBytes()));

            byte[] fileIdBytes = response.getData();
            // The last 8 bytes of the response data are not taken as file ids. A response shorter
            // than 9 bytes yields an empty list.
            for(int i = 0; i < (fileIdBytes.length - 8); i++)
            {
                fileIds.add(new Integer(fileIdBytes[i]));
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

    private FileSettings readFileSettings(CardChannel channel, int fileId) throws CardNotPresentException, CardException, CardEncoderException
    {
        FileSettings fileSettings = null;

        if (authenticatedKey != Keys.KEY4)
        {
            authenticate(channel, Keys.KEY4);
        }

        byte[] dataArray = new byte[] { (byte)fileId };

        CommandAPDU command = new CommandAPDU(0x90, 0xF5, 0x00, 0x00, dataArray, 256);
        printCommand(command);
        ResponseAPDU  response = channel.transmit(command);
        printResponse(response);

        // On failure this returns null rather than throwing, and drops the authentication state.
        if (response.getSW1() == 0x91 && response.getSW2() == 0x00)
        {
            fileSettings = new FileSettings(response.getData());
        }
        else
        {
            log.info("Error loading file settings");
            authenticatedKey = Keys.NONE;
        }
        return fileSettings;
    }

    private byte[] readFile(CardChannel channel, FileNumber fileNumber) throws CardNotPresentException, CardException, CardEncoderException
	{
		return readFile(channel, fileNumber.getFileNumber(), fileNumber.getReadWriteKeyNumber());
	}

    /**
     * Reads from offset 0 with a length field of 0x20 in the first length byte. The card rejects
     * the read unless the given key is authenticated.
     */
    private byte[] readFile(CardChannel channel, byte fileNumber, Keys key) throws CardNotPresentException, CardException, CardEncoderException
	{
		byte[] fileBytes = null;
		if (authenticatedKey != key)
		{
			authenticate(channel, key);
		}

		// Layout: file number, 3-byte little-endian offset, 3-byte little-endian length.
		byte[] dataArray = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x20, 0x00, 0x00 };
		dataArray[0] = fileNumber;

		CommandAPDU command = new CommandAPDU(0x90, 0xBD, 0x00, 0x00, dataArray, 256);
		printCommand(command);
		ResponseAPDU  response = channel.transmit(command);
		printResponse(response);

		if (response.getSW1() == 0x91 && response.getSW2() == 0x00)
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
	 * Creates a backup file and commits it. The commit also accepts SW2 0x0C, not only 0x00.
	 */
	private void createBackupFile(CardChannel channel, FileNumber fileNumber, short accessRights, int fileSize) throws CardNotPresentException, CardException, CardEncoderException
	{
		if (authenticatedKey != fileNumber.getReadWriteKeyNumber())
		{
			authenticate(channel, fileNumber.getReadWriteKeyNumber());
		}

		byte[] dataArray = new byte[7];
		dataArray[0] = fileNumber.getFileNumber();
		dataArray[1] = (byte)0x00;
		// Access rights are sent high byte first, while the size is little-endian, e.g. 0x0120
		// becomes 20 01 00.
		dataArray[2] = (byte)((accessRights >>> 8) & 0xFF);
		dataArray[3] = (byte)(accessRights & 0xFF);
		dataArray[4] = (byte)(fileSize & 0xFF);
		dataArray[5] = (byte)((fileSize >>> 8) & 0xFF);
		dataArray[6] = (byte)((fileSize >>> 16) & 0xFF);

		CommandAPDU writeCommand = new CommandAPDU(0x90, 0xCB, 0x00, 0x00, dataArray, 256);
		printCommand(writeCommand);
		ResponseAPDU  writeResponse = channel.transmit(writeCommand);
		printResponse(writeResponse);

		if (writeResponse.getSW1() == 0x91 && writeResponse.getSW2() == 0x00)
		{
			CommandAPDU commitCommand = new CommandAPDU(0x90, 0xC7, 0x00, 0x00, null, 256);
			printCommand(commitCommand);
			ResponseAPDU commitResponse = channel.transmit(commitCommand);
			printResponse(commitResponse);

			if (commitResponse.getSW1() == 0x91 && (commitResponse.getSW2() == 0x00 || commitResponse.getSW2() == 0x0C))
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
	 * Writes the whole buffer at offset 0 and commits. The 3-byte length caps a write at 0xFFFFFF
	 * bytes. A failure here throws but leaves authenticatedKey unchanged.
	 */
	private void writeFile(CardChannel channel, byte fileNumber, Keys key, byte[] fileBytes) throws CardNotPresentException, CardException, CardEncoderException
	{
		if (authenticatedKey != key)
		{
			authenticate(channel, key);
		}
		byte[] writeDataArray = null;
		writeDataArray = new byte[fileBytes.length + 7];
		writeDataArray[0] = fileNumber;
		writeDataArray[1] = (byte)0x00;
		writeDataArray[2] = (byte)0x00;
		writeDataArray[3] = (byte)0x00;
		// Little-endian 24-bit length, e.g. 300 bytes becomes 2C 01 00.
		writeDataArray[4] = (byte)(fileBytes.length & 0xFF);
		writeDataArray[5] = (byte)((fileBytes.length >>> 8) & 0xFF);
		writeDataArray[6] = (byte)((fileBytes.length >>> 16) & 0xFF);
		System.arraycopy(fileBytes, 0, writeDataArray, 7, fileBytes.length);

		CommandAPDU writeCommand = new CommandAPDU(0x90, 0x3D, 0x00, 0x00, writeDataArray, 256);
		printCommand(writeCommand);
		ResponseAPDU  writeResponse = channel.transmit(writeCommand);
		printResponse(writeResponse);

		if (writeResponse.getSW1() == 0x91 && writeResponse.getSW2() == 0x00)
		{
			CommandAPDU commitCommand = new CommandAPDU(0x90, 0xC7, 0x00, 0x00, null, 256);
			printCommand(commitCommand);
			ResponseAPDU commitResponse = channel.transmit(commitCommand);
			printResponse(commitResponse);

			if (commitResponse.getSW1() == 0x91 && (commitResponse.getSW2() == 0x00 || commitResponse.getSW2() == 0x0C))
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
     * Reads one record at the given index. recordSize is used only in the error log.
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

		CommandAPDU command = new CommandAPDU(0x90, 0xBB, 0x00, 0x00, dataArray, 256);
		printCommand(command);
		ResponseAPDU  response = channel.transmit(command);
		printResponse(response);

		if (response.getSW1() == 0x91 && response.getSW2() == 0x00)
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
     * Appends a record and commits, always under key 4.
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

        CommandAPDU writeCommand = new CommandAPDU(0x90, 0x3B, 0x00, 0x00, writeDataArray, 256);
        printCommand(writeCommand);
        ResponseAPDU  writeResponse = channel.transmit(writeCommand);
        printResponse(writeResponse);

        if (writeResponse.getSW1() == 0x91 && writeResponse.getSW2() == 0x00)
        {
            CommandAPDU commitCommand = new CommandAPDU(0x90, 0xC7, 0x00, 0x00, null, 256);
            printCommand(commitCommand);
            ResponseAPDU commitResponse = channel.transmit(commitCommand);
            printResponse(commitResponse);

            if (commitResponse.getSW1() == 0x91 && (commitResponse.getSW2() == 0x00 || commitResponse.getSW2() == 0x0C))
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
	 * Clears a record file. The commit status is logged but not checked, so a failed commit does
	 * not throw.
	 */
	private void clearRecordFile(CardChannel channel, int fileId) throws CardNotPresentException, CardException, CardEncoderException
	{
		if (authenticatedKey != Keys.KEY4)
		{
			authenticate(channel, Keys.KEY4);
		}

		byte[] dataArray = new byte[] { (byte)fileId };
		CommandAPDU command = new CommandAPDU(0x90, 0xEB, 0x00, 0x00, dataArray, 256);
		printCommand(command);
		ResponseAPDU  response = channel.transmit(command);
		printResponse(response);

		if (response.getSW1() == 0x91 && response.getSW2() == 0x00)
		{
			CommandAPDU commitCommand = new CommandAPDU(0x90, 0xC7, 0x00, 0x00, null, 256);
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
	 * Mutual challenge-response authentication with a 16-byte AES key. It never throws on a
	 * protocol mismatch; it logs and returns with authenticatedKey left at NONE, so callers see
	 * failure only on their next command.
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
		CommandAPDU challengeCommand = new CommandAPDU(0x90, 0xAA, 0x00, 0x00, challengeDataArray, 256);
		printCommand(challengeCommand);
		ResponseAPDU  challengeResponse = channel.transmit(challengeCommand);
		printResponse(challengeResponse);

		// Checking SW2 is AF.
		if (challengeResponse.getSW2() != 0xAF)
		{
			log.warning("SW2 ERROR!");
			return;
		}

		log.info("This is the key: " + keyToAuthenticate.getKeyNumber());

		// The card's random number arrives encrypted. Deciphering it in receive mode also loads
		// the IV that chains the next send.
		byte[] challengeCipher = challengeResponse.getData();
		byte[] randomB = decipher(key, challengeCipher, MifareCryptoDirection.MCD_RECEIVE);

		if (randomB == null)
		{
			log.warning("ERROR DECIPHERING!");
			return;
		}

		// Rotate randomB left by one byte
		int shift = 1;
		for (int i = 0; i < shift; i++)
		{
			byte tempByte = randomB[0];
			for (int j = 0; j < randomB.length - 1; j++)
			{
				randomB[j] = randomB[j + 1];
			}
			randomB[randomB.length - 1] = tempByte;
		}

		// The answer is our 16 random bytes followed by the rotated card number, 32 bytes in all,
		// enciphered as two chained blocks.
		byte[] randomAB = new byte[32];
		byte[] randomA = new byte[16];
		new SecureRandom().nextBytes(randomA);
		System.arraycopy(randomA, 0, randomAB, 0, 16);
		System.arraycopy(randomB, 0, randomAB, 16, 16);

		byte[] answerCipher = encipher(key, randomAB, MifareCryptoDirection.MCD_SEND);
		CommandAPDU answerCommand = new CommandAPDU(0x90, 0xAF, 0x00, 0x00, answerCipher, 256);
		printCommand(answerCommand);
		ResponseAPDU  answerResponse = channel.transmit(answerCommand);
		printResponse(answerResponse);

		if (answerResponse.getSW2() != 0x00)
		{
			log.warning("SW2 ERROR! " + keyToAuthenticate.getKeyNumber() + " NOT AUTHENTICATED!");
			return;
		}
		log.info(keyToAuthenticate.getKeyNumber() + " AUTHENTICATED ENOUGH!");

		byte[] randomAResponseCipher = answerResponse.getData();
		// The answer must be two 16-byte blocks and the reply exactly one block. Anything else
		// leaves the key unauthenticated.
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
		// randomAB has been overwritten in place by the send-mode XOR inside encipher(), so its
		// first 16 bytes are randomA combined with the IV in effect at that time, not raw randomA.
		byte[] expectedRandomARol = Arrays.copyOfRange(randomAB, 0, 16);

		for (int i = 0; i < shift; i++)
		{
			byte tempByte = expectedRandomARol[0];

			for (int j = 0; j < expectedRandomARol.length - 1; j++)
			{
				expectedRandomARol[j] = expectedRandomARol[j + 1];
			}
			expectedRandomARol[expectedRandomARol.length - 1] = tempByte;
		}

		// The key counts as authenticated only after the card proves it knows it by returning our
		// number rotated.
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
	 * Chaining state shared by encipher() and decipher(). It is rewritten after every call, so the
	 * order of crypto calls across one authentication matters.
	 */
	private byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private enum MifareCryptoDirection
	{
		MCD_SEND,
		MCD_RECEIVE
	}

    /**
     * CBC decryption with the shared IV and no padding, so the input length must be a multiple of
     * 16 or IllegalBlockSizeException is wrapped and thrown. In send mode the input array is
     * modified in place. In receive mode the first input block becomes the next IV.
     */
    private byte[] decipher(byte[] key, byte[] cipherBytes, MifareCryptoDirection direction) throws CardEncoderException
	{
		byte[] results = null;

		try
		{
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
     * CBC encryption mirroring decipher(), including the in-place change to plainBytes in send
     * mode. After a send, the first 16 result bytes become the new IV.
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
	 * XORs only the first ivect.length bytes, so longer data is truncated to 16 bytes, and data
	 * shorter than ivect throws ArrayIndexOutOfBoundsException.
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
     * Always resets authentication, even when there is no card or the disconnect fails, so a new
     * card starts unauthenticated.
     */
    private void disconnectCard()
	{
		if (CurrentCard != null)
		{
			try
			{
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
}
