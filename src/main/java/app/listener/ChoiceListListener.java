package app.listener;

/**
 * Told that the selection of a choice list changed at position.
 */
public interface ChoiceListListener {
    void onSelectionChanged(int position);
}
