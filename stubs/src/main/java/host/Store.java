// Stand-in for the host platform: the entity store, the file service's files, temp files and
// the database, filled from a JSON data file.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, List<DynamicObject>> ENTITIES = new HashMap<>();
    public static final Map<String, byte[]> FILES = new HashMap<>();
    public static final Map<String, byte[]> TEMP_FILES = new HashMap<>();
    private static Connection db;
    private static long lastId = 100_000_000L;

    private Store() {
    }

    /** Replaces the whole store with the data file's entities, SQL rows and files. */
    public static void load(Path dataFile) throws IOException, SQLException {
        ENTITIES.clear();
        FILES.clear();
        TEMP_FILES.clear();
        JSONObject data = JSON.parseObject(Files.readString(dataFile));
        JSONObject entities = data.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            for (Object item : entities.getJSONArray(entity)) {
                add(entity, toObject(entity, (JSONObject) item));
            }
        }
        for (List<DynamicObject> objects : ENTITIES.values()) {
            objects.forEach(Store::resolve);
        }
        if (db != null) {
            db.close();
        }
        // Unlike the platform's database, this unnamed H2 in-memory database lasts only while this
        // one connection is open, so closing the old connection above drops its tables and each
        // load starts from the data file's sql statements.
        db = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement statement = db.createStatement()) {
            for (Object sql : data.getJSONArray("sql") == null ? new JSONArray() : data.getJSONArray("sql")) {
                statement.execute((String) sql);
            }
        }
        JSONObject files = data.getJSONObject("files");
        if (files != null) {
            files.forEach((path, text) -> FILES.put(path, ((String) text).getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static DynamicObject toObject(String type, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        json.forEach((key, value) -> obj.set(key, toValue(key, value)));
        return obj;
    }

    private static Object toValue(String key, Object value) {
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
            ((JSONArray) value).forEach(row -> rows.add(toObject(key, (JSONObject) row)));
            return rows;
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        if (value instanceof BigDecimal || value instanceof Double) {
            return new BigDecimal(value.toString());
        }
        return "id".equals(key) && value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    /** Replaces each "@entity:id" string with the stored object it names. */
    private static void resolve(DynamicObject obj) {
        for (String key : obj.keys()) {
            Object value = obj.get(key);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::resolve);
            } else if (value instanceof String && ((String) value).startsWith("@") && ((String) value).contains(":")) {
                String[] ref = ((String) value).substring(1).split(":", 2);
                DynamicObject target = byPk(ref[0], ref[1]);
                if (target == null) {
                    throw new IllegalArgumentException("unresolved reference " + value + " in " + obj.getDynamicObjectType().getName());
                }
                obj.set(key, target);
            }
        }
    }

    public static List<DynamicObject> all(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static void add(String entity, DynamicObject obj) {
        all(entity).add(obj);
    }

    public static DynamicObject byPk(String entity, Object pk) {
        return all(entity).stream().filter(obj -> QFilter.same(obj.getPkValue(), pk)).findFirst().orElse(null);
    }

    /** The stored objects that pass every filter (null filters are skipped), in the given order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            if (matches(obj, filters, null, null)) {
                found.add(obj);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(obj -> walk(obj, order[0]),
                    Comparator.nullsFirst(Store::compare));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return found;
    }

    /** Whether obj passes every filter (null filters are skipped); see QFilter.test for entry and row. */
    public static boolean matches(DynamicObject obj, QFilter[] filters, String entry, DynamicObject row) {
        boolean match = true;
        for (QFilter filter : filters) {
            match &= filter == null || filter.test(obj, entry, row);
        }
        return match;
    }

    private static Object walk(DynamicObject obj, String path) {
        Object value = obj;
        for (String key : path.split("\\.")) {
            value = value instanceof DynamicObject ? ((DynamicObject) value).get(key) : null;
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    public static Connection db() {
        return db;
    }
}
