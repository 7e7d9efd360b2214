package kd.pmgt.pmba.formplugin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

/**
 * 项目看板表单插件
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

    /**
     * Both services are static and are shared by every instance of this plugin.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	private String saveAsTempFile(String url,String name) {
		String path = url.split("download.do\\?path=")[1];
		// The part after the "download.do?path=" marker is taken, and then the trailing "&kdedcba"
		// parameter and everything after it are cut off. If either marker is missing, the index 1
		// or lastIndexOf -1 throws instead of returning a path.
		path = path.substring(0, path.lastIndexOf("&kdedcba"));
		InputStream inputStream = fileService.getInputStream(path);
		// The lifetime argument is 2*60*60 = 7200.
		String tempUrl =tempFileCache.saveAsUrl(name, inputStream, 2*60*60);
		String address = RequestContext.get().getClientFullContextPath();
		// This guarantees a separator between the context path and the relative temp URL, so a
		// path ending in "ctx" becomes "ctx/".
		if (!address.endsWith("/")) {
			address = address + '/';
		}
		tempUrl = address + tempUrl;
		return tempUrl;
	}

    /***
     * 事务类型过滤
     * @return 任务Id过滤条件
     */
    protected QFilter getTxTypeFilter() {
        QFilter txTypeFilter = new QFilter("number", QCP.equals, "001");
        // The transaction type is looked up by number "001", and only a single record is used.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[]{txTypeFilter});
        String routeKey = EntityMetadataCache.getDataEntityType("pmpt_transactiontype").getDBRouteKey();
        String sql = " select fpkid,fentryid,fbasedataid from t_pmpt_multitxtype where fbasedataid=? ";
        List<Object> paramsList = new ArrayList<>(1);
        List<Object> taskIds = new ArrayList<>();
        if (txType != null) {
            paramsList.add(txType.getPkValue());
            // The fentryid values of the multi-select rows pointing at this transaction type are
            // collected as task ids.
            taskIds = DB.query(new DBRoute(routeKey), sql, paramsList.toArray(new Object[paramsList.size()]), new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    List<Object> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getLong("fentryid"));
                    }
                    return (result);
                }
            });
        }
        // This returns null, not an empty IN filter, when no transaction type "001" exists or no
        // rows link to it, so callers must check for null.
        QFilter taskFilter = null;
        if (!taskIds.isEmpty()) {
            taskFilter = new QFilter("id", QCP.in, taskIds);
        }
        return taskFilter;
    }



    /**
     * 初始化项目经营预算信息
     */
    private void initProBudgetData(DynamicObject proApp) {
        // These run in a fixed order: three grids are filled from budget bills, and then the
        // performance list is opened inside budgetperformpanelap.
        initInBudgetData(proApp);
        initOutTotalBudgetData(proApp);
        initOutYearBudgetData(proApp);
        initOutBudgetPerformData(proApp);
    }

	/**
	 * 初始化立项数据
	 */
	protected void initInBudgetData(DynamicObject proApp) {
		/**
		 * 初始化项目经营-经营预算-立项
		 */
		this.getModel().deleteEntryData("inbudgetlistentry");
		// proApp must carry a "pro" project, because a null project makes getPkValue throw.
		DynamicObject project = proApp.getDynamicObject("pro");
		QFilter proFilter = new QFilter("project", QCP.equals, project.getPkValue());
		QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.IN.getValue());
		DynamicObjectCollection idSet = QueryServiceHelper.query("pmas_inbudget", "id",
				new QFilter[] { proFilter, sourceTypeFilter });
		DynamicObject[] inBudgetBills = BusinessDataServiceHelper.load(
				idSet.stream().map(obj -> obj.get("id")).toArray(),
				EntityMetadataCache.getDataEntityType("pmas_inbudget"));
		DynamicObjectCollection inBudgetEntryEntity = this.getModel().getEntryEntity("inbudgetlistentry");
		DynamicObjectType inBudgetDt = inBudgetEntryEntity.getDynamicObjectType();
		for (DynamicObject inBudget : inBudgetBills) {
			DynamicObject inBudgetEntry = new DynamicObject(inBudgetDt);
			inBudgetEntry.set("inbudgetstage", inBudget.get("budgetstage"));
			inBudgetEntry.set("inbudgettype", inBudget.get("type"));
			inBudgetEntry.set("inbudgetisvalid", inBudget.get("isvalid"));
			inBudgetEntry.set("inbudgetbillno", inBudget.get("billno"));
			inBudgetEntry.set("inbudgetversion", inBudget.get("version"));
			inBudgetEntry.set("inbudgetyear", inBudget.get("year"));
			inBudgetEntry.set("inbudgetorg", inBudget.get("org"));
			inBudgetEntry.set("inbudgetbillstatus", inBudget.get("billstatus"));
			inBudgetEntry.set("inbudgetcreateorg", inBudget.get("createorg"));
			inBudgetEntry.set("inbudgetcreator", inBudget.get("creator"));
			inBudgetEntry.set("inbudgetcreatedate", inBudget.get("createtime"));
			inBudgetEntry.set("inbudgetid", inBudget.get("id"));
			inBudgetEntryEntity.add(inBudgetEntry);
		}
		// The entry cache is updated before the view refresh so that the refresh shows the new
		// rows and not the deleted ones.
		this.getModel().updateEntryCache(inBudgetEntryEntity);
		this.getView().updateView("inbudgetlistentry");

		/**
		 * 初始化项目经营-经营预算-立项-预算明细记录（已审核&有效的立项信息）
		 */
		this.getModel().deleteEntryData("inbudgetentry");
		// The performance bill entry is hidden each time the detail tree is rebuilt.
		this.getView().setVisible(Boolean.FALSE, "performbillentry");
		QFilter statusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
		QFilter validFilter = new QFilter("isvalid", QCP.equals, DefaultEnum.YES.getValue());
		// Only checked, valid bills of the IN source type feed the detail tree, while the list
		// above shows all IN bills of the project.
		DynamicObject inBudgetObj = BusinessDataServiceHelper.loadSingle("pmas_inbudget",
				"currency,treeentryentity,treeentryentity.pid,budgetitemname,budgetamount,budgetitem,descriptionentry",
				new QFilter[] { proFilter, statusFilter, validFilter, sourceTypeFilter });
		DynamicObjectCollection inbudgetEntryEntity = this.getModel().getEntryEntity("inbudgetentry");
		BigDecimal totalInBudgetAmt = BigDecimal.ZERO;
		if (inBudgetObj != null) {
			DynamicObject currency = inBudgetObj.getDynamicObject("currency");
			DynamicObjectCollection inbudgetTreeEntry = inBudgetObj.getDynamicObjectCollection("treeentryentity");
			DynamicObjectType inBudgetDts = inbudgetEntryEntity.getDynamicObjectType();
			for (DynamicObject inbudgetTreeEntryObj : inbudgetTreeEntry) {
				DynamicObject inBudget = new DynamicObject(inBudgetDts);
				inBudget.set("id", inbudgetTreeEntryObj.getPkValue());
				inBudget.set("pid", inbudgetTreeEntryObj.getLong("pid"));
				inBudget.set("budgetitemname", inbudgetTreeEntryObj.get("budgetitemname"));
				inBudget.set("instageamount", inbudgetTreeEntryObj.get("budgetamount"));
				inBudget.set("inbudgetitem", inbudgetTreeEntryObj.get("budgetitem"));
				inBudget.set("indescription", inbudgetTreeEntryObj.get("descriptionentry"));
				inBudget.set("incurrency", currency);
				// Only top-level rows (pid 0) are summed, so child rows are not counted alongside
				// their parents. For example, roots of 100 and 50 with a child of 30 give 150.
				if (inbudgetTreeEntryObj.getLong("pid") == 0) {
					totalInBudgetAmt = totalInBudgetAmt.add(inbudgetTreeEntryObj.getBigDecimal("budgetamount"));
				}
				inbudgetEntryEntity.add(inBudget);
			}
		}
		this.getModel().updateEntryCache(inbudgetEntryEntity);
		this.getView().updateView("inbudgetentry");
		EntryGrid inEntryGrid = this.getControl("inbudgetentry");
		Map<String, String> inFloatBottomData = new HashMap<String, String>(16);
		if (inbudgetEntryEntity.size() > 0) {
			// The footer total is written only when the sum is positive. A zero or negative total,
			// or an empty grid, writes no footer.
			if (totalInBudgetAmt.compareTo(BigDecimal.ZERO) > 0) {
				// Every row was filled from the one bill's currency, so the first row's currency
				// stands for all of them.
				DynamicObject currency = inbudgetEntryEntity.get(0).getDynamicObject("incurrency");
				inFloatBottomData.put("instageamount",
						CurrencyFormatUtil.getAfterFormatString(currency, totalInBudgetAmt));
				inEntryGrid.setFloatButtomData(inFloatBottomData);
			}
		}
	}

    /***
     * 初始化总预算数据
     * @param proApp 项目数据
     */
    protected void initOutTotalBudgetData(DynamicObject proApp) {
        /**
         * 初始化项目经营-经营预算-总预算
         */
        this.getModel().deleteEntryData("totalbudgetlistentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", QCP.equals, project.getPkValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.TOTAL.getValue());

        // Ids are queried newest audit date first.
        DynamicObjectCollection idSet = QueryServiceHelper.query("pmas_totalbudget", "id",
                new QFilter[] { proFilter, sourceTypeFilter }, "auditdate desc");
        DynamicObject[] totalBudgetBills = BusinessDataServiceHelper.load(
                idSet.stream().map(obj -> obj.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("pmas_totalbudget"));
        DynamicObjectCollection totalBudgetEntryEntity = this.getModel().getEntryEntity("totalbudgetlistentry");
        DynamicObjectType totalBudgetDt = totalBudgetEntryEntity.getDynamicObjectType();
        for (DynamicObject totalBudget : totalBudgetBills) {
            DynamicObject totalBudgetEntry = new DynamicObject(totalBudgetDt);
            totalBudgetEntry.set("totalbudgetbillno", totalBudget.get("billno"));
            totalBudgetEntry.set("totalbudgetstage", totalBudget.get("budgetstage"));
            totalBudgetEntry.set("totalbudgettype", totalBudget.get("type"));
            totalBudgetEntry.set("totalbudgetamount", totalBudget.get("totalamount"));
            totalBudgetEntry.set("totalbudgetisvalid", totalBudget.get("isvalid"));
            totalBudgetEntry.set("totalbudgetversion", totalBudget.get("version"));
            totalBudgetEntry.set("totalbudgetorg", totalBudget.get("org"));
            totalBudgetEntry.set("totalbudgetbillstatus", totalBudget.get("billstatus"));
            totalBudgetEntry.set("totalbudgetcreator", totalBudget.get("creator"));
            totalBudgetEntry.set("totalbudgetcreateorg", totalBudget.get("createorg"));
            totalBudgetEntry.set("totalbudgetcreatedate", totalBudget.get("createtime"));
            totalBudgetEntry.set("totalbudgetauditor", totalBudget.get("auditor"));
            totalBudgetEntry.set("totalbudgetauditdate", totalBudget.get("auditdate"));
            totalBudgetEntry.set("totalbudgetcurrency", totalBudget.get("currency"));
            totalBudgetEntry.set("totalbudgetid", totalBudget.get("id"));
            totalBudgetEntryEntity.add(totalBudgetEntry);
        }
        this.getModel().updateEntryCache(totalBudgetEntryEntity);
        this.getView().updateView("totalbudgetlistentry");

    }

    /***
     * 初始化年度预算数据
     * @param proApp 项目数据
     */
    protected void initOutYearBudgetData(DynamicObject proApp) {
        /**
         * 初始化项目经营-经营预算-动态预算
         */
        this.getModel().deleteEntryData("yearbudgetlistentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", QCP.equals, project.getPkValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
        // Ids are queried newest audit date first, as for the total budget.
        DynamicObjectCollection idSet = QueryServiceHelper.query("pmas_outbudget", "id",
                new QFilter[] { proFilter, sourceTypeFilter }, "auditdate desc");
        DynamicObject[] yearBudgetBills = BusinessDataServiceHelper.load(
                idSet.stream().map(obj -> obj.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("pmas_outbudget"));

        DynamicObjectCollection yearBudgetEntryEntity = this.getModel().getEntryEntity("yearbudgetlistentry");
        DynamicObjectType yearBudgetDt = yearBudgetEntryEntity.getDynamicObjectType();
        for (DynamicObject yearBudget : yearBudgetBills) {
            DynamicObject yearBudgetEntry = new DynamicObject(yearBudgetDt);
            yearBudgetEntry.set("yearbudgetstage", yearBudget.get("budgetstage"));
            yearBudgetEntry.set("yearbudgettype", yearBudget.get("type"));
            yearBudgetEntry.set("yearbudgetisvalid", yearBudget.get("isvalid"));
            yearBudgetEntry.set("yearbudgetbillno", yearBudget.get("billno"));
            yearBudgetEntry.set("yearbudgetversion", yearBudget.get("version"));
            yearBudgetEntry.set("yearbudgetproject", yearBudget.get("project"));
            yearBudgetEntry.set("yearbudgetyear", yearBudget.get("year"));
            yearBudgetEntry.set("yearbudgetorg", yearBudget.get("org"));
            yearBudgetEntry.set("yearbudgetamount", yearBudget.get("totalamount"));
            yearBudgetEntry.set("yearbudgetbillstatus", yearBudget.get("billstatus"));
            yearBudgetEntry.set("yearbudgetcreateorg", yearBudget.get("createorg"));
            yearBudgetEntry.set("yearbudgetcreator", yearBudget.get("creator"));
            yearBudgetEntry.set("yearbudgetcreatedate", yearBudget.get("createtime"));
            yearBudgetEntry.set("yearbudgetcurrency", yearBudget.get("currency"));
            yearBudgetEntry.set("yearbudgetid", yearBudget.get("id"));
            yearBudgetEntryEntity.add(yearBudgetEntry);
        }
        this.getModel().updateEntryCache(yearBudgetEntryEntity);
        this.getView().updateView("yearbudgetlistentry");

    }

    /***
     * 初始化支出预算执行数据
     * @param proApp 项目数据
     */
    protected void initOutBudgetPerformData(DynamicObject proApp) {
        /**
         * 初始化项目经营看板-支出预算执行
         */
        DynamicObject project = proApp.getDynamicObject("pro");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pmas_projectbudgetperform");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("budgetperformpanelap");
        listShowParameter.setStatus(OperationStatus.VIEW);
        listShowParameter.setCustomParam("projectId", project.getPkValue());
        listShowParameter.setCustomParam("paydirection", BudgetSourceTypeEnum.OUT.getValue());
        this.getView().showForm(listShowParameter);
        // The child view is fetched by page id only after showForm has opened it in the container.
        // sendFormAction then pushes the hidden filter and field-set panels to the client.
        IFormView formView = this.getView().getView(listShowParameter.getPageId());
        formView.setVisible(false, "filterpanel", "fieldsetpanelap");
        this.getView().sendFormAction(formView);

    }

    /**
     * 递归查找所有父级预算
     *
     * @param budgets 预算数组
     * @param loadIdSet 已经加载的id集合（默认 null）
     */
    protected DynamicObject[] findAllBudgets(DynamicObject[] budgets, Set<Long> loadIdSet) {
        // Callers pass null at the top call; the recursive calls always pass the shared set back
        // in.
        if(loadIdSet == null){
            loadIdSet = new HashSet<>(budgets.length);
        }
        Set<Long> parentIdSet = new HashSet<>(budgets.length);
        for (DynamicObject budget : budgets) {
            // 当前项目不是最高级父级（根父级的父为none）
            long parentId = budget.getLong("parent");
            // A null or zero parent marks a root, and roots add nothing to the next level.
            if (budget.get("parent") != null && parentId != 0) {
                parentIdSet.add(parentId);
            }
            loadIdSet.add(budget.getLong("id"));
        }
        // 将已经加载过的id去除
        parentIdSet.removeAll(loadIdSet);
        if (!parentIdSet.isEmpty()){
            DynamicObject[] parentBudgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                    "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt," +
                            " occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
                    new QFilter[] { new QFilter("id",  QCP.in, parentIdSet) });
            // The input budgets keep their order at the front of the array and the newly loaded
            // parents follow them.
            DynamicObject[] totalBudgets = new DynamicObject[budgets.length + parentBudgets.length];
            System.arraycopy(budgets, 0, totalBudgets, 0, budgets.length);
            System.arraycopy(parentBudgets, 0, totalBudgets, budgets.length, parentBudgets.length);

            // Each call climbs one level of the tree, so the call depth equals the height of the
            // budget hierarchy. The same loadIdSet is passed down so that every level sees all ids
            // gathered so far.
            return findAllBudgets(totalBudgets, loadIdSet);
        }
        // This is reached only when a level finds no new parents, so the array then holds the
        // starting budgets plus every ancestor.
        return budgets;
    }


    /**
     * 获取预算下所有的父级ID
     * @param totalBudgets 预算数组
     */
    protected Set<Long> getAllParents(DynamicObject[] totalBudgets){
        Set<Long> parentIdSet = new HashSet<>(16);
        for (DynamicObject budget : totalBudgets) {
            // 当前项目不是最高级（为none 或者 id=0）
            long parentId = budget.getLong("parent");
            if (budget.get("parent") != null && parentId != 0) {
                parentIdSet.add(parentId);
            }
        }
        return parentIdSet;
    }

    /**
     * 构造预算分录对象
     * @param budget 预算对象
     * @param dynamicObjectType 分录类型
     * @param parentIdSet 父级ID集合
     * @return 预算分录对象
     */
    protected DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dynamicObjectType, Set<Long> parentIdSet){
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
        budgetEntry.set("id", budget.getPkValue());
        // 存在父级时设置父ID
        if (budget.get("parent") != null) {
            // pid is set only when a parent exists. Root rows leave it at the entry type's
            // default.
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("name", budget.get("name"));
        budgetEntry.set("budgetamount", budget.get("budgetamount"));
        budgetEntry.set("remindamt", budget.get("remindamt"));
        budgetEntry.set("controlamt", budget.get("controlamt"));
        budgetEntry.set("occupyamt", budget.get("occupyamt"));
        budgetEntry.set("performamt", budget.get("performamt"));
        // The remaining amount is the budget minus the occupied amount, for example 1000 - 250 =
        // 750.
        BigDecimal remainAmt = budget.getBigDecimal("budgetamount").subtract(budget.getBigDecimal("occupyamt"));
        budgetEntry.set("remainamt", remainAmt);
        BigDecimal amount = budget.getBigDecimal("budgetamount");
        // A zero budget would make divide throw ArithmeticException, so remainrate is left unset
        // in that case. Otherwise 750 / 1000 gives 0.7500000000 at scale 10, rounded half up.
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            budgetEntry.set("remainrate", remainAmt.divide(amount, 10, RoundingMode.HALF_UP));
        }
        budgetEntry.set("budgetcurrency", budget.get("currency"));
        return budgetEntry;
    }

    /**
     * 初始化监督检查数据
     * @param proApp 项目数据
     */
    protected boolean initSupervisionData(DynamicObject proApp) {
        /**
         * 初始化项目经营看板-监督管理
         */
        this.getModel().deleteEntryData("spventryentity");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("billproject", QCP.equals, project.getPkValue());

        DynamicObject spvPerformObj = BusinessDataServiceHelper.loadSingle("pmfs_supervisperform",
                "superentryentity,superentryentity.projectstage,superentryentity.workitem,"
                        + "superentryentity.estimateendtime,superentryentity.actualendtime,superentryentity.itemwarninglight,"
                        + "superentryentity.hiddendata,superentryentity.deleted",
                new QFilter[] { proFilter, statusFilter });

        // With no checked supervision bill the method returns false after the grid was cleared
        // above, so no rows are shown.
        if (spvPerformObj == null) {
            return false;
        }
        DynamicObjectCollection superEntryEntity = spvPerformObj.getDynamicObjectCollection("superentryentity");

        int isAllHiddenOrDeleted = 0;
        List<DynamicObject> showList = new ArrayList<>(superEntryEntity.size());
        for (DynamicObject entryObj : superEntryEntity) {
            boolean isHiddenData = entryObj.getBoolean("hiddendata");
            boolean isDeleted = entryObj.getBoolean("deleted");
            if (isHiddenData || isDeleted) {
                isAllHiddenOrDeleted += 1;
            } else {
                showList.add(entryObj);
            }
        }
        // This also returns false for a bill with no entry rows, because 0 >= 0. The
        // spventryentity grid has already been cleared by then, so it stays empty.
        if (isAllHiddenOrDeleted >= superEntryEntity.size()) {
            return false;
        }
        DynamicObjectCollection spvEntryEntity = this.getModel().getEntryEntity("spventryentity");
        DynamicObjectType spvDt = spvEntryEntity.getDynamicObjectType();
        for (DynamicObject showSpv : showList) {
            DynamicObject spvObj = new DynamicObject(spvDt);
            spvObj.set("id", showSpv.getPkValue());
            spvObj.set("projectstage", showSpv.get("projectstage"));
            spvObj.set("itemwarninglight", showSpv.get("itemwarninglight"));
            spvObj.set("workitem", showSpv.get("workitem"));
            spvObj.set("estimateendtime", showSpv.get("estimateendtime"));
            spvObj.set("actualendtime", showSpv.get("actualendtime"));
            spvEntryEntity.add(spvObj);
        }
        this.getModel().updateEntryCache(spvEntryEntity);
        this.getView().updateView("spventryentity");

        // The record grid is hidden only when at least one visible supervision row was filled in.
        this.getView().setVisible(Boolean.FALSE, "recordentryentity");
        return true;

    }


}
