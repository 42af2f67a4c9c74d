/*
 * Tests the card-based jobs on a card that is reset and cleared before each test, using an encoder
 * for configuration type 1. The jobs covered are encoding from a product list, varargs or JSON,
 * reading, adding, removing and slotting products, date and card-data updates, stored value
 * charges and transfers. The static builders storedValue, periodPass, storedRide, transfer and
 * product are imported by the other test classes, so changing their defaults changes those tests
 * too.
 */
package com.zentalio.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.ProductBaseMixIn;
import com.zentalio.smartcard.bean.StoredRideProduct;
import com.zentalio.smartcard.bean.StoredValueProduct;
import com.zentalio.smartcard.bean.Transfer;
import com.zentalio.smartcard.bean.TransitCard;
import com.zentalio.smartcard.exception.CardEncoderException;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.desfire.enums.ProductNumber;
import com.zentalio.smartcard.desfire.file.CardFileBuilder;
import com.zentalio.smartcard.util.DateUtil;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.pcsc.StandInProvider;

/** Encoding, reading, products, card data, stored value and transfers on a cleared stand-in card. */
class CardBasedJobsTest {

    /**
     * Milliseconds in a day; new Date(DAY * n) is midnight UTC of epoch day n, which the card
     * stores as n.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    CardEncoder encoder;

    @BeforeEach
    void clearedCard() throws Exception {
        // freshCard resets the card on READER before the clear, so each test starts from the same
        // contents.
        StandInProvider.freshCard(CardReaderTest.READER);
        encoder = CardReaderTest.encoder(CardReaderTest.config(1));
        encoder.adminClearCard();
    }

    static StoredValueProduct storedValue(int value) {
        StoredValueProduct product = new StoredValueProduct();
        product.setProductType(Constants.ProductType.STORED_VALUE.getProductType());
        // Every stored value built here has designator 0x1F; a test that needs a second one sets
        // another designator.
        product.setDesignator(0x1F);
        product.setRemainingValue(value);
        return product;
    }

    static PeriodPassProduct periodPass(int designator, int days) {
        PeriodPassProduct product = new PeriodPassProduct();
        product.setProductType(Constants.ProductType.PERIOD_PASS.getProductType());
        product.setDesignator(designator);
        product.setDays(days);
        return product;
    }

    static StoredRideProduct storedRide(int designator, int rides) {
        StoredRideProduct product = new StoredRideProduct();
        product.setProductType(Constants.ProductType.STORED_RIDE.getProductType());
        product.setDesignator(designator);
        product.setRemainingRides(rides);
        return product;
    }

    /**
     * Returns the first product of the given type or fails the test. These tests pass 1 for a
     * period pass, 2 for a stored ride and 3 for stored value, as the casts and the product_type
     * values in the JSON show.
     */
    static ProductBase product(TransitCard card, int productType) {
        return card.getProducts().stream().filter(p -> p.getProductType() == productType).findFirst().orElseThrow();
    }

    @Test
    void encodeCardWithAProductList() throws Exception {
        // The second and third arguments, 2 and 3, read back as preferred language and
        // accessibility flags, and the printed ID is returned.
        assertEquals("1000000001", encoder.encodeCard(1, 2, 3, List.of(storedValue(2500), periodPass(5, 30))));
        TransitCard card = encoder.readCard(true);
        assertEquals(2, card.getPreferredLanguage());
        assertEquals(3, card.getAccessibilityFlags());
        assertEquals(2500, ((StoredValueProduct) product(card, 3)).getRemainingValue());
        assertEquals(5, product(card, 1).getDesignator());
        // toString gives JSON with snake_case keys.
        assertTrue(card.toString().contains("\"remaining_value\":2500"));
        // A JSON object with only the badlist key leaves the registered flag false.
        TransitCard badListed = new ObjectMapper().readValue("{\"is_card_badlisted\":true}", TransitCard.class);
        assertTrue(badListed.getIsCardBadListed());
        assertFalse(badListed.getIsCardRegistered());

        // Once the card holds products, encoding it again throws, whether the product or the first
        // argument changes.
        assertThrows(CardEncoderException.class, () -> encoder.encodeCard(1, 0, 0, List.of(storedRide(4, 10))));
        assertThrows(CardEncoderException.class, () -> encoder.encodeCard(2, 0, 0, List.of(storedValue(100))));
    }

