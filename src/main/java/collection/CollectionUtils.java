package collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Small helpers over collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Returns a new ArrayList with the items of {@code source} that {@code predicate} accepts, in
     * their original order. A null source gives an empty list.
     */
    public static <T> List<T> filter(Collection<T> source, Predicate<? super T> predicate) {
        ArrayList<T> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (T item : source) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
