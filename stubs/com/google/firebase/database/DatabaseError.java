/*
 * Stands in for the Firebase Realtime Database (com.google.firebase:firebase-database), which
 * cannot be had here and is a cloud service.
 * DatabaseError: why a listener was cancelled. The in-memory database cancels no listener, so
 * none is ever made; the type is here for ValueEventListener.onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