    @Test
    void encodeCardWithProductsReadFromJson() throws Exception {
        // The mix-in lets Jackson build the subclass named by product_type, here a
        // StoredRideProduct and a PeriodPassProduct.
        ObjectMapper mapper = new ObjectMapper().addMixIn(ProductBase.class, ProductBaseMixIn.class);
        List<ProductBase> products = mapper.readValue(
                "[{\"product_type\":2,\"designator\":4,\"remaining_rides\":7},{\"product_type\":1,\"designator\":5,\"days\":30}]",
                new TypeReference<List<ProductBase>>() { });
        encoder.encodeCard(1, 0, 0, products);
        TransitCard card = encoder.readCard(true);
        assertEquals(7, ((StoredRideProduct) product(card, 2)).getRemainingRides());
        assertEquals(5, product(card, 1).getDesignator());
    }

    @Test
    void encodeCardWithPassRideAndValueUnderConfigurationType2() throws Exception {
        CardEncoder type2 = CardReaderTest.encoder(CardReaderTest.config(2));
        // Varargs form: one pass, one stored ride and one stored value together under
        // configuration type 2; quickReadCard still returns all three.
        type2.encodeCard(1, 0, 0, periodPass(6, 7), storedRide(4, 10), storedValue(900));
        TransitCard card = type2.quickReadCard();
        assertEquals(6, product(card, 1).getDesignator());
        assertEquals(10, ((StoredRideProduct) product(card, 2)).getRemainingRides());
        assertEquals(900, ((StoredValueProduct) product(card, 3)).getRemainingValue());
    }

    @Test
    void olderFileVersions() throws Exception {
        EncoderConfig config = CardReaderTest.config(1);
        config.setCardPropertiesFileVersion(3);
        config.setProductListFileVersion(2);
        config.setProductFileVersion(2);
        config.setJournalFileVersion(1);
        // Reset again because the BeforeEach clear used the current file versions.
        StandInProvider.freshCard(CardReaderTest.READER);
        CardEncoder older = CardReaderTest.encoder(config);
        older.adminClearCard();
        older.encodeCard(1, 0, 0, List.of(storedRide(4, 8)));
        TransitCard card = older.readCard(true);
        assertEquals(8, ((StoredRideProduct) product(card, 2)).getRemainingRides());
        // The older product list file version 2 is what the card reports back.
        assertEquals(2, card.getProductListFileVersion());
    }

    @Test
    void bulkEncodeCardDocksEncodesAndEjects() throws Exception {
        // bulkEncodeCard returns the printed ID like encodeCard, and the stored ride it encodes
        // reads back.
        assertEquals("1000000001", encoder.bulkEncodeCard(1, 0, 0, null, storedRide(4, 5), null, 10, 10));
        assertEquals(5, ((StoredRideProduct) product(encoder.readCard(true), 2)).getRemainingRides());
    }

    @Test
    void readCardRefusesAnotherAgency() throws Exception {
        // A cleared card shows agency 7 and one journal record.
        TransitCard card = encoder.readCard(false);
        assertEquals(7, card.getAgency());
        assertEquals(1, card.getJournals().size());
        EncoderConfig other = CardReaderTest.config(1);
        other.setAgencyID(8);
        CardEncoder otherAgency = CardReaderTest.encoder(other);
        // An encoder for agency 8 reads the card when false is passed, but throws when true is
        // passed.
        assertEquals(7, otherAgency.readCard(false).getAgency());
        assertThrows(CardEncoderException.class, () -> otherAgency.readCard(true));
    }

    @Test
    void addAndRemoveProducts() throws Exception {
        encoder.addProduct(storedRide(4, 10));
        encoder.addProducts(List.of(periodPass(5, 30), storedValue(300)));
        TransitCard card = encoder.readCard(true);
        assertEquals(10, ((StoredRideProduct) product(card, 2)).getRemainingRides());
        assertEquals(300, ((StoredValueProduct) product(card, 3)).getRemainingValue());
        assertEquals(3, card.getProducts().size());

        // Removing takes amounts off: 10 rides less 4 leaves 6, and 300 less 100 leaves 200. The
        // period pass is removed whole, so two products remain.
        encoder.removeProduct(storedRide(4, 4));
        encoder.removeProducts(List.of(periodPass(5, 30), storedValue(100)));
        card = encoder.readCard(true);
        assertEquals(6, ((StoredRideProduct) product(card, 2)).getRemainingRides());
        assertEquals(200, ((StoredValueProduct) product(card, 3)).getRemainingValue());
        assertEquals(2, card.getProducts().size());
    }

