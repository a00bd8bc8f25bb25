/*
 * Stand-in for the Firebase Realtime Database client's reference to a path: see FirebaseDatabase.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = Arrays.stream(path.split("/")).filter(part -> !part.isEmpty()).toArray(String[]::new);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, String.join("/", this.path) + "/" + path);
    }

    // a child under a new key that no other push gives, later keys sorting after earlier ones
    public DatabaseReference push() {
        return child(database.newKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    // objects are written by their public fields, null fields left out; a null value removes the path
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        // The task is already complete here, whereas the real client completes it only when the
        // server accepts the write.
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }
}
