/*
 * Tests the account-based application on a card that is reset before each test, using an encoder
 * built from CardReaderTest helpers with configuration type 1. The tests encode, read, quick-read
 * and clear an account card, and update its expiration, profile and badlist data. They also check
 * that account encoding leaves file 1 of the card-based application unchanged.
 */
package com.zentalio.smartcard;

import static com.zentalio.smartcard.CardBasedJobsTest.DAY;
import static com.zentalio.smartcard.CardBasedJobsTest.storedValue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.exception.CardEncoderException;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.pcsc.DesfireCard;
import standin.pcsc.StandInProvider;

/** The account-based application (DESFire application F21202). */
class AccountCardTest {

    CardEncoder encoder;
    DesfireCard card;

    @BeforeEach
    void freshCard() {
        // freshCard resets the card on READER, and the returned DesfireCard lets tests read raw
        // file bytes.
        card = StandInProvider.freshCard(CardReaderTest.READER);
        encoder = CardReaderTest.encoder(CardReaderTest.config(1));
    }

    @Test
    void accountCardIdentity() throws Exception {
        assertEquals("1000000001", encoder.getAccountCardPID());
        assertEquals(0x04A1B2C3D4E580L, encoder.getAccountCardUID());
    }

    @Test
    void encodeReadAndClearAccountCard() throws Exception {
        // Saved before encoding so the last assertion of this block shows encodeAccountCard leaves
        // file 1 of application 0xF21201 as it was.
        byte[] cardApplicationFile = card.contents(0xF21201, 1).get(0);
        assertEquals("1000000001", encoder.encodeAccountCard(3, 0, 0, List.of(storedValue(100))));
        TransitCard account = encoder.readAccountCard(true);
        assertEquals(3, account.getUserProfile());
        assertTrue(account.isAccountFulfilled());
        assertFalse(account.getIsCardBadListed());
        assertEquals("1000000001", account.getPrintedId());
        assertArrayEquals(cardApplicationFile, card.contents(0xF21201, 1).get(0));

        // Encoding again with user profile 4 throws, while repeating profile 3 on the next line is
        // accepted.
        assertThrows(CardEncoderException.class, () -> encoder.encodeAccountCard(4, 0, 0, null, null, storedValue(1)));
        encoder.encodeAccountCard(3, 0, 0, null, null, storedValue(1));

        encoder.adminClearAccountCard((short) 2, (short) 0x11);
        account = encoder.quickAccountReadCard();
        assertEquals(2, account.getUserProfile());
        assertEquals(0x11, account.getDesignator());
        assertFalse(account.isAccountFulfilled());
        // After the clear the expiration reads 65535, the largest unsigned 16-bit value.
        assertEquals(65535, encoder.readAccountCard(false).getCardExpirationDate());
    }

    @Test
    void accountCardData() throws Exception {
        encoder.adminClearAccountCard((short) 1, (short) 0x11);
        // DAY * 21000 milliseconds is the start of epoch day 21000, which is what the card stores.
        encoder.updateAccountCardData("changecardexp", new Date(DAY * 21000), (short) 0);
        assertEquals(21000, encoder.readAccountCard(true).getCardExpirationDate());
        encoder.updateAccountCardData("changeuserprofile", DAY, (short) 5);
        assertEquals(5, encoder.getAccountCardUserProfile());
        encoder.setAccountCardUserProfile((short) 6);
        assertEquals(6, encoder.getAccountCardUserProfile());
        // togglebadlistcard turns the flag on here; setAccountCardBadlist(false) then turns it
        // off.
        encoder.updateAccountCardData("togglebadlistcard", 0L, (short) 0);
        assertTrue(encoder.readAccountCard(true).getIsCardBadListed());
        encoder.setAccountCardBadlist(false);
        assertFalse(encoder.readAccountCard(true).getIsCardBadListed());
    }

    @Test
    void badListingAnAccountLeavesItDisabled() throws Exception {
        // Runs without adminClearAccountCard, on the card exactly as freshCard left it.
        encoder.setAccountCardBadlist(true);
        TransitCard account = encoder.readAccountCard(true);
        assertTrue(account.getIsCardBadListed());
        assertFalse(account.isAccountEnabled());
    }
}
