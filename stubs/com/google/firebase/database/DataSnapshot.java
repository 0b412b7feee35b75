/*
 * Stands in for the Firebase Realtime Database (com.google.firebase:firebase-database), which
 * cannot be had here and is a cloud service.
 * DataSnapshot: the value at a path at one moment, as a copy.
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * A HashMap for a branch, else a Long, Double, Boolean or String; null when nothing is there.
     */
    public Object getValue() {
        return value;
    }
}
