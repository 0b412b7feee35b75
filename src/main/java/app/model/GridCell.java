/*
 * Plain holder for a grid cell's row, column, label and hint, set either by the four-argument
 * constructor or by the no-argument constructor plus setters. No value is checked, so row and
 * column may be any int, and label and hint may be null.
 */
package app.model;

public class GridCell {
    private int row;
    private int column;
    private String label;
    private String hint;

    public GridCell() {
    }

    public GridCell(int row, int column, String label, String hint) {
        this.row = row;
        this.column = column;
        this.label = label;
        this.hint = hint;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
