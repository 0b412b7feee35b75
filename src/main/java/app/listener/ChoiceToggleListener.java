package app.listener;

/**
 * Told that the cell at columnPosition of the grid row rowPosition was tapped.
 */
public interface ChoiceToggleListener {
    void onItemToggled(int columnPosition, int rowPosition);
}
