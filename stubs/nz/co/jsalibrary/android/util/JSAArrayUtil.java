package nz.co.jsalibrary.android.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Replacement of the jsalibrary helper (no registry serves it): list and array helpers, written
 * from the app's callers.
 */
public final class JSAArrayUtil {

    private JSAArrayUtil() {
    }

    public interface MapFunction<T, R> {
        R map(T item);
    }

    public interface FilterFunction<T> {
        boolean filter(T item);
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Maps each item in order.
     */
    public static <T, R> ArrayList<R> map(Iterable<? extends T> items, MapFunction<? super T, ? extends R> function) {
        ArrayList<R> result = new ArrayList<>();
        for (T item : items) {
            result.add(function.map(item));
        }
        return result;
    }

    public static <T, R> ArrayList<R> map(T[] items, MapFunction<? super T, ? extends R> function) {
        ArrayList<R> result = new ArrayList<>(items.length);
        for (T item : items) {
            result.add(function.map(item));
        }
        return result;
    }

    /**
     * Keeps the items for which the filter returns true, in order.
     */
    public static <T> ArrayList<T> filter(Iterable<? extends T> items, FilterFunction<? super T> function) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            if (function.filter(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The items of a that are not in b, in a's order. Repeated items of a are kept.
     */
    public static <T> List<T> difference(Collection<? extends T> a, Collection<?> b) {
        List<T> result = new ArrayList<>();
        for (T item : a) {
            if (!b.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The items of a that are also in b, in a's order. Repeated items of a are kept.
     */
    public static <T> List<T> intersection(Collection<? extends T> a, Collection<?> b) {
        List<T> result = new ArrayList<>();
        for (T item : a) {
            if (b.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
