/*
 * Numbering scheme 2 for a product's priority-and-condition code, with the interface getters
 * returning the scheme number 2 and its codes for five product kinds. Many raw values repeat
 * scheme 1's with another meaning, so a code can only be read with the scheme in force, as
 * ProductConverter does.
 */
package com.zentalio.smartcard.config;

public class PrioritiesAndConfigurationType2 implements PrioritiesAndConfiguration {

    public static final short EMPLOYEE_PASS = (short) 0x01;
    public static final short SPECIAL_EVENT_PASS = (short) 0x02;
    public static final short ACTIVE_PERIOD_PASS = (short) 0x03;
    public static final short PENDING_FIXED_START_PERIOD_PASS = (short) 0x04;
    public static final short ADDITIONAL_PENDING_FIXED_START_PERIOD_PASS = (short) 0x05;
    public static final short PENDING_ROLLING_START_PERIOD_PASS = (short) 0x06;
    public static final short ADDITIONAL_ROLLING_START_PERIOD_PASS = (short) 0x07;
    /**
     * Stored ride 0x08 and stored value 0x09 sit lower than scheme 1's 0x19 and 0x1A. Adding 0x80
     * gives their bad-listed codes, 0x90 their expired codes and 0xA0 their negative codes, so
     * 0x09 becomes 0x89, 0x99 and 0xA9; special event 0x02 and period pass 0x03 follow the same
     * 0x80 and 0x90 steps.
     */
    public static final short STORED_RIDE = (short) 0x08;                   //Stored Value (Stored Ride)
    public static final short STORED_VALUE = (short) 0x09;                  //Stored Value (Load Stored Value product)
    public static final short EMPTY = (short) 0x80;
    public static final short EXPIRED = (short) 0x90;                       //Expired, used for Expired with remaining value and period pass
    public static final short BAD_LISTED_SPECIAL_EVENT = (short) 0x82;    
    public static final short BAD_LISTED_PERIOD_PASS = (short) 0x83;                    
    /**
     * Same value 0x88 as scheme 1's bad-listed fairest-fare stored value.
     */
    public static final short BAD_LISTED_STORED_RIDE = (short) 0x88;
    public static final short BAD_LISTED_STORED_VALUE = (short) 0x89;
    public static final short EXPIRED_SPECIAL_EVENT = (short) 0x92;
    public static final short EXPIRED_PERIOD_PASS = (short) 0x93;
    public static final short EXPIRED_STORED_RIDE = (short) 0x98;
    public static final short EXPIRED_STORED_VALUE = (short) 0x99;
    
    public static final short NEGATIVE_STORED_RIDE = (short) 0xA8;
    public static final short NEGATIVE_STORED_VALUE = (short) 0xA9;
    
    public static final short PRINTED_ID = (short) 0xE0;
    public static final short EXPIRED_WITH_REMAINING_RIDES_OR_VALUE = (short) 0xFF;
    
    @Override
    public short getPrioritiesAndConfigurationType() {
        return 2;
    }

    @Override
    public short getEmployeePass() {
        return EMPLOYEE_PASS;
    }
    
    @Override
    public short getFixedStartPeriodPass() {
        return PENDING_FIXED_START_PERIOD_PASS;
    }
    
    @Override
    public short getRollingStartPeriodPass() {
        return PENDING_ROLLING_START_PERIOD_PASS;
    }

    @Override
    public short getStoredRide() {
        return STORED_RIDE;
    }

    @Override
    public short getStoredValue() {
        return STORED_VALUE;
    }
}
