// Stand-in for the host platform: what a list form is shown with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public String toString() {
        return super.toString() + " bill=" + billFormId;
    }
}
