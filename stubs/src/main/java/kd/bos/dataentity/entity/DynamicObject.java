// Stand-in for the host platform: a data entity whose properties are kept in a map.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value != null && (Boolean) value;
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = values.get(key);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key,
                k -> new DynamicObjectCollection(new DynamicObjectType(k)));
    }

    /** Host side: the names of the properties that are set. */
    public Set<String> keys() {
        return values.keySet();
    }

    /** Its fields; a referenced object shows as its number, else its name, else its pk. */
    @Override
    public String toString() {
        StringJoiner fields = new StringJoiner(", ", "{", "}");
        values.forEach((key, value) -> fields.add(key + "=" + text(value)));
        return fields.toString();
    }

    /** Host side: how a property value is shown. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object label = ref.get("number") != null ? ref.get("number") : ref.get("name");
            return String.valueOf(label != null ? label : ref.getPkValue());
        }
        if (value instanceof Collection) {
            StringJoiner rows = new StringJoiner(", ", "[", "]");
            ((Collection<?>) value).forEach(row -> rows.add(String.valueOf(row)));
            return rows.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