    @Test
    void addProductToSlot() throws Exception {
        // addProductToSlot returns true, and the product reads back in slot 3.
        assertTrue(encoder.addProductToSlot(storedRide(4, 12), (byte) 3));
        ProductBase product = product(encoder.readCard(true), 2);
        assertEquals(3, product.getSlotNumber());
        assertEquals(12, ((StoredRideProduct) product).getRemainingRides());

        // A rolling start pass takes the next priority beside held passes, and a fourth is refused.
        encoder.addProductToSlot(periodPass(5, 30), (byte) 4);
        encoder.addProductToSlot(periodPass(6, 30), (byte) 5);
        encoder.addProductToSlot(periodPass(7, 30), (byte) 6);
        List<Integer> priorities = encoder.readCard(true).getProducts().stream().filter(p -> p.getProductType() == 1).map(ProductBase::getPriorityAndCondition).toList();
        // The second pass's priority is one above the first; the third shares the second's.
        assertEquals(priorities.get(0) + 1, priorities.get(1));
        assertEquals(priorities.get(1), priorities.get(2));
        assertThrows(CardEncoderException.class, () -> encoder.addProductToSlot(periodPass(8, 30), (byte) 7));
    }

    @Test
    void updateProductDatesAndDeactivateCard() throws Exception {
        encoder.addProduct(periodPass(5, 30));
        // The slot is found by reading the card, since addProduct picks it.
        int slot = product(encoder.readCard(true), 1).getSlotNumber();
        encoder.updateProductDates((byte) slot, new Date(DAY * 20000), new Date(DAY * 20030));
        ProductBase pass = product(encoder.readCard(true), 1);
        // Dates are stored as epoch days: 20000 and 20030.
        assertEquals(20000, pass.getStartDateEpochDays());
        assertEquals(20030, pass.getExpDateEpochDays());
        // ProductNumber maps the slot to its file number in application 0xF21201 so the raw bytes
        // can be read.
        byte[] file = StandInProvider.card(CardReaderTest.READER).contents(0xF21201, ProductNumber.getByValue((byte) slot).getFileNumber()).get(0);
        CardFileBuilder builder = new CardFileBuilder(CardReaderTest.config(1));
        // The CRC computed over the whole file matches the stored one, so the date update rewrote
        // the checksum.
        assertEquals(builder.calculateCrc16(file), builder.loadProductFile(file).getCRC());
        // The overload with a last argument also sets the designator, read back as 9.
        encoder.updateProductDates((byte) slot, new Date(DAY * 20001), new Date(DAY * 20031), (short) 9);
        pass = product(encoder.readCard(true), 1);
        assertEquals(20001, pass.getStartDateEpochDays());
        assertEquals(9, pass.getDesignator());

        encoder.deactivateCard();
        // deactivateCard sets the card expiration to the current epoch day.
        assertEquals(DateUtil.getCurrentEpochDays(), encoder.readCard(false).getCardExpirationDate());
    }

    @Test
    void chargeStoredValue() throws Exception {
        encoder.addProduct(storedValue(2500));
        // 2500 less 300 gives 2200. A 5000 charge exceeds the balance, throws and leaves the
        // balance at 2200.
        assertEquals(2200, encoder.chargeStoredValue(300).getBalance());
        assertEquals(2200, ((StoredValueProduct) product(encoder.readCard(true), 3)).getRemainingValue());
        assertThrows(CardEncoderException.class, () -> encoder.chargeStoredValue(5000));
        assertEquals(2200, ((StoredValueProduct) product(encoder.readCard(true), 3)).getRemainingValue());
    }

    @Test
    void chargeStoredValueTakesFromTheFirstProductOnly() throws Exception {
        StoredValueProduct second = storedValue(300);
        second.setDesignator(0x20);
        encoder.encodeCard(1, 2, 3, List.of(storedValue(500), second));
        // Only the first stored value pays: 500 less 100 is 400, and the second stays at 300.
        assertEquals(400, encoder.chargeStoredValue(100).getBalance());
        List<ProductBase> products = encoder.readCard(true).getProducts();
        assertEquals(List.of(400, 300), products.stream().map(p -> ((StoredValueProduct) p).getRemainingValue()).toList());
    }

