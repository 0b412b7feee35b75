package app.mapper;

import java.util.List;

/**
 * Converts each source item into a target item and returns the result as a list.
 */
public interface ListMapper<T, V> {
    List<V> mapAll(List<T> source);
}
