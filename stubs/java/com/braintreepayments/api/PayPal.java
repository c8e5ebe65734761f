// Stands in for Braintree's PayPal: the scope name the app asks for.
package com.braintreepayments.api;

public class PayPal {
    public static final String SCOPE_ADDRESS = "address";
}
