// Stand-in for the host platform: the grid that shows an entry.
package kd.bos.form.control;

import host.FormView;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    /**
     * Here the grid setters only print through the view, and no grid state is kept.
     */
    public void setRowBackcolor(String color, int[] rows) {
        view.print("rowcolor " + key + " " + Arrays.toString(rows) + " " + color);
    }

    public void setFloatButtomData(Map<String, String> data) {
        view.print("footer " + key + " " + new TreeMap<>(data));
    }
}
