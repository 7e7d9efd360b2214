// Stand-in for the host platform: loads stored data entities from the host's entity store.
package kd.bos.servicehelper;

import host.Store;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return load(entity, selectors, filters, null);
    }

    /**
     * The selectors argument is ignored in this stub, so each entity comes back with every
     * property; the platform loads only the listed properties and the primary key.
     */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters, String orderBy) {
        return Store.find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> Store.byPk(type.getName(), pk)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.byPk(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.byPk(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.byPk(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }
}
