/*
 * Contract for showing data-sync and app-sync results to the user.
 */
package app.sync3;

import app.settings.Options;

public interface SyncNotifier {
    void reportDataSync(Options data);
    void reportAppSync(Options apps, Options errors);
}
