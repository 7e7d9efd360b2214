// Stand-in for the host platform: what a form is shown with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private Object pkId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status;
    private String pageId;

    /** Reads formId, pkId and customParams from the map. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) map.get("formId"));
        parameter.setPkId(map.get("pkId"));
        if (map.get("customParams") != null) {
            ((Map<?, ?>) map.get("customParams")).forEach((key, value) -> parameter.setCustomParam(String.valueOf(key), value));
        }
        return parameter;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new HashMap<>(customParams);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getPageId() {
        return pageId;
    }

    /** Host side: set when the form is shown. */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return formId + " pk=" + pkId + " " + openStyle + " status=" + status + " params=" + new TreeMap<>(customParams);
    }
}
