/*
 * Exercises CardEncoder against the reader and card that StandInProvider supplies: constructor
 * refusals, card presence and identity, formatting, admin clearing and a key mismatch. Each test
 * first calls StandInProvider.freshCard on READER, so every test starts from the same card. The
 * static config and encoder helpers are also called by the other test classes in this package,
 * which makes KEY and these config values the common card setup.
 */
package com.zentalio.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.exception.CardEncoderException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.pcsc.StandInProvider;

/** Encoder start, card identity, format and clear, on the stand-in reader and card. */
class CardReaderTest {

    static final String READER = "HID OMNIKEY 5427 CK";
    static final String EMPTY_READER = "OMNIKEY CardMan 5x21-CL 0";
    /**
     * The key the card under READER opens with. StartupTest defines it.
     */
    static final String KEY = StartupTest.LOCKED_ZERO_KEY;

    /**
     * Builds the config every test uses. Only the priorities and configuration type varies: the
     * tests accept 1 and 2, while 3 makes the constructor throw.
     */
    static EncoderConfig config(int prioritiesAndConfigurationType) {
        EncoderConfig config = new EncoderConfig();
        config.setAgencyID(7);
        config.setPrioritiesAndConfigurationType(prioritiesAndConfigurationType);
        config.setEndOfTransitDayDESFire(0);
        config.setEquipmentID(1234L);
        config.setPrintedIDFileVersion(1);
        config.setCardPropertiesFileVersion(4);
        config.setProductListFileVersion(3);
        config.setProductFileVersion(3);
        config.setTransferFileVersion(1);
        config.setJournalFileVersion(2);
        return config;
    }

    /**
     * Passes KEY in all three key slots. The four-argument constructor used elsewhere takes two
     * keys.
     */
    static CardEncoder encoder(EncoderConfig config) {
        return new CardEncoder(READER, config, KEY, KEY, KEY);
    }

    @BeforeEach
    void freshCard() {
        StandInProvider.freshCard(READER);
    }

    @Test
    void keysLoggedByMainOpenTheCard() throws Exception {
        String lockedKey;
        try (LogCapture logs = new LogCapture(CardEncoder.class.getName())) {
            CardEncoder.main(new String[0]);
            // Takes the key from the first logged message by dropping its "Results 4: " prefix, so
            // this test depends on that exact message text and order.
            lockedKey = logs.messages.get(0).substring("Results 4: ".length());
        }
        CardEncoder encoder = new CardEncoder(READER, config(1), lockedKey, lockedKey);
        assertEquals("1000000001", encoder.getCardPID());
    }

    @Test
    void constructorRefusesUnknownReaderTypeAndKey() {
        // Three separate refusals: a reader name that is not listed, configuration type 3, and a
        // key string with an extra non-hex token in front.
        assertThrows(RuntimeException.class, () -> new CardEncoder("No such reader", config(1), KEY, KEY, KEY));
        assertThrows(RuntimeException.class, () -> encoder(config(3)));
        assertThrows(RuntimeException.class, () -> new CardEncoder(READER, config(2), "zz " + KEY, KEY));
    }

    @Test
    void cardPresenceAndIdentity() throws Exception {
        CardEncoder encoder = encoder(config(2));
        assertTrue(encoder.isCardPresent());
        assertTrue(encoder.connectCard());
        assertEquals(0x04A1B2C3D4E580L, encoder.getCardUID());
        assertEquals("1000000001", encoder.getCardPID());
        // EMPTY_READER is a listed reader that holds no card, so presence is false rather than an
        // exception.
        assertFalse(new CardEncoder(EMPTY_READER, config(2), KEY, KEY).isCardPresent());
    }

    @Test
    void formatCard() throws Exception {
        CardEncoder encoder = encoder(config(1));
        // isCardFormatted answers with the strings "true" and "false", not a boolean.
        assertEquals("false", encoder.isCardFormatted());
        encoder.FormatCard();
        assertEquals("true", encoder.isCardFormatted());
        assertEquals(1, encoder.getCardUserProfile());
    }

    @Test
    void adminClearCardLoadsAZeroStoredValueProduct() throws Exception {
        CardEncoder encoder = encoder(config(1));
        // With no arguments, the clear leaves one stored value product with value 0 and designator
        // 0x1F. The overload below then sets user profile 2 and designator 0x10.
        encoder.adminClearCard();
        StoredValueProduct product = (StoredValueProduct) encoder.readCard(true).getProducts().get(0);
        assertEquals(Constants.ProductType.STORED_VALUE.getProductType(), product.getProductType());
        assertEquals(0, product.getRemainingValue());
        assertEquals(0x1F, product.getDesignator());

        encoder.adminClearCard((short) 2, (short) 0x10);
        TransitCard card = encoder.readCard(true);
        assertEquals(2, card.getUserProfile());
        assertEquals(0x10, card.getProducts().get(0).getDesignator());
    }

    @Test
    void keysThatDifferFromTheCardsAreRefused() {
        // A key unlike the card's. Construction succeeds, and the mismatch only surfaces as
        // CardEncoderException on the first card access.
        String otherKey = "01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10";
        CardEncoder encoder = new CardEncoder(READER, config(1), otherKey, otherKey, otherKey);
        assertThrows(CardEncoderException.class, encoder::getCardPID);
        assertThrows(CardEncoderException.class, () -> encoder.readCard(false));
    }
}
