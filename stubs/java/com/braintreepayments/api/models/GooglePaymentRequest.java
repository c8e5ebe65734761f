// Stands in for Braintree's GooglePaymentRequest (billing stand-in: the request is accepted and not used).
package com.braintreepayments.api.models;

import com.google.android.gms.wallet.TransactionInfo;

public class GooglePaymentRequest {
    public GooglePaymentRequest transactionInfo(TransactionInfo info) {
        return this;
    }

    public GooglePaymentRequest emailRequired(boolean required) {
        return this;
    }
}
