package je;

public final class IntConverter extends DoubleConversions {

    /**
     * Only forwards to DoubleConversions.toInt and adds no handling of its own.
     */
    public static int toInt(double converter) {
        return DoubleConversions.toInt(converter);
    }

}
