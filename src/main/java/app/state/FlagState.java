package app.state;

/**
 * Two boolean flags with a reset, an idle test and a reader for flag B.
 */
public interface FlagState {
    void reset();

    void setFlagB(boolean flagB);

    boolean isIdle();
    boolean isFlagB();

    void setFlagA(boolean flagA);
}
