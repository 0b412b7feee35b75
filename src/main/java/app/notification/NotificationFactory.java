/*
 * Single-method contract for building one notification; the JSON-backed implementation can return
 * null.
 */
package app.notification;

import app.notifications.BaseNotification;

public interface NotificationFactory {
    BaseNotification create();
}
