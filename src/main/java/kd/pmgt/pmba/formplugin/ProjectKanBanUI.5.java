package kd.pmgt.pmba.formplugin;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;

/**
 * Project board form. Buttons switch between panels of one project approval, and grids, labels and
 * the bill list open linked records.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener,CellClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every key registered here must also be listed in click, or its press is ignored.
		this.addClickListeners("workspvbuttonap","basebuttonap","teambuttonap","objebuttonap","fundbuttonap","progbuttonap","contractbuttonap"
				,"probudgetbuttonap","profilebuttonap","modifybuttonap");
		EntryGrid incomeGrid =  this.getControl("incomecontdetail");
		incomeGrid.addHyperClickListener(this);
		EntryGrid outcomeGrid =  this.getControl("outcomecontdetail");
		outcomeGrid.addHyperClickListener(this);
		EntryGrid spvEntryGrid = this.getView().getControl("spventryentity");
		spvEntryGrid.addHyperClickListener(this);
		// Only this grid and outbudgetentry also get cell clicks; the other grids get hyperlink
		// clicks only.
		spvEntryGrid.addCellClickListener(this);
		EntryGrid proObjectEntryGrid = this.getView().getControl("proobjectiveentry");
		proObjectEntryGrid.addHyperClickListener(this);
		EntryGrid recordEntryGrid = this.getView().getControl("recordentryentity");
		recordEntryGrid.addHyperClickListener(this);
		EntryGrid outBudgetEntryGrid = this.getView().getControl("outbudgetentry");
		outBudgetEntryGrid.addHyperClickListener(this);
		outBudgetEntryGrid.addCellClickListener(this);
		EntryGrid performEntryGrid = this.getView().getControl("performbillentry");
		performEntryGrid.addHyperClickListener(this);
		EntryGrid processFileEntryGrid = this.getView().getControl("processfileentry");
		processFileEntryGrid.addHyperClickListener(this);
		EntryGrid approvalFileEntryGrid = this.getView().getControl("approvalfileentry");
		approvalFileEntryGrid.addHyperClickListener(this);
		EntryGrid auditFileEntryGrid = this.getView().getControl("auditfileentry");
		auditFileEntryGrid.addHyperClickListener(this);
		EntryGrid proAuditFileEntryGrid = this.getView().getControl("proauditfileentry");
		proAuditFileEntryGrid.addHyperClickListener(this);

		EntryGrid amtModifyEntryGrid = this.getView().getControl("amtmodifyentryentity");
		amtModifyEntryGrid.addHyperClickListener(this);

		EntryGrid infoAdjustEntryGrid = this.getView().getControl("infoadjustentryentity");
		infoAdjustEntryGrid.addHyperClickListener(this);

		EntryGrid inBudgetListEntry = this.getView().getControl("inbudgetlistentry");
		inBudgetListEntry.addHyperClickListener(this);

		EntryGrid totalBudgetListEntry = this.getView().getControl("totalbudgetlistentry");
		totalBudgetListEntry.addHyperClickListener(this);

		EntryGrid yearBudgetListEntry = this.getView().getControl("yearbudgetlistentry");
		yearBudgetListEntry.addHyperClickListener(this);

		// Ten task labels, the same count as the crux window paged by preCruxNode and
		// nextCruxNode.
		Label taskNameLabel0 = this.getControl("tasknamelabel0");
		taskNameLabel0.addClickListener(this);
		Label taskNameLabel1 = this.getControl("tasknamelabel1");
		taskNameLabel1.addClickListener(this);
		Label taskNameLabel2 = this.getControl("tasknamelabel2");
		taskNameLabel2.addClickListener(this);
		Label taskNameLabel3 = this.getControl("tasknamelabel3");
		taskNameLabel3.addClickListener(this);
		Label taskNameLabel4 = this.getControl("tasknamelabel4");
		taskNameLabel4.addClickListener(this);
		Label taskNameLabel5 = this.getControl("tasknamelabel5");
		taskNameLabel5.addClickListener(this);
		Label taskNameLabel6 = this.getControl("tasknamelabel6");
		taskNameLabel6.addClickListener(this);
		Label taskNameLabel7 = this.getControl("tasknamelabel7");
		taskNameLabel7.addClickListener(this);
		Label taskNameLabel8 = this.getControl("tasknamelabel8");
		taskNameLabel8.addClickListener(this);
		Label taskNameLabel9 = this.getControl("tasknamelabel9");
		taskNameLabel9.addClickListener(this);

		BillList billlist = (BillList) this.getControl("billlistap");
        billlist.addHyperClickListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String buttonKey = source.getKey();
		if (buttonKey.equalsIgnoreCase("workspvbuttonap") || buttonKey.equalsIgnoreCase("basebuttonap") || buttonKey.equalsIgnoreCase("modifybuttonap")
				|| buttonKey.equalsIgnoreCase("teambuttonap") || buttonKey.equalsIgnoreCase("objebuttonap") || buttonKey.equalsIgnoreCase("fundbuttonap")
				|| buttonKey.equalsIgnoreCase("progbuttonap") || buttonKey.equalsIgnoreCase("contractbuttonap") || buttonKey.equalsIgnoreCase("probudgetbuttonap")
				|| buttonKey.equalsIgnoreCase("profilebuttonap")) {
			// The key is cached so the refresh operation can reload the panel currently shown.
			this.getPageCache().put("buttonkey", buttonKey);
			this.changeButtonStyle(buttonKey);
			this.setVisibleFlexPanel(buttonKey);
			Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
			Object id = param.get("proAppId");
			// Without proAppId the button style and visible panel still change, but no data is
			// loaded.
			if (id != null) {
				DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id,"pmas_pro_approval");
				this.loadPanelData(buttonKey, proApp);
			}
		}else{
			switch (buttonKey) {
				case "tasknamelabel0":
				case "tasknamelabel1":
				case "tasknamelabel2":
				case "tasknamelabel3":
				case "tasknamelabel4":
				case "tasknamelabel5":
				case "tasknamelabel6":
				case "tasknamelabel7":
				case "tasknamelabel8":
				case "tasknamelabel9":
					DynamicObject project = (DynamicObject) this.getModel().getValue("project");
					Map<String,Object> map = new HashMap<>();
					DynamicObject org  = (DynamicObject) this.getModel().getValue("org");
					// The plan monitor list opens only when an org is set. It gets orgId and proId
					// as strings and opens read-only in a new main tab.
					if(org != null){
						map.put("orgId",org.getPkValue().toString());
						map.put("proId",project.getPkValue().toString());
						ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
								"pmpt_proplanmonitor", false, 2,false);
						listShowParameter.setBillFormId("pmpt_proplanmonitor");
						listShowParameter.setFormId("pmpt_proplanmonitortpl");
						listShowParameter.setCustomParams(map);
						listShowParameter.setStatus(OperationStatus.VIEW);// 设置界面为查看态
						listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(listShowParameter);
					}
					break;
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String key = formOperate.getOperateKey();
		switch (key) {
			case "refresh":
				Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
				Object id = param.get("proAppId");
				if (id != null) {
					DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id,"pmas_pro_approval");
					// Reloads whichever panel was last picked through click.
					String buttonKey = this.getPageCache().get("buttonkey");
					this.loadPanelData(buttonKey, proApp);
				}
				break;
			case "precruxnode":
				this.preCruxNode();
				break;
			case "nextcruxnode":
				this.nextCruxNode();
				break;
		}
	}

	/**
	 * Expects a non-null key, because a switch on a null String throws NullPointerException.
	 * Unknown keys load nothing.
	 */
	private void loadPanelData(String buttonKey, DynamicObject proApp) {
		switch (buttonKey) {
			case "workspvbuttonap":
				this.initSupervisionData(proApp);
				break;
			case "basebuttonap":
				this.initBaseData(proApp);
				break;
			case "modifybuttonap":
				this.initModifyInfoData(proApp);
				break;
			case "teambuttonap":
				this.initProjectTeamData(proApp);
				break;
			case "objebuttonap":
				this.initProObjectiveData(proApp);
				break;
			case "fundbuttonap":
				this.initFundData(proApp);
				break;
			case "progbuttonap":
				this.initProSchemeData(proApp);
				break;
			case "contractbuttonap":
				this.initContractData(proApp);
				break;
			case "probudgetbuttonap":
				this.initProBudgetData(proApp);
				break;
			case "profilebuttonap":
				this.initProFileData(proApp);
				break;
			default:
				break;
		}
	}

	/**
	 * Slides the ten-row crux window one row back. The start row lives in the page cache under
	 * "beginIndex" and must be set before this runs; Integer.valueOf throws NumberFormatException
	 * on null.
	 */
	protected void preCruxNode() {
		this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		String beginIndex = this.getPageCache().get("beginIndex");
		Integer beginRow = Integer.valueOf(beginIndex);
		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");
		beginRow--;
		// The left arrow stays visible only while earlier rows remain. From beginIndex 1 the
		// window moves to row 0, shows rows 0 to 9 and hides the left arrow.
		if (beginRow > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});
		}

		DynamicObject[] taskArr = new DynamicObject[10];
		// Reads rows beginRow to beginRow+9, so the entry must hold at least beginRow+10 rows.
		for (int i = 0; i < 10; i++) {
			taskArr[i] = ((DynamicObject) cruxEntry.get(i + beginRow)).getDynamicObject("cruxtask");
		}
		this.updateCruxFlex(taskArr);
		this.getPageCache().put("beginIndex", beginRow.toString());
	}

	/**
	 * Slides the ten-row crux window one row forward and sets the left arrow visible, since row 0
	 * has now scrolled out.
	 */
	protected void nextCruxNode() {
		this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		String beginIndex = this.getPageCache().get("beginIndex");
		Integer beginRow = Integer.valueOf(beginIndex);
		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");

		beginRow++;
		// The right arrow stays visible only while rows remain past the window. With 12 rows and
		// beginRow 2, 12-2=10 is not above 10, so the arrow hides and rows 2 to 11 are shown.
		if ((cruxEntry.size() - beginRow) > 10) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
		}

		DynamicObject[] taskArr = new DynamicObject[10];
		for (int i = 0; i < 10; i++) {
			taskArr[i] = ((DynamicObject) cruxEntry.get(i + beginRow)).getDynamicObject("cruxtask");
		}
		this.updateCruxFlex(taskArr);
		// Saved only after the tasks are read, so a failing read leaves the stored start row
		// unchanged.
		this.getPageCache().put("beginIndex", beginRow.toString());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("viewproobjective".equals(key)) {
			// Loads only the objective field of the linked pmas_projectobjective and copies it
			// into the header field of the same name.
			int row = this.getModel().getEntryCurrentRowIndex("proobjectiveentry");
			DynamicObject entryRowObj = this.getModel().getEntryEntity("proobjectiveentry").get(row);
			DynamicObject proObjective = entryRowObj.getDynamicObject("billnumber");
			if (proObjective != null) {
				proObjective = BusinessDataServiceHelper.loadSingle("pmas_projectobjective","objective",
						new QFilter[] {new QFilter("id", "=", proObjective.getPkValue())});
				this.getModel().setValue("objective", proObjective.get("objective"));
				this.getView().updateView("objective");
			}
		} else if ("viewscheme".equals(key)) {
			int row = this.getModel().getEntryCurrentRowIndex("proschemeentry");
			DynamicObject entryRowObj = this.getModel().getEntryEntity("proschemeentry").get(row);
			DynamicObject proScheme = entryRowObj.getDynamicObject("schemenumber");
			// Nothing is shown when the current row has no linked programme.
			if (proScheme != null) {
				proScheme = BusinessDataServiceHelper.loadSingle("pmas_projectprogramme","programme",
						new QFilter[] {new QFilter("id", "=", proScheme.getPkValue())});
				this.getModel().setValue("programme", proScheme.get("programme"));
				this.getView().updateView("programme");
			}
		}
	}

	protected void initContractData(DynamicObject proApp) {
		DynamicObject project = proApp.getDynamicObject("pro");
		this.updateIncomeContDetail(project);
		this.updateOutComeContDetail(project);

		// Rate maps are built separately for income and outgoing contracts and passed together to
		// the amount update.
		Map<Object, BigDecimal> inExchangeRateMap = this.getContractExchangeRateMap(true);
		Map<Object, BigDecimal> outExchangeRateMap = this.getContractExchangeRateMap(false);
		this.updateContractAmount(inExchangeRateMap, outExchangeRateMap, project);

		// The pie charts read the contract totals from the model, so they are drawn last, after
		// the amounts are updated.
		this.updateAllPieChart();
	}

	protected void updateAllPieChart() {
		this.updateSettlePieChart(true);
		this.updateSettlePieChart(false);
		this.updateApplyPieChart(true);
		this.updateApplyPieChart(false);
		this.updateRegisterPieChart(true);
		this.updateRegisterPieChart(false);
	}

	/**
	 * Draws a two-slice ring from paramMap. Expects the keys controlName, chartTitle, itemOne,
	 * valueOne, colorOne, itemTwo, valueTwo and colorTwo, with the values as BigDecimal.
	 */
	protected void initPieChart(Map<String, Object> paramMap) {
		PieChart completePieChart = (PieChart)this.getView().getControl((String)paramMap.get("controlName"));
		// Cleared first so repeated refreshes replace the series rather than adding another.
		completePieChart.clearData();

		PieSeries series = completePieChart.createPieSeries((String) paramMap.get("chartTitle"));
		series.setRadius("70%", "80%");
		series.setCenter("50%", "45%");

		series.addData((String) paramMap.get("itemOne"), (BigDecimal) paramMap.get("valueOne"),
				(String) paramMap.get("colorOne"));
		series.addData((String) paramMap.get("itemTwo"), (BigDecimal) paramMap.get("valueTwo"), (String) paramMap.get("colorTwo"));

		// Data items are indexed in addData order, so index 0 is itemOne and index 1 is itemTwo.
		List<Object> data = series.getData();
		Map dataMap = (HashMap) data.get(0);
		Map<String, Object> labelMap = new HashMap<>();
		Map<String, Object> normalMap = new HashMap<>();
		normalMap.put("show", true);
		normalMap.put("fontSize", 25);
		normalMap.put("position", "center");
		// Only the first slice shows a label, centred in the ring as its percentage of the whole;
		// the second slice's label is hidden.
		normalMap.put("formatter", "{d}%");
		labelMap.put("normal", normalMap);
		dataMap.put("label", labelMap);

		Map dataMap1 = (HashMap) data.get(1);
		Map<String, Object> labelMap1 = new HashMap<>();
		Map<String, Object> normalMap1 = new HashMap<>();
		normalMap1.put("show", false);
		normalMap1.put("position", "inner");
		labelMap1.put("normal", normalMap1);
		dataMap1.put("label", labelMap1);

		completePieChart.setShowTooltip(true);
		completePieChart.setTitleAlign(XAlign.center, YAlign.bottom);
		Map<String, Object> textStyleMap = new HashMap<>();
		textStyleMap.put("fontWeight", "normal");
		textStyleMap.put("fontSize", "15");
		completePieChart.setTitlePropValue("textStyle", textStyleMap);
		// Sent after the series, labels and title are set, so the client receives the finished
		// chart.
		completePieChart.bindData(null);
	}

	protected void updateRegisterPieChart(boolean isIncome) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome ? "inregisterpiechart" : "outregisterpiechart");
		paramMap.put("chartTitle", isIncome ? ResManager.loadKDString("合同收款率", "ProjectKanBanUI_0", "pmgt-pmba-formplugin", new Object[0]) : ResManager.loadKDString("合同付款率", "ProjectKanBanUI_1", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome ? ResManager.loadKDString("累计收款金额", "ProjectKanBanUI_2", "pmgt-pmba-formplugin", new Object[0]) : ResManager.loadKDString("累计付款金额", "ProjectKanBanUI_3", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome ? ResManager.loadKDString("未收款金额", "ProjectKanBanUI_4", "pmgt-pmba-formplugin", new Object[0]) : ResManager.loadKDString("未付款金额", "ProjectKanBanUI_5", "pmgt-pmba-formplugin", new Object[0]));

		BigDecimal totalAmount = this.getContractAmount(isIncome);
		BigDecimal totalRegisterAmount = (BigDecimal)this.getModel().getValue(isIncome ? "totalinregisteramt" : "totaloutregisteramt");
		// With no contract amount and nothing registered, the slices become 0 and 1, so the ring
		// draws fully grey and the centre label reads 0% rather than a share of a zero total.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalRegisterAmount.compareTo(BigDecimal.ZERO) == 0) {
			paramMap.put("valueOne", BigDecimal.ZERO);
			paramMap.put("valueTwo", BigDecimal.ONE);
		} else {
			// The first slice is what has been done, the second what remains. A total of 1000 with
			// 250 registered gives slices 250 and 750 and a centre label of 25%.
			paramMap.put("valueOne", totalRegisterAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalRegisterAmount));
		}

		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");
		this.initPieChart(paramMap);
	}

	protected void updateApplyPieChart(boolean isIncome) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome ? "inapplypiechart" : "outapplypiechart");
		paramMap.put("chartTitle", isIncome ? ResManager.loadKDString("合同请款率", "ProjectKanBanUI_6", "pmgt-pmba-formplugin", new Object[0]) : ResManager.loadKDString("合同付款申请率", "ProjectKanBanUI_7", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", isIncome ? ResManager.loadKDString("累计请款金额", "ProjectKanBanUI_8", "pmgt-pmba-formplugin", new Object[0]) : ResManager.loadKDString("累计付款申请金额", "ProjectKanBanUI_9", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", isIncome ? ResManager.loadKDString("未请款金额", "ProjectKanBanUI_10", "pmgt-pmba-formplugin", new Object[0]) : ResManager.loadKDString("未付款申请金额", "ProjectKanBanUI_11", "pmgt-pmba-formplugin", new Object[0]));

		BigDecimal totalAmount = this.getContractAmount(isIncome);
		BigDecimal totalApplyAmount = (BigDecimal) this.getModel().getValue(isIncome ? "totalinapplyamt" : "totaloutapplyamt");
		// Same zero rule as the register chart: 0 and 1 when both amounts are zero.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalApplyAmount.compareTo(BigDecimal.ZERO) == 0) {
			paramMap.put("valueOne", BigDecimal.ZERO);
			paramMap.put("valueTwo", BigDecimal.ONE);
		} else {
			paramMap.put("valueOne", totalApplyAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalApplyAmount));
		}

		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");
		this.initPieChart(paramMap);
	}

	protected void updateSettlePieChart(boolean isIncome) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome ? "insettlepiechart" : "outsettlepiechart");
		paramMap.put("chartTitle", ResManager.loadKDString("合同结算率", "ProjectKanBanUI_12", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemOne", ResManager.loadKDString("累计结算金额", "ProjectKanBanUI_13", "pmgt-pmba-formplugin", new Object[0]));
		paramMap.put("itemTwo", ResManager.loadKDString("未结算金额", "ProjectKanBanUI_14", "pmgt-pmba-formplugin", new Object[0]));

		BigDecimal totalAmount = this.getContractAmount(isIncome);
		BigDecimal totalSettleAmount = (BigDecimal) this.getModel().getValue(isIncome ? "totalinsettleamt" : "totaloutsettleamt");
		// Same zero rule as the register chart: 0 and 1 when both amounts are zero.
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalSettleAmount.compareTo(BigDecimal.ZERO) == 0) {
			paramMap.put("valueOne", BigDecimal.ZERO);
			paramMap.put("valueTwo", BigDecimal.ONE);
		} else {
			paramMap.put("valueOne", totalSettleAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalSettleAmount));
		}

		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");
		this.initPieChart(paramMap);
	}
}
