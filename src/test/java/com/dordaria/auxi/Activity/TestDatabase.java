/*
 * Both helpers idle the main looper after touching the database, so writes have reached every
 * listener and reads hold a snapshot before returning, and tests may assert straight after.
 */
package com.dordaria.auxi.Activity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/** Writes and reads the app's database as the driver's side and a reader of it would, for the tests. */
final class TestDatabase {

    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        shadowOf(getMainLooper()).idle();
    }

    static DataSnapshot read(String path) {
        // A one-slot array lets the anonymous listener hand its snapshot back to this method.
        DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the first snapshot is kept; the listener stays attached, so later changes
                // still arrive but are ignored.
                if (read[0] == null) read[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(getMainLooper()).idle();
        // Null if no data event arrived while idling.
        return read[0];
    }
}
