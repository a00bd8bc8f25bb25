/*
 * Stand-in for Firebase's sign-in client (a sign-in service, not rebuilt here): a phone credential
 * signs in only when its code is the one PhoneAuthProvider sent for its verification id.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Done at once here; Firebase's task waits on its server.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sentCode = PhoneAuthProvider.sentCodes.get(credential.verificationId);
        if (sentCode == null || !sentCode.equals(credential.smsCode)) {
            return Tasks.forException(new FirebaseException("The code is not the one sent for this verification"));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
