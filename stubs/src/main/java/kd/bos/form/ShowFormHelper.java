// Stand-in for the host platform: builds the parameter of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7ClickByFilter, boolean isShowApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId("bos_list");
        return parameter;
    }
}
