// Stand-in for the host platform: the base of form plug-ins; the events are empty here.
package kd.bos.form.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public abstract class AbstractFormPlugin implements ClickListener {
    private IFormView view;
    private final PageCache pageCache = new PageCache();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /**
     * Each plug-in keeps its own cache in this stub, unlike the platform, where the page cache
     * comes from the view and is shared by the page's plug-ins.
     */
    public PageCache getPageCache() {
        return pageCache;
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    public void registerListener(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }
}
