// Stand-in for the host platform: an attachment field.
package kd.bos.form.field;

import host.FormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class AttachmentEdit extends Control {
    public AttachmentEdit(String key, FormView view) {
        super(key, view);
    }

    public AttachmentModel getAttachmentModel() {
        return new AttachmentModel();
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
