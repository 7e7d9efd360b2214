// Stand-in for the host platform: a bill list on the form; it lists one row per entry row of its
// entity (both from the form metadata) that passes its filters.
package kd.bos.list;

import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final String entity;
    private final String entry;
    private final FilterParameter filterParameter = new FilterParameter();
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private int selectedRow = -1;

    public BillList(String key, FormView view, String entity, String entry) {
        super(key, view);
        this.entity = entity;
        this.entry = entry;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void refreshData() {
        rows.clear();
        view.print("list " + key + ":");
        QFilter[] filters = filterParameter.getQFilters().toArray(new QFilter[0]);
        for (DynamicObject obj : Store.find(entity, new QFilter[0], filterParameter.getOrderBy())) {
            for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                if (Store.matches(obj, filters, entry, entryRow)) {
                    view.print("  " + rows.size() + ": " + DynamicObject.text(obj) + " " + entryRow);
                    rows.add(new ListSelectedRow(obj.getPkValue(), entryRow.getPkValue(), rows.size()));
                }
            }
        }
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }

    /** The selected row; a row no longer listed has no primary key. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRow >= 0 && selectedRow < rows.size() ? rows.get(selectedRow) : new ListSelectedRow(null, null, selectedRow);
    }

    /** Host side: a hyperlink click selects its row first. */
    @Override
    public boolean fireHyperLink(String field, int row) {
        selectedRow = row;
        return super.fireHyperLink(field, row);
    }
}
