/*
 * Receives Firebase Cloud Messaging pushes and hands each message's data map to
 * NotificationProcessor, with a callback that accepts every notification. A refreshed token is
 * only logged.
 */
package com.zalretix.GCM;

import android.util.Log;

import app.notifications.BaseNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import notifications.NotificationProcessor;

public class AxFirebaseMessagingService extends FirebaseMessagingService
{

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    NotificationProcessor notificationProcessor = new NotificationProcessor();
    notificationProcessor.process(getApplicationContext(),
        remoteMessage.getData(),
        notification -> shouldHandleMessage(notification));

  }

  /**
   * Returns true whatever the notification's type.
   */
  private static boolean shouldHandleMessage(BaseNotification baseNotification) {
    return true;
  }

  @Override
  public void onNewToken(String s) {
    super.onNewToken(s);
    Log.d("REFRESH", "Refreshed");
  }

}
