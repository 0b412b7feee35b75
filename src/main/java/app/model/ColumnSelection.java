/*
 * Pairs a list of column choices with an all-selected flag. After construction only the flag can
 * change, and the list reference passed in is kept as it is.
 */
package app.model;

import java.util.List;

public class ColumnSelection {

    private List<ColumnChoice> columns;
    private boolean allSelected;

    public ColumnSelection(List<ColumnChoice> columns, boolean allSelected) {
        this.columns = columns;
        this.allSelected = allSelected;
    }

    public List<ColumnChoice> getColumns() {
        return columns;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }
}
