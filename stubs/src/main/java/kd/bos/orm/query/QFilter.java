// Stand-in for the host platform: a filter on stored data entities, tested in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /**
     * Host side: whether obj passes this filter and all joined to it. A dotted property walks
     * references; through an entry it matches when any row matches, or only the given row of
     * the named entry.
     */
    public boolean test(DynamicObject obj, String entry, DynamicObject row) {
        List<Object> found = new ArrayList<>();
        walk(obj, property.split("\\."), 0, entry, row, found);
        boolean match = false;
        for (Object item : found) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of();
            match |= "in".equals(cp) ? values.stream().anyMatch(v -> same(item, v))
                    : "!=".equals(cp) != same(item, value);
        }
        return match && ands.stream().allMatch(filter -> filter.test(obj, entry, row));
    }

    private static void walk(Object obj, String[] path, int index, String entry, DynamicObject row, List<Object> found) {
        if (index == path.length || !(obj instanceof DynamicObject)) {
            found.add(index == path.length ? obj : null);
            return;
        }
        Object next = ((DynamicObject) obj).get(path[index]);
        if (next instanceof Collection) {
            Collection<?> rows = row != null && path[index].equals(entry) ? List.of(row) : (Collection<?>) next;
            rows.forEach(item -> walk(item, path, index + 1, entry, row, found));
        } else {
            walk(next, path, index + 1, entry, row, found);
        }
    }

    /** Host side: a reference compares by its pk, two numbers by value, all else as text. */
    public static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return text(a).equals(text(b));
    }

    private static String text(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }
}
