package ac.epsilon;

import java.util.ArrayList;
import java.util.List;

/** List helpers. */
public final class ListUtils {
    private ListUtils() {
    }

    /** Returns the size of {@code list} plus {@code extra}: the work of building the joined list. */
    public static int combinedSize(List<?> list, int extra) {
        return list.size() + extra;
    }

    /** Returns a new list with the elements of {@code first}, then those of {@code second}. */
    public static <T> List<T> concat(List<? extends T> first, List<? extends T> second) {
        List<T> joined = new ArrayList<>(first.size() + second.size());
        joined.addAll(first);
        joined.addAll(second);
        return joined;
    }
}
