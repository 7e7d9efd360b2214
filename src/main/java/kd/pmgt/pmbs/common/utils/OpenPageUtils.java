/*
 * Builds show parameters that open the bill with the given key and form id in view status on a new
 * main-page tab; nothing opens until a caller shows them.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 页面打开工具
 */
public class OpenPageUtils {

    /**
     * 构造单据查看参数：以查看状态在新主页签打开指定单据
     */
    public static BillShowParameter buildBillShowParam(Object pk, String formId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pk);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }
}
