// Stand-in for the host platform: id generation and filtered reads on the entity store.
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * This stub ignores type, whereas the platform generates the ids for that entity type.
     */
    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public DynamicObjectCollection getByFilter(String entity, QFilter[] filters) {
        return query(entity, filters);
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection found = new DynamicObjectCollection(new DynamicObjectType(entity));
        found.addAll(Store.find(entity, filters, null));
        return found;
    }
}
