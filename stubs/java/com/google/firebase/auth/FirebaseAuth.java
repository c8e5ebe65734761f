// Stands in for firebase-auth's FirebaseAuth: phone sign-in checked against the codes PhoneAuthProvider issued.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (PhoneAuthProvider.accepts(credential)) return Tasks.<AuthResult>forResult(new AuthResult() {
        });
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The verification code is invalid."));
    }

    /** Sign-in keeps no session here, so there is nothing to end. */
    public void signOut() {
    }
}
