// Stand-in for the host platform: a pie chart; the renderer is not rebuilt, so binding prints the
// title and slices, and the tooltip and title styling are not kept.
package kd.bos.form.chart;

import host.FormView;
import java.util.Map;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public class PieChart extends Control {
    private PieSeries series;

    public PieChart(String key, FormView view) {
        super(key, view);
    }

    public void clearData() {
        series = null;
    }

    public PieSeries createPieSeries(String title) {
        series = new PieSeries(title);
        return series;
    }

    public void setShowTooltip(boolean show) {
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }

    public void setTitlePropValue(String name, Object value) {
    }

    public void bindData(Object data) {
        StringJoiner slices = new StringJoiner(", ");
        for (Object item : series.getData()) {
            Map<?, ?> slice = (Map<?, ?>) item;
            slices.add(slice.get("name") + "=" + DynamicObject.text(slice.get("value")));
        }
        view.print("chart " + key + " " + series.title + ": " + slices);
    }
}
