/*
 * A new instance is tagged with the blank product type via ProductFileBaseV2, while one built from
 * existing bytes keeps its stored type.
 */
package com.zentalio.accountbased.desfire.file.v2;

import com.zentalio.smartcard.bean.Constants;

public class BlankProductFileV2 extends ProductFileBaseV2 {
    public BlankProductFileV2() {
        this.setProductType((short) Constants.ProductType.BLANK.getProductType());
    }

    public BlankProductFileV2(byte[] fileBytes) {
        super(fileBytes);
    }

}
