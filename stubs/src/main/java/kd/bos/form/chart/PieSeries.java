// Stand-in for the host platform: the slices of a pie chart; the renderer is not rebuilt, so
// the ring's radius and centre are not kept.
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieSeries {
    final String title;
    private final List<Object> data = new ArrayList<>();

    PieSeries(String title) {
        this.title = title;
    }

    public void setRadius(String inner, String outer) {
    }

    public void setCenter(String x, String y) {
    }

    public void addData(String name, BigDecimal value, String color) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        item.put("value", value);
        item.put("color", color);
        data.add(item);
    }

    public List<Object> getData() {
        return data;
    }
}
