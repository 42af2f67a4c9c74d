package com.zentalio.smartcard.util;

import com.zentalio.smartcard.config.PrioritiesAndConfiguration;

/**
 * SlotStatusUtil provides a convenient wrapper to test a slot status short for specific values
 * and return True or False with semantic reference to the item tested
 */
public class SlotStatusUtil {

    //Instance members
    private PrioritiesAndConfiguration prioritiesAndConfigurationType;


    /**
     * Instantiates SlotStatusUtil using the supplied data about the slot status bytes
     * @param prioritiesAndConfigurationType {@link com.zentalio.smartcard.config.PrioritiesAndConfiguration}
     */
    public SlotStatusUtil(PrioritiesAndConfiguration prioritiesAndConfigurationType) {
        this.prioritiesAndConfigurationType = prioritiesAndConfigurationType;
    }

    /**
     * Tests if the slot represented by the status byte is available for use.
     * @param valueToCheck
     * @return True/false isSlotAvailable
     */
    public boolean isSlotAvailable(short valueToCheck) {
        // Whether a status counts as available depends on the configuration type. Only types 1 and
        // 2 are handled, and any other type throws.
        boolean result = false;

        // The type is read again on each branch test and in the error message, so it has to stay
        // stable during a call.
        if(prioritiesAndConfigurationType.getPrioritiesAndConfigurationType() == 1) {
            // Using Priorities/Configuration #1
            switch(valueToCheck) {
                case (short) 0x00:	//Free P0/C0
                    result = true;
                    break;
                case (short) 0x80:	//Free P0/C1
                    result = true;
                    break;
                case (short) 0x93:	//Pass Expired Slot
                    result = true;
                    break;
                case (short) 0x98:	//Stored Value Slot Open
                    result = true;
                    break;
                case (short) 0x99:	//Stored Ride slot Last Ride Expired
                    result = true;
                    break;
                case (short) 0x9A:	//Stored Ride Slot Empty (no EMV)
                    result = true;
                    break;
                case (short) 0xF8:	//Transit Account Slot Open default
                    result = true;
                    break;
                case (short) 0xF9:	//Transfer Days Slot Open
                    result = true;
                    break;
                case (short) 0xFA:	//Transfer Rides Slot Open
                    result = true;
                    break;
                // Any code not listed counts as unavailable.
                default:			//Locked
                    //No-op /false
            }

        } else if(prioritiesAndConfigurationType.getPrioritiesAndConfigurationType() == 2) {
            // Using Priorities/Configuration #2
            switch(valueToCheck) {
                case (short) 0x80:	//Free P0/C1
                    result = true;
                    break;
                case (short) 0x90:	//Transit Account Slot Open
                    result = true;
                    break;
                case (short) 0x92:	// Stored Ride Slot Tried EMV
                    result = true;
                    break;
                case (short) 0x93:	//Pass Expired Slot
                    result = true;
                    break;
                case (short) 0x98:	//Stored Value Slot Open
                    result = true;
                    break;
                case (short) 0x99:	//Stored Ride slot Last Ride Expired
                    result = true;
                    break;
                case (short) 0xFF:	//Transit Account Slot Open default
                    result = true;
                    break;
                default:	//Locked
                    //No-op /false
            }

        } else {
            throw new RuntimeException("Unhandled PrioritiesAndConfigurationType " + prioritiesAndConfigurationType.getPrioritiesAndConfigurationType());
        }

        return result;
    }

    /**
     * Tests if the slot represented by the status is badlisted based on the configuration
     * @param valueToCheck
     * @return True/false isSlotBadlisted
     */
    public boolean isSlotBadlisted(short valueToCheck) {

        // Badlisting uses its own code sets, separate from the availability sets, and neither
        // method ever returns true for both on the same code.
        boolean result = false;

        if(prioritiesAndConfigurationType.getPrioritiesAndConfigurationType() == 1) {
            // Using Priorities/Configuration #1
            switch(valueToCheck) {
                case(short)0x83:	//Free P0/C3
                    result = true;
                    break;
                case(short)0x88:	//Adult Slot
                    result = true;
                    break;
                case(short)0x89:	//Youth Slot
                    result = true;
                    break;
                case(short)0x8A:	//Senior Slot
                    result = true;
                    break;
                // Codes that are not listed are not badlisted.
                default:			//everything else is okay
            }
        } else if(prioritiesAndConfigurationType.getPrioritiesAndConfigurationType() == 2) {
            // Using Priorities/Configuration #2
            switch(valueToCheck) {
                case(short)0x82:	//Free PO/C2
                    result = true;
                	break;
                case(short)0x83:	//Free P0/C3
                    result = true;
                    break;
                case(short)0x88:	//Adult Slot
                    result = true;
                    break;
                case(short)0x89:	//Youth Slot
                    result = true;
                    break;
                default:			//everything else is okay
            }
        } else {
            // Unknown configuration types throw here as well, never returning false.
            throw new RuntimeException("Unhandled PrioritiesAndConfigurationType " + prioritiesAndConfigurationType.getPrioritiesAndConfigurationType());
        }
        return result;
    }
}
