/*
 * Stand-in for Firebase's phone sign-in credential: a verification id and the code typed for it. See PhoneAuthProvider.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
