// Stand-in for the host platform: the view of a shown form. It records and prints, one line
// each, what a person would see change.
package host;

import com.alibaba.fastjson.JSONObject;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.list.BillList;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, FormView> children = new HashMap<>();
    /** What was printed, in order. */
    public final List<String> lines;
    private final PrintStream out;
    /** The last visibility set per key. */
    public final Map<String, Boolean> visible = new HashMap<>();

    /** A form laid out by its metadata; without metadata, a form with no controls or model. */
    public FormView(FormShowParameter parameter, JSONObject meta, List<String> lines, PrintStream out) {
        this.parameter = parameter;
        this.lines = lines;
        this.out = out;
        this.model = meta == null ? null : new FormModel(parameter.getFormId(), meta);
        JSONObject types = meta == null ? new JSONObject() : meta.getJSONObject("controls");
        for (String type : types.keySet()) {
            for (Object key : types.getJSONArray(type)) {
                controls.put((String) key, control(type, (String) key));
            }
        }
        JSONObject lists = meta == null ? new JSONObject() : meta.getJSONObject("lists");
        lists.forEach((key, list) -> controls.put(key, new BillList(key, this,
                ((JSONObject) list).getString("entity"), ((JSONObject) list).getString("entry"))));
    }

    private Control control(String type, String key) {
        switch (type) {
            case "EntryGrid":
                return new EntryGrid(key, this);
            case "Label":
                return new Label(key, this);
            case "PieChart":
                return new PieChart(key, this);
            case "AttachmentEdit":
                return new AttachmentEdit(key, this);
            default:
                return new Control(key, this);
        }
    }

    /** Host side: records and prints one line. */
    public void print(String line) {
        String text = (parameter.getPageId() == null ? "" : "[" + parameter.getPageId() + "] ") + line;
        lines.add(text);
        if (out != null) {
            out.println(text);
        }
    }

    /** Host side: prints a field's value, an entry's rows, or for a panel the header's values. */
    public void describe(String prefix, String key) {
        Object value = model.getValue(key);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            print(prefix + " " + key + " (" + rows.size() + " rows)");
            for (int i = 0; i < rows.size(); i++) {
                print("  " + i + ": " + rows.get(i));
            }
        } else if (value == null && controls.containsKey(key)) {
            DynamicObject data = model.getDataEntity();
            Map<String, String> header = new TreeMap<>();
            data.keys().stream().filter(k -> data.get(k) != null && !(data.get(k) instanceof DynamicObjectCollection))
                    .forEach(k -> header.put(k, DynamicObject.text(data.get(k))));
            print(prefix + " " + key + " " + header);
        } else {
            print(prefix + " " + key + " = " + DynamicObject.text(value));
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        // The platform changes the control's display on the client; here the new settings are only
        // printed, sorted by key, and nothing else in this view uses them.
        print("style " + key + " " + new TreeMap<>(config));
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
            print("visible " + key + " " + show);
        }
    }

    @Override
    public void updateView(String key) {
        describe("view", key);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shown.setPageId(parameter.getFormId() + "-" + Store.newId());
        children.put(shown.getPageId(), new FormView(shown, null, lines, out));
        print("showForm " + shown + " page=" + shown.getPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return children.get(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The platform sends the other page's pending changes to the client; here only the page id
        // is printed.
        print("send " + view.getPageId());
    }

    @Override
    public void showTipNotification(String message) {
        print("tip " + message);
    }

    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        // The platform shows the tip for the given milliseconds; this view ignores the duration
        // and prints the tip as the one-argument form does.
        showTipNotification(message);
    }

    @Override
    public void download(String url) {
        // No download reaches a client here; the url is only printed.
        print("download " + url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }
}
