package com.zentalio.smartcard.desfire.file.v2;

import com.zentalio.smartcard.bean.Constants;

/**
 * Blank product file: the template constructor only stamps the blank product type onto the V2
 * product layout.
 */
public class BlankProductFileV2 extends ProductFileBaseV2 {

    /**
     * Constructor for template - initialize new file
     */
    public BlankProductFileV2() {
        setProductType((short)Constants.ProductType.BLANK.getProductType());
    }

    /**
     * Constructor for card reader - populate file with actual data
     *
     * @param fileBytes - byteArray data from card
     */
    public BlankProductFileV2(byte[] fileBytes) {
        super(fileBytes);
    }
}
