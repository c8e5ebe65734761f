// Stands in for Braintree's BraintreeFragment (billing stand-in: it checks the token and connects to nothing).
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.ClientToken;

public class BraintreeFragment {
    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        ClientToken.fromString(authorization);
        return new BraintreeFragment();
    }
}
