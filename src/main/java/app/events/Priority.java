/*
 * Five priority levels from VERY_HIGH down to VERY_LOW, so ordinal() rises as priority falls.
 */
package app.events;

public enum Priority {
    VERY_HIGH,HIGH,MEDIUM,LOW,VERY_LOW
}
