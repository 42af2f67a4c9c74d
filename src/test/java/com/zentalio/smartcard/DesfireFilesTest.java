/*
 * Checks that version-2 journal records decode the same way through two paths: CardFileBuilder
 * with JournalConverter, and the account-based v2 journal file classes. It also checks that the
 * account product's bad-list flag and card expiration date can each be set without overwriting the
 * other. The records are built by hand as 20-byte arrays.
 */
package com.zentalio.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentalio.accountbased.desfire.file.v1.AccountBasedProductV1;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.StoredRideJournal;
import com.zentalio.smartcard.bean.TransferJournal;
import com.zentalio.smartcard.desfire.converter.JournalConverter;
import com.zentalio.smartcard.desfire.enums.TransactionType;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import org.junit.jupiter.api.Test;

/** Journal records and the account product file, read the way the card and account reads read them. */
class DesfireFilesTest {

    @Test
    void version2JournalRecordsKeepFareSetAndDesignatorApart() throws Exception {
        byte storedRideType = Constants.ProductType.STORED_RIDE.getProductType();
        byte[] storedRide = new byte[20];
        // Byte 0 holds the record version, 2 here.
        storedRide[0] = 2;
        // Byte 16 packs the product type into the top three bits and the fare set into the low
        // five. Fare set 20 must come back as 20, with none of its bits read as the first-use
        // flag.
        storedRide[16] = (byte) ((storedRideType << 5) | 20);
        byte[] transfer = new byte[20];
        transfer[0] = 2;
        transfer[2] = TransactionType.TRANSFER.getTransactionType();
        // 0xE5 has its low five bits equal to 5 and its top three bits set. The designator must
        // read as 5, so those top bits belong to another field.
        transfer[17] = (byte) 0xE5;

        EncoderConfig config = CardReaderTest.config(1);
        CardFileBuilder builder = new CardFileBuilder(config);
        JournalConverter converter = new JournalConverter(config);
        StoredRideJournal ride = (StoredRideJournal) converter.createJournalBean(storedRideType, builder.loadJournalFile(storedRide));
        assertEquals(20, ride.getFareSet());
        assertFalse(ride.getFirstUseFlag());
        // The transfer is recognised by the transaction type in byte 2, even though the product
        // type passed in is 0.
        assertEquals(5, ((TransferJournal) converter.createJournalBean((byte) 0, builder.loadJournalFile(transfer))).getDesignator());

        assertFalse(new com.zentalio.accountbased.desfire.file.v2.StoredRideJournalFileV2(storedRide).getFirstUseFlag());
        assertEquals(5, new com.zentalio.accountbased.desfire.file.v2.TransferJournalFileV2(transfer).getDesignator());
    }

    @Test
    void accountCardBadListKeepsTheCardExpiration() {
        AccountBasedProductV1 account = new AccountBasedProductV1();
        // 0xFFFF, the largest 16-bit expiration, must survive clearing the bad-list flag.
        account.setCardExpirationDate(0xFFFF);
        account.setIsCardBadListed(false);
        assertEquals(0xFFFF, account.getCardExpirationDate());
        account.setIsCardBadListed(true);
        // Flagging the card also reports the account as bad-listed.
        assertTrue(account.getIsAccountBadListed());
        // Setting the expiration to 0 afterwards must not clear the bad-listed flag.
        account.setCardExpirationDate(0);
        assertTrue(account.getIsCardBadListed());
    }
}
