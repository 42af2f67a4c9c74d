package com.zentalio.smartcard;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.JournalBase;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.Transfer;
import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.desfire.converter.JournalConverter;
import com.zentalio.smartcard.desfire.converter.ProductConverter;
import com.zentalio.smartcard.desfire.converter.TransferConverter;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.FileSettings;
import com.zentalio.smartcard.desfire.file.JournalFile;
import com.zentalio.smartcard.desfire.file.PrintedIDFile;
import com.zentalio.smartcard.desfire.file.ProductFile;
import com.zentalio.smartcard.desfire.file.ProductListFile;
import com.zentalio.smartcard.desfire.file.RecordFileSettings;
import com.zentalio.smartcard.desfire.file.TransferFile;
import com.zentalio.smartcard.desfire.file.v4.CardPropertiesFileV4;
import com.zentalio.smartcard.exception.CardEncoderException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * Reads and encodes transit cards over javax.smartcardio. Each public read connects on demand and
 * disconnects when done, and it records which key is currently authenticated.
 */
public class CardEncoder {

	private static final Logger log = Logger.getLogger(CardEncoder.class.getName());
	private Card CurrentCard = null;

	private EncoderConfig config = null;

	private ProductConverter productConverter = null;

	/**
	 * Card access keys by key number. NONE (-1) means no key is authenticated; getKey returns an
	 * empty array for it.
	 */
	private enum Keys {
		NONE(-1), KEY4(4), KEY9(9), KEY12(12);

		private int keyNumber;

