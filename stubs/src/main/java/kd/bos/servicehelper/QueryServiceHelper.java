// Stand-in for the host platform: queries flat rows of the selected properties from the store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        return query(entity, selectors, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject obj : Store.find(entity, filters, orderBy)) {
            DynamicObject row = rows.addNew();
            for (String selector : selectors.split(",")) {
                row.set(selector.trim(), obj.get(selector.trim()));
            }
        }
        return rows;
    }
}
