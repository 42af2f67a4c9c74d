/*
 * Tests autoloads, load-sequence checks, card and product badlists, and the admin dump, decode and
 * slot-priority jobs on the card-based application. Each test starts from a reset, cleared card
 * whose configuration holds one bonus pass and one pay-as-you-go pass, and reads results back
 * through readCard. Refused autoloads are checked by the reason code carried in the thrown
 * CardEncoderException.
 */
package com.zentalio.smartcard;

import static com.zentalio.smartcard.CardBasedJobsTest.product;
import static com.zentalio.smartcard.CardBasedJobsTest.storedRide;
import static com.zentalio.smartcard.CardBasedJobsTest.storedValue;
import static com.zentalio.smartcard.CardBasedJobsTest.transfer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentalio.smartcard.bean.Constants.AutoloadReasonCode;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.exception.CardEncoderException;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.pcsc.DesfireCard;
import standin.pcsc.StandInProvider;

/** Autoloads and their load-sequence rules, badlists and admin views on the card-based application. */
class AutoloadBadlistAdminTest {

    CardEncoder encoder;

    @BeforeEach
    void clearedCard() throws Exception {
        StandInProvider.freshCard(CardReaderTest.READER);
        EncoderConfig config = CardReaderTest.config(1);
        // One bonus pass and one pay-as-you-go pass are configured so the bonus-ride and
        // pay-as-you-go autoloads have passes to fill and read back.
        config.setNumberOfBonusPasses((short) 1);
        config.setNumberOfPayAsYouGoPasses((short) 1);
        encoder = CardReaderTest.encoder(config);
        encoder.adminClearCard();
    }

    /**
     * Product type 3 is the stored value product, found with CardBasedJobsTest.product.
     */
    int storedValueOnCard() throws Exception {
        return ((StoredValueProduct) product(encoder.readCard(true), 3)).getRemainingValue();
    }

    /**
     * Fails the test unless the job throws CardEncoderException, then returns its reason code.
     */
    static int reasonCode(Executable job) {
        return assertThrows(CardEncoderException.class, job).getReasonCode();
    }

    @Test
    void autoloadsAddProductsValueAndPasses() throws Exception {
        // Sequence numbers 1 to 5 are consecutive individual numbers, so every autoload applies
        // and the card ends on 5.
        encoder.addProductAutoload(1, false, storedRide(4, 10));
        encoder.addValueAutoload(2, false, (byte) 1, storedValue(700));
        encoder.addTransferAutoload((short) 3, false, CardEncoder.FileNumber.TRANSFER1.getFileNumber(), transfer(2, 4));
        encoder.addBonusRideAutoload((short) 4, false, transfer(6, 2));
        encoder.addPayAsYouGoAutoload((short) 5, false, transfer(5, 1));
        TransitCard card = encoder.readCard(true);
        assertEquals(10, ((StoredRideProduct) product(card, 2)).getRemainingRides());
        assertEquals(700, ((StoredValueProduct) product(card, 3)).getRemainingValue());
        assertEquals(4, card.getTransfer().getRideCount());
        assertEquals(6, card.getBonusPass().getDesignator());
        assertEquals(5, card.getPayAsYouGoPass().getDesignator());
        assertEquals(5, card.getIndividualLoadSeqNo());
    }

    @Test
    void individualLoadSequence() throws Exception {
        // Setting the number to 6 makes 7 the next one accepted.
        encoder.setLoadSeqNumber((short) 6, false);
        encoder.addValueAutoload(7, false, (byte) 1, storedValue(100));
        assertEquals(100, storedValueOnCard());
        // A repeat is not applied and carries no reason code; a gap is refused as out of sync.
        assertEquals(AutoloadReasonCode.UNKNOWN.getAutoloadReasonCode(), reasonCode(() -> encoder.addValueAutoload(7, false, (byte) 1, storedValue(100))));
        assertEquals(AutoloadReasonCode.LOAD_SEQUENCE_OUT_OF_SYNC.getAutoloadReasonCode(), reasonCode(() -> encoder.addValueAutoload(9, false, (byte) 1, storedValue(100))));
        // Neither refused autoload changed the value or the stored sequence number.
        assertEquals(100, storedValueOnCard());
        assertEquals(7, encoder.readCard(true).getIndividualLoadSeqNo());
        // The encoder on EMPTY_READER cannot set the number and throws.
        CardEncoder noCard = new CardEncoder(CardReaderTest.EMPTY_READER, CardReaderTest.config(1), CardReaderTest.KEY, CardReaderTest.KEY);
        assertThrows(CardEncoderException.class, () -> noCard.setLoadSeqNumber((short) 8, false));
    }

    @Test
    void individualLoadSequenceWrapsAfter255() throws Exception {
        // After 0xFF the individual number 1 is accepted as the next one.
        encoder.setLoadSeqNumber((short) 0xFF, false);
        encoder.addValueAutoload(1, false, (byte) 1, storedValue(50));
        assertEquals(50, storedValueOnCard());
    }

