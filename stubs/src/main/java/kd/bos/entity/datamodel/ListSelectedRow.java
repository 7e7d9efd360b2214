// Stand-in for the host platform: one row of a bill list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }
}
