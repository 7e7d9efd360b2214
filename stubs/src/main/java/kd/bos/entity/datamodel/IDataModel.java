// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    void deleteEntryData(String entry);

    int createNewEntryRow(String entry);

    void batchCreateNewEntryRow(String entry, int count);

    void beginInit();

    void endInit();

    void updateEntryCache(DynamicObjectCollection rows);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();
}
