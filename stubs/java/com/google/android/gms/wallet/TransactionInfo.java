// Stands in for play-services-wallet's TransactionInfo (billing stand-in: built and not used).
package com.google.android.gms.wallet;

public class TransactionInfo {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setTotalPrice(String price) {
            return this;
        }

        public Builder setCurrencyCode(String code) {
            return this;
        }

        public Builder setTotalPriceStatus(int status) {
            return this;
        }

        /**
         * Setter values are dropped; the library's TransactionInfo keeps them.
         */
        public TransactionInfo build() {
            return new TransactionInfo();
        }
    }
}
