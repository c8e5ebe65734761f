// Stands in for play-services-wallet's LineItem (billing stand-in: built and not used).
package com.google.android.gms.wallet;

public class LineItem {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setCurrencyCode(String code) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setQuantity(String quantity) {
            return this;
        }

        public Builder setUnitPrice(String price) {
            return this;
        }

        public Builder setTotalPrice(String price) {
            return this;
        }

        /**
         * Setter values are dropped; the library's LineItem keeps them.
         */
        public LineItem build() {
            return new LineItem();
        }
    }
}
