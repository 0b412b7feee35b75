/*
 * Holds two string sets, the options and the selected ones, both starting empty. Getters return
 * the live sets and setters swap in the caller's set, so changes show through either way.
 */
package app.form;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class OptionSelection implements Serializable {

    private Set<String> options = new HashSet<>();


    public Set<String> getSelections() {
        return selections;
    }

    public Set<String> getOptions() {
        return options;
    }

    private Set<String> selections = new HashSet<>();


    public void setSelections(Set<String> selections) {
        this.selections = selections;
    }


    public void setOptions(Set<String> options) {
        this.options = options;
    }
}
