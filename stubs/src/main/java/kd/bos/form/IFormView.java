// Stand-in for the host platform: the view of a shown form.
package kd.bos.form;

import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    void updateControlMetadata(String key, Map<String, Object> config);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showForm(FormShowParameter parameter);

    IFormView getView(String pageId);

    void sendFormAction(IFormView view);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer milliseconds);

    void download(String url);

    <T extends Control> T getControl(String key);

    String getPageId();

    String getEntityId();

    IDataModel getModel();
}
