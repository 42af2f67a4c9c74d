/*
 * Product file with no extra fields, and only the no-argument constructor stamps the blank product
 * type.
 */
package com.zentalio.accountbased.desfire.file.v3;

import com.zentalio.smartcard.bean.Constants;

public class BlankProductFileV3 extends ProductFileBaseV3
{

    public BlankProductFileV3()
    {
        super();
        setProductType((short) Constants.ProductType.BLANK.getProductType());
    }

    public BlankProductFileV3(byte[] fileBytes)
    {
        super(fileBytes);
    }

}
