// Stands in for firebase-auth's PhoneAuthProvider: issues a 6-digit code per verification and writes it to the log in place of an SMS.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static volatile String lastCode;

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The timeout, unit and activity arguments are ignored here: no timer runs, so
     * onVerificationCompleted and onCodeAutoRetrievalTimeOut are never called, whereas
     * firebase-auth calls the timeout callback once the timeout passes and may also complete
     * verification by itself.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.replaceAll("[\\s()-]", "").matches("\\+?[0-9]{7,15}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("The phone number is invalid."));
                }
            });
            return;
        }
        final String id = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(id, code);
        lastCode = code;
        Log.i("FirebaseAuthStandIn", "SMS to " + phoneNumber + ": your verification code is " + code);
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(id, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        // As the real provider: a credential needs the verification id that codeSent handed out.
        if (verificationId == null || verificationId.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The last code "sent by SMS", for tests to read as a user reads the message. */
    public static String getLastIssuedCode() {
        return lastCode;
    }

    static boolean accepts(PhoneAuthCredential credential) {
        String code = credential.verificationId == null ? null : codes.get(credential.verificationId);
        return code != null && code.equals(credential.getSmsCode());
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
