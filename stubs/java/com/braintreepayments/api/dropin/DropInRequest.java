// Stands in for Braintree drop-in's DropInRequest (billing stand-in: its intent opens DropInActivity, which answers unpaid).
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

import com.braintreepayments.api.models.GooglePaymentRequest;
import com.google.android.gms.wallet.Cart;

import java.util.List;

public class DropInRequest {
    private String amount;

    /**
     * The token is dropped here, unlike the library, which keeps it to authorize the drop-in
     * screen; the other option setters below likewise ignore their arguments.
     */
    public DropInRequest clientToken(String token) {
        return this;
    }

    public DropInRequest amount(String amount) {
        this.amount = amount;
        return this;
    }

    public DropInRequest requestThreeDSecureVerification(boolean request) {
        return this;
    }

    public DropInRequest collectDeviceData(boolean collect) {
        return this;
    }

    public DropInRequest googlePaymentRequest(GooglePaymentRequest request) {
        return this;
    }

    public DropInRequest maskCardNumber(boolean mask) {
        return this;
    }

    public DropInRequest maskSecurityCode(boolean mask) {
        return this;
    }

    public DropInRequest androidPayCart(Cart cart) {
        return this;
    }

    public DropInRequest androidPayShippingAddressRequired(boolean required) {
        return this;
    }

    public DropInRequest androidPayPhoneNumberRequired(boolean required) {
        return this;
    }

    public DropInRequest androidPayAllowedCountriesForShipping(String... countries) {
        return this;
    }

    public DropInRequest paypalAdditionalScopes(List<String> scopes) {
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class).putExtra("amount", amount);
    }
}
