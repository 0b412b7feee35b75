package app.request;

/**
 * Callback of a threaded request: maps the background result or error and delivers it on the main thread.
 */

public abstract class TaskCallback<BD, UD, BE, UE> {

    /**
     * Runs on the worker thread, before the result is posted to main.
     */
    public abstract UD process(BD result);

    public abstract UE mapError(BE error);

    public abstract void onResult(UD result);

    public abstract void onError(UE error);
}
