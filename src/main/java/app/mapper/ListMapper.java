package app.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Converts each source item into a target item and returns the result as a list.
 */
public interface ListMapper<T, V> {
    List<V> mapAll(List<T> source);

    /**
     * Converts each item of source with mapper, in order; a null source gives an empty list.
     */
    static <T, V> List<V> map(List<T> source, Function<T, V> mapper) {
        List<V> result = new ArrayList<>();
        if (source != null) {
            for (T item : source) {
                result.add(mapper.apply(item));
            }
        }
        return result;
    }
}
