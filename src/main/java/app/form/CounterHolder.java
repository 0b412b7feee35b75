/*
 * Serializable holder for a single int count, zero until setCount is called.
 */
package app.form;

import java.io.Serializable;

public class CounterHolder implements Serializable {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
