/*
 * Holds the two flags, both false at start and after reset; isIdle is true only when both are
 * false, so setFlagA(true) alone makes it false.
 */
package app.state;

public class FlagStateImpl implements FlagState {

    boolean flagA = false;
    boolean flagB = false;

    @Override
    public void reset() {
        flagB = false;
        flagA = false;
    }

    @Override
    public void setFlagB(boolean isVisible) {
        flagB = isVisible;
    }

    @Override
    public boolean isIdle() {
        return !flagB && !flagA;
    }

    @Override
    public boolean isFlagB() {
        return flagB;
    }

    @Override
    public void setFlagA(boolean flagA) {
        this.flagA = flagA;
    }
}
