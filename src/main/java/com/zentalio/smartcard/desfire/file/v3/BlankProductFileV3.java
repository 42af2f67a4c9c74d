/*
 * Product record whose no-argument constructor stamps the blank product type. The byte constructor
 * leaves the type as given.
 */
package com.zentalio.smartcard.desfire.file.v3;

import com.zentalio.smartcard.bean.Constants;

/**
 * Blank Product File
 */
public class BlankProductFileV3 extends ProductFileBaseV3 {

    public BlankProductFileV3() {
        super();
        setProductType((short)(Constants.ProductType.BLANK.getProductType()));
    }

    public BlankProductFileV3(byte[] fileBytes) {
        super(fileBytes);
    }
}
