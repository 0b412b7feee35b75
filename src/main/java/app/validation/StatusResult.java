/*
 * Holds an integer status and a message as two public, mutable fields.
 */
package app.validation;

public class StatusResult {
    public int status;
    public String message;
}
