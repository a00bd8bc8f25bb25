/*
 * Stand-in for Firebase's result of a sign-in. See PhoneAuthProvider.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
