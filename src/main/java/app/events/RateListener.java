/*
 * Per-id notices that a rate changed, or was updated to a float value.
 */
package app.events;

public interface RateListener {
    void onRateChanged(int id);
    void onRateUpdated(int id, float rate);
}
