/*
 * Runs card and account writes with the JVM default zone set to New York in both java.util and
 * Joda-Time. It checks that dates become epoch day counts of the local calendar day and that
 * journal timestamps hold local wall-clock time. The zone is switched before each test and the
 * saved zones are put back after, because both defaults are process-wide and would otherwise leak
 * into other test classes. The product helpers come from CardBasedJobsTest.
 */
package com.zentalio.smartcard;

import static com.zentalio.smartcard.CardBasedJobsTest.periodPass;
import static com.zentalio.smartcard.CardBasedJobsTest.product;
import static com.zentalio.smartcard.CardBasedJobsTest.storedValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentalio.accountbased.desfire.file.AccountCardFileBuilder;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.JournalBase;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.TransitCard;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.pcsc.StandInProvider;

/** Day counts and journal times on a host in a zone with summer time. */
class LocalTimeTest {

    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    TimeZone hostZone;
    DateTimeZone hostJodaZone;

    @BeforeEach
    void hostInNewYork() {
        // Both defaults are saved because Joda-Time keeps its own default zone, separate from
        // TimeZone's.
        hostZone = TimeZone.getDefault();
        hostJodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));
        DateTimeZone.setDefault(DateTimeZone.forID(NEW_YORK.getId()));
        StandInProvider.freshCard(CardReaderTest.READER);
    }

    @AfterEach
    void restoreHostZone() {
        TimeZone.setDefault(hostZone);
        DateTimeZone.setDefault(hostJodaZone);
    }

    @Test
    void localMidnightInSummerTimeKeepsItsDay() throws Exception {
        LocalDate july = LocalDate.of(2027, 7, 1);
        // Local midnight on a July day, when New York is on summer time at UTC-4, so the instant
        // is 04:00 UTC of the same day. The expected day count is that calendar day's epoch day.
        Date midnight = Date.from(july.atStartOfDay(NEW_YORK).toInstant());
        int days = (int) july.toEpochDay();

        CardEncoder encoder = CardReaderTest.encoder(CardReaderTest.config(1));
        encoder.adminClearCard();
        // Each date written here (card expiry, product start and product expiry) must read back as
        // the same day count.
        encoder.updateCardData("changecardexp", midnight, (short) 0);
        encoder.addProduct(periodPass(5, 30));
        encoder.updateProductDates((byte) product(encoder.readCard(true), 1).getSlotNumber(), midnight, midnight);
        TransitCard card = encoder.readCard(true);
        assertEquals(days, card.getCardExpirationDate());
        assertEquals(days, product(card, 1).getStartDateEpochDays());
        assertEquals(days, product(card, 1).getExpDateEpochDays());

        encoder.updateAccountCardData("changecardexp", midnight, (short) 0);
        assertEquals(days, encoder.readAccountCard(true).getCardExpirationDate());

        // The product bean on its own must give the same day counts, with no card write in
        // between.
        PeriodPassProduct pass = new PeriodPassProduct();
        pass.setStartDate(midnight);
        pass.setExpDate(midnight);
        assertEquals(days, pass.getStartDateEpochDays());
        assertEquals(days, pass.getExpDateEpochDays());
    }

    @Test
    void version1AutoloadJournalsHoldAndShowLocalTime() throws Exception {
        EncoderConfig config = CardReaderTest.config(1);
        // Version 1 journal records are the case under test.
        config.setJournalFileVersion(1);
        CardEncoder encoder = CardReaderTest.encoder(config);
        encoder.adminClearCard();
        encoder.addValueAutoload(1, false, (byte) 1, storedValue(100));

        // New York wall-clock time counted as if it were UTC. Journals storing local time land
        // within 120 seconds of this, while journals storing true UTC seconds would be four or
        // five hours off.
        long localSeconds = java.time.LocalDateTime.now(NEW_YORK).toEpochSecond(ZoneOffset.UTC);
        for (JournalBase journal : encoder.readCard(true).getJournals()) {
            assertTrue(Math.abs(journal.getTimestamp() - localSeconds) < 120, journal.toString());
            // The shown string is parsed as a local time and compared with Joda's now, which uses
            // the New York default set above.
            LocalDateTime shown = DateTimeFormat.forPattern("EEE, MMM dd, y hh:mm:ss a").parseLocalDateTime(journal.getTimestampStr());
            assertTrue(Math.abs(Seconds.secondsBetween(shown, LocalDateTime.now()).getSeconds()) < 120, journal.getTimestampStr());
        }
        // The account builder's autoload record must follow the same local-time convention.
        long accountRecord = new AccountCardFileBuilder(config).buildAutoLoadJournalRecord((byte) 1, 0, 100).getTimestamp();
        assertTrue(Math.abs(accountRecord - localSeconds) < 120);
    }
}
