// Stand-in for the host platform: a control of a form, which keeps the listeners registered on it.
package kd.bos.form.control;

import host.FormView;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class Control {
    protected final String key;
    protected final FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    protected final List<CellClickListener> cellListeners = new ArrayList<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host side: delivers a click; false when nothing listens. */
    public boolean fireClick() {
        clickListeners.forEach(listener -> listener.click(new EventObject(this)));
        return !clickListeners.isEmpty();
    }

    /** Host side: delivers a hyperlink click; false when nothing listens. */
    public boolean fireHyperLink(String field, int row) {
        hyperListeners.forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, field, row)));
        return !hyperListeners.isEmpty();
    }

    /** Host side: delivers a cell click; false when nothing listens. */
    public boolean fireCellClick(String field, int row) {
        cellListeners.forEach(listener -> listener.cellClick(new CellClickEvent(this, field, row)));
        return !cellListeners.isEmpty();
    }
}
