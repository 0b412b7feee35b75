package taskrepo;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.db2.DataStore;
import app.prefs.AppPrefs;
import app.util.AppUtils;

/**
 * Provider for TaskRepository, serving either online or offline repos depending on the target query
 * and global settings.
 * 
 */
public class TaskRepositoryProvider {

    AppPrefs settings;

    public TaskRepositoryProvider() {
        settings = new AppPrefs(Axonator.getContext());
    }

    /**
     * @param formName form for which the local repository may be used
     * @return the matching repository
     */
    public TaskRepository createRepository(String formName) {
        DataStore db = new DataStore(Axonator.getContext());
        db.useHelper();
        boolean match = db.removeFormByName(formName);
        db.reset();

        return match ? new LocalTaskRepository() : new WebTaskRepository();
    }

    /**
     * @return default repository, online or offline depending on preferred mode and connectivity
     */
    public TaskRepository defaultRepository() {
        boolean connected = AppUtils.isNetworkAvailable();
        if (connected) {
            return settings.isOnlineMode() ? new WebTaskRepository() : new LocalTaskRepository();
        }

        return new LocalTaskRepository();
    }

    /**
     * @param formName a selected form
     * @return the online repository
     */
    public TaskRepository createOnlineRepository(String formName) {
        return new WebTaskRepository();
    }
}
