package kd.pmgt.pmba.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {

	private final static Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;

	/**
	 * Fills the dashboard header from an approval bill. Its "pro" project and that project's
	 * "prostatus" must be non-null, or lines 42 and 128 fail.
	 */
	private void initBaseData(DynamicObject proApp){
		IDataModel model = this.getModel();

		updateProjectCurrencyInfo(proApp);
        updateCruxNodeEntry(proApp);

		DynamicObject project = (DynamicObject)proApp.getDynamicObject("pro");
		DynamicObject proStatus = project.getDynamicObject("prostatus");

		QFilter filterPro = new QFilter("pro","=",project.getPkValue());
		QFilter filterSta = new QFilter("billstatus","=","C");
		// Sorting by "version desc" puts the highest-version audited adjustment at index 0. Its
		// plan dates, address and division take precedence over the approval bill's own values,
		// which are used only when no audited adjustment exists.
		DynamicObject [] proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id,planbegindate,planenddate,proaddress,proadmindivision", new QFilter[]{filterPro,filterSta}, "version desc");
		if(proAdjust.length > 0){
            model.setValue("planbegindate", proAdjust[0].getDate("planbegindate"));
            model.setValue("planenddate", proAdjust[0].getDate("planenddate"));
            model.setValue("proaddress", proAdjust[0].getString("proaddress"));
            model.setValue("proadmindivision", proAdjust[0].get("proadmindivision"));
        }
		else{
            model.setValue("planbegindate", proApp.getDate("planbegindate"));
            model.setValue("planenddate", proApp.getDate("planenddate"));
            model.setValue("proaddress", proApp.getString("proaddress"));
            model.setValue("proadmindivision", proApp.get("proadmindivision"));
        }

		model.setValue("pronumber", project.getString("number"));
		model.setValue("project", project);
		model.setValue("parentpro", project.getDynamicObject("parent"));
		model.setValue("group", proApp.getDynamicObject("kind"));
		model.setValue("org", proApp.getDynamicObject("org"));
		model.setValue("department", proApp.getDynamicObject("department"));
		model.setValue("syscreateorg", proApp.getDynamicObject("syscreateorg"));
		model.setValue("accountorg", proApp.getDynamicObject("accountorg"));
		model.setValue("prostatus", project.getDynamicObject("prostatus"));
		getModel().setValue("proproposal", proApp.get("proproposal"));
		getModel().setValue("bugproname", proApp.get("bugproname"));
		getModel().setValue("proctrltype", proApp.get("proctrltype"));
		getModel().setValue("assetratio", proApp.get("assetratio"));
		getModel().setValue("isreport", proApp.get("isreport"));
		getModel().setValue("reportorg", proApp.get("reportorg"));
		getModel().setValue("repaudstatus", proApp.get("repaudstatus"));

		Object year = getModel().getValue("curyear");
		if ( year == null){  //历史年年份为null
			 year =  new Date();
		}

		//取最近审批的项目预算金额
		BigDecimal projectbugamt =   proApp.getBigDecimal("projcetbugamt");
		// The cast requires curyear to hold a Date whenever it is set.
		projectbugamt  = new ProjectInitiationHelper().getLastApprovalAmt((Date)year,project.getPkValue(),projectbugamt);
		getModel().setValue("projcetbugamt", projectbugamt);

		//年度预算金额
		BigDecimal  proYearAmt = new ProjectInitiationHelper().obtainLastApprovalAmt((Date)year,project);
		getModel().setValue("proyearbudgetamt", proYearAmt);

		//是否上报审核校验 上报审核状态和上报单位
		if(proApp.getBoolean("isreport")){
			// The report org and status stay filled in above but are visible only when the
			// approval is flagged for reporting.
			this.getView().setVisible(Boolean.TRUE, new String[]{ "reportorg" });
			this.getView().setVisible(Boolean.TRUE, new String[]{ "repaudstatus" });
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{ "reportorg" });
			this.getView().setVisible(Boolean.FALSE, new String[]{ "repaudstatus" });
		}

		// 项目经理
		DynamicObject proLeaderRoleObj = BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2","perm_role");
		QFilter proFilter = new QFilter("project","=",project.getPkValue());
		// loadSingleFromCache returns one team record, so only one member holding this role is
		// shown. A null role object fails on this line.
		proFilter.and(new QFilter("role","=",proLeaderRoleObj.getPkValue()));
		DynamicObject nowTeamObj = BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam",new QFilter[]{proFilter});
		//人员和联系电话
		if(nowTeamObj != null){
			getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
			getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
		}


		String selectProperties = String.join(",","projectstage","projectstatus","statuspercent");
		// Rows follow stage serial order. The entry is cleared and rebuilt only when status
		// records exist; with none, the existing rows stay.
		DynamicObject [] stageStatus = BusinessDataServiceHelper.load("pmas_prostatus",selectProperties,new QFilter[]{new QFilter("project","=",project.getPkValue())},"projectstage.serial") ;//项目阶段 项目状态
		if(stageStatus!=null &&stageStatus.length >0){
			DynamicObjectCollection stageEntities = model.getDataEntity().getDynamicObjectCollection("stageentity");
			stageEntities.clear();
			for(DynamicObject item : stageStatus){
				DynamicObject entry = new DynamicObject(stageEntities.getDynamicObjectType());
				entry.set("prostage",item.getDynamicObject("projectstage"));
				entry.set("stagestatus",item.getDynamicObject("projectstatus"));
				entry.set("currentstatus",item.getBigDecimal("statuspercent"));
				stageEntities.add(entry);
			}
			// Rows were added straight to the data entity rather than through setValue, so the
			// entry cache is refreshed here.
			model.updateEntryCache(stageEntities);
		}

		//根据项目状态，控制页面关闭日期是否可见
		if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
			//如只有业务关闭没有财务关闭，匹配业务关闭时间
			this.getView().setVisible(Boolean.TRUE, new String[]{ "busclosedate" });
			this.getView().setVisible(Boolean.FALSE, new String[]{ "finclosedate" });
			QFilter filter1 = new QFilter("project", "=", project.getPkValue());
			QFilter filter11 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] load= BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",  new QFilter[]{filter1, filter11}, "auditdate desc");
			if (load.length>0) {
				model.setValue("busclosedate",load[0].getDate("auditdate"));
			}else{
				// With no matching status change, both dates stay hidden even though the project
				// is business-closed.
				this.getView().setVisible(Boolean.FALSE, new String[]{ "busclosedate"  });
				this.getView().setVisible(Boolean.FALSE, new String[]{ "finclosedate" });
			}
		} else if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
			//如财务关闭匹配业务关闭时间和财务关闭时间
			this.getView().setVisible(Boolean.TRUE, new String[]{ "finclosedate" });
			QFilter filter1 = new QFilter("project", "=", project.getPkValue());
			QFilter filter11 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] load= BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",  new QFilter[]{filter1, filter11}, "auditdate desc");
			if (load.length>0) {
				this.getView().setVisible(Boolean.TRUE, new String[]{ "busclosedate"  });
				model.setValue("busclosedate",load[0].getDate("auditdate"));
			}else{
				this.getView().setVisible(Boolean.FALSE, new String[]{ "busclosedate"  });
			}
			QFilter filter3 = new QFilter("project", "=", project.getPkValue());
			QFilter filter4 = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
			DynamicObject[] load1 = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate", new QFilter[]{filter3, filter4}, "auditdate desc");
			if (load1.length>0) {
				model.setValue("finclosedate", load1[0].getDate("auditdate"));
			}else{
				this.getView().setVisible(Boolean.FALSE, new String[]{ "finclosedate" });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{ "busclosedate"  });
			this.getView().setVisible(Boolean.FALSE, new String[]{ "finclosedate" });
		}

		//立项信息 审核时间
		model.setValue("appdate", proApp.getDate("auditdate"));

		//专业信息逻辑
		//获取项目属性缓存信息
		getAllField(proApp.getPkValue());
		// getAllField writes this key only when it found at least one field, and never clears it.
		// A value from an earlier call on the same page therefore survives an empty result.
		String info = this.getPageCache().get("cache_dynamic_field_info");
		if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)){
			this.createSpecPanel(info);
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{ "professionalpanelap" });
		}

		this.getView().updateView("baseflexpanelap");
	}

	/**
	 * Both history entries are rebuilt from scratch, newest first by createtime. Unlike line 46,
	 * bills of every status are listed here. The id fields keep each source bill's primary key on
	 * its row.
	 */
	protected void initModifyInfoData(DynamicObject proApp){
        getModel().deleteEntryData("amtmodifyentryentity");
        getModel().deleteEntryData("infoadjustentryentity");
        DynamicObject project = (DynamicObject)proApp.getDynamicObject("pro");
        String properties = String.join(",", "billno", "billstatus", "createorg", "org", "year", "projectbugamt", "afterproamt", "proyearbudgetamt", "afterproyearamt", "createtime", "creator");
        QFilter qFilter = new QFilter("project", "=", project.getPkValue());
        DynamicObject[] amtModifyCol = BusinessDataServiceHelper.load("pmas_approval_amtmodify", properties, new QFilter[]{qFilter}, "createtime desc");
        DynamicObjectCollection amtModifyEntry = getModel().getEntryEntity("amtmodifyentryentity");
        if(amtModifyCol.length > 0){
            for(DynamicObject entity: amtModifyCol){
                DynamicObject newEntry = new DynamicObject(amtModifyEntry.getDynamicObjectType());
                newEntry.set("amtmodifybillno", entity.get("billno"));
                newEntry.set("amtmodifybillstatus", entity.get("billstatus"));
                newEntry.set("amtmodifyorg", entity.get("org"));
                newEntry.set("amtmodifycreateorg", entity.get("createorg"));
                newEntry.set("changeyear", entity.get("year"));
                newEntry.set("modifyproamt", entity.get("projectbugamt"));
                newEntry.set("modifyafterproamt", entity.get("afterproamt"));
                newEntry.set("modifyyearamt", entity.get("proyearbudgetamt"));
                newEntry.set("modifyafteryearamt", entity.get("afterproyearamt"));
                newEntry.set("amtmodifycreatetime", entity.get("createtime"));
                newEntry.set("amtmodifycreator", entity.get("creator"));
                newEntry.set("amtmodifyid", entity.getPkValue());
                amtModifyEntry.add(newEntry);
            }
        }
        properties = String.join(",", "billno", "billstatus", "createorg", "org", "version", "createtime", "creator", "auditor", "auditdate");
        DynamicObject[] approvalAdjustCol = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", properties, new QFilter[]{new QFilter("pro", "=", project.getPkValue())}, "createtime desc");
        DynamicObjectCollection infoAdjustEntry = getModel().getEntryEntity("infoadjustentryentity");
        if(approvalAdjustCol.length > 0){
            for(DynamicObject entity: approvalAdjustCol){
                DynamicObject newEntry = new DynamicObject(infoAdjustEntry.getDynamicObjectType());
                newEntry.set("infoadjustbillno", entity.get("billno"));
                newEntry.set("infoadjustorg", entity.get("org"));
                newEntry.set("infoadjustversion", entity.get("version"));
                newEntry.set("infoadjustbillstatus", entity.get("billstatus"));
                newEntry.set("infoadjustcreateorg", entity.get("createorg"));
                newEntry.set("infoadjustcreator", entity.get("creator"));
                newEntry.set("infoadjustcreatetime", entity.get("createtime"));
                newEntry.set("infoadjustauditor", entity.get("auditor"));
                newEntry.set("infoadjustauditdate", entity.get("auditdate"));
                newEntry.set("infoadjustid", entity.getPkValue());
                infoAdjustEntry.add(newEntry);
            }
        }
        // Rows were added to the collections directly, so the caches are refreshed before the
        // views are redrawn.
        getModel().updateEntryCache(amtModifyEntry);
        getModel().updateEntryCache(infoAdjustEntry);
        this.getView().updateView("amtmodifyentryentity");
        this.getView().updateView("infoadjustentryentity");
    }

    private void updateCruxNodeEntry(DynamicObject proApp){
        getModel().deleteEntryData("cruxnodeentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        // Only tasks that are the latest version, audited, not in a department decomposition plan,
        // have relationtask 0, and have the key-node task type are kept.
        QFilter filter = new QFilter("islatest", "=", "1");
        filter.and(new QFilter("project", "=", project.getPkValue()));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("belongplantype.plantype", "!=", PlanTypeEnum.DEPTFENJIEPLAN.getValue()));
        filter.and(new QFilter("relationtask", "=", 0));
        // Key-node task type id; tasks of other types are excluded.
        filter.and(new QFilter("tasktype", "=", TASKTYPE_CRUXNODE_ID));
        DynamicObject[] taskArr = BusinessDataServiceHelper.load("pmpt_task", "id,taskseq,name,planendtime,realendtime,majortype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor", new QFilter[]{filter}, "taskseq");
        if (taskArr.length > 0){
            this.getView().setVisible(Boolean.TRUE, new String[]{"nodelap"});
            // Rows are created first so that setValue by rowIndex targets existing rows. Row i
            // always holds taskArr[i], in taskseq order.
            getModel().batchCreateNewEntryRow("cruxnodeentry", taskArr.length);
            for(int rowIndex = 0; rowIndex < taskArr.length; ++rowIndex) {
                DynamicObject task = taskArr[rowIndex];
                getModel().setValue("cruxtask", task , rowIndex);
                getModel().setValue("cruxtaskstatus", task.get("completionstatus") , rowIndex);
                getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
                getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
            }
            this.getView().updateView("cruxnodeentry");
            this.getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});
            // Paging starts only with more than 10 nodes: beginIndex is set to 0 and only the
            // right arrow is shown. Both arrows were hidden just before, so a reload with 10 or
            // fewer nodes also clears arrows left from an earlier load.
            if (taskArr.length > 10){
                this.getPageCache().put("beginIndex", "0");
                this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
            }

            updateCruxFlex(taskArr);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"nodelap"});
        }
    }

    /**
     * Fills one key-node row and appends a style for its name cell. riskcolor "01" gives yellow
     * and "02" gives red. Any other value still adds a style, just without a back color.
     */
    protected void setCruxTaskDetail(DynamicObject task, int rowIndex, List<CellStyle> styles) {
        getModel().setValue("cruxtaskstatus", task.get("completionstatus") ,rowIndex);
        getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
        getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
        CellStyle style = new CellStyle();
        style.setRow(rowIndex);
        style.setFieldKey("cruxtaskname");
        String riskColor = task.getString("riskcolor");
        if ("01".equals(riskColor)){
            style.setBackColor("yellow");
        }
        else if ("02".equals(riskColor)){
            style.setBackColor("#FD6C6A");
        }
        styles.add(style);
    }

    protected void updateProjectCurrencyInfo(DynamicObject project){

        //默认值：项目的本位币
        DynamicObject currency = (DynamicObject)project.get("currencyfield");
        // A null currency clears the field instead of keeping an earlier value.
        getModel().setValue("currency", currency == null ? null : currency.getPkValue());

        DynamicObject org = (DynamicObject)project.get("currencyfield");
        if(org != null){
            //获取组织的默认本位币
            Map<String, Object>  mapOrg = OrgUnitServiceHelper.getCompanyByOrg(Long.valueOf(org.getLong("id")), Boolean.valueOf(false), Boolean.valueOf(true));
            if(mapOrg != null && !mapOrg.isEmpty() && mapOrg.get("id") != null){
                Map<String,Long>  map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                if(map != null && !map.isEmpty()){
                    DynamicObject table = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"), "bd_exratetable");
                    getModel().setValue("currency", table == null ? null : table.getPkValue());
                }
            }
        }
    }

    // 获取立项单动态属性信息并缓存
    private void  getAllField(Object pkValue){

        List<HashMap<String, Object>> result = new ArrayList<>();

        // Long-text fields sort after all other types, and fields of equal footing sort by
        // ascending seq. For example, (text, 3), (longtext, 1), (text, 2) become (text, 2), (text,
        // 3), (longtext, 1). A null fieldtype or seq throws a NullPointerException here.
        Comparator<DynamicObject> dynamicObjectComparator = (d1, d2) -> {
            String fieldType1 = (String)d1.get("fieldtype");
            String fieldType2 = (String)d2.get("fieldtype");

            if (!fieldType1.equals(fieldType2)) {
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
                    return 1;
                } else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
                    return -1;
                }
            }
            Integer seq1 = (Integer)d1.get("seq");
            Integer seq2 = (Integer)d2.get("seq");
            return seq1 - seq2;
        };

        DynamicObject proObject = BusinessDataServiceHelper.loadSingle(pkValue,"pmas_pro_approval");
        QFilter filterPro = new QFilter("pro","=",proObject.getDynamicObject("pro").getPkValue());
		QFilter filterSta = new QFilter("billstatus","=","C");
		// This picks the same source bill as initBaseData: the newest audited adjustment if there
		// is one, otherwise the approval itself. It is reloaded in full because the query selected
		// only id.
		DynamicObject[] proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id",   new QFilter[]{filterPro, filterSta}, "version desc");
		DynamicObject  objectBill;
		if (proAdjust.length > 0) {
			objectBill = BusinessDataServiceHelper.loadSingle(proAdjust[0].getPkValue(),"pmas_pro_approvaladjust");
		}else{
			objectBill = proObject;
		}
        DynamicObjectCollection proFieldObjects= objectBill.getDynamicObjectCollection("entryentity_dynamic");
        if(!proFieldObjects.isEmpty()){
            proFieldObjects.sort(dynamicObjectComparator);
            for(DynamicObject proField : proFieldObjects){
                HashMap<String, Object> map = new HashMap<>();
                String fieldKey = proField.getString("fieldkey");
                map.put("fieldkey",fieldKey);
                map.put("showname",proField.get("fieldname"));
                // 字段类型和字段值
                map.put("fieldtype", proField.get("fieldtype"));
                map.put("fieldvalue", proField.get("fieldvalue"));
                // 是否必填
                map.put("ismustinput", Boolean.toString((Boolean)proField.get("ismustinput")));

                FieldTypeEnum enum1 = FieldTypeEnum.ASSISTDATATYPE;
                if(enum1.getValue().equals(proField.get("fieldtype"))){
                    // Assist-data fields also carry their group under the key fieldKey +
                    // "_groupId".
                    map.put(fieldKey+"_groupId",proField.get("group"));
                }
                result.add(map);
            }
        }

        // The JSON is cached only when at least one field was read.
        if((getPageCache() != null) && (result.size() > 0)){
            String fieldInfo = JSONObject.toJSONString(result);
            getPageCache().put("cache_dynamic_field_info",fieldInfo);
        }
    }
    // 获取立项单属性信息缓存
    protected List<HashMap<String, Object>> getAllFieldFromCache(){
        List<HashMap<String, Object>> result = null;
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("cache_dynamic_field_info");
        String info;
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(customParam)){
            info = customParam;

            getPageCache().put("cache_dynamic_field_info",info);
        }else{
            info = getPageCache().get("cache_dynamic_field_info");
        }
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)){

            // 解析JSON数组
            JSONArray parse = (JSONArray) JSONArray.parse(info);
            result = new ArrayList<>(10);
            //遍历该json
            for(int i = 0; i <= parse.size() - 1 ; i++){
                JSONObject o = (JSONObject)parse.get(i);
                HashMap<String, Object> temp = new HashMap<>();
                for(String str : o.keySet()){
                    temp.put(str,o.getString(str));
                }
                result.add(temp);
            }
        }
        return result;
    }
    // 专业信息
    private void createSpecPanel(String info){

        this.getView().setVisible(Boolean.TRUE, new String[]{"professionalpanelap"});

        Map<String,Object> map = new HashMap<>();
        map.put("formId","pmas_dynamicfield");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);

        parameter.getCustomParams().put("cache_dynamic_field_info",info);
        parameter.getCustomParams().put("field_enable","false");

        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("professionalpanelap");
        this.getView().showForm(parameter);
    }

}