    @Test
    void chargingTheWholeBalanceLeavesZeroNotNegative() throws Exception {
        encoder.addProduct(storedValue(250));
        // 250 less 250 is 0, stored with the negative flag off.
        assertEquals(0, encoder.chargeStoredValue(250).getBalance());
        StoredValueProduct value = (StoredValueProduct) product(encoder.readCard(true), 3);
        assertEquals(0, value.getRemainingValue());
        assertFalse(value.getIsNegative());
    }

    @Test
    void userProfile() throws Exception {
        encoder.setCardUserProfile((short) 3);
        assertEquals(3, encoder.getCardUserProfile());
        // For changeuserprofile the new profile comes from the last argument; the long is 0.
        encoder.updateCardData("changeuserprofile", 0L, (short) 4);
        assertEquals(4, encoder.readCard(true).getUserProfile());
    }

    @Test
    void updateCardDataFields() throws Exception {
        encoder.updateCardData("changecardexp", new Date(DAY * 21000), (short) 0);
        // changeprofileexp is given milliseconds as a long and changecardexp a Date; both read
        // back as epoch days.
        encoder.updateCardData("changeprofileexp", DAY * 21100, (short) 0);
        TransitCard card = encoder.readCard(true);
        assertEquals(21000, card.getCardExpirationDate());
        assertEquals(21100, card.getUserProfileExpirationDate());

        encoder.updateCardData("togglebadlistcard", 0L, (short) 0);
        assertTrue(encoder.readCard(false).getIsCardBadListed());
        encoder.updateCardData("invalidatecrc", 0L, (short) 0);
        // invalidatecrc makes readCard(true) throw, so the later reads pass false.
        assertThrows(CardEncoderException.class, () -> encoder.readCard(true));
        encoder.updateCardData("invalidateseccode", 0L, (short) 0);
        // After invalidation the security code reads 6 and the agency reads 8.
        assertEquals(6, encoder.readCard(false).getSecurityCode());
        encoder.updateCardData("invalidateagencyid", 0L, (short) 0);
        assertEquals(8, encoder.readCard(false).getAgency());
        // An unknown field name throws.
        assertThrows(CardEncoderException.class, () -> encoder.updateCardData("nosuchfield", 0L, (short) 0));
    }

    @Test
    void addTransferIntoEachTransferFile() throws Exception {
        EncoderConfig config = CardReaderTest.config(1);
        config.setNumberOfBonusPasses((short) 1);
        config.setNumberOfPayAsYouGoPasses((short) 1);
        CardEncoder passes = CardReaderTest.encoder(config);
        passes.adminClearCard();
        // Two loads of 3 rides on TRANSFER1 add up to the 6 rides read back.
        passes.addTransfer(transfer(2, 3), CardEncoder.FileNumber.TRANSFER1);
        passes.addTransfer(transfer(2, 3), CardEncoder.FileNumber.TRANSFER1);
        passes.addTransfer(transfer(5, 1), CardEncoder.FileNumber.TRANSFER2);
        passes.addTransfer(transfer(6, 2), CardEncoder.FileNumber.TRANSFER3);
        TransitCard card = passes.readCard(true);
        assertEquals(6, card.getTransfer().getRideCount());
        assertEquals(5, card.getPayAsYouGoPass().getDesignator());
        assertEquals(6, card.getBonusPass().getDesignator());
        // quickReadCard also returns both passes.
        card = passes.quickReadCard();
        assertEquals(5, card.getPayAsYouGoPass().getDesignator());
        assertEquals(6, card.getBonusPass().getDesignator());
        // A transfer with designator 3 on TRANSFER1 throws, as does a transfer aimed at PRODUCT1.
        assertThrows(CardEncoderException.class, () -> passes.addTransfer(transfer(3, 1), CardEncoder.FileNumber.TRANSFER1));
        assertThrows(CardEncoderException.class, () -> passes.addTransfer(transfer(2, 1), CardEncoder.FileNumber.PRODUCT1));
    }

    /**
     * Builds a Transfer from ints, narrowing both to short.
     */
    static Transfer transfer(int designator, int rides) {
        Transfer transfer = new Transfer();
        transfer.setDesignator((short) designator);
        transfer.setRideCount((short) rides);
        return transfer;
    }
}
