/*
 * Stands in for the Firebase Realtime Database (com.google.firebase:firebase-database), which
 * cannot be had here and is a cloud service.
 * ValueEventListener: told of the value at a path, at once and after each change.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
