/*
 * Groups the product sequence flags and two byte-coded enums that map raw bytes to card and
 * product types, where getByValue turns a byte back into its constant. The private constructor
 * stops the class from being instantiated.
 */
package com.zentalio.smartcard.ultralightc.bean;

public class Constants {
    private Constants() {

    }

    public static final byte PRODUCT_SEQUENCE_INACTIVE = 0;
    public static final byte PRODUCT_SEQUENCE_ACTIVE = 1;

    public static enum CardType {
        TRANSFER((byte) 0x00), PERIOD_PASS((byte) 0x01), STORED_RIDE((byte) 0x02), STORED_VALUE((byte) 0x03),
        PURSE((byte) 0x04), TICKET_OR_TOKEN((byte) 0x05), ALT_KEY_ON_OCU((byte) 0x06),
        EMPLOYEE_OR_MAINTENANCE((byte) 0x07), PRINTED_ID((byte) 0x15);

        private byte cardType;

        private CardType(byte cardType) {
            this.cardType = cardType;
        }

        public byte getCardType() {
            return cardType;
        }

        /**
         * Linear scan of values(): getByValue((byte) 0x15) gives PRINTED_ID, while a byte with no
         * constant, such as 0x08, throws IllegalArgumentException rather than returning null.
         */
        public static CardType getByValue(final byte cardType) {
            for (CardType item : CardType.values())
                if (item.cardType == cardType)
                    return item;
            throw new IllegalArgumentException("No TransactionType for " + cardType + " exists");
        }
    }

    /**
     * Codes 1 to 3 match the subtype names that ProductBaseMixIn reads from product_type.
     */
    public static enum ProductType {
        BLANK((byte) 0x00), PERIOD_PASS((byte) 0x01), STORED_RIDE((byte) 0x02), STORED_VALUE((byte) 0x03),
        PURSE((byte) 0x04);

        private byte productType;

        private ProductType(byte productType) {
            this.productType = productType;
        }

        public byte getProductType() {
            return productType;
        }

        /**
         * Same scan-or-throw contract as CardType.getByValue, so 0x05 throws here even though
         * CardType accepts it.
         */
        public static ProductType getByValue(final byte productType) {
            for (ProductType item : ProductType.values())
                if (item.productType == productType)
                    return item;
            throw new IllegalArgumentException("No ProductType for " + productType + " exists");
        }
    }
}
