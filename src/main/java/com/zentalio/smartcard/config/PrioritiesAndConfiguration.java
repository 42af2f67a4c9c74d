/*
 * Lookup for one priority-and-condition numbering scheme: its scheme number and its codes for five
 * product kinds.
 */
package com.zentalio.smartcard.config;

public interface PrioritiesAndConfiguration {
    
    short getPrioritiesAndConfigurationType();
    public short getEmployeePass();
    public short getFixedStartPeriodPass();
    public short getRollingStartPeriodPass();
    public short getStoredRide();
    public short getStoredValue();

}