    @Test
    void rangeLoadSequence() throws Exception {
        // Range numbers may jump: 0x3FFFFFFF and then 0x7FFFFFFF are both accepted, then 5 after
        // the wrap, while 3 after 5 is refused. Three accepted loads of 10 leave 30.
        encoder.addValueAutoload(0x3FFFFFFF, true, (byte) 1, storedValue(10));
        encoder.addValueAutoload(0x7FFFFFFF, true, (byte) 1, storedValue(10));
        // Past 0x7FFFFFFF the range number starts again low.
        encoder.addValueAutoload(5, true, (byte) 1, storedValue(10));
        assertEquals(5, encoder.readCard(true).getRangeLoadSeqNo());
        assertThrows(CardEncoderException.class, () -> encoder.addValueAutoload(3, true, (byte) 1, storedValue(10)));
        assertEquals(30, storedValueOnCard());
    }

    @Test
    void expiredCardAndOtherAgencyAreRefused() throws Exception {
        EncoderConfig other = CardReaderTest.config(1);
        other.setAgencyID(9);
        CardEncoder otherAgency = CardReaderTest.encoder(other);
        // The card was cleared with agency 7, so an encoder for agency 9 is refused with
        // INVALID_AGENCY.
        assertEquals(AutoloadReasonCode.INVALID_AGENCY.getAutoloadReasonCode(), reasonCode(() -> otherAgency.addValueAutoload(1, false, (byte) 1, storedValue(10))));
        // deactivateCard sets the expiration to today, and the product autoload is then refused as
        // CARD_EXPIRED.
        encoder.deactivateCard();
        assertEquals(AutoloadReasonCode.CARD_EXPIRED.getAutoloadReasonCode(), reasonCode(() -> encoder.addProductAutoload(1, false, storedRide(4, 1))));
    }

    @Test
    void cardBadlist() throws Exception {
        encoder.setCardBadlist(true);
        assertTrue(encoder.readCard(false).getIsCardBadListed());
        // While the card is badlisted, encodeCard throws.
        assertThrows(CardEncoderException.class, () -> encoder.encodeCard(1, 0, 0, List.of(storedRide(4, 1))));
        // A badlist autoload with individual number 1 clears the flag and records 1 as the card's
        // load sequence number.
        encoder.setCardBadlistAutoload((short) 1, false);
        TransitCard card = encoder.readCard(false);
        assertFalse(card.getIsCardBadListed());
        assertEquals(1, card.getIndividualLoadSeqNo());
    }

    @Test
    void productBadlist() throws Exception {
        encoder.setProductBadlist((byte) 1, true);
        assertTrue(encoder.readCard(true).getProducts().get(0).isBadlisted());
        // Badlisting an already badlisted product throws with this exact message.
        assertEquals("Product already badlisted", assertThrows(CardEncoderException.class, () -> encoder.setProductBadlist((byte) 1, true)).getMessage());
        encoder.setProductBadlistAutoload((short) 1, (byte) 1, false);
        assertFalse(encoder.readCard(true).getProducts().get(0).isBadlisted());
    }

    /**
     * Uppercase, space-separated hex, the form in which the dump prints file and record data.
     */
    static String hex(byte[] bytes) {
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }

    @Test
    void adminViews() throws Exception {
        encoder.addProduct(storedRide(4, 10));
        DesfireCard card = StandInProvider.card(CardReaderTest.READER);
        // Raw records of file 20, in the order the card returns them.
        List<byte[]> journal = card.contents(0xF21201, 20);

        String dump = encoder.adminDumpCard();
        assertTrue(dump.contains("FILE: 7\nSettings [01 00 48 23 20 00 00]\nData [" + hex(card.contents(0xF21201, 7).get(0)) + "]"), dump);
        // The dump numbers the records in reverse of that order: Record 0 is the last raw record
        // and Record 1 is the first.
        assertTrue(dump.contains("Record: 0 Data [" + hex(journal.get(journal.size() - 1)) + "]"), dump);
        assertTrue(dump.contains("Record: 1 Data [" + hex(journal.get(0)) + "]"), dump);

        String decoded = encoder.adminDecodeCard();
        assertTrue(decoded.contains("Card Printed ID: 1000000001"), decoded);
        assertTrue(decoded.contains("Stored Ride - Remaining Rides: 10"), decoded);
        // Two records: the clear leaves one journal record, as readCardRefusesAnotherAgency shows,
        // and addProduct adds one.
        assertTrue(decoded.contains("Journal File - Current Records: 2"), decoded);
        // (?s) lets . match line breaks, so the free-memory line can sit anywhere in the text.
        assertTrue(decoded.matches("(?s).*Free Memory: \\d+ bytes.*"), decoded);

        // The stored ride added above is the product the assertion finds with priority 11 after
        // slot 2 is set.
        encoder.adminSetSlotPriority((byte) 2, (short) 11);
        assertEquals(11, product(encoder.readCard(true), 2).getPriorityAndCondition());
    }

    @Test
    void adminDecodeShowsTheBonusPassOnACardWithBonusPassesOnly() throws Exception {
        // This encoder has bonus passes but no pay-as-you-go passes, and the decode must still
        // show the transfer written to TRANSFER3.
        EncoderConfig config = CardReaderTest.config(1);
        config.setNumberOfBonusPasses((short) 1);
        encoder = CardReaderTest.encoder(config);
        encoder.adminClearCard();
        encoder.addTransfer(transfer(31, 4), CardEncoder.FileNumber.TRANSFER3);
        String decoded = encoder.adminDecodeCard();
        assertTrue(decoded.contains("Transfer - Designator: 31"), decoded);
    }
}
