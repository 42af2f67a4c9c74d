package com.zentalio.smartcard.ultralightc.file;

/**
 * Transfer fields are held in Java types wider than or equal to their on-card widths; callers must
 * keep values inside the stated Uint ranges.
 */
public interface TransferFile extends CardFile {

    // transfer designator (Uint8)
    short getDesignator();
    void setDesignator(short designator);

    // transfer trips (Uint16)
    short getTransferTrips();
    void setTransferTrips(short transferTrips);

    // originating direction (Uint8)
    short getOriginatingDirection();
    void setOriginatingDirection(short originatingDirection);

    // originating route ID (Uint32)
    int getOriginatingRoute();
    void setOriginatingRoute(int originatingRoute);

    // expiration date (Uint32)
    int getExpiration();
    void setExpiration(int expiration);

}
