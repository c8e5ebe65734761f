// Stands in for Braintree's InvalidArgumentException: a client token that cannot be used.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
