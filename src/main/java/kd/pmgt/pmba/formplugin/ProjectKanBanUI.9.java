package kd.pmgt.pmba.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Each hyperlink field opens its own bill type in a new main tab; fields not listed here
        // are ignored.
        String fieldName = evt.getFieldName();
        final int rowIndex = evt.getRowIndex();
        switch (fieldName) {
            case "incomecontract":
            case "outcomecontract":
                contractHyperLinkClick(fieldName, rowIndex);  //合同超链跳转
                break;
            case "supervisionfinishno":
                //监督事项办理
                DynamicObject recordEntryRowEntity = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                // The record row's primary key is the supervision finish bill id, as set in
                // viewSuperVisionHyperLink.
                Object pk = recordEntryRowEntity.getPkValue();
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmfs_supervisionfinish");
                map.put("pkId", pk.toString());
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            case "bizbillno":
                DynamicObject recordEntry = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                DynamicObject sysBillObj = recordEntry.getDynamicObject("sysbill");
                // The form id comes from the number of the bill type nested inside the row's
                // sysbill, and the bill id comes from bizbillid.
                DynamicObject sysBill = sysBillObj.getDynamicObject("sysbill");
                String formBillId = sysBill.getString("number");
                Map<String, Object> recordEntryMap = new HashMap<>();
                recordEntryMap.put("formId", formBillId);
                recordEntryMap.put("pkId", recordEntry.getString("bizbillid"));
                FormShowParameter recordEntryParameter = FormShowParameter.createFormShowParameter(recordEntryMap);
                recordEntryParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(recordEntryParameter);
                break;
            case "billno":                                        // 可研下的执行文件  单据编号打开
                billNoHyperLinkClick(rowIndex);
                break;
            case "processbillno":                                         // 执行文件   流程单据编号打开
                DynamicObject processEntryRow = this.getModel().getEntryRowEntity("processfileentry", rowIndex);
                BillShowParameter showParam = OpenPageUtils.buildBillShowParam(processEntryRow.getPkValue(), "pmfs_projectprocessdoc");
                this.getView().showForm(showParam);
                break;
            case "approvalbillno":   //可研批复办理   单据编号
                // 可研立项批复， 可研审批修改单
                DynamicObject approvalEntryRow = this.getModel().getEntryRowEntity("approvalfileentry", rowIndex);
                String approvalBillNo = approvalEntryRow.getString("approvalbillno");
                // A bill number that matches an approval bill opens the approval form; any other
                // number opens the approval adjustment form. Both open the entry row's primary
                // key.
                DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("billno", "=", approvalBillNo)});
                if (approval != null) {
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(), "pmas_pro_approval");
                } else {
                    showParam = OpenPageUtils.buildBillShowParam(approvalEntryRow.getPkValue(), "pmas_pro_approvaladjust");
                }
                this.getView().showForm(showParam);
                break;
            case "auditbillno"://结题支持文件
                // 结题审计， 结题支持文件
                DynamicObject auditEntryRow = this.getModel().getEntryRowEntity("auditfileentry", rowIndex);
                showParam = OpenPageUtils.buildBillShowParam(auditEntryRow.getPkValue(), "pmas_proj_audit");
                this.getView().showForm(showParam);
                break;
            case "proauditbillno":    //结题报告
                // 结题支持报告
                DynamicObject proAuditEntryRow = this.getModel().getEntryRowEntity("proauditfileentry", rowIndex);
                showParam = OpenPageUtils.buildBillShowParam(proAuditEntryRow.getPkValue(), "pmas_pro_app_audit");
                this.getView().showForm(showParam);
                break;
            case "resultname":
                resultNameHyperLink(evt);
                break;
            case "name":
                // 任务名称打开 pmpt_reporttaskview
                BillList taskbilllist = (BillList) this.getControl("billlistap");
                ListSelectedRow row = taskbilllist.getCurrentSelectedRowInfo();
                Long taskPk = (Long) row.getPrimaryKeyValue();
                // A null key means the task row no longer exists, so the user is asked to query
                // again.
                if (null != taskPk) {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("formId", "pmpt_reporttaskview");
                    paramMap.put("pkId", String.valueOf(taskPk));
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("任务已经被删除，请重新查询数据后再操作。", "ProjectKanBanUI_30",
                                    "pmgt-pmba-formplugin", new Object[0]), 2000);
                }
                break;
            case "billnumber":
                // The field holds the objective bill itself, so its primary key is opened
                // directly.
                DynamicObject proObjective = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
                if (proObjective != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(proObjective.getPkValue());
                    showParameter.setFormId("pmas_projectobjective");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
                break;
            case "amtmodifybillno":
                // 投资额调整，调整单编号
                Long amtModifyBillId = (Long) this.getModel().getValue("amtmodifyid", rowIndex);
                // Rows with a zero id only display the number and do not open anything.
                if (amtModifyBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(amtModifyBillId);
                    showParameter.setFormId("pmas_approval_amtmodify");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
                break;
            case "infoadjustbillno":
                // 审批信息调整，调整单编号
                Long infoAdjustBillId = (Long) this.getModel().getValue("infoadjustid", rowIndex);
                //  id为0时只能显示不能打开
                if (infoAdjustBillId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(infoAdjustBillId);
                    showParameter.setFormId("pmas_pro_approvaladjust");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
                break;
            case "inbudgetbillno":
                //投资预算指标，投资预算调整单编号
                Long inBudgetId = (Long) this.getModel().getValue("inbudgetid", rowIndex);
                // Same rule: a zero id leaves the link inert.
                if (inBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(inBudgetId);
                    showParameter.setFormId("pmas_inbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
                break;
            case "totalbudgetbillno":
                //投资总预算
                Long totalBudgetId = (Long) this.getModel().getValue("totalbudgetid", rowIndex);
                // Same rule: a zero id leaves the link inert.
                if (totalBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(totalBudgetId);
                    showParameter.setFormId("pmas_totalbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
                break;
            case "yearbudgetbillno":
                //年度预算
                Long yearBudgetId = (Long) this.getModel().getValue("yearbudgetid", rowIndex);
                // Year budget rows open the outbudget form.
                if (yearBudgetId != 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(yearBudgetId);
                    showParameter.setFormId("pmas_outbudget");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 实施任务成果超链，下载任务汇报中上传的成果文档
     */
    private void resultNameHyperLink(HyperLinkClickEvent args) {
        BillList taskbilllist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = taskbilllist.getCurrentListAllRowCollection();
        // The list is matched by row key against the clicked row index, so the click maps to
        // whichever list row carries that key; with no match nothing happens.
        Optional<ListSelectedRow> currentRow = rows.stream().filter(row -> (row.getRowKey() == args.getRowIndex())).findFirst();
        if (!currentRow.isPresent()) {
            return;
        }
        Object taskid = currentRow.get().getPrimaryKeyValue();
        Object entryid = currentRow.get().getEntryPrimaryKeyValue();
        List<Object> docEntryIdList = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        QFilter taskFilter = new QFilter("task", "=", taskid);
        filters.add(taskFilter);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters.add(statusFilter);
        DynamicObject[] taskReports = BusinessDataServiceHelper.load("pmpt_taskreport",
                "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency",
                filters.toArray(new QFilter[]{}), "modifytime desc");
        if (taskReports == null || taskReports.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前任务未开始汇报。", "ProjectKanBanUI_31",
                            "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        for (DynamicObject report : taskReports) {
            DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
            if (!entries.isEmpty()) {
                for (DynamicObject resultdoc : entries) {
                    // A result document belongs to the clicked row when its resultid equals the
                    // list row's entry primary key as a string.
                    if (!entryid.toString().equals(resultdoc.getString("resultid"))) {
                        continue;
                    }
                    docEntryIdList.add(resultdoc.getPkValue());
                }
            }
        }
        if (docEntryIdList.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProjectKanBanUI_32",
                            "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        List<String> results = new ArrayList<>();
        // Only the first document entry that has upload records is used; once results is
        // non-empty, the remaining entries are not queried.
        for (Object docEntryId : docEntryIdList) {
            if (!results.isEmpty()) {
                break;
            }
            String sql = "SELECT FBASEDATAID FROM T_PMPT_UPLOADDOC WHERE FENTRYID = ?";
            // Upload records live on the "cr" route, while attachment URLs below are read from the
            // "basedata" route.
            results = DB.query(new DBRoute("cr"), sql, new Object[]{docEntryId}, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getString(1));
                    }
                    return result;
                }
            });
        }
        // This covers document entries that exist in reports but have no upload rows.
        if (results == null || results.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProjectKanBanUI_32",
                            "pmgt-pmba-formplugin", new Object[0]), 2000);
            return;
        }
        for (String basedataId : results) {
            String sql = "SELECT FURL FROM T_BD_ATTACHMENT WHERE FID =  ?";
            // Each upload record holds the attachment id as a string, so it is parsed to a long
            // before the lookup.
            List<String> files = DB.query(new DBRoute("basedata"), sql, new Object[]{Long.parseLong(basedataId)}, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getString(1));
                    }
                    return result;
                }
            });
            // Only the first URL per attachment id is downloaded, and it is wrapped in an
            // encrypted session before being handed to the view.
            String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
            this.getView().download(attUrl);
        }
    }

    /**
     * 按行上的单据类型打开单据编号对应的单据
     */
    protected void billNoHyperLinkClick(int rowIndex) {
        // The form to open is the number of the row's bill type, so rows in one entry can open
        // different bill forms.
        Object billId = this.getModel().getValue("billid", rowIndex);
        DynamicObject billType = (DynamicObject) (this.getModel().getValue("billtype", rowIndex));
        String formId = billType.getString("number");
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billId, formId);
        this.getView().showForm(showParam);
    }

    /**
     * Toggles the execution bill entry for a budget row: a second click on the same row clears the
     * entry and forgets the row, while any other row refills it and becomes the remembered row.
     */
    protected void checkBill(int rowIndex) {
        DynamicObjectCollection performBillEntryEntity = this.getModel().getEntryEntity("performbillentry");
        // The entry is emptied and its cache refreshed before the toggle check, so both branches
        // start from an empty list.
        performBillEntryEntity.clear();
        this.getModel().updateEntryCache(performBillEntryEntity);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("outbudgetentry", rowIndex);
        String checkBillId = getPageCache().get("checkbillid");
        if (kd.bos.dataentity.utils.StringUtils.equals(checkBillId, rowEntity.getPkValue().toString())) {
            getPageCache().remove("checkbillid");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"performbillentry"});
            // Row 0 shows the entry empty and is still remembered, so a second click on it also
            // toggles.
            if (rowIndex != 0) {
                DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(rowEntity.getPkValue(), "pmas_projectbudgetperform");
                //获取数据
                if (budgetPerform != null) {
                    DynamicObject currency = budgetPerform.getDynamicObject("currency");
                    DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
                    for (DynamicObject performEntryObj : performEntry) {
                        // Execution rows that buildPerformEntry rejects come back as null and are
                        // skipped.
                        DynamicObject performEntryObject = buildPerformEntry(performEntryObj, performBillEntryEntity.getDynamicObjectType(), currency);
                        if (performEntryObject == null) {
                            continue;
                        }
                        performBillEntryEntity.add(performEntryObject);
                    }
                    this.getModel().updateEntryCache(performBillEntryEntity);
                    this.getView().updateView("performbillentry");
                }
            }
            // The remembered id is what makes the next click on the same row close the entry.
            getPageCache().put("checkbillid", rowEntity.getPkValue().toString());
        }
    }

    /**
     * Copies one execution row into the given entry type only when it is flagged performtype or
     * its bill type is pmct_applymentpay or pmco_procostsplit; any other row returns null. The id
     * is reused from the source row, and the currency is set only when the caller passes one.
     */
    protected DynamicObject buildPerformEntry(DynamicObject performEntryObj, DynamicObjectType dynamicObjectType, DynamicObject currency) {
        DynamicObject billType = performEntryObj.getDynamicObject("billtype");
        if ((performEntryObj.getBoolean("performtype"))
                || (billType != null && billType.getString("number").equals("pmct_applymentpay"))
                || (billType != null && billType.getString("number").equals("pmco_procostsplit"))) {
            DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
            budgetEntry.set("id", performEntryObj.getPkValue());
            budgetEntry.set("billtype", billType);
            budgetEntry.set("billno", performEntryObj.getString("billno"));
            budgetEntry.set("billname", performEntryObj.getString("billname"));
            budgetEntry.set("billamt", performEntryObj.getBigDecimal("billamt"));
            budgetEntry.set("billstatus", performEntryObj.getString("billstatus"));
            budgetEntry.set("billcreator", performEntryObj.getDynamicObject("billcreator"));
            budgetEntry.set("billcreatedate", performEntryObj.getDate("billcreatedate"));
            budgetEntry.set("billauditor", performEntryObj.getDynamicObject("billauditor"));
            budgetEntry.set("billauditdate", performEntryObj.getDate("billauditdate"));
            budgetEntry.set("billid", performEntryObj.getLong("billid"));
            if (currency != null) {
                budgetEntry.set("billcurrency", currency);
            }
            return budgetEntry;
        }
        return null;
    }

    /**
     * 查看监督事项办理
     */
    protected void viewSuperVisionHyperLink(int rowIndex) {
        DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity("recordentryentity");
        recordEntryEntity.clear();
        this.getModel().updateEntryCache(recordEntryEntity);
        DynamicObject spvEntryRowEntity = this.getModel().getEntryRowEntity("spventryentity", rowIndex);
        String viewBillId = getPageCache().get("viewbillId");
        if (kd.bos.dataentity.utils.StringUtils.equals(viewBillId, spvEntryRowEntity.getPkValue().toString())) {
            getPageCache().remove("viewbillId");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"recordentryentity"});
            // Records are limited to the clicked work item, audited status and an identification
            // type other than UNAUDIT.
            QFilter workItemFilter = new QFilter("workitem", "=", spvEntryRowEntity.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter idenTypeFilter = new QFilter("identificationtype", "!=", SupervisionIdentTypeEnum.UNAUDIT.getValue());
            DynamicObject[] finishRecords = BusinessDataServiceHelper.load("pmfs_supervisionfinish",
                    "billno, sysbill, bizbillno,bizbillid",
                    new QFilter[]{workItemFilter,
                            statusFilter,
                            idenTypeFilter});
            DynamicObjectType dt = recordEntryEntity.getDynamicObjectType();
            for (DynamicObject finishRecord : finishRecords) {
                DynamicObject finishRecordObj = new DynamicObject(dt);
                // Each record keeps its own id and bizbillid so that the supervisionfinishno and
                // bizbillno links can open the bill later.
                finishRecordObj.set("id", finishRecord.getPkValue());
                finishRecordObj.set("supervisionfinishno", finishRecord.getString("billno"));
                finishRecordObj.set("sysbill", finishRecord.getDynamicObject("sysbill"));
                finishRecordObj.set("bizbillno", finishRecord.getString("bizbillno"));
                finishRecordObj.set("bizbillid", finishRecord.getString("bizbillid"));
                recordEntryEntity.add(finishRecordObj);
            }
            // The row is remembered before the cache and view refresh, so the next click on it
            // closes the list.
            getPageCache().put("viewbillId", spvEntryRowEntity.getPkValue().toString());
            this.getModel().updateEntryCache(recordEntryEntity);
            this.getView().updateView("recordentryentity");
        }

    }

}
