/*
 * Numbering scheme 1 for a product's priority-and-condition code. Constants name each code, and
 * the interface getters return the scheme number 1 and the code used for each of five product
 * kinds. The groups share a layout: bad-listed codes sit at 0x8_, expired at 0x9_, negative at
 * 0xA_ and expired-with-remaining at 0xF_. Within those groups the low nibble 8, 9 or A picks
 * fairest-fare stored value, stored ride or no-fairest-fare stored value, as in the base codes
 * 0x18, 0x19 and 0x1A.
 */
package com.zentalio.smartcard.config;

public class PrioritiesAndConfigurationType1 implements PrioritiesAndConfiguration {

    /**
     * Codes are single bytes held in shorts so 0x80 to 0xFF stay positive; a signed byte would
     * turn 0x80 into -128. The active or inactive note on each line is only a note:
     * ProductConverter.getStatus decides status, and it also splits the inactive codes into
     * DEACTIVATED and EXPIRED.
     */
    public static final short UNASSIGNED = (short) 0x00;    // inactive
    public static final short EMPLOYEE_PASS = (short) 0x01; // active
    public static final short SPECIAL_EVENT_PASS = (short) 0x02;    // active
    public static final short ACTIVE_PERIOD_PASS = (short) 0x03;    // active
    public static final short FIXED_START_PERIOD_PASS = (short) 0x04;   // active
    public static final short INACTIVE_ROLLING_START_PERIOD_PASS_1 = (short) 0x05;  // inactive
    public static final short INACTIVE_ROLLING_START_PERIOD_PASS_2 = (short) 0x06;  // inactive
    public static final short INACTIVE_ROLLING_START_PERIOD_PASS_3 = (short) 0x07;  // inactive
    public static final short STORED_VALUE_FAIREST_FARE = (short) 0x18; // active
    public static final short STORED_RIDE = (short) 0x19;   // active
    public static final short STORED_VALUE_NO_FAIREST_FARE = (short) 0x1A;  // active
    public static final short EMPTY_PRODUCT = (short) 0x80; // inactive

    // Bad listed 
    public static final short BAD_LISTED_PERIOD_PASS = (short) 0x83;    // inactive
    public static final short BAD_LISTED_STORED_VALUE_FAIREST_FARE = (short) 0x88;  // inactive
    public static final short BAD_LISTED_STORED_RIDE = (short) 0x89;    // inactive
    public static final short BAD_LISTED_STORED_VALUE_NO_FAIREST_FARE = (short) 0x8A;   // inactive

    // Expired
    public static final short EXPIRED_PERIOD_PASS = (short) 0x93;   // inactive
    public static final short EXPIRED_STORED_VALUE_FAREST_FARE = (short) 0x98;  // inactive
    public static final short EXPIRED_STORED_RIDE = (short) 0x99;   // inactive
    public static final short EXPIRED_STORED_VALUE_NO_FAIREST_FARE = (short) 0x9A;  // inactive


    public static final short NEGATIVE_STORED_VALUE_FAIREST_FARE = (short) 0xA8;    // active
    public static final short NEGATIVE_STORED_RIDE = (short) 0xA9;  // active
    public static final short NEGATIVE_STORED_VALUE_NO_FAIREST_FARE = (short) 0xAA; // active

    public static final short EXPIRED_WITH_REMAINING_VALUE_FAIREST_FARE = (short) 0xF8; // inactive
    public static final short EXPIRED_WITH_REMAINING_RIDES = (short) 0xF9;  // inactive
    public static final short EXPIRED_WITH_REMAINING_VALUE_NO_FAIREST_FARE = (short) 0xFA; // inactive
    
    @Override
    public short getPrioritiesAndConfigurationType() {
        return 1;
    }

    @Override
    public short getEmployeePass() {
        return EMPLOYEE_PASS;
    }
    
    @Override
    public short getFixedStartPeriodPass() {
        return FIXED_START_PERIOD_PASS;
    }
    
    /**
     * Scheme 1 returns 0x05, the first of three inactive rolling-start codes, which
     * ProductConverter.getStatus reads back as INACTIVE.
     */
    @Override
    public short getRollingStartPeriodPass() {
        return INACTIVE_ROLLING_START_PERIOD_PASS_1;
    }

    @Override
    public short getStoredRide() {
        return STORED_RIDE;
    }

    /**
     * Returns the no-fairest-fare code 0x1A, not 0x18.
     */
    @Override
    public short getStoredValue() {
        return STORED_VALUE_NO_FAIREST_FARE;
    }
}
