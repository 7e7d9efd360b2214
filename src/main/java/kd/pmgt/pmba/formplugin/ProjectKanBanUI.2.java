package kd.pmgt.pmba.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;

/**
 * <p>
 * <b>项目驾驶舱看板界面</b>
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {


    /**
     * 初始化-项目实施方案
     */
    private void initProSchemeData(DynamicObject proApp) {
        // Old rows are cleared first so a repeated call replaces the entry instead of appending to
        // it.
        getModel().deleteEntryData("proschemeentry");
        // proApp must hold a non-null "pro", since its primary key is read without a check.
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("progstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject[] proSchemes = BusinessDataServiceHelper.load("pmas_projectprogramme", String.join(",", "progstatus", "programme"), new QFilter[]{proFilter});
        if (proSchemes != null && proSchemes.length > 0) {
            // All rows are created up front so each record can be written by index i.
            getModel().batchCreateNewEntryRow("proschemeentry", proSchemes.length);
            // The writes between beginInit and endInit fill the model in initialization mode, so
            // endInit must always follow.
            getModel().beginInit();
            for (int i = 0; i < proSchemes.length; i++) {
                getModel().setValue("progstatus", proSchemes[i].get("progstatus"), i);
                getModel().setValue("schemenumber", proSchemes[i].getPkValue(), i);
                if (i == 0) {
                    // The header field takes only the first loaded record's content, set without a
                    // row index.
                    getModel().setValue("programme", proSchemes[i].get("programme"));
                }
            }
            getModel().endInit();
        } else {
            // This method never shows the panel again, even when a later load finds records.
            this.getView().setVisible(Boolean.FALSE, new String[]{"schemelap"});
        }
        this.getView().updateView("proschemeentry");
    }

    /**
     * 初始化-项目目标
     */
    private void initProObjectiveData(DynamicObject proApp) {
        // Old rows are cleared first so a repeated call replaces the entry instead of appending to
        // it.
        getModel().deleteEntryData("proobjectiveentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("objstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject[] proObjectives = BusinessDataServiceHelper.load("pmas_projectobjective", String.join(",", "objstatus", "objective"), new QFilter[]{proFilter});
        if (proObjectives != null && proObjectives.length > 0) {
            getModel().batchCreateNewEntryRow("proobjectiveentry", proObjectives.length);
            getModel().beginInit();
            for (int i = 0; i < proObjectives.length; i++) {
                getModel().setValue("objstatus", proObjectives[i].get("objstatus"), i);
                getModel().setValue("billnumber", proObjectives[i].getPkValue(), i);
                if (i == 0) {
                    getModel().setValue("objective", proObjectives[i].get("objective"));
                }
            }
            getModel().endInit();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
        }
        this.getView().updateView("proobjectiveentry");
    }


}
