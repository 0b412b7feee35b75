package app.validation;

/**
 * Describes the element in a readable light way.
 */
public class ElementInfo {
    public String name;
    /**
     * These are plain ints, and no range or unit is checked here.
     */
    public int kind;
    public int width;
    public int height;
}
