/*
 * Stand-in for the Firebase Realtime Database client's error for a listener: the in-memory tree
 * of FirebaseDatabase never refuses a read, so none is made.
 */
package com.google.firebase.database;

public class DatabaseError {
}
