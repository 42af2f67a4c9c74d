/*
 * Tests the Ultralight C CardFileBuilder. It covers product files built from beans and loaded back
 * by card type, and journal files loaded back by transaction type and card type. It also covers
 * the CRC-16, the two-bit sequence numbers used to pick the newer side, and the printed ID and
 * serial number layouts. The last tests check journal time strings and the JSON of card beans. One
 * builder, made from a default EncoderConfigUltralightC, serves every test.
 */
package com.zentalio.smartcard.ultralightc.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentalio.smartcard.enums.UltralightJournalTransactionType;
import com.zentalio.smartcard.ultralightc.bean.AutoLoadJournal;
import com.zentalio.smartcard.ultralightc.bean.Constants.CardType;
import com.zentalio.smartcard.ultralightc.bean.EncoderConfigUltralightC;
import com.zentalio.smartcard.ultralightc.bean.PeriodPassJournal;
import com.zentalio.smartcard.ultralightc.bean.PeriodPassProduct;
import com.zentalio.smartcard.ultralightc.bean.StoredRideJournal;
import com.zentalio.smartcard.ultralightc.bean.StoredRideProduct;
import com.zentalio.smartcard.ultralightc.bean.StoredValueJournal;
import com.zentalio.smartcard.ultralightc.bean.StoredValueProduct;
import com.zentalio.smartcard.ultralightc.bean.TransferJournal;
import com.zentalio.smartcard.ultralightc.bean.TransitCardUltralightC;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class CardFileBuilderTest {

    private final CardFileBuilder builder = new CardFileBuilder(new EncoderConfigUltralightC());

    /** The CRC stored in a product file is the CRC-16 of the file with its CRC bytes (6-7) still zero. */
    private void assertCrc(ProductFile file) {
        byte[] bytes = file.toByteArray();
        // Zeroing bytes 6 and 7 recreates the input the CRC was computed over, since the CRC
        // cannot cover its own bytes.
        bytes[6] = 0;
        bytes[7] = 0;
        assertEquals(builder.calculateCrc16(bytes), file.getCRC());
    }

    @Test
    void periodPassProductFileRoundTrip() throws Exception {
        PeriodPassProduct product = new PeriodPassProduct();
        product.setLoadSequenceNumber((short) 200);
        product.setRechargesPending((short) 2);
        product.setTypeExpiration((short) 3);
        product.setAddTime((short) 0x123);
        product.setDays((short) 30);

        ProductFile built = builder.buildPeriodPassProductFile(product);
        PeriodPassProductFile loaded = (PeriodPassProductFile) builder.loadProductFile(built.toByteArray(), CardType.PERIOD_PASS.getCardType());
        assertEquals(200, loaded.getLoadSequenceNumber());
        assertEquals(2, loaded.getRecharges_pending());
        assertEquals(3, loaded.getType_expiration());
        assertEquals(0x123, loaded.getAdd_time());
        // Built with 30 days, the file reads back 29. The next case shows that 0 stays 0 instead
        // of going below zero.
        assertEquals(29, loaded.getDays());
        assertCrc(loaded);

        product.setDays((short) 0);
        assertEquals(0, builder.buildPeriodPassProductFile(product).getDays());
        // A null product builds no period pass file at all.
        assertNull(builder.buildPeriodPassProductFile(null));
    }

    @Test
    void storedRideProductFileRoundTrip() throws Exception {
        StoredRideProduct product = new StoredRideProduct();
        product.setLoadSequenceNumber((short) 9);
        product.setRemaining_rides((short) 25);

        ProductFile built = builder.buildStoredRideProductFile(product);
        StoredRideProductFile loaded = (StoredRideProductFile) builder.loadProductFile(built.toByteArray(), CardType.STORED_RIDE.getCardType());
        assertEquals(9, loaded.getLoadSequenceNumber());
        assertEquals(25, loaded.getRemainingRides());
        assertCrc(loaded);
        // Unlike the period pass and stored value builders, a null stored ride product still gives
        // a file, with CRC 0.
        assertEquals(0, builder.buildStoredRideProductFile(null).getCRC());
    }

    @Test
    void storedValueProductFileRoundTrip() throws Exception {
        StoredValueProduct product = new StoredValueProduct();
        product.setLoadSequenceNumber((short) 4);
        product.setRemainingValue(1234);

        ProductFile built = builder.buildStoredValueProductFile(product);
        StoredValueProductFile loaded = (StoredValueProductFile) builder.loadProductFile(built.toByteArray(), CardType.STORED_VALUE.getCardType());
        assertEquals(4, loaded.getLoadSequenceNumber());
        assertEquals(1234, loaded.getRemainingValue());
        assertCrc(loaded);
        // 40000 is above 32767, so this checks the value is not cut to a signed 16-bit number on
        // the way through.
        product.setRemainingValue(40000);
        assertEquals(40000, ((StoredValueProductFile) builder.loadProductFile(builder.buildStoredValueProductFile(product).toByteArray(), CardType.STORED_VALUE.getCardType())).getRemainingValue());
        assertNull(builder.buildStoredValueProductFile(null));
        // The purse card type loads as null from bytes that are a valid stored value file.
        assertNull(builder.loadProductFile(built.toByteArray(), CardType.PURSE.getCardType()));
    }

    @Test
    void journalFilesLoadBackByTransactionTypeThenCardType() throws Exception {
        short trip = (short) UltralightJournalTransactionType.TRIP.getTransactionType();
        PeriodPassJournalFile periodPass = (PeriodPassJournalFile) builder.loadJournalFile(
                builder.buildPeriodPassJournalFile().toByteArray(), CardType.PERIOD_PASS.getCardType());
        assertEquals(trip, periodPass.getTransactionType());
        // The charges of 1 and 2 and the deduction of 3 are the values each builder writes, so
        // reading them back checks each field's offset.
        assertEquals(1, periodPass.getCharge());
        StoredRideJournalFile storedRide = (StoredRideJournalFile) builder.loadJournalFile(
                builder.buildStoredRideJournalFile().toByteArray(), CardType.STORED_RIDE.getCardType());
        assertEquals(2, storedRide.getCharge());
        StoredValueJournalFile storedValue = (StoredValueJournalFile) builder.loadJournalFile(
                builder.buildStoredValueJournalFile().toByteArray(), CardType.STORED_VALUE.getCardType());
        assertEquals(3, storedValue.getDeduction());

        // Transfer and autoload records are recognised by their transaction type whatever the card type.
        assertInstanceOf(TransferJournalFile.class, builder.loadJournalFile(
                builder.buildTransferJournalFile().toByteArray(), CardType.STORED_VALUE.getCardType()));
        AutoLoadJournalFile autoLoad = (AutoLoadJournalFile) builder.loadJournalFile(
                builder.buildAutoLoadJournalRecord((short) 2).toByteArray(), CardType.PERIOD_PASS.getCardType());
        // The product id 2 given to the builder returns as pkg_product_id.
        assertEquals(2, autoLoad.getPkg_product_id());
        assertEquals(1, autoLoad.getAutoload_return_code());
    }

    @Test
    void crc16MatchesTheStandardCheckValue() {
        // CRC-16/MODBUS of "123456789" is 0x4B37; an empty input leaves the initial 0xFFFF.
        assertEquals((short) 0x4B37, builder.calculateCrc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        // With no bytes processed, the result is the initial value.
        assertEquals((short) 0xFFFF, builder.calculateCrc16(new byte[0]));
    }

    @Test
    void evaluateSwitchPicksTheNewerSideAcrossTheWrap() {
        // Sequence numbers run from 0 to 3 and wrap. Equal gives 0, first newer gives 1, second
        // newer gives 2. 0 against 3 counts 0 as newer, because 0 follows 3 after the wrap.
        assertEquals(0, builder.evaluateSwitch((short) 2, (short) 2));
        assertEquals(1, builder.evaluateSwitch((short) 2, (short) 1));
        assertEquals(2, builder.evaluateSwitch((short) 1, (short) 2));
        assertEquals(1, builder.evaluateSwitch((short) 0, (short) 3));
        assertEquals(2, builder.evaluateSwitch((short) 3, (short) 0));
    }

    @Test
    void incrementSequenceNumberWrapsAfterThree() {
        // A two-bit counter: 3 wraps to 0, and anything past 3 is refused.
        assertEquals(3, builder.incrementSequenceNumber((short) 2));
        assertEquals(0, builder.incrementSequenceNumber((short) 3));
        assertThrows(IllegalArgumentException.class, () -> builder.incrementSequenceNumber((short) 4));
    }

    @Test
    void dumpProductFileShowsTheSequenceNumber() throws Exception {
        StoredValueProductFile file = builder.buildStoredValueProductFile(new StoredValueProduct());
        // The sequence number is set after building, so the dump must read the current value. The
        // dump's last line is that number.
        file.setSequenceNumber((short) 2);
        assertTrue(builder.dumpProductFile(file).endsWith("2\n"), builder.dumpProductFile(file));
    }

    @Test
    void printedIdCrcStaysAtItsOffset() throws Exception {
        byte[] bytes = new byte[16];
        // The printed ID text sits in bytes 1 through 10 of a 16-byte block.
        System.arraycopy("ZTL-0042-7".getBytes(StandardCharsets.US_ASCII), 0, bytes, 1, 10);
        PrintedIDFile file = builder.loadPrintedIDFile(bytes);
        file.setCRC((short) 0x1234);
        // Writing the CRC twice and reading it twice checks that set and get both use one fixed
        // position and leave the ID text untouched.
        file.setCRC((short) 0x5678);
        assertEquals(0x5678, file.getCRC());
        assertEquals(0x5678, file.getCRC());
        assertEquals("ZTL-0042-7", file.getPrintedID());
    }

    @Test
    void serialNumberIsTheUidInHex() throws Exception {
        byte[] bytes = {0x04, (byte) 0xA1, (byte) 0xB2, 0x00, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0x80, 0, 0, 0, 0};
        // Byte 3 (0x00) is left out: the serial is bytes 0-2 then 4-7 in upper-case hex, the same
        // digits CardReaderTest expects as the card UID.
        assertEquals("04A1B2C3D4E580", builder.loadSerialNumberFile(bytes).getSerialNumber());
    }

    @Test
    void journalTimesShowTheCardsLocalTimeOnAnyHost() {
        DateTimeZone host = DateTimeZone.getDefault();
        // The default zone is process-wide, so it is switched here and restored in finally.
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            StoredValueJournal storedValue = new StoredValueJournal();
            // 86400 seconds is one day after the epoch. Every bean must show it as midnight of
            // that second day with no New York offset applied, so the stored seconds are read as
            // local time.
            storedValue.setTimestamp(86400);
            AutoLoadJournal autoLoad = new AutoLoadJournal();
            autoLoad.setTimestamp(86400);
            PeriodPassJournal periodPass = new PeriodPassJournal();
            periodPass.setTime_stamp(86400);
            StoredRideJournal storedRide = new StoredRideJournal();
            storedRide.setTime_stamp(86400);
            TransferJournal transfer = new TransferJournal();
            transfer.setTime_stamp(86400);
            // Five journal bean types must agree on the format: two set their time with
            // setTimestamp and three with setTime_stamp.
            for (String shown : List.of(storedValue.getTimestampStr(), autoLoad.getTimestampStr(), periodPass.getTimestampStr(),
                    storedRide.getTimestampStr(), transfer.getTimestampStr())) {
                assertEquals("Fri, Jan 02, 1970 12:00:00 AM", shown);
            }
        } finally {
            DateTimeZone.setDefault(host);
        }
    }

    @Test
    void beansGiveTheirJson() {
        StoredValueProduct product = new StoredValueProduct();
        product.setRemainingValue(750);
        TransitCardUltralightC card = new TransitCardUltralightC();
        card.setUid(0x0102030405L);
        card.setProduct(product);
        StoredValueJournal journal = new StoredValueJournal();
        journal.setDeduction((short) 125);
        card.setJournal(journal);
        String json = card.toString();
        // Field names in the JSON are snake_case, such as remaining_value.
        assertTrue(json.contains("\"remaining_value\":750"), json);
        // 0x0102030405 is 4328719365, above the int range, so the uid must be written as a full
        // long.
        assertTrue(json.contains("\"uid\":4328719365"), json);
        assertTrue(json.contains("\"deduction\":125"), json);
    }
}
