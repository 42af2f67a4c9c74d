/*
 * Declares a period pass product file.
 */
package com.zentalio.smartcard.ultralightc.file;

public interface PeriodPassProductFile extends ProductFile {
    short getRecharges_pending();
    void setRecharges_pending(short recharges_pending);

    short getType_expiration();
    void setType_expiration(short type_expiration);

    short getAdd_time();
    void setAdd_time(short add_time);

    /**
     * Holds the product's days minus one, so a 30-day product stores 29; zero stays 0.
     */
    short getDays();
    void setDays(short days);

}
