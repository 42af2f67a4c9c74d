/*
 * Card-level product list keyed by ProductNumber: each entry holds a short priority-and-condition
 * value and a byte product type. The list also carries bad-listed and registered flags for the
 * card, accessibility flags, a preferred language, and individual and range load sequence numbers.
 */
package com.zentalio.accountbased.desfire.file;

import com.zentalio.smartcard.desfire.enums.ProductNumber;

public interface ProductListFile extends CardFile {

    /**
     * Which entry is read or written depends only on the ProductNumber passed in, so the valid
     * entries are the ones that enum defines.
     */
    public short getProductPriorityAndCondition(ProductNumber productNumber);
    public void setProductPriorityAndCondition(ProductNumber productNumber, short productPriorityAndCondition);

    public byte getProductType(ProductNumber productNumber);
    public void setProductType(ProductNumber productNumber, byte productType);

    public boolean getIsCardBadListed();
    public void setIsCardBadListed(boolean isCardBadListed);

    public boolean getIsCardRegistered();
    public void setIsCardRegistered(boolean isCardRegistered);

    public byte getAccessibilityFlags();
    public void setAccessibilityFlags(byte accessibilityFlags);

    public byte getPreferredLanguage();
    public void setPreferredLanguage(byte preferredLanguage);

    public short getIndividualLoadSeqNo();
    public void setIndividualLoadSeqNo(short individualLoadSeqNo);

    public long getRangeLoadSeqNo();
    public void setRangeLoadSeqNo(long rangeLoadSeqNo);
}
