// Stands in for Braintree's BraintreeErrorListener.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {
    void onError(Exception error);
}
