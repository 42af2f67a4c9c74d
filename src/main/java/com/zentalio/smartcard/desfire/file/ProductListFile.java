package com.zentalio.smartcard.desfire.file;

import com.zentalio.smartcard.desfire.enums.ProductNumber;

/**
 * Card-wide product list that holds a priority-and-condition value and a product type for each of
 * the ten ProductNumber slots. It also carries the bad-listed and registered flags, accessibility
 * flags, preferred language and two load sequence numbers.
 */
public interface ProductListFile extends CardFile {

	/**
	 * Both per-slot accessors take a ProductNumber rather than a raw index, so only slots 1 to 10
	 * can be addressed.
	 */
	public short getProductPriorityAndCondition(ProductNumber productNumber);
	public void setProductPriorityAndCondition(ProductNumber productNumber, short productPriorityANdCondition);
	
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
