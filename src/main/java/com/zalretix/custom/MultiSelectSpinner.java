/*
 * A spinner that opens a multi-choice dialog instead of its dropdown and shows the chosen items
 * joined by commas. items and selections are parallel arrays that setItems replaces together,
 * clearing every choice; the setSelection overloads then mark entries true. Each checkbox tap in
 * the dialog updates one flag and rewrites both the single adapter entry and an external TextView.
 * setItems must run before any method that reads the arrays, and setTextView must run before the
 * first tap.
 */
package com.zalretix.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectSpinner extends AppCompatSpinner
        implements DialogInterface.OnMultiChoiceClickListener {

    String[] items = null;
    boolean[] selections = null;
    public ArrayAdapter<String> arrayAdapter;
    private TextView textView;

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        arrayAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        super.setAdapter(arrayAdapter);
    }


    /**
     * Example: items {A, B, C} with B and C selected gives "B,C", and no selection gives an empty
     * string. someUnselected turns true once the first item is written, so each later item is
     * preceded by a comma.
     */
    public String getSelectedItemsText() {
        StringBuilder sb = new StringBuilder();
        boolean someUnselected = false;
        for (int i = 0; i < items.length; ++i) {
            if (selections[i] == true) {
                if (someUnselected == false) {
                    someUnselected = true;
                } else {
                    sb.append(",");
                }
                sb.append(items[i]);
            }
        }
        return (sb.toString());
    }

    /**
     * Indices come out in ascending order; the list is empty when nothing is selected.
     */
    public List<Integer> getSelectedIndicies() {
        List<Integer> selection = new LinkedList<Integer>();
        for (int i = 0; i < this.items.length; ++i) {
            if (this.selections[i]) {
                selection.add(i);
            }
        }

        return (selection);
    }

    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < this.items.length; ++i) {
            if (this.selections[i]) {
                selection.add(this.items[i]);
            }
        }

        return (selection);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Throws when setItems was never called or when which is past the end of the array.
        if ((selections != null) && (which < selections.length)) {
            selections[which] = isChecked;

            // The adapter holds exactly one entry, the joined text, and setSelection(0) makes the
            // spinner display it.
            arrayAdapter.clear();
            arrayAdapter.add(getSelectedItemsText());
            getTextView().setText(getSelectedItemsText());
            // setTextSize(float) takes sp, so this is 18 sp; the padding is 15 raw pixels on each
            // side.
            getTextView().setTextSize(18);
            getTextView().setPadding(15,15,15,15);
            setSelection(0);  // Select first entry
        } else {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());


        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        // Passing selections makes the dialog open with the current checks. Changes come back
        // through onClick, and Done only closes the dialog.
        builder.setMultiChoiceItems(items, selections, this);
        builder.show();
        return true;
    }

    /**
     * Replaces both arrays, so earlier selections are lost.
     */
    public void setItems(String[] items) {
        this.items = items;
        selections = new boolean[this.items.length];
        Arrays.fill(selections, false);
    }

    /**
     * Matches with equals, so every item equal to a given string is marked. Unknown strings are
     * ignored, nothing is ever cleared, and the displayed text is not refreshed here.
     */
    public void setSelection(String[] selection) {
        for (String cell : selection) {
            for (int j = 0; j < this.items.length; ++j) {
                if (this.items[j].equals(cell)) {
                    this.selections[j] = true;
                }
            }
        }
    }

    /**
     * The constructor installs the only adapter through super.setAdapter, and onClick writes into
     * that adapter, so outside adapters are rejected.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    public void setItems(List<String> items) {
        this.items = items.toArray(new String[items.size()]);
        selections = new boolean[this.items.length];
        Arrays.fill(selections, false);
    }

    public void setSelection(List<String> selection) {
        for (String sel : selection) {
            for (int j = 0; j < this.items.length; ++j) {
                if (this.items[j].equals(sel)) {
                    this.selections[j] = true;
                }
            }
        }
    }

    /**
     * Indices are applied in order, so a bad index throws after earlier valid ones are set.
     * Example: {0, 5} on three items sets index 0 and then throws for 5.
     */
    public void setSelection(int[] selectedIndicies) {
        for (int index : selectedIndicies) {
            if ((index >= 0) && (index < selections.length)) {
                selections[index] = true;
            } else {
                throw new IllegalArgumentException("Index " + index
                        + " is out of bounds.");
            }
        }
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
