package com.zentalio.smartcard.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Utility methods for working with dates and application-specific date representations.
 *
 */
public class DateUtil {

    //Class constants

    public static final int ROLLING_START = 0xFFFF;
    /**
     * Marker values for product date fields: a product file written without a start date gets
     * NO_EXPIRATION as its expiration date, and a period pass or stored ride file also gets
     * ROLLING_START as its start date.
     */
    public static final int NO_EXPIRATION = 0x0000;

    /**
     * Midnight on 1 Jan 1970 with no zone attached. It is turned into an instant in the default
     * time zone whenever it is used, so the results below count from local midnight rather than
     * UTC.
     */
    public static final LocalDateTime EPOCH_START = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
    /**
     * Shared mutable state for the whole process, set by setOffsetRelativeToServer and read by the
     * conversions. It defaults to 0, so the conversions change nothing until it is set.
     */
    public static long offsetFromServer = 0;

    private DateUtil() {

    }

    /**
     * Return a LocalDateTime object that represents the current date and time
     * @return LocalDateTime - current datetime in LocalDateTime
     */
    public static LocalDateTime getNow()
    {
        LocalDateTime startDateTime = LocalDateTime.now();
        return startDateTime;
    }

    /**
     * Returns the number of days since Jan 1, 1970
     * @return long - days since 1970
     */
    public static long getCurrentEpochDays()
    {
        LocalDateTime startDateTime = LocalDateTime.now();

        // Both ends are resolved in the default zone, so a daylight saving shift between them
        // moves the total by an hour.
        Duration startDuration = new Duration(EPOCH_START.toDateTime(), startDateTime.toDateTime());

        // Whole 24-hour days, truncated toward zero. For example, 36 hours gives 1.
        long currentEpochDays = startDuration.getStandardDays();

        return currentEpochDays;
    }

    /**
     * Returns the number of seconds since Jan 1, 1970
     * @return long - seconds since 1970
     */
    public static long getCurrentEpochSeconds()
    {
        LocalDateTime startDateTime = LocalDateTime.now();

        Duration startDuration = new Duration(EPOCH_START.toDateTime(), startDateTime.toDateTime());

        // Integer division truncates the milliseconds toward zero.
        long currentEpochSeconds = startDuration.getMillis() / 1000;

        return currentEpochSeconds;
    }

    /**
     * Returns the number of epoch days for the specified date, relative to Jan 1, 1970
     *
     * @return long - days since 1970
     */
    public static long getEpochDays(LocalDateTime dateTime)
    {
        // Whole days between the two local times, so a daylight saving shift does not count.
        // Dates before 1970 give negative counts, truncated toward zero.
        long epochDays = Days.daysBetween(EPOCH_START, dateTime).getDays();

        return epochDays;
    }
    /**
     * Returns the number of epoch seconds for the specified date, relative to Jan 1, 1970
     *
     * @return long - seconds since 1970
     */
    public static long getEpochSeconds(LocalDateTime dateTime)
    {
        Duration duration = new Duration(EPOCH_START.toDateTime(), dateTime.toDateTime());

        long epochSeconds = duration.getMillis() / 1000;

        return epochSeconds;
    }

    /**
     * Converts a server timestamp into the equivalent timestamp in local timezone
     *
     * @param serverTimestamp UTC milliseconds
     * @return long milliseconds
     */
    public static long convertServerTimeToLocal(long serverTimestamp) {
        // Subtracting the offset turns server time into local time. convertLocalTimeToServer adds
        // it back, so a round trip returns the input.
        DateTime fareboxProductDate = new DateTime(serverTimestamp - offsetFromServer);
        return fareboxProductDate.getMillis();
    }

    /**
     * Converts a server timestamp into the equivalent timestamp in local timezone
     *
     * @param serverTime DateTime object
     * @return DateTime object in local timezone
     */
    public static DateTime convertServerTimeToLocal(DateTime serverTime) {
        return new DateTime(DateUtil.convertServerTimeToLocal(serverTime.getMillis()));
    }

    /**
     * Converts a local timestamp into the equivalent timestamp in server time
     *
     * @param localTimestamp UTC milliseconds
     * @return long milliseconds
     */
    public static long convertLocalTimeToServer(long localTimestamp) {
        DateTime fareboxProductDate = new DateTime(localTimestamp + offsetFromServer);
        return fareboxProductDate.getMillis();
    }

    /**
     * Converts a local timestamp into the equivalent timestamp in server time
     *
     * @param localTimestamp DateTime object
     * @return DateTime object in server time
     */
    public static DateTime convertLocalTimeToServer(DateTime localTimestamp) {
        return new DateTime(DateUtil.convertLocalTimeToServer(localTimestamp.getMillis()));
    }

    /**
     * Returns the currently set server-relative offset
     * @return long - milliseconds offset from server
     */
    public static long getOffsetRelativeToServer() {
        return offsetFromServer;
    }

    /**
     * Sets the server-relative offset
     * @param serverOffset Server-provided offset in milliseconds
     */
    public static void setOffsetRelativeToServer(long serverOffset) {
        // The zone's offset at the 1970 local epoch is used, not the offset at the current date.
        DateTimeZone localTimeZone = DateTimeZone.getDefault();
        LocalDateTime localEpoch = new LocalDateTime(1970, 1, 1, 0, 0, 0, 0);
        long localMillis = localEpoch.toDateTime().getMillis();
        long localOffset = localTimeZone.getOffset(localMillis);
        // The result is serverOffset minus the local zone offset in milliseconds. For example, a
        // server offset of 0 in a zone at UTC-5 gives 18000000.
        Duration offsetDiffs = new Duration((new DateTime(localOffset)), (new DateTime(serverOffset)));
        DateUtil.offsetFromServer = offsetDiffs.getMillis();
    }

    /**
     * Calculates the number of days that have elapsed since January 1, 1970 for a given date.
     *
     * @return the number of days since January 1, 1970
     */
    public static int getEpochDaysForDate(Date startDate)
    {
        LocalDateTime epoch = new LocalDateTime(1970, 1, 1, 0, 0, 0 ,0);

        // The date's instant is converted to the default zone's wall time before the difference is
        // taken.
        LocalDateTime startDateLocalDateTime = new LocalDateTime(startDate.getTime());

        // Whole days between the two local times, truncated.
        return Days.daysBetween(epoch, startDateLocalDateTime).getDays();
    }

}
