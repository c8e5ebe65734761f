// Stands in for Braintree drop-in's DropInResult (billing stand-in: no earlier payment method is ever found).
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInResult implements Parcelable {
    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    public interface DropInResultListener extends BraintreeErrorListener {
        void onResult(DropInResult result);
    }

    private final String paymentMethodType;
    private final PaymentMethodNonce nonce;
    private final String deviceData;

    DropInResult(String paymentMethodType, PaymentMethodNonce nonce, String deviceData) {
        this.paymentMethodType = paymentMethodType;
        this.nonce = nonce;
        this.deviceData = deviceData;
    }

    /**
     * Answers at once, on the caller's thread, with a result whose type, nonce and device data are
     * all null; the library looks up the customer's earlier payment method over the network and
     * may call onError instead.
     */
    public static void fetchDropInResult(Activity activity, String clientToken, DropInResultListener listener) {
        listener.onResult(new DropInResult(null, null, null));
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return nonce;
    }

    public String getDeviceData() {
        return deviceData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(paymentMethodType);
        out.writeString(nonce == null ? null : nonce.getNonce());
        out.writeString(deviceData);
    }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
        @Override
        public DropInResult createFromParcel(Parcel in) {
            String type = in.readString();
            String nonce = in.readString();
            return new DropInResult(type, nonce == null ? null : new PaymentMethodNonce(nonce), in.readString());
        }

        @Override
        public DropInResult[] newArray(int size) {
            return new DropInResult[size];
        }
    };
}
