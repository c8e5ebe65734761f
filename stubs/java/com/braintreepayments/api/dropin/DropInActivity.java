// Stands in for Braintree drop-in's payment screen (billing stand-in): it ends at once, cancelled, so nothing is paid.
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInActivity extends Activity {
    /** Unpaid unless test code sets it; then the screen returns this nonce as a payment. */
    public static String testNonce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (testNonce == null) {
            setResult(RESULT_CANCELED);
        } else {
            DropInResult result = new DropInResult("Card", new PaymentMethodNonce(testNonce), null);
            setResult(RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, result));
        }
        finish();
    }
}
