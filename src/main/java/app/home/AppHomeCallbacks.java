package app.home;

/**
 * The app home screen, asked to open the records and tasks of one workflow.
 */
public interface AppHomeCallbacks {
    void openAfo(int afoId, boolean canCreateNewAFO);
}
