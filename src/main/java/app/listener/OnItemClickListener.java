package app.listener;

/**
 * Told which row or page of a list was clicked.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
