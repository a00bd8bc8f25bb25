/*
 * Stand-in for Firebase's phone sign-in (a sign-in service, not rebuilt here). An empty number is refused
 * with an IllegalArgumentException, as by the real call. A number that is not "+"
 * and digits fails verification; otherwise a new verification id gets a random 6-digit code, written to
 * the log as the SMS would carry it, and onCodeSent is called. FirebaseAuth signs in only with that code.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    // the code sent for each verification id
    static final Map<String, String> sentCodes = new HashMap<>();

    private final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber.isEmpty()) {
            throw new IllegalArgumentException("No phone number to verify");
        }
        Handler mainThread = new Handler(Looper.getMainLooper());
        if (!phoneNumber.matches("\\+\\d+")) {
            mainThread.post(() -> callbacks.onVerificationFailed(
                    new FirebaseException("The phone number is not in the form +<digits>: " + phoneNumber)));
            return;
        }
        // onVerificationCompleted is never called here; Firebase calls it on instant verification
        // or SMS auto-retrieval.
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        // These codes never expire, unlike Firebase's.
        sentCodes.put(verificationId, code);
        Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ": your verification code is " + code);
        mainThread.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        mainThread.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), unit.toMillis(timeout));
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
