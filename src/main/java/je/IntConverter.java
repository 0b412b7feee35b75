package je;

import kotlin.math.MathKt;

public final class IntConverter {

    /**
     * Only forwards to MathKt.roundToInt and adds no handling of its own.
     */
    public static int toInt(double converter) {
        return MathKt.roundToInt(converter);
    }

}
