/* Stand-in for the host platform's QFilter: one condition ("=", "!=", "in") on a dotted property path, evaluated in memory. */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return values != null && values.stream().anyMatch(v -> same(actual, v));
            default:
                throw new IllegalArgumentException(cp);
        }
    }

    /** Ids compare by value whatever their Java type: "12" equals 12L, and a record compares as its id. */
    private static boolean same(Object a, Object b) {
        Object left = a instanceof DynamicObject ? ((DynamicObject) a).get("id") : a;
        Object right = b instanceof DynamicObject ? ((DynamicObject) b).get("id") : b;
        if (left == null || right == null) {
            return left == right;
        }
        return Objects.equals(left.toString(), right.toString());
    }
}
