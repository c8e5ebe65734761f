// Stands in for Braintree's ClientToken: the token the app's server issues for the payment UI.
package com.braintreepayments.api.models;

import com.braintreepayments.api.exceptions.InvalidArgumentException;

public class ClientToken {
    private ClientToken() {
    }

    public static ClientToken fromString(String token) throws InvalidArgumentException {
        if (token == null || token.trim().isEmpty()) throw new InvalidArgumentException("empty client token");
        return new ClientToken();
    }
}
