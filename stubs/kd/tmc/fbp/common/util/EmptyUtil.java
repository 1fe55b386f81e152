// Replacement of the common treasury layer: emptiness tests for values, strings, collections, maps and arrays.
package kd.tmc.fbp.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o instanceof Object[]) {
            return ((Object[]) o).length == 0;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).signum() == 0;
        }
        if (o instanceof Long || o instanceof Integer) {
            return ((Number) o).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isAnyoneEmpty(Object... objs) {
        for (Object o : objs) {
            if (isEmpty(o)) {
                return true;
            }
        }
        return false;
    }
}
