package resources;

/**
 * Attribute ids of a styleable group and the indexes of its entries.
 */
public final class ResourceIds {

    /**
     * Positions of the entries within ATTRS; keep these in step with it.
     */
    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = 1;
    public static final int[] ATTRS = {2130969106, 2130969184};
}
