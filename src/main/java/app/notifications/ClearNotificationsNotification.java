/*
 * Cancels system notifications whose ids arrive as a JSON array string, instead of posting
 * anything; beforeShow() does nothing.
 */
package app.notifications;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class ClearNotificationsNotification extends BaseNotification {

    public ClearNotificationsNotification(Context context) {
        super(context);
    }

    String notificationIds;

    @Override
    protected void postNotification() {
        try {
            // Get Array of ints.
            JSONArray jArray = new JSONArray(getNotificationIds());
            for (int i = 0; i < jArray.length(); i++) {
                // Get notification id
                int nId = jArray.optInt(i);
                // cancel(int) matches only notifications posted without a tag.
                notificationManager.cancel(nId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void beforeShow() {

    }

    public String getNotificationIds() {
        return notificationIds;
    }

    public void setNotificationIds(String affectedObjectId) {
        this.notificationIds = affectedObjectId;
    }
}