		private Keys(int keyNumber) {
			this.keyNumber = keyNumber;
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
	 * Tracks the key used in the last authentication so later reads can tell whether they need to
	 * authenticate again.
	 */
	private Keys authenticatedKey = Keys.NONE;

	/**
	 * Full read: UID, printed ID, card properties, transfer and pass files, products and every
	 * journal record. Any card I/O error is rethrown as CardEncoderException, and the card is
	 * always disconnected afterwards.
	 */
	public TransitCard readCard(boolean bValidateCardProperties) throws CardEncoderException {

		log.info("Reading DESFire card");

		TransitCard transitCard = new TransitCard();
		try {
			// Reuses an open connection when there is one. The finally block below always
			// disconnects, so each call starts with a fresh connection.
			if (CurrentCard == null) {
				// A card is not currently connected, get it
				getCard();
			}
			CardChannel channel = CurrentCard.getBasicChannel();

			CardFileBuilder cardFileBuilder = new CardFileBuilder(config);

			long uid = getCardUID(channel);
			transitCard.setUid(uid);

			byte[] printedIDfileBytes = readFile(channel, FileNumber.PRINTED_ID);

			// The printed ID is required. Without it the read fails before any other file is read.
			if (printedIDfileBytes == null) {
				log.severe("Printed ID File not found");
				throw new CardEncoderException("Printed ID File not found");
			}

			PrintedIDFile printedIDFile = cardFileBuilder.loadPrintedIDFile(printedIDfileBytes);

			log.info("Card PID: [" + printedIDFile.getPrintedId() + "]");

			String printedId = printedIDFile.getPrintedId();

			transitCard.setPrintedId(printedId);
			transitCard.setPrintedIDFileVersion((short) printedIDFile.getFileVersion());

			byte[] cardPropertiesBytes = readFile(channel, FileNumber.CARD_PROPERTIES);

			CardPropertiesFile cardPropertiesFile = cardFileBuilder.loadCardPropertiesFile(cardPropertiesBytes);

			transitCard.setCardPropertiesFileVersion((short) cardPropertiesFile.getFileVersion());

			// The configured type must be 1 or 2, whatever the card holds. Any other value aborts
			// the read after the card properties have been read.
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

			// Only version 4 card properties carry bonus and pay-as-you-go counts. For other
			// versions both counts keep their TransitCard defaults, and the two pass files below
			// are read only when a count is above zero.
			if (cardPropertiesFile.getFileVersion() == 4) {

				transitCard.setNumBonusPasses(((CardPropertiesFileV4) cardPropertiesFile).getNumberOfBonusPasses());
				transitCard.setNumPayAsYouGoPasses(
						((CardPropertiesFileV4) cardPropertiesFile).getNumberOfPayAsYouGoPasses());
			}

			TransferConverter transferConverter = new TransferConverter();

			// Each transfer file is read only if its file settings can be fetched. Missing
			// settings are logged and the field is left unset; the read does not fail.
			if (transitCard.getNumTransfers() > 0) {
				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER1.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 1 File Settings Not Found!");
				} else {
					byte[] transferFileBytes = readFile(channel, FileNumber.TRANSFER1.getFileNumber(), Keys.KEY4);

					TransferFile transferFile = cardFileBuilder.loadTransferFile(transferFileBytes);

					Transfer transfer = transferConverter.createTransferBean(transferFile);

					transitCard.setTransfer(transfer);
				}

			}

			if (transitCard.getNumPayAsYouGoPasses() > 0) {

				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 2 File Settings Not Found!");
				} else {
					byte[] payAsYouGoPassFileBytes = readFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4);

					TransferFile payAsYouGoPassFile = cardFileBuilder.loadTransferFile(payAsYouGoPassFileBytes);

					Transfer payAsYouGoPass = transferConverter.createTransferBean(payAsYouGoPassFile);

					transitCard.setBonusPass(payAsYouGoPass);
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

			// Walks every product slot in enum order. A product type of 0 marks an empty slot, so
			// the list holds only filled slots, in slot order.
			for (ProductNumber productNumber : ProductNumber.values()) {
				byte productTypeByte = productListFile.getProductType(productNumber);
				if (productTypeByte != 0) {
					log.info("Product Type: " + productTypeByte);
					Constants.ProductType productType = Constants.ProductType.getByValue(productTypeByte);
					short priorityAndCondition = productListFile.getProductPriorityAndCondition(productNumber);

					byte[] productFileBytes = readFile(channel, productNumber.getFileNumber(), Keys.KEY4);
					// The product list names this slot as filled, so missing data means the card
					// is inconsistent, and the read fails instead of dropping the product.
					if (productFileBytes == null) {
						throw new CardEncoderException(
								"Product defined in slot " + productNumber.getFileNumber() + " but no data found");
					}

					ProductFile productFile = cardFileBuilder.loadProductFile(productFileBytes);
					// The slot number comes from the product number, not the file number, so the
					// bean records its position in the product list.
					short slotNumber = (short) productNumber.getProductNumber();
					ProductBase product = productConverter.createProductBean(productType, priorityAndCondition, slotNumber,
							productFile);
					products.add(product);
				}
			}
			transitCard.setProducts(products);

			List<JournalBase> journals = new ArrayList<>();

			FileSettings fileSettings = readFileSettings(channel, FileNumber.JOURNAL.getFileNumber());
			// Reads the journal's record settings to get its record size and current record count.
			// The count bounds the loop below, so an empty journal gives an empty list, not null.
			RecordFileSettings recordFileSettings = new RecordFileSettings(fileSettings.toByteArray());
			int recordSize = recordFileSettings.getRecordSize();
			int recordCount = recordFileSettings.getCurrentRecords();
			// Clears the remembered authentication before the journal records are read, so the
			// next keyed access re-authenticates instead of reusing the KEY4 session from the
			// product reads.
			authenticatedKey = Keys.NONE;

			JournalConverter journalConverter = new JournalConverter(config);

			// Records are read from 0 up to the current record count. A missing record aborts the
			// whole read rather than skipping it.
			for (int recordNumber = 0; recordNumber < recordCount; recordNumber++) {
				byte[] recordBytes = readRecord(channel, FileNumber.JOURNAL.getFileNumber(), recordNumber, recordSize);
				if (recordBytes == null) {
					throw new CardEncoderException("Journal record number " + recordNumber + " not found");
				}
				JournalBase journal = null;
				JournalFile journalFile = cardFileBuilder.loadJournalFile(recordBytes);

				byte productType;
				// The first byte of each journal record is its version, and it picks the byte that
				// holds the product type below. Versions 0 and 1 use offset 17; version 2 and
				// above use offset 16.
				int fileVersion = (int) recordBytes[0];

				// The product type sits in the top three bits of a byte whose offset depends on the journal version
				if (fileVersion < 2) {
					productType = (byte) ((recordBytes[17] >>> 5) & 0x07);
				} else {
					productType = (byte) ((recordBytes[16] >>> 5) & 0x07);
				}

				journal = journalConverter.createJournalBean(productType, journalFile);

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
			disconnectCard();
		}
		// transitCard is assigned at creation and never reset, so this logging always runs when no
		// exception was thrown.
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
	 * Lighter read than readCard. It always validates card properties and checks them before
	 * reading the UID. It skips the card transfer file, setting the transfer to null, and skips
	 * journals, setting them to null rather than to an empty list.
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

			if (transitCard.getNumPayAsYouGoPasses() > 0) {

				FileSettings fileSettings = readFileSettings(channel, FileNumber.TRANSFER2.getFileNumber());

				if (fileSettings == null) {
					log.warning("Transfer 2 File Settings Not Found!");
				} else {
					byte[] payAsYouGoPassFileBytes = readFile(channel, FileNumber.TRANSFER2.getFileNumber(), Keys.KEY4);

					TransferFile payAsYouGoPassFile = cardFileBuilder.loadTransferFile(payAsYouGoPassFileBytes);

					Transfer payAsYouGoPass = transferConverter.createTransferBean(payAsYouGoPassFile);

					transitCard.setBonusPass(payAsYouGoPass);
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
	 * Gathers the non-null products in a fixed order (period pass, stored ride, stored value) and
	 * hands them to the list-based encodeCard. If all three are null, an empty list is passed.
	 * Returns the card's printed ID from that call.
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

}
