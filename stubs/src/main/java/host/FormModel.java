// Stand-in for the host platform: the data model of a form, laid out by the form metadata
// (which fields belong to which entry, which fields reference which entity).
package host;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, String> entryOfField = new HashMap<>();
    private final JSONObject references;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(String formId, JSONObject meta) {
        data = new DynamicObject(new DynamicObjectType(formId));
        data.set("id", 0L);
        JSONObject entries = meta.getJSONObject("entries");
        for (String entry : entries.keySet()) {
            entries.getJSONArray(entry).forEach(field -> entryOfField.put((String) field, entry));
        }
        references = meta.getJSONObject("references");
    }

    /** A reference field given a pk gets the referenced object from the store. */
    private Object resolve(String key, Object value) {
        String entity = references.getString(key);
        return entity != null && value != null && !(value instanceof DynamicObject) ? Store.byPk(entity, value) : value;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryRowEntity(entryOfField.get(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, resolve(key, value));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        getEntryRowEntity(entryOfField.get(key), row).set(key, resolve(key, value));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryEntity(entry).size() - 1;
    }

    @Override
    public void batchCreateNewEntryRow(String entry, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entry);
        }
    }

    /** Values are kept as they are set, so initializing needs no mode here. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /** The entry's rows are the model's own, so there is no separate cache to update. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    /** Host side: the user makes row the current row of the entry. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDynamicObjectType();
    }
}
