// Stands in for play-services-wallet's Cart (billing stand-in: built and not used).
package com.google.android.gms.wallet;

public class Cart {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setCurrencyCode(String code) {
            return this;
        }

        public Builder setTotalPrice(String price) {
            return this;
        }

        public Builder addLineItem(LineItem item) {
            return this;
        }

        public Cart build() {
            return new Cart();
        }
    }
}
