/*
 * Serializable description of an alert: title, subtitle, message, numeric type and action key,
 * with only the title settable.
 */
package app.alert;

import java.io.Serializable;

public interface AlertData extends Serializable {
    String getActionKey();

    int getType();

    String getMessage();

    String getTitle();

    String getSubtitle();

    void setTitle(String title);
}
