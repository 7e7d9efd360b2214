/*
 * Builds a read-only dashboard for one project approval bill, whose id arrives in the proAppId
 * custom parameter. There are ten tab buttons, each paired with one flex panel. afterBindData,
 * click and the refresh operation all store the tab key under buttonkey in the page cache, restyle
 * the tabs, show the matching panel and call loadPanelData. loadPanelData fills that one panel
 * from bills read through BusinessDataServiceHelper, QueryServiceHelper or plain SQL. The contract
 * panel fills its income and expense grids, converts and totals them, and caches the totals for
 * six pie charts. Hyperlink and cell handlers open related bills, download result documents, or
 * toggle detail grids, using page-cache keys to remember the last row opened.
 */
package kd.pmgt.pmba.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * <b>项目驾驶舱看板界面</b>
 * <p>
 * Form plugin for the project kanban. It shows one project approval's data in panels that are
 * switched by buttons, and it listens for hyperlink and cell clicks.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {
	private static final Log logger = LogFactory.getLog(ProjectKanBanUI.class);
	private static final String CURRENCY = "currency";
	/**
	 * Key under which getAllField stores the JSON list of dynamic field descriptions in the page
	 * cache. getAllFieldFromCache and createSpecPanel use the same text as a custom-parameter key,
	 * written there as a literal.
	 */
	private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
	/**
	 * Suffix that getAllField appends to a field key to store the assist-data group of that field
	 * in the field's map.
	 */
	private static final String GROUPID_SUFFIX_KEY = "_groupId";
	/**
	 * Container in which createSpecPanel opens the dynamic-field form; initBaseData hides it when
	 * no field list is cached.
	 */
	private static final String DYNAMIC_FIELD_OUT_CONTAINER = "professionalpanelap";
	/**
	 * Tab key that afterBindData shows first when initSupervisionData reports at least one visible
	 * supervision row.
	 */
	private static final String WORKSPV_BTN = "workspvbuttonap";
	private static final String BASEBUTTONAP = "basebuttonap";
	private static final String TEAMBUTTONAP = "teambuttonap";
	private static final String OBJEBUTTONAP = "objebuttonap";
	private static final String FUNDBUTTONAP = "fundbuttonap";
	private static final String PROGBUTTONAP = "progbuttonap";
	private static final String CONTRACTBUTTONAP = "contractbuttonap";
	private static final String PROBUDGET_BTN = "probudgetbuttonap";
	private static final String PROFILE_BTN = "profilebuttonap";
	private static final String MODIFY_BTN = "modifybuttonap";
	private static final String WORKSPV_FLEXPANEL = "workspvflexpanelap";
	private static final String BASEFLEXPANELAP = "baseflexpanelap";
	private static final String TEAMFLEXPANELAP = "teamflexpanelap";
	private static final String OBJEFLEXPANELAP = "objeflexpanelap";
	private static final String FUNDFLEXPANELAP = "fundflexpanelap";
	private static final String PROGFLEXPANELAP = "progflexpanelap";
	private static final String CONTRACTFLEXPANELAP = "contractflexpanelap";
	private static final String PROBUDGET_FLEXPANEL = "probudgetflexpanelap";
	private static final String PROFILE_FLEXPANEL = "profileflexpanelap";
	private static final String MODIFYINFO_FLEXPANEL = "modifyinfoflexpanelap";
	private static final String RIGHTARROWAP = "rightarrowap";
	private static final String LEFTARROWAP = "leftarrowap";
	private static final String COLORAP = "colorap";
	private static final String TASKNAMELABEL = "tasknamelabel";
	private static final String PLANENDTIMEAP = "planendtimeap";
	private static final String CRUXTASKNODEAP = "cruxtasknodeap";
	private static final String NODELAP = "nodelap";
	private static final String rightarrowap = "rightarrowap";
	private static final String leftarrowap = "leftarrowap";
	/**
	 * Colour of the selected tab's text and left border, the same value that setBtnClickStyle
	 * writes.
	 */
	private static final String CLICKCOLOR = "#5e80eb";
	private static final String UNCLICKCOLOR = "#000000";
	private static final String SPV_ENTRYENTITY = "spventryentity";
	private static final String CRUXNODE_ENTRYENTITY = "cruxnodeentry";
	private static final String NOWTEAM_ENTRYENTITY = "nowteamentry";
	private static final String CHTEAM_ENTRYENTITY = "chteamentry";
	private static final String OUTNOWTEAM_ENTRYENTITY = "outnowteamentry";
	private static final String OUTCHTEAM_ENTRYENTITY = "outchteamentry";
	private static final String PROOBJECTIVE_ENTRYENTITY = "proobjectiveentry";
	private static final String FUND_ENTRYENTITY = "fundentry";
	private static final String PROSCHEME_ENTRYENTITY = "proschemeentry";
	private static final String INBUDGET_ENTRYENTITY = "inbudgetentry";
	private static final String OUTBUDGET_ENTRYENTITY = "outbudgetentry";
	private static final String PERFORMBILL_ENTRYENTITY = "performbillentry";
	private static final String APPDATA_ENTRYENTITY = "approdataentry";
	private static final String PROCESSFILE_ENTRYENTITY = "processfileentry";
	private static final String APPROVALFILE_ENTRYENTITY = "approvalfileentry";
	private static final String AUDITFILE_ENTRYENTITY = "auditfileentry";
	private static final String PROAUDITFILE_ENTRYENTITY = "proauditfileentry";
	private static final String BILLLISTID = "billlistap";
	private static final String AMTMODIFY_ENTRYENTITY = "amtmodifyentryentity";
	private static final String INFOADJUST_ENTRYENTITY = "infoadjustentryentity";
	private static final String INBUDGET_LISTENTRY = "inbudgetlistentry";
	private static final String TOTALBUDGET_LISTENTRY = "totalbudgetlistentry";
	private static final String YEARBUDGET_LISTENTRY = "yearbudgetlistentry";
	private static final String BUDGETPERFORM_PANELAP = "budgetperformpanelap";
	private static final String RECORD_ENTRYENTITY = "recordentryentity";
	/**
	 * Page-cache key holding the supervision row whose finish records are shown; clicking that row
	 * again removes the key and leaves the record grid empty.
	 */
	private static final String VIEWBILLID = "viewbillId";
	private static final String BUDGETCURRENCY = "budgetcurrency";
	/**
	 * Page-cache key holding the expense budget row whose perform bills are shown; checkBill uses
	 * it the same way to toggle the detail grid.
	 */
	private static final String CHECKBILLID = "checkbillid";
	/**
	 * Task type id that updateCruxNodeEntry requires of every task it shows in the key-node strip.
	 */
	private static final Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;
	/**
	 * Attachment panel key on each source bill that initProFileData reads attachments from; the
	 * method writes the same text inline.
	 */
	private static final String SOURCE_ATTACHMENT_PANEL_NAME = "attachmentpanel";
	/**
	 * Attachment file service from which saveAsTempFile reads stored files by path.
	 */
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
	/**
	 * Shared temp file cache; saveAsTempFile writes copies into it that expire after two hours.
	 */
	private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
	/**
	 * Page-cache key for the current tab button. The refresh operation reads it back to know which
	 * panel to reload, and click writes it under the same literal text.
	 */
	private static final String BUTTON_KEY = "buttonkey";

	/**
	 * Runs once data is bound. If the form was opened with proAppId, it loads that approval bill
	 * and opens the supervision tab when initSupervisionData returns true, or the base tab
	 * otherwise. Without proAppId no panel is filled, but the style setting at the end is still
	 * pushed.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
		Object id = param.get("proAppId");
		if (id != null) {
			DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");

			// Besides choosing the default tab, this call already fills the supervision grid. It
			// returns false when there is no approved supervision bill or when every row is hidden
			// or deleted.
			boolean isDefaultShowWorkSpv = initSupervisionData(proApp);
			if (isDefaultShowWorkSpv) {
				// The key is stored before the panel is filled so that a later refresh reloads
				// this same panel.
				getPageCache().put(BUTTON_KEY, WORKSPV_BTN);
				changeButtonStyle(WORKSPV_BTN);
				setVisibleFlexPanel(WORKSPV_BTN);
				loadPanelData(WORKSPV_BTN, proApp);
			} else {
				getPageCache().put(BUTTON_KEY, BASEBUTTONAP);
				changeButtonStyle(BASEBUTTONAP);
				setVisibleFlexPanel(BASEBUTTONAP);
				loadPanelData(BASEBUTTONAP, proApp);
			}
		}
		// An encoded client style setting is written into the metadata of profileflexpanelap on
		// every bind, whether or not a bill was loaded.
		Map<String, Object> config = new HashMap<>(16);
		config.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
		getView().updateControlMetadata("profileflexpanelap", config);
	}

	/**
	 * 初始化资金筹措数据
	 */
	private void initFundData(DynamicObject proApp) {
		getModel().deleteEntryData(FUND_ENTRYENTITY);
		DynamicObject project = proApp.getDynamicObject("pro");
		// proApp must carry a non-null pro project, because its primary key is read directly;
		// every panel loader below depends on this.
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		projectFilter.and(new QFilter("isvalid", "=", true));
		DynamicObject[] fundSources = BusinessDataServiceHelper.load(
				"pmas_projfundsource", "id", new QFilter[]{projectFilter}, "year desc");
		if (fundSources.length > 0) {
			// The first query asks only for ids, so the chosen bill is reloaded by primary key
			// with the full entity type to get its fundentry rows.
			DynamicObject fundSource = BusinessDataServiceHelper.loadSingle(
					fundSources[0].getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
			DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection(FUND_ENTRYENTITY);
			if (fundEntry != null && fundEntry.size() > 0) {
				// All rows are created in one batch first so that the setValue calls below can
				// address them by index 0 to size-1.
				getModel().batchCreateNewEntryRow(FUND_ENTRYENTITY, fundEntry.size());
				// The model stays in its init state while the rows are written; endInit must
				// follow before the grid is refreshed.
				getModel().beginInit();
				DynamicObject fundObject;
				for (int i = 0; i < fundEntry.size(); i++) {
					fundObject = fundEntry.get(i);
					getModel().setValue("sourcetype", fundObject.get("sourcetype"), i);
					getModel().setValue("formofinvest", fundObject.get("formofinvest"), i);
					getModel().setValue("amount", fundObject.get("amount"), i);
					getModel().setValue("oldamount", fundObject.get("oldamount"), i);
					getModel().setValue("diffamount", fundObject.get("diffamount"), i);
					getModel().setValue("investcurrency", fundObject.get("investcurrency"), i);
					getModel().setValue("scale", fundObject.get("scale"), i);
					// The source field is note, but the grid column is funddescription.
					getModel().setValue("funddescription", fundObject.get("note"), i);
					getModel().setValue("currententryamt", fundObject.get("currententryamt"), i);
				}
				getModel().endInit();
				getView().updateView(FUND_ENTRYENTITY);
			}
		}
	}

	/**
	 * 项目组成员信息--当前团队组成员信息
	 */
	private void initProjectTeamData(DynamicObject proApp) {
		getModel().deleteEntryData(NOWTEAM_ENTRYENTITY);
		getModel().deleteEntryData(OUTNOWTEAM_ENTRYENTITY);
		getModel().deleteEntryData(CHTEAM_ENTRYENTITY);
		getModel().deleteEntryData(OUTCHTEAM_ENTRYENTITY);
		DynamicObject project = proApp.getDynamicObject("pro");
		loadData(project.getPkValue());
		loadOutData(project.getPkValue());
		getView().updateView(NOWTEAM_ENTRYENTITY);
		getView().updateView(OUTNOWTEAM_ENTRYENTITY);
		getView().updateView(CHTEAM_ENTRYENTITY);
		getView().updateView(OUTCHTEAM_ENTRYENTITY);
	}

	/**
	 * Fills nowteamentry from pmas_nowteam rows ordered by seqno. It then appends one chteamentry
	 * row per change returned by getAdjustEntries, newest first, and tints a change row #00FFFF
	 * when its member is also in the current-team grid filled just before.
	 */
	private void loadData(Object project) {
		QFilter filter = new QFilter("project", "=", project);
		DynamicObjectCollection members = QueryServiceHelper.query("pmas_nowteam",
				String.join(",", "id", "project", "seqno", "member", "ischarge", "role", "telno", "description"),
				new QFilter[]{filter}, "seqno");
		for (DynamicObject member : members) {
			// createNewEntryRow appends a row and returns its index, which the setValue calls for
			// that row use.
			int rowIndex = getModel().createNewEntryRow(NOWTEAM_ENTRYENTITY);
			getModel().setValue("member", member.get("member"), rowIndex);
			getModel().setValue("role", member.get("role"), rowIndex);
			getModel().setValue("telno", member.get("telno"), rowIndex);
			getModel().setValue("ischarge", member.get("ischarge"), rowIndex);
			// The source description field is shown in the grid's note column.
			getModel().setValue("note", member.get("description"), rowIndex);
		}

		// 获取团队调整数据
		List<HashMap<String, Object>> adjustEntries = getAdjustEntries(project);

		// 设置颜色 00FFFF
		EntryGrid entryGrid = this.getControl("chteamentry");
		for (HashMap<String, Object> entry : adjustEntries) {
			int rowIndex = getModel().createNewEntryRow(CHTEAM_ENTRYENTITY);
			DynamicObject member = (DynamicObject) entry.get("chmember");
			DynamicObject role = (DynamicObject) entry.get("chrole");
			getModel().setValue("chmember", member, rowIndex);
			getModel().setValue("chrole", role, rowIndex);
			getModel().setValue("chtelno", entry.get("chtelno"), rowIndex);
			getModel().setValue("chnote", entry.get("chnote"), rowIndex);
			getModel().setValue("ischargech", entry.get("ischargech"), rowIndex);
			getModel().setValue("chchangetype", entry.get("chchangetype"), rowIndex);
			getModel().setValue("date", entry.get("date"), rowIndex);
			getModel().setValue("prerole", entry.get("prerole"), rowIndex);
			// The member is compared by primary key with the nowteamentry rows, so this check only
			// works after the first loop has filled that grid.
			if (checkIsNowMember(member)) {
				entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
			}
		}

	}

	/**
	 * Works like loadData but for external partners. Current rows come from pmas_outnowteam and
	 * changes from getOutAdjustEntries. A change row is tinted only when its member string is in
	 * the external team and its date equals the latest date among that member's changes.
	 */
	private void loadOutData(Object project) {
		QFilter filter = new QFilter("project", "=", project);
		DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam",
				String.join(",", "project", "seqno", "member", "role", "telno", "description", "outpartner", "roleobj","outbizparter"),
				new QFilter[]{filter}, "seqno");
		for (DynamicObject member : outMembers) {
			int rowIndex = getModel().createNewEntryRow(OUTNOWTEAM_ENTRYENTITY);
			// Only partner, role object, phone and note reach the grid. The member string read by
			// the query is used afterwards by checkIsLastAdjust to match changes against the team.
			getModel().setValue("outpartner", member.get("outpartner"), rowIndex);
			getModel().setValue("outroleobj", member.get("roleobj"), rowIndex);
			getModel().setValue("outtelno", member.get("telno"), rowIndex);
			getModel().setValue("outnote", member.get("description"), rowIndex);
		}
		// 获取团队调整数据-对外
		List<HashMap<String, Object>> outAdjustEntries = getOutAdjustEntries(project);

		// 设置颜色 00FFFF
		EntryGrid entryGrid = this.getControl("outchteamentry");
		for (HashMap<String, Object> entry : outAdjustEntries) {
			int rowIndex = getModel().createNewEntryRow(OUTCHTEAM_ENTRYENTITY);
			// Partner and role are cast to DynamicObject. For rows from member-add bills, the role
			// under outchroleobj holds the value read from outrole.
			DynamicObject outAdjustMember = (DynamicObject) entry.get("outchpartner");
			DynamicObject outAdjustRole = (DynamicObject) entry.get("outchroleobj");
			getModel().setValue("outchpartner", outAdjustMember, rowIndex);
			getModel().setValue("outchroleobj", outAdjustRole, rowIndex);
			getModel().setValue("outchtelno", entry.get("outchtelno"), rowIndex);
			getModel().setValue("outchnote", entry.get("outchnote"), rowIndex);
			getModel().setValue("outchchangetype", entry.get("outchchangetype"), rowIndex);
			getModel().setValue("outdate", entry.get("outdate"), rowIndex);
			DynamicObject outPreRole = (DynamicObject) entry.get("outpreroleobj");
			getModel().setValue("outpreroleobj", outPreRole, rowIndex);
			// checkIsLastAdjust gets the whole list so it can find the latest change per member.
			// Example: two changes for one member at 1000 ms and 5000 ms tint only the 5000 row;
			// if both share one date, both rows are tinted.
			if (checkIsLastAdjust(outMembers, entry, outAdjustEntries)) {
				entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
			}
		}
	}

	/**
	 * Gathers external team changes from two sources as flat maps keyed by the grid's outch* field
	 * names. The first source is approved pmas_teamadjust bills of type ADJUST; the second is
	 * audited, approved pmas_addtmemberbill bills, whose rows count as APPLY_IN. Each map carries
	 * its bill's audit date as outdate, and the merged list is re-sorted by that date, newest
	 * first.
	 */
	private List<HashMap<String, Object>> getOutAdjustEntries(Object project) {
		List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
		String selectors = "id," +
				"auditdate," +
				"type," +
				"description," +
				"chteamouterentry," +
				"chteamouterentry.id," +
				"chteamouterentry.outchmember," +
				"chteamouterentry.outchrole," +
				"chteamouterentry.outchtelno," +
				"chteamouterentry.outchnote," +
				"chteamouterentry.outchangetype," +
				"chteamouterentry.outchprerole," +
				"outchpartner," +
				"outchroleobj," +
				"outchpreroleobj";
		// The three filters are combined with AND by the load call: this project, adjust type, and
		// approved status.
		QFilter filter1 = new QFilter("project", "=", project);
		QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
		QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");
		// Each row of a bill becomes one map; all rows of a bill share that bill's audit date.
		for (DynamicObject obj : adjusts) {
			Object auditDate = obj.get("auditdate");
			DynamicObjectCollection outTeamEntries = obj.getDynamicObjectCollection("chteamouterentry");
			for (DynamicObject entry : outTeamEntries) {
				HashMap<String, Object> outMemberMap = new HashMap<>();
				// outchmember keeps the raw value so that checkIsLastAdjust can compare it as a
				// string with the external team's member field.
				outMemberMap.put("outchmember", entry.get("outchmember"));
				outMemberMap.put("outchpartner", entry.getDynamicObject("outchpartner"));
				outMemberMap.put("outchroleobj", entry.getDynamicObject("outchroleobj"));
				outMemberMap.put("outchtelno", entry.get("outchtelno"));
				outMemberMap.put("outchnote", entry.get("outchnote"));
				// The bill field is outchangetype; the map key is renamed to outchchangetype to
				// match the grid column.
				outMemberMap.put("outchchangetype", entry.get("outchangetype"));
				outMemberMap.put("outdate", auditDate);
				outMemberMap.put("outpreroleobj", entry.getDynamicObject("outchpreroleobj"));
				adjustEntries.add(outMemberMap);
			}
		}

		// Members added through application bills are merged in too. This query must be both
		// approved and audited, and it reads only the outtmemberentry rows.
		QFilter proFilter = new QFilter("project", "=", project);
		proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
		proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
		DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill",
				"id,billstatus,auditstatus,auditdate,applytime,project,opinion," +
						"outtmemberentry.id,outtmemberentry.outmember,outtmemberentry.outrole,outtmemberentry.outtelno,outtmemberentry.outnote",
				new QFilter[]{proFilter});
		for (DynamicObject addmember : addTeamBills) {
			Object auditDate = addmember.get("auditdate");
			DynamicObjectCollection outMemberEntries = addmember.getDynamicObjectCollection("outtmemberentry");
			for (DynamicObject entry : outMemberEntries) {
				HashMap<String, Object> memberMap = new HashMap<>();
				memberMap.put("outchmember", entry.get("outmember"));
				memberMap.put("outchroleobj", entry.get("outrole"));
				memberMap.put("outchtelno", entry.get("outtelno"));
				memberMap.put("outchnote", entry.get("outnote"));
				// Each added member is tagged APPLY_IN, since these bills only add people.
				memberMap.put("outchchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
				memberMap.put("outdate", auditDate);
				memberMap.put("outprerole", null);
				adjustEntries.add(memberMap);
			}
		}

		// The sort key is cast to Date, and reversed() puts the newest first, so the merged list
		// is ordered across both sources. Example: entries from day 1 and day 5 come out as day 5,
		// then day 1.
		adjustEntries = adjustEntries.stream().sorted(Comparator.comparing((HashMap<String, Object> o) -> (Date) o.get("outdate")).reversed())
				.collect(Collectors.toList());

		return adjustEntries;
	}

	/**
	 * Returns true when the change's member appears among the external team's member strings and
	 * its date equals the latest date among all changes for that member. A missing date counts as
	 * 0 epoch milliseconds, both in the maximum and in the comparison.
	 */
	private boolean checkIsLastAdjust(DynamicObjectCollection outMembers, HashMap<String, Object> entryAdjust, List<HashMap<String, Object>> outAdjustEntries) {
		String outAdjustMember = (String) entryAdjust.get("outchmember");
		// The parameter is narrowed to this member's changes. When called from loadOutData, the
		// subset contains entryAdjust itself, so the maximum below has a value.
		outAdjustEntries = outAdjustEntries.stream().filter(item -> StringUtils.equals((String) item.get("outchmember"), outAdjustMember)).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(outMembers)) {
			return false;//团队中没有相关人员
		}
		// Members are matched by string equality on the team's member field; two null strings also
		// count as equal.
		boolean exists = outMembers.stream().anyMatch(outManObj -> StringUtils.equals(outManObj.getString("member"), outAdjustMember));
		if (!exists) {
			return false;
		}
		// Example: changes for one member dated 1000 ms and 5000 ms give a maximum of 5000, so
		// only the entry dated 5000 returns true.
		long maxOutDate = outAdjustEntries.stream().mapToLong(item -> {
			if (item.get("outdate") == null) return 0;
			return ((Date) item.get("outdate")).getTime();
		}).max().getAsLong();
		long currentOutDate = entryAdjust.get("outdate") == null ? 0 : ((Date) entryAdjust.get("outdate")).getTime();
		// Comparing the two values as BigDecimal amounts to a plain equality test of the two long
		// millisecond values.
		return new BigDecimal(currentOutDate).compareTo(new BigDecimal(maxOutDate)) == 0;
	}

	@NotNull
	private List<HashMap<String, Object>> getAdjustEntries(Object project) {
		List<HashMap<String, Object>> adjustEntries = new ArrayList<>();

		String selectors = "id," +
				"auditdate," +
				"type," +
				"description," +
				"chteamentry," +
				"chteamentry.id," +
				"chteamentry.chmember," +
				"chteamentry.chrole," +
				"chteamentry.ischargech," +
				"chteamentry.chtelno," +
				"chteamentry.chnote," +
				"chteamentry.changetype," +
				"chteamentry.prerole";
		QFilter filter1 = new QFilter("project", "=", project);
		QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
		QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");
		for (DynamicObject obj : adjusts) {
			Object auditDate = obj.get("auditdate");
			DynamicObjectCollection teamEntries = obj.getDynamicObjectCollection("chteamentry");
			for (DynamicObject entry : teamEntries) {
				// Member and role stay DynamicObjects so that loadData can set them directly and
				// checkIsNowMember can compare their keys.
				DynamicObject member = entry.getDynamicObject("chmember");
				DynamicObject role = entry.getDynamicObject("chrole");
				HashMap<String, Object> memberMap = new HashMap<>();
				memberMap.put("chmember", member);
				memberMap.put("chrole", role);
				memberMap.put("chtelno", entry.get("chtelno"));
				memberMap.put("chnote", entry.get("chnote"));
				memberMap.put("ischargech", entry.get("ischargech"));
				// The bill field changetype is stored under chchangetype to match the grid column.
				memberMap.put("chchangetype", entry.get("changetype"));
				memberMap.put("date", auditDate);
				memberMap.put("prerole", entry.get("prerole"));
				adjustEntries.add(memberMap);
			}
		}

		QFilter proFilter = new QFilter("project", "=", project);
		proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
		proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
		DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill",
				"id,billstatus,auditstatus,auditdate,applytime,project,opinion," +
						"tmemberentry.id,tmemberentry.member,tmemberentry.role,tmemberentry.telno,tmemberentry.note",
				new QFilter[]{proFilter});
		for (DynamicObject addmember : addTeamBills) {
			Object auditDate = addmember.get("auditdate");
			DynamicObjectCollection memberEntries = addmember.getDynamicObjectCollection("tmemberentry");
			for (DynamicObject entry : memberEntries) {
				// Added members come from the tmemberentry rows, which this query loads along with
				// the header fields.
				DynamicObject member = entry.getDynamicObject("member");
				DynamicObject role = entry.getDynamicObject("role");
				HashMap<String, Object> memberMap = new HashMap<>();
				memberMap.put("chmember", member);
				memberMap.put("chrole", role);
				memberMap.put("chtelno", entry.get("telno"));
				memberMap.put("chnote", entry.get("note"));
				// Added members are shown as not in charge, with change type APPLY_IN and no
				// previous role.
				memberMap.put("ischargech", false);
				memberMap.put("chchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
				memberMap.put("date", auditDate);
				memberMap.put("prerole", null);
				adjustEntries.add(memberMap);
			}
		}

		// Same newest-first sort as for the external list; the key is cast to Date.
		adjustEntries = adjustEntries.stream().sorted(Comparator.comparing((HashMap<String, Object> o) -> (Date) o.get("date")).reversed())
				.collect(Collectors.toList());

		return adjustEntries;
	}

	/**
	 * Tells whether the member's primary key equals the member key of any row already in
	 * nowteamentry. A null member never counts as current.
	 */
	private boolean checkIsNowMember(DynamicObject member) {
		if (member == null) {
			return false;
		}
		DynamicObjectCollection entries = getModel().getEntryEntity("nowteamentry");
		return entries.stream().filter(o -> member.getPkValue().equals(o.getDynamicObject("member").getPkValue())).count() > 0;
	}

    /**
     * 初始化-项目实施方案
     */
    private void initProSchemeData(DynamicObject proApp) {
        getModel().deleteEntryData("proschemeentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("progstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject[] proSchemes = BusinessDataServiceHelper.load("pmas_projectprogramme", String.join(",", "progstatus", "programme"), new QFilter[]{proFilter});
        if (proSchemes != null && proSchemes.length > 0) {
            // Rows are batch-created so that index i lines up with proSchemes[i].
            getModel().batchCreateNewEntryRow("proschemeentry", proSchemes.length);
            getModel().beginInit();
            for (int i = 0; i < proSchemes.length; i++) {
                getModel().setValue("progstatus", proSchemes[i].get("progstatus"), i);
                // schemenumber holds the bill itself, set by primary key. The viewscheme operation
                // reads it back to reload the programme text of the chosen row.
                getModel().setValue("schemenumber", proSchemes[i].getPkValue(), i);
                // The header field takes no row index. It shows the first listed bill until the
                // user views another row.
                if (i == 0) {
                    getModel().setValue("programme", proSchemes[i].get("programme"));
                }
            }
            getModel().endInit();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"schemelap"});
        }
        this.getView().updateView("proschemeentry");
    }

    /**
     * 初始化-项目目标
     */
    private void initProObjectiveData(DynamicObject proApp) {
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
                // billnumber holds the objective bill by primary key. The billnumber hyperlink
                // opens it, and viewproobjective reloads its text.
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

	/**
	 * Rebuilds the five file grids of the file tab and refreshes the task result list. Declared
	 * files come from the approval bill's attachtypeentry, with required flags from the project
	 * kind's settings. Process documents, the latest adjustment (or the approval bill), project
	 * audits and approval audits are read from their attachment panels, copied to temp files and
	 * saved again as attachments of this page. A failed save logs the stack trace, shows a tip
	 * naming the bill, and leaves that row without files.
	 */
	private void initProFileData(DynamicObject proApp) {
		// 清空需要的实体
		getModel().deleteEntryData("approdataentry");
		getModel().deleteEntryData("processfileentry");
		getModel().deleteEntryData("approvalfileentry");
		getModel().deleteEntryData("auditfileentry");
		getModel().deleteEntryData("proauditfileentry");
		//申报阶段信息
		DynamicObject kind = proApp.getDynamicObject("kind");
		DynamicObject project = proApp.getDynamicObject("pro");
		//获取项目分类配置数据
		QFilter kindFilter = new QFilter("projectkind", QCP.equals,kind.getPkValue());
		DynamicObject kindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting","attachtype,necessary,filetype,mustrecord",new QFilter[]{kindFilter});
			
		//文件名称->是否必填
		DynamicObjectCollection attachTypeSettingEntry = kindSetting.getDynamicObjectCollection("attachtypeentry");
		// Maps each configured attachment type id to its necessary flag; setting rows without a
		// type are skipped.
		Map<Object,Integer> attachTypeToMustInputMap = new HashMap<>();
		if(attachTypeSettingEntry != null && attachTypeSettingEntry.size()>0) {
			for(DynamicObject attachTypeEntryObj : attachTypeSettingEntry) {
				if(attachTypeEntryObj != null && attachTypeEntryObj.getDynamicObject("attachtype") != null) {
					attachTypeToMustInputMap.put(attachTypeEntryObj.getDynamicObject("attachtype").getPkValue(), attachTypeEntryObj.getInt("necessary"));
				}
			}
		}
		//过程文件->是否必填
		
		DynamicObjectCollection fileTypeEntry = kindSetting.getDynamicObjectCollection("filetypeentry");
		// Maps each process file type id to its mustrecord flag, built the same way.
		Map<Object,Integer> fileTypeToMustInputMap = new HashMap<>();
		if(fileTypeEntry != null && fileTypeEntry.size()>0) {
			for(DynamicObject fileTypeEntryObj : fileTypeEntry) {
				if(fileTypeEntryObj != null && fileTypeEntryObj.getDynamicObject("filetype") != null) {
					fileTypeToMustInputMap.put(fileTypeEntryObj.getDynamicObject("filetype").getPkValue(), fileTypeEntryObj.getInt("mustrecord"));
				}	
			}
		}

		//申报信息 基本信息tab
		DynamicObjectCollection attachTypeEntry = proApp.getDynamicObjectCollection("attachtypeentry");			
		// Rows for the declared-file grid are built as data objects of the grid's own row type and
		// added to its collection; updateEntryCache later syncs them into the model.
		DynamicObjectCollection appDataEntryEntity = getModel().getEntryEntity("approdataentry");
		DynamicObjectType appDataDt = appDataEntryEntity.getDynamicObjectType();
		DynamicObject appDataObj;
		
		// There is one grid row per declared attachment row of the approval bill, reusing the
		// source row id. Each such row must have an attachtype, because its key is read.
		for(DynamicObject attachTypeEntryObj : attachTypeEntry) {
			appDataObj = new DynamicObject(appDataDt);
			appDataObj.set("id", attachTypeEntryObj.getPkValue());
			
			DynamicObject attachType = attachTypeEntryObj.getDynamicObject("attachtype");
			appDataObj.set("appattachtype", attachType);
			// A type missing from the kind settings leaves appnecessary null.
			appDataObj.set("appnecessary", attachTypeToMustInputMap.get(attachType.getPkValue()));
			DynamicObjectCollection upAttachFileCols = attachTypeEntryObj.getDynamicObjectCollection("upfile");
			DynamicObjectCollection appAttachFileCols = appDataObj.getDynamicObjectCollection("appattachfile");
			DynamicObject appAttachFile ;
			DynamicObjectType appAttachFileDt = appAttachFileCols.getDynamicObjectType();
			// Uploaded files are linked only by their fbasedataid reference; no file content is
			// copied for this grid.
			for(DynamicObject upAttachObj : upAttachFileCols) {
				appAttachFile = new DynamicObject(appAttachFileDt);
				appAttachFile.set("fbasedataid", upAttachObj.getDynamicObject("fbasedataid"));
				appAttachFileCols.add(appAttachFile);
			}
			appDataObj.set("appattachfile", appAttachFileCols);
			appDataEntryEntity.add(appDataObj);
		}
		//过程文件 归档管理tab
		QFilter projectFilter = new QFilter("project", QCP.equals,project.getPkValue());
		
		QFilter statusFilter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		
		// Only approved process documents of this project are listed, one grid row each.
		DynamicObject processDocObjs[] = BusinessDataServiceHelper.load("pmfs_projectprocessdoc", "billno, attachtype", new QFilter[]{projectFilter,statusFilter});
		
		// One ORM instance is used below both to reserve new bd_attachment ids and to read back
		// the attachments that were saved.
		ORM orm = ORM.create();
		
		DynamicObjectCollection processFileEntry = getModel().getEntryEntity("processfileentry");
		DynamicObjectType processFileDt = processFileEntry.getDynamicObjectType();
		DynamicObject processFileEntryObj;
		DynamicObject processFileCol;
		for(DynamicObject processDocObj : processDocObjs) {
			//重新获取文件上传路径URL
			List<Map<String,Object>> sourceFileList = AttachmentServiceHelper.getAttachments("pmfs_projectprocessdoc", processDocObj.getPkValue(), "attachmentpanel");		
			// One new bd_attachment id is reserved per source file and written as uid, so each
			// saved copy gets a fresh key. idIndex walks the id array in step with the list.
			long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sourceFileList.size());
			int idIndex = 0;
			for(Map<String,Object> attach : sourceFileList) {
				String url = (String) attach.get("url");
				String name = (String) attach.get("name");
				
				// 转存为临时文件
				String tempUrl = saveAsTempFile(url, name);
				
				attach.put("uid", String.valueOf(ids[idIndex++]));
				attach.put("url",tempUrl);
			}
			processFileEntryObj = new DynamicObject(processFileDt);			
			DynamicObject attachType = processDocObj.getDynamicObject("attachtype");
			processFileEntryObj.set("id", processDocObj.getPkValue());
			processFileEntryObj.set("processbillno", processDocObj.getString("billno"));
			processFileEntryObj.set("processattachtype", attachType);
			// A document without an attach type gets a null required flag instead of a lookup.
			processFileEntryObj.set("processnecessary", attachType != null? fileTypeToMustInputMap.get(attachType.getPkValue()):null);
			
			DynamicObjectCollection attachCols = processFileEntryObj.getDynamicObjectCollection("processattachfile");			
			//上传新文件
			AttachmentEdit attachmentField = getView().getControl("processattachfile");
			List<DynamicObject> attachFileObjs;
			try {
			    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(),sourceFileList);
			} catch (Exception e) {
				StackTraceElement[] stackTraces = e.getStackTrace();
				StringBuilder sb = new StringBuilder();
				for (StackTraceElement stackTrace : stackTraces) {
					sb.append(stackTrace.toString()).append("\r\n");
				}
				logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
				getView().showTipNotification(String.format(ResManager.loadKDString("过程文件“%s”传输错误，请通过关联单据查看此附件。", "ProjectKanBanUI_26", "pmgt-pmba-formplugin"), processDocObj.getString("billno")));
				attachFileObjs = new ArrayList<>();
			}
			
			// The keys of the saved attachments pick out the bd_attachment records that become the
			// row's file references; an empty set yields no files.
			Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
			for(DynamicObject attachFileObj : attachFileObjs) {
				attachSet.add(attachFileObj.getPkValue());
			}
			QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
			DynamicObjectCollection attachFileCols = orm.getByFilter("bd_attachment", filters);
			for(DynamicObject attachFileObj : attachFileCols) {
				processFileCol = attachCols.addNew();
				processFileCol.set("fbasedataid", attachFileObj);
			}
			processFileEntryObj.set("processattachfile", attachCols);
			processFileEntry.add(processFileEntryObj);
		}
				
		//获取项目调整审批（即 项目信息调整）			
		DynamicObjectCollection approvalFileEntry = getModel().getEntryEntity("approvalfileentry");
		DynamicObjectType approvalFileDt = approvalFileEntry.getDynamicObjectType();
		DynamicObject approvalFileObject;
		//获取已审核的项目信息调整单，按照审核日期降序排列
		QFilter filter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		filter.and(new QFilter("pro", QCP.equals,project.getPkValue()));		
		DynamicObject approvalAdjusts[] = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id,billno,auditdate", new QFilter[]{filter},"auditdate desc");
		//获取申报单
		DynamicObject projectApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "billno", new QFilter[]{new QFilter("pro",QCP.equals,project.getPkValue())});
		DynamicObject approvalAdjust;
		List<Map<String,Object>> attachments;
		// Only the first adjustment, the latest audited, is considered. If it has no attachments
		// the grid stays empty, and the approval bill is not tried instead.
		if(approvalAdjusts != null && approvalAdjusts.length > 0) {
			approvalAdjust = approvalAdjusts[0];
			attachments = AttachmentServiceHelper.getAttachments("pmas_pro_approvaladjust", approvalAdjust.getPkValue(), "attachmentpanel");
			if(attachments != null && attachments.size()>0) {
				//重新获取文件上传路径URL
				long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
				int idIndex = 0;
				for(Map<String,Object> attach : attachments) {
					String url = (String) attach.get("url");
					String name = (String) attach.get("name");
					// 转存为临时文件
					String tempUrl = saveAsTempFile(url, name);
					attach.put("uid", String.valueOf(ids[idIndex++]));
					attach.put("url",tempUrl);
				}
				
				approvalFileObject = new DynamicObject(approvalFileDt);
				approvalFileObject.set("id", approvalAdjust.getPkValue());
				approvalFileObject.set("approvalbillno", approvalAdjust.getString("billno"));
				
				DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");				
				//上传新文件
				AttachmentEdit attachmentField = getView().getControl("apppattachfile");
				List<DynamicObject> attachFileObjs;
				try {
				    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder sb = new StringBuilder();
					for (StackTraceElement stackTrace : stackTraces) {
						sb.append(stackTrace.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
					getView().showTipNotification(String.format(ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_27", "pmgt-pmba-formplugin"), approvalAdjust.getString("billno")));
					attachFileObjs = new ArrayList<>();
				}
				
				Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
				for(DynamicObject attachFileObj : attachFileObjs) {
					attachSet.add(attachFileObj.getPkValue());
				}
				
				QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
				DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
				for(DynamicObject attachFileObj : attachFileCols) {				
					DynamicObject approvalFileCol = attachCols.addNew();
					approvalFileCol.set("fbasedataid", attachFileObj);
				}
				// The file list is replaced only when something was saved; the row is added even
				// when the list is empty.
				if(attachCols.size() > 0) {		
					approvalFileObject.set("apppattachfile", attachCols);	
				}
				approvalFileEntry.add(approvalFileObject);
			}	
		} else {
			//如果不存在项目信息调整单 则查询 项目申报单的 附件
			attachments = AttachmentServiceHelper.getAttachments("pmas_pro_approval", projectApp.getPkValue(), "attachmentpanel");
			if(attachments != null && attachments.size()>0) {
				//重新获取文件上传路径URL
				long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
				int idIndex = 0;
				for(Map<String,Object> attach : attachments) {
					String url = (String) attach.get("url");
					String name = (String) attach.get("name");
					// 转存为临时文件
					String tempUrl = saveAsTempFile(url, name);
					attach.put("uid", String.valueOf(ids[idIndex++]));
					attach.put("url",tempUrl);
				}
				
				approvalFileObject = new DynamicObject(approvalFileDt);
				approvalFileObject.set("id", projectApp.getPkValue());
				approvalFileObject.set("approvalbillno", projectApp.getString("billno"));
				
				DynamicObjectCollection attachCols = approvalFileObject.getDynamicObjectCollection("apppattachfile");				
				//上传新文件
				AttachmentEdit attachmentField = getView().getControl("apppattachfile");
				List<DynamicObject> attachFileObjs;
				try {
				    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder sb = new StringBuilder();
					for (StackTraceElement stackTrace : stackTraces) {
						sb.append(stackTrace.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
					getView().showTipNotification(String.format(ResManager.loadKDString("项目信息调整文件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_27", "pmgt-pmba-formplugin"), projectApp.getString("billno")));
					attachFileObjs = new ArrayList<>();
				}
				
				Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
				for(DynamicObject attachFileObj : attachFileObjs) {
					attachSet.add(attachFileObj.getPkValue());
				}				
				QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
				DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
				for(DynamicObject attachFileObj : attachFileCols) {				
					DynamicObject approvalFileCol = attachCols.addNew();
					approvalFileCol.set("fbasedataid", attachFileObj);
				}
				approvalFileObject.set("apppattachfile", attachCols);	
				approvalFileEntry.add(approvalFileObject);		
			}
		}
			
		
		//获取已审核的立项审批单
		DynamicObjectCollection auditFileEntry = getModel().getEntryEntity("auditfileentry");
		DynamicObjectType auditFileDt = auditFileEntry.getDynamicObjectType();
		DynamicObject auditFileObject;
		
		// pmas_proj_audit is matched on its project field against the approval bill's id converted
		// to a string.
		projectFilter = new QFilter("project", QCP.equals,String.valueOf(projectApp.getPkValue()));
		statusFilter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		DynamicObject approvalAudits[] = BusinessDataServiceHelper.load("pmas_proj_audit", "billno", new QFilter[]{projectFilter,statusFilter});
		DynamicObject approvalAudit;
		if(approvalAudits != null && approvalAudits.length > 0) {	
			// Each audit that has attachments becomes one row; an audit without attachments adds
			// nothing.
			for(int i = 0;i<approvalAudits.length;i++) {
				approvalAudit = approvalAudits[i];
				attachments = AttachmentServiceHelper.getAttachments("pmas_proj_audit", approvalAudit.getPkValue(), "attachmentpanel");
				if(attachments != null && attachments.size()>0) {
					//重新获取文件上传路径URL
					long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
					int idIndex = 0;
					for(Map<String,Object> attach : attachments) {
						String url = (String) attach.get("url");
						String name = (String) attach.get("name");
						// 转存为临时文件
						String tempUrl = saveAsTempFile(url, name);
						attach.put("uid", String.valueOf(ids[idIndex++]));
						attach.put("url",tempUrl);
					}
					
					auditFileObject = new DynamicObject(auditFileDt);
					auditFileObject.set("id", approvalAudit.getPkValue());
					auditFileObject.set("auditbillno", approvalAudit.getString("billno"));
					
					DynamicObjectCollection attachCols = auditFileObject.getDynamicObjectCollection("auditattachfile");				
					//上传新文件
					AttachmentEdit attachmentField = getView().getControl("auditattachfile");
					List<DynamicObject> attachFileObjs;
					try {
					    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
					} catch (Exception e) {
						StackTraceElement[] stackTraces = e.getStackTrace();
						StringBuilder sb = new StringBuilder();
						for (StackTraceElement stackTrace : stackTraces) {
							sb.append(stackTrace.toString()).append("\r\n");
						}
						logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
						getView().showTipNotification(String.format(ResManager.loadKDString("立项审批附件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_28", "pmgt-pmba-formplugin"), approvalAudit.getString("billno")));
						attachFileObjs = new ArrayList<>();
					}
					
					Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
					for(DynamicObject attachFileObj : attachFileObjs) {
						attachSet.add(attachFileObj.getPkValue());
					}											
					QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
					DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
					for(DynamicObject attachFileObj : attachFileCols) {				
						DynamicObject approvalFileCol = attachCols.addNew();
						approvalFileCol.set("fbasedataid", attachFileObj);
					}
					if(attachCols.size() > 0) {		
						auditFileObject.set("auditattachfile", attachCols);	
					}
					auditFileEntry.add(auditFileObject);						
				}
			}
		}		
		
		//获取已审核的项目申报审批单
		DynamicObjectCollection proAuditFileEntry = getModel().getEntryEntity("proauditfileentry");
		DynamicObjectType proAuditFileDt = proAuditFileEntry.getDynamicObjectType();
		DynamicObject proAuditFileObject;
		
		// Approval audits are linked to the approval bill through proapp, and only approved ones
		// are read.
		projectFilter = new QFilter("proapp", QCP.equals,projectApp.getPkValue());
		statusFilter = new QFilter("billstatus", QCP.equals,StatusEnum.CHECKED.getValue());
		DynamicObject proAudits[] = BusinessDataServiceHelper.load("pmas_pro_app_audit", "billno", new QFilter[]{projectFilter,statusFilter});
		DynamicObject proAudit;
		if(proAudits != null && proAudits.length > 0) {	
			for(int i = 0;i<proAudits.length;i++) {
				proAudit = proAudits[i];
				attachments = AttachmentServiceHelper.getAttachments("pmas_pro_app_audit", proAudit.getPkValue(), "attachmentpanel");
				if(attachments != null && attachments.size()>0) {
					//重新获取文件上传路径URL
					long[] ids  = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), attachments.size());
					int idIndex = 0;
					for(Map<String,Object> attach : attachments) {
						String url = (String) attach.get("url");
						String name = (String) attach.get("name");
						// 转存为临时文件
						String tempUrl = saveAsTempFile(url, name);
						attach.put("uid", String.valueOf(ids[idIndex++]));							
						// These attachments also get this page's entity number and its data
						// primary key, which the other file groups do not set.
						attach.put("entityNum",this.getView().getEntityId());
						attach.put("billPkId",String.valueOf(this.getModel().getDataEntity().getPkValue()));
						attach.put("url",tempUrl);	
					}
					
					proAuditFileObject = new DynamicObject(proAuditFileDt);
					proAuditFileObject.set("id", proAudit.getPkValue());
					proAuditFileObject.set("proauditbillno", proAudit.getString("billno"));
					
					DynamicObjectCollection attachCols = proAuditFileObject.getDynamicObjectCollection("proauditattachfile");				
					//上传新文件
					AttachmentEdit attachmentField = getView().getControl("proauditattachfile");
					List<DynamicObject> attachFileObjs;
					try {
					    attachFileObjs = attachmentField.getAttachmentModel().saveAttachments(attachmentField.getModel(),getView().getPageId(), getModel().getDataEntityType().getName(), attachments);
					} catch (Exception e) {
						StackTraceElement[] stackTraces = e.getStackTrace();
						StringBuilder sb = new StringBuilder();
						for (StackTraceElement stackTrace : stackTraces) {
							sb.append(stackTrace.toString()).append("\r\n");
						}
						logger.error(String.format("ProjectKanBanUI.initProFileData %s", sb.toString()));
						getView().showTipNotification(String.format(ResManager.loadKDString("核准审批附件“%s”传输错误。请通过关联单据查看附件。", "ProjectKanBanUI_29", "pmgt-pmba-formplugin"), proAudit.getString("billno")));
						attachFileObjs = new ArrayList<>();
					}
					
					Set<Object> attachSet = new HashSet<>(attachFileObjs.size());
					for(DynamicObject attachFileObj : attachFileObjs) {
						attachSet.add(attachFileObj.getPkValue());
					}
																			
					QFilter[] filters = new QFilter[] {new QFilter("id", "in", attachSet)};			
					DynamicObjectCollection attachFileCols = orm.query("bd_attachment",filters);
					for(DynamicObject attachFileObj : attachFileCols) {				
						DynamicObject approvalFileCol = attachCols.addNew();
						approvalFileCol.set("fbasedataid", attachFileObj);
					}
					if(attachCols.size() > 0) {		
						proAuditFileObject.set("proauditattachfile", attachCols);	
					}
					proAuditFileEntry.add(proAuditFileObject);						
				}
			}
		}
		
		//获取项目下已审核、最新且成果文档强制的任务
		List<QFilter> qFilters = new ArrayList<>();
		
		projectFilter = new QFilter("project.id", QCP.equals,project.getPkValue());
		qFilters.add(projectFilter);
		QFilter latestTaskFilter = new QFilter("islatest",QCP.equals,"1");
		latestTaskFilter.and(new QFilter("status",QCP.equals,StatusEnum.CHECKED.getValue()));
		latestTaskFilter.and(new QFilter("relationtask",QCP.equals,0));
		qFilters.add(latestTaskFilter);
		// getTxTypeFilter returns null when it finds no matching task ids; the value is added to
		// the filter list as returned.
		QFilter txTypeFilter = getTxTypeFilter();
		qFilters.add(txTypeFilter);
		QFilter isForceFilter = new QFilter("taskresultdocentry.force",QCP.equals,DefaultEnum.YES.getValue());
		qFilters.add(isForceFilter);
		
		BillList billList = this.getControl("billlistap");
		// The filters replace the list's own filter parameter, and refreshData reloads it ordered
		// by taskseq ascending.
		billList.getFilterParameter().setQFilters(qFilters);
		billList.getFilterParameter().setOrderBy("taskseq asc");
		billList.refreshData();	
		
		//刷新界面
		getModel().updateEntryCache(appDataEntryEntity);
		getModel().updateEntryCache(processFileEntry);
		getModel().updateEntryCache(approvalFileEntry);
		getModel().updateEntryCache(auditFileEntry);
		getModel().updateEntryCache(proAuditFileEntry);
		
		getView().updateView("approdataentry");
		getView().updateView("processfileentry");
		getView().updateView("approvalfileentry");
		getView().updateView("auditfileentry");
		getView().updateView("proauditfileentry");
		
	}

	/**
	 * Turns an attachment download URL into a temporary full URL. The path is the text after
	 * download.do?path= up to the last &kdedcba, so the URL must contain both markers. The stored
	 * file is streamed into the temp file cache, and the client context path is put in front with
	 * exactly one slash between.
	 */
	private String saveAsTempFile(String url,String name) {
		// The split uses an escaped question mark because the argument is a regular expression;
		// element 1 is everything after the first match.
		String path = url.split("download.do\\?path=")[1];
		path = path.substring(0, path.lastIndexOf("&kdedcba"));
		InputStream inputStream = fileService.getInputStream(path);
		// 2 * 60 * 60 = 7200 seconds, so the temp URL lasts two hours.
		String tempUrl =tempFileCache.saveAsUrl(name, inputStream, 2*60*60);
		String address = RequestContext.get().getClientFullContextPath();
		// Appending a slash only when it is missing avoids both a double slash and a missing one
		// before the temp URL.
		if (!address.endsWith("/")) {
			address = address + '/';
		}
		return address + tempUrl;
	}

    /***
     * 事务类型过滤
     * @return 任务Id过滤条件
     */
    protected QFilter getTxTypeFilter() {
        QFilter txTypeFilter = new QFilter("number", QCP.equals, "001");
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[]{txTypeFilter});
        // The SQL runs on the same database route as the transaction-type entity, taken from its
        // metadata.
        String routeKey = EntityMetadataCache.getDataEntityType("pmpt_transactiontype").getDBRouteKey();
        String sql = " select fpkid,fentryid,fbasedataid from t_pmpt_multitxtype where fbasedataid=? ";
        List<Object> paramsList = new ArrayList<>(1);
        List<Object> taskIds = new ArrayList<>();
        if (txType != null) {
            paramsList.add(txType.getPkValue());
            // The parameter list holds only the type's primary key, bound to the single
            // placeholder.
            taskIds = DB.query(new DBRoute(routeKey), sql, paramsList.toArray(new Object[paramsList.size()]), new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    List<Object> result = new ArrayList<>(10);
                    while (rs.next()) {
                        // fentryid values become the ids the task filter matches on.
                        result.add(rs.getLong("fentryid"));
                    }
                    return result;
                }
            });
        }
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
        // These run in a fixed order: three grids are filled from budget bills, the expense budget
        // tree from the budget perform rows, and then the performance list is opened inside
        // budgetperformpanelap.
        initInBudgetData(proApp);
        initOutTotalBudgetData(proApp);
        initOutYearBudgetData(proApp);
        initOutBudgetData(proApp);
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
		DynamicObject project = proApp.getDynamicObject("pro");
		QFilter proFilter = new QFilter("project", QCP.equals, project.getPkValue());
		QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.IN.getValue());
		// Only ids are queried first; the bills are then loaded with the full entity type so that
		// every field copied below is present.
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
			// inbudgetid keeps the bill key for the inbudgetbillno hyperlink, which opens nothing
			// when the value is 0.
			inBudgetEntry.set("inbudgetid", inBudget.get("id"));
			inBudgetEntryEntity.add(inBudgetEntry);
		}
		this.getModel().updateEntryCache(inBudgetEntryEntity);
		this.getView().updateView("inbudgetlistentry");

		/**
		 * 初始化项目经营-经营预算-立项-预算明细记录（已审核&有效的立项信息）
		 */
		this.getModel().deleteEntryData("inbudgetentry");
		this.getView().setVisible(Boolean.FALSE, "performbillentry");
		QFilter statusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
		QFilter validFilter = new QFilter("isvalid", QCP.equals, DefaultEnum.YES.getValue());
		// The detail tree comes from a single bill matching project, approved status, valid flag
		// and source type IN.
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
				// pid keeps the tree shape; root rows carry 0.
				inBudget.set("pid", inbudgetTreeEntryObj.getLong("pid"));
				inBudget.set("budgetitemname", inbudgetTreeEntryObj.get("budgetitemname"));
				inBudget.set("instageamount", inbudgetTreeEntryObj.get("budgetamount"));
				inBudget.set("inbudgetitem", inbudgetTreeEntryObj.get("budgetitem"));
				inBudget.set("indescription", inbudgetTreeEntryObj.get("descriptionentry"));
				inBudget.set("incurrency", currency);
				// Only root rows (pid 0) are summed, so child amounts are not counted twice.
				// Example: roots of 100 and 50, with a child of 30 under the first, give a total
				// of 150.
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
		// The floating total appears only when rows exist and the sum is positive; its currency is
		// taken from the first row, since every row here shares the bill's currency.
		if (inbudgetEntryEntity.size() > 0) {
			if (totalInBudgetAmt.compareTo(BigDecimal.ZERO) > 0) {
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

        // The id query sorts by audit date descending; the rows are then built from the loaded
        // bills in the array's order.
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
     * 初始化支出预算数据
     * @param proApp 项目数据
     */
    protected void initOutBudgetData(DynamicObject proApp) {
        this.getModel().deleteEntryData("outbudgetentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", QCP.equals, project.getPkValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                "name, budgetamount, remindamt, controlamt, occupyamt, performamt, parent, currency",
                new QFilter[] { proFilter, sourceTypeFilter });
        // Ancestors must be present too, or child rows would point at parents that are not in the
        // grid.
        DynamicObject[] totalBudgets = findAllBudgets(budgets, null);
        Set<Long> parentIdSet = getAllParents(totalBudgets);
        DynamicObjectCollection outBudgetEntryEntity = this.getModel().getEntryEntity("outbudgetentry");
        for (DynamicObject budget : totalBudgets) {
            outBudgetEntryEntity.add(buildBudgetEntry(budget, outBudgetEntryEntity.getDynamicObjectType(), parentIdSet));
        }
        this.getModel().updateEntryCache(outBudgetEntryEntity);
        this.getView().updateView("outbudgetentry");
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
        // The child view can be fetched by page id only after showForm has opened it.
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
        if(loadIdSet == null){
            loadIdSet = new HashSet<>(budgets.length);
        }
        Set<Long> parentIdSet = new HashSet<>(budgets.length);
        for (DynamicObject budget : budgets) {
            // 当前项目不是最高级父级（根父级的父为none）
            long parentId = budget.getLong("parent");
            // A null parent or parent id 0 marks a root, which adds nothing to load.
            if (budget.get("parent") != null && parentId != 0) {
                parentIdSet.add(parentId);
            }
            loadIdSet.add(budget.getLong("id"));
        }
        // 将已经加载过的id去除
        parentIdSet.removeAll(loadIdSet);
        if (!parentIdSet.isEmpty()){
            // Parents are loaded with a wider field list than the first rows, but it includes
            // every field that buildBudgetEntry reads.
            DynamicObject[] parentBudgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                    "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt," +
                            " occupyamt, performamt, remainamt, contcurrency, org, contractcurrency",
                    new QFilter[] { new QFilter("id",  QCP.in, parentIdSet) });
            // The result keeps the earlier budgets first, followed by the newly loaded parents.
            DynamicObject[] totalBudgets = new DynamicObject[budgets.length + parentBudgets.length];
            System.arraycopy(budgets, 0, totalBudgets, 0, budgets.length);
            System.arraycopy(parentBudgets, 0, totalBudgets, budgets.length, parentBudgets.length);

            return findAllBudgets(totalBudgets, loadIdSet);
        }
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
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("name", budget.get("name"));
        budgetEntry.set("budgetamount", budget.get("budgetamount"));
        budgetEntry.set("remindamt", budget.get("remindamt"));
        budgetEntry.set("controlamt", budget.get("controlamt"));
        budgetEntry.set("occupyamt", budget.get("occupyamt"));
        budgetEntry.set("performamt", budget.get("performamt"));
        // budgetamount and occupyamt must both be non-null, since subtract is called on them
        // directly.
        BigDecimal remainAmt = budget.getBigDecimal("budgetamount").subtract(budget.getBigDecimal("occupyamt"));
        budgetEntry.set("remainamt", remainAmt);
        BigDecimal amount = budget.getBigDecimal("budgetamount");
        // A zero budget leaves remainrate unset rather than dividing by zero.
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
        // Supervision bills link to the project through billproject, not project.
        QFilter proFilter = new QFilter("billproject", QCP.equals, project.getPkValue());

        DynamicObject spvPerformObj = BusinessDataServiceHelper.loadSingle("pmfs_supervisperform",
                "superentryentity,superentryentity.projectstage,superentryentity.workitem,"
                        + "superentryentity.estimateendtime,superentryentity.actualendtime,superentryentity.itemwarninglight,"
                        + "superentryentity.hiddendata,superentryentity.deleted",
                new QFilter[] { proFilter, statusFilter });

        if (spvPerformObj == null) {
            return false;
        }
        DynamicObjectCollection superEntryEntity = spvPerformObj.getDynamicObjectCollection("superentryentity");

        int hiddenOrDeletedCount = 0;
        List<DynamicObject> showList = new ArrayList<>(superEntryEntity.size());
        for (DynamicObject entryObj : superEntryEntity) {
            boolean isHiddenData = entryObj.getBoolean("hiddendata");
            boolean isDeleted = entryObj.getBoolean("deleted");
            if (isHiddenData || isDeleted) {
                hiddenOrDeletedCount += 1;
            } else {
                showList.add(entryObj);
            }
        }
        // Example: with four rows of which four are hidden or deleted, the method returns false;
        // with three of four, it shows one row.
        if (hiddenOrDeletedCount >= superEntryEntity.size()) {
            return false;
        }
        DynamicObjectCollection spvEntryEntity = this.getModel().getEntryEntity("spventryentity");
        DynamicObjectType spvDt = spvEntryEntity.getDynamicObjectType();
        for (DynamicObject showSpv : showList) {
            DynamicObject spvObj = new DynamicObject(spvDt);
            // The grid row keeps the source row's id; viewSuperVisionHyperLink uses it to find
            // finish records by workitem and as its toggle key.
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

        // The finish-record grid stays hidden until a viewspvbill cell is clicked.
        this.getView().setVisible(Boolean.FALSE, "recordentryentity");
        return true;

    }


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("workspvbuttonap","basebuttonap","teambuttonap","objebuttonap","fundbuttonap","progbuttonap","contractbuttonap"
				,"probudgetbuttonap","profilebuttonap","modifybuttonap");
		// Contract links in the income and expense grids open the contract dashboard through
		// contractHyperLinkClick.
		EntryGrid incomeGrid =  this.getControl("incomecontdetail");
		incomeGrid.addHyperClickListener(this);
		EntryGrid outcomeGrid =  this.getControl("outcomecontdetail");
		outcomeGrid.addHyperClickListener(this);
		EntryGrid spvEntryGrid = this.getView().getControl("spventryentity");
		spvEntryGrid.addHyperClickListener(this);
		// Besides hyperlinks, the supervision grid reports cell clicks so that the viewspvbill
		// column can toggle the finish records.
		spvEntryGrid.addCellClickListener(this);
		EntryGrid proObjectEntryGrid = this.getView().getControl("proobjectiveentry");
		proObjectEntryGrid.addHyperClickListener(this);
		EntryGrid recordEntryGrid = this.getView().getControl("recordentryentity");
		recordEntryGrid.addHyperClickListener(this);
		EntryGrid outBudgetEntryGrid = this.getView().getControl("outbudgetentry");
		outBudgetEntryGrid.addHyperClickListener(this);
		// The expense budget grid also reports cell clicks for the checkbill column.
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

		// The ten name labels of the key-node strip, tasknamelabel0 to tasknamelabel9, each open
		// the plan monitor when clicked.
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

		// The task bill list reports hyperlinks for its name and resultname columns.
		BillList billlist = this.getControl("billlistap");
        billlist.addHyperClickListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String buttonKey = source.getKey();
		// These ten keys are the tab buttons registered above; any other control falls through to
		// the label switch.
		if (buttonKey.equalsIgnoreCase("workspvbuttonap") || buttonKey.equalsIgnoreCase("basebuttonap") || buttonKey.equalsIgnoreCase("modifybuttonap")
				|| buttonKey.equalsIgnoreCase("teambuttonap") || buttonKey.equalsIgnoreCase("objebuttonap") || buttonKey.equalsIgnoreCase("fundbuttonap")
				|| buttonKey.equalsIgnoreCase("progbuttonap") || buttonKey.equalsIgnoreCase("contractbuttonap") || buttonKey.equalsIgnoreCase("probudgetbuttonap")
				|| buttonKey.equalsIgnoreCase("profilebuttonap")) {
			this.getPageCache().put("buttonkey", buttonKey);
			this.changeButtonStyle(buttonKey);
			this.setVisibleFlexPanel(buttonKey);
			Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
			Object id = param.get("proAppId");
			if (id != null) {
				// The bill is loaded fresh on each tab click, so a panel always shows current data
				// rather than what afterBindData saw.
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
					// project and org are header fields set by initBaseData. The monitor opens
					// only when org has a value, and project must then be set as well.
					DynamicObject project = (DynamicObject) this.getModel().getValue("project");
					Map<String,Object> map = new HashMap<>();
					DynamicObject org  = (DynamicObject) this.getModel().getValue("org");
					if(org != null){
						map.put("orgId",org.getPkValue().toString());
						map.put("proId",project.getPkValue().toString());
						// The list form is built by ShowFormHelper, then the form id is switched
						// to the pmpt_proplanmonitortpl template while the bill form stays
						// pmpt_proplanmonitor.
						ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
								"pmpt_proplanmonitor", false, 2,false);
						listShowParameter.setBillFormId("pmpt_proplanmonitor");
						listShowParameter.setFormId("pmpt_proplanmonitortpl");
						// The monitor receives orgId and proId as strings in its custom
						// parameters.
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
					// The cached key was stored by afterBindData or by the last tab click.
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
	 * Maps a tab button key to the method that fills its panel; an unknown key does nothing. The
	 * loaders clear their grids before filling them, so a refresh replaces rows rather than
	 * appending.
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
	 * Moves the ten-node window back by one task. It shows the right arrow, decrements the start
	 * index kept under beginIndex, shows the left arrow only when the new start is above 0,
	 * redraws the slots from cruxnodeentry rows start to start+9, and stores the new start.
	 * Example: start 3 becomes 2, and rows 2 to 11 are shown.
	 */
	protected void preCruxNode() {
		this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		String beginIndex = this.getPageCache().get("beginIndex");
		// beginIndex is written by updateCruxNodeEntry when there are more than ten tasks, which
		// is also when the arrows first become visible.
		Integer beginRow = Integer.valueOf(beginIndex);
		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");
		beginRow--;
		if (beginRow > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});
		}

		DynamicObject[] taskArr = new DynamicObject[10];
		for (int i = 0; i < 10; i++) {
			// Each slot takes the task object stored in the row's cruxtask field, so
			// updateCruxFlex can read its name, date and status.
			taskArr[i] = cruxEntry.get(i + beginRow).getDynamicObject("cruxtask");
		}
		this.updateCruxFlex(taskArr);
		this.getPageCache().put("beginIndex", beginRow.toString());
	}

	/**
	 * Moves the window forward by one task. The right arrow stays visible only while more than ten
	 * rows remain after the new start. Example: with 13 rows, start 0 becomes 1 and 13 - 1 = 12 >
	 * 10 keeps the arrow. At start 3, 13 - 3 = 10 hides it, and rows 3 to 12, the last ten, are
	 * shown.
	 */
	protected void nextCruxNode() {
		this.getView().setVisible(Boolean.TRUE, new String[]{"leftarrowap"});
		String beginIndex = this.getPageCache().get("beginIndex");
		Integer beginRow = Integer.valueOf(beginIndex);
		DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");

		beginRow++;
		if ((cruxEntry.size() - beginRow) > 10) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
		}

		DynamicObject[] taskArr = new DynamicObject[10];
		for (int i = 0; i < 10; i++) {
			taskArr[i] = cruxEntry.get(i + beginRow).getDynamicObject("cruxtask");
		}
		this.updateCruxFlex(taskArr);
		this.getPageCache().put("beginIndex", beginRow.toString());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("viewproobjective".equals(key)) {
			int row = this.getModel().getEntryCurrentRowIndex("proobjectiveentry");
			DynamicObject entryRowObj = this.getModel().getEntryEntity("proobjectiveentry").get(row);
			DynamicObject proObjective = entryRowObj.getDynamicObject("billnumber");
			if (proObjective != null) {
				// Only the text field is loaded, looked up by the row bill's primary key.
				proObjective = BusinessDataServiceHelper.loadSingle("pmas_projectobjective","objective",
						new QFilter[] {new QFilter("id", "=", proObjective.getPkValue())});
				this.getModel().setValue("objective", proObjective.get("objective"));
				this.getView().updateView("objective");
			}
		} else if ("viewscheme".equals(key)) {
			int row = this.getModel().getEntryCurrentRowIndex("proschemeentry");
			DynamicObject entryRowObj = this.getModel().getEntryEntity("proschemeentry").get(row);
			DynamicObject proScheme = entryRowObj.getDynamicObject("schemenumber");
			if (proScheme != null) {
				proScheme = BusinessDataServiceHelper.loadSingle("pmas_projectprogramme","programme",
						new QFilter[] {new QFilter("id", "=", proScheme.getPkValue())});
				this.getModel().setValue("programme", proScheme.get("programme"));
				this.getView().updateView("programme");
			}
		}
	}

	/**
	 * Fills the contract tab. It sets the currency and rate table, rebuilds the income and expense
	 * contract grids, takes one rate per contract into the project currency, computes the totals,
	 * and then draws six pie charts. The order matters: the rates are read from the grid rows, and
	 * the charts read totals that updateContractAmount writes to the model and page cache.
	 */
	protected void initContractData(DynamicObject proApp) {
		// The amounts below are summed in the project currency and its rate table.
		this.updateProjectCurrencyInfo(proApp);
		DynamicObject project = proApp.getDynamicObject("pro");
		this.updateIncomeContDetail(project);
		this.updateOutComeContDetail(project);

		Map<Object, BigDecimal> inExchangeRateMap = this.getContractExchangeRateMap(true);
		Map<Object, BigDecimal> outExchangeRateMap = this.getContractExchangeRateMap(false);
		this.updateContractAmount(inExchangeRateMap, outExchangeRateMap, project);

		this.updateAllPieChart();
	}

	/**
	 * Draws the settle, apply and register charts, first for income and then for expense; each
	 * reads totals set by updateContractAmount.
	 */
	protected void updateAllPieChart() {
		this.updateSettlePieChart(true);
		this.updateSettlePieChart(false);
		this.updateApplyPieChart(true);
		this.updateApplyPieChart(false);
		this.updateRegisterPieChart(true);
		this.updateRegisterPieChart(false);
	}

	/**
	 * Draws a two-slice ring from a map holding controlName, chartTitle, and item, value and
	 * colour for each slice. Only the first slice gets a label, placed in the centre with
	 * formatter {d}%, so the ring reads as that slice's share; the second slice's label is hidden.
	 * Radii of 70% and 80% make the ring, and its centre at 50%/45% leaves room for the title at
	 * the bottom.
	 */
	protected void initPieChart(Map<String, Object> paramMap) {
		PieChart completePieChart = this.getView().getControl((String)paramMap.get("controlName"));
		// Old data is cleared first, so calling this again on refresh does not stack extra slices.
		completePieChart.clearData();

		PieSeries series = completePieChart.createPieSeries((String) paramMap.get("chartTitle"));
		series.setRadius("70%", "80%");
		series.setCenter("50%", "45%");

		series.addData((String) paramMap.get("itemOne"), (BigDecimal) paramMap.get("valueOne"),
				(String) paramMap.get("colorOne"));
		series.addData((String) paramMap.get("itemTwo"), (BigDecimal) paramMap.get("valueTwo"), (String) paramMap.get("colorTwo"));

		List<Object> data = series.getData();
		// The slice maps are read back by position, 0 for the slice added first and 1 for the
		// second, and a label entry is added to each.
		Map dataMap = (HashMap) data.get(0);
		Map<String, Object> labelMap = new HashMap<>();
		Map<String, Object> normalMap = new HashMap<>();
		normalMap.put("show", true);
		normalMap.put("fontSize", 25);
		normalMap.put("position", "center");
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
		// bindData(null) sends the configured series, label and title settings to the chart.
		completePieChart.bindData(null);
	}

	/**
	 * Ring of the received (income) or paid (expense) amount against the contract total kept in
	 * the page cache. Example: total 1,000 and registered 400 give slices of 400 and 600, shown as
	 * 40%. When both values are zero, the slices are 0 and 1, so the ring shows 0% instead of
	 * dividing zero by zero.
	 */
	protected void updateRegisterPieChart(boolean isIncome) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome ? "inregisterpiechart" : "outregisterpiechart");
		paramMap.put("chartTitle", isIncome ? ResManager.loadKDString("合同收款率", "ProjectKanBanUI_0", "pmgt-pmba-formplugin") : ResManager.loadKDString("合同付款率", "ProjectKanBanUI_1", "pmgt-pmba-formplugin"));
		paramMap.put("itemOne", isIncome ? ResManager.loadKDString("累计收款金额", "ProjectKanBanUI_2", "pmgt-pmba-formplugin") : ResManager.loadKDString("累计付款金额", "ProjectKanBanUI_3", "pmgt-pmba-formplugin"));
		paramMap.put("itemTwo", isIncome ? ResManager.loadKDString("未收款金额", "ProjectKanBanUI_4", "pmgt-pmba-formplugin") : ResManager.loadKDString("未付款金额", "ProjectKanBanUI_5", "pmgt-pmba-formplugin"));

		BigDecimal totalAmount = this.getContractAmount(isIncome);
		// The registered total is read back from the model field that updateContractAmount set, so
		// it must run first.
		BigDecimal totalRegisterAmount = (BigDecimal)this.getModel().getValue(isIncome ? "totalinregisteramt" : "totaloutregisteramt");
		if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && totalRegisterAmount.compareTo(BigDecimal.ZERO) == 0) {
			paramMap.put("valueOne", BigDecimal.ZERO);
			paramMap.put("valueTwo", BigDecimal.ONE);
		} else {
			paramMap.put("valueOne", totalRegisterAmount);
			paramMap.put("valueTwo", totalAmount.subtract(totalRegisterAmount));
		}

		paramMap.put("colorOne", "#5582f3");
		paramMap.put("colorTwo", "#999");
		this.initPieChart(paramMap);
	}

	/**
	 * Ring of the applied amount against the contract total, built the same way. Example: total
	 * 500 and applied 500 give 500 and 0, shown as 100%; two zeros give the 0 and 1 slices.
	 */
	protected void updateApplyPieChart(boolean isIncome) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome ? "inapplypiechart" : "outapplypiechart");
		paramMap.put("chartTitle", isIncome ? ResManager.loadKDString("合同请款率", "ProjectKanBanUI_6", "pmgt-pmba-formplugin") : ResManager.loadKDString("合同付款申请率", "ProjectKanBanUI_7", "pmgt-pmba-formplugin"));
		paramMap.put("itemOne", isIncome ? ResManager.loadKDString("累计请款金额", "ProjectKanBanUI_8", "pmgt-pmba-formplugin") : ResManager.loadKDString("累计付款申请金额", "ProjectKanBanUI_9", "pmgt-pmba-formplugin"));
		paramMap.put("itemTwo", isIncome ? ResManager.loadKDString("未请款金额", "ProjectKanBanUI_10", "pmgt-pmba-formplugin") : ResManager.loadKDString("未付款申请金额", "ProjectKanBanUI_11", "pmgt-pmba-formplugin"));

		BigDecimal totalAmount = this.getContractAmount(isIncome);
		BigDecimal totalApplyAmount = (BigDecimal) this.getModel().getValue(isIncome ? "totalinapplyamt" : "totaloutapplyamt");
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

	/**
	 * Ring of the settled amount against the contract total; the titles are the same for income
	 * and expense, and only the control and field names change.
	 */
	protected void updateSettlePieChart(boolean isIncome) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("controlName", isIncome ? "insettlepiechart" : "outsettlepiechart");
		paramMap.put("chartTitle", ResManager.loadKDString("合同结算率", "ProjectKanBanUI_12", "pmgt-pmba-formplugin"));
		paramMap.put("itemOne", ResManager.loadKDString("累计结算金额", "ProjectKanBanUI_13", "pmgt-pmba-formplugin"));
		paramMap.put("itemTwo", ResManager.loadKDString("未结算金额", "ProjectKanBanUI_14", "pmgt-pmba-formplugin"));

		BigDecimal totalAmount = this.getContractAmount(isIncome);
		BigDecimal totalSettleAmount = (BigDecimal) this.getModel().getValue(isIncome ? "totalinsettleamt" : "totaloutsettleamt");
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

    /**
     * 获取页面缓存中的合同总金额
     */
    protected BigDecimal getContractAmount(boolean isIncomeContract) {
        BigDecimal totalAmount;
        if (isIncomeContract) {
            String totalInContAmount = getPageCache().get("totalincontamount");
            if (totalInContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalInContAmount);
            }
        } else {
            String totalOutContAmount = getPageCache().get("totaloutcontamount");
            if (totalOutContAmount == null) {
                totalAmount = BigDecimal.ZERO;
            } else {
                totalAmount = new BigDecimal(totalOutContAmount);
            }
        }
        return totalAmount;
    }

    /**
     * 更新合同金额
     */
    protected void updateContractAmount(Map<Object, BigDecimal> inExchangeRateMap,
                                        Map<Object, BigDecimal> outExchangeRateMap,
                                        DynamicObject project) {
        // 初始化收入合同详细信息的总数
        BigDecimal totalInAmount = BigDecimal.ZERO;
        // 结算金额
        BigDecimal totalSettleAmount = BigDecimal.ZERO;
        // 申请金额
        BigDecimal totalApplyAmount = BigDecimal.ZERO;
        // 实收金额
        BigDecimal totalRegisterAmount = BigDecimal.ZERO;
        // 查询收入合同分录
        DynamicObjectCollection inContractEntry = getModel().getEntryEntity("incomecontdetail");
        // 遍历
        for (DynamicObject entry : inContractEntry) {
            // 收入合同
            DynamicObject contract = entry.getDynamicObject("incomecontract");
            // 汇率
            BigDecimal rate = inExchangeRateMap.get(contract.getPkValue());
            // 总金额
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotaloftaxamount")).multiply(rate);
            // Missing amounts count as 0. Example: an amount of 100 at rate 7 adds 700 in the
            // project currency.
            totalInAmount = totalInAmount.add(amount);
            // 结算金额
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            // 申请金额
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("intotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);
        }
        // 查询真实已收入数据
        BigDecimal totalRealAmount = BigDecimal.ZERO;
        if (project != null) {
            // Received amounts come from approved income-apply bills whose rows name this project
            // in contpro. Each loaded row's entryrecamount is added without any rate conversion.
            QFilter applyFilter = new QFilter("entryentity.contpro", "=", project.getPkValue()).and("billstatus", "=", StatusEnum.CHECKED.getValue());
            //按分录关联项目过滤
            DynamicObject[] incomeApply = BusinessDataServiceHelper.load("pmct_incomeapply", String.join(",", "entryentity.entryrecamount", "entryentity.entryrecnotaxamount"), new QFilter[]{
                    applyFilter});
            for (DynamicObject incomeApplyDO : incomeApply) {
                DynamicObjectCollection detailApplyDOC = incomeApplyDO.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailIncomeApply : detailApplyDOC) {
                    totalRealAmount = totalRealAmount.add(detailIncomeApply.getBigDecimal("entryrecamount"));
                }
            }
        }
        totalRegisterAmount = totalRealAmount;
        // The page cache keeps the plain total for getContractAmount, while the model field gets
        // the scaled text below.
        getPageCache().put("totalincontamount", totalInAmount.toString());
        // 币别符号
        DynamicObject projectCurrency = (DynamicObject) getModel().getValue("currency");
        // The model currency must already be set, which updateProjectCurrencyInfo does from the
        // approval bill's currencyfield; its sign prefixes every display amount.
        String sign = projectCurrency.getString("sign");
        // Example: 1,234,500 is divided by 10,000 to 10 places, then trailing zeros are stripped,
        // giving the sign followed by 123.45.
        getModel().setValue(  "totalincontamount", sign + totalInAmount.divide(BigDecimal.valueOf(10000),10, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());
        getModel().setValue("totalinsettleamt", totalSettleAmount);
        getModel().setValue("totalinapplyamt",totalApplyAmount);
        getModel().setValue("totalinregisteramt", totalRegisterAmount );
        getView().updateView("totalincontamount");
        getView().updateView("totalinsettleamt");
        getView().updateView("totalinapplyamt");
        getView().updateView("totalinregisteramt");  

        // 初始化支出合同详情中的总数
        BigDecimal totalOutAmount = BigDecimal.ZERO;
        // The settled and applied totals are reused for the expense side, so they are reset to
        // zero here; the income values are already in the model.
        totalSettleAmount = BigDecimal.ZERO;
        totalApplyAmount = BigDecimal.ZERO;
        DynamicObjectCollection outContractEntry = getModel().getEntryEntity("outcomecontdetail");
        for (DynamicObject entry : outContractEntry) {
            DynamicObject contract = entry.getDynamicObject("outcomecontract");
            BigDecimal rate = outExchangeRateMap.get(contract.getPkValue());
            BigDecimal amount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotaloftaxamount")).multiply(rate);
            totalOutAmount = totalOutAmount.add(amount);
            BigDecimal settleAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalsettleamount")).multiply(rate);
            totalSettleAmount = totalSettleAmount.add(settleAmount);
            //申请金额
            BigDecimal applyAmount = getDefaultZeroBigDecimal(entry.getBigDecimal("outtotalapplyoftaxamount")).multiply(rate);
            totalApplyAmount = totalApplyAmount.add(applyAmount);

        }
        
        //查询真实已付款数据
        totalRegisterAmount = BigDecimal.ZERO;
        if (project != null) {
        
            // Paid amounts come from approved payment-apply bills whose rows name this project,
            // with entrypaidamount added unconverted.
            QFilter applyFilter = new QFilter("entryentity.contpro","=", project.getPkValue()).and("billstatus","=",StatusEnum.CHECKED.getValue());
            //按分录关联项目过滤
            DynamicObject[] paymentApply = BusinessDataServiceHelper.load("pmct_paymentapply", String.join(",", "entryentity.entrypaidamount", "entryentity.entrypaidexcltaxamount"), new QFilter[]{
                    applyFilter});
            for (DynamicObject payment : paymentApply) {
                DynamicObjectCollection detailPayments = payment.getDynamicObjectCollection("entryentity");
                //累加已支付金额
                for (DynamicObject detailPay : detailPayments) {
                    totalRegisterAmount = totalRegisterAmount.add(detailPay.getBigDecimal("entrypaidamount"));
                }

            }
        }
         
        // As on the income side, the plain total goes to the page cache and the scaled text to the
        // model.
        getPageCache().put("totaloutcontamount", totalOutAmount.toString());
        getModel().setValue("totaloutcontamount", sign + totalOutAmount.divide(BigDecimal.valueOf(10000),10, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());        
        getModel().setValue("totaloutsettleamt", totalSettleAmount);
        getModel().setValue("totaloutapplyamt", totalApplyAmount);
        getModel().setValue("totaloutregisteramt", totalRegisterAmount);

        getView().updateView("totaloutcontamount");
        getView().updateView("totaloutsettleamt");
        getView().updateView("totaloutapplyamt");
        getView().updateView("totaloutregisteramt");

        // 利润
        BigDecimal profit = totalInAmount.subtract(totalOutAmount);
        // 利润显示单位调整
        getModel().setValue("profit", sign + profit.divide(BigDecimal.valueOf(10000),10, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());
        // 利润率 利润/合同总金额
        if (totalInAmount.compareTo(BigDecimal.ZERO) != 0) {
            // The profit rate uses the unscaled totals, not the scaled display. For example,
            // income 1,000 and expense 800 give 200 / 1,000 = 0.2, shown as 20. When income is
            // zero, the rate is cleared.
            getModel().setValue("profitrate", profit.divide(totalInAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)));
        } else {
            // The rate is cleared when income is zero, so no division by zero happens.
            getModel().setValue("profitrate", null);
        }
        getView().updateView("profitrate");
        getView().updateView("profit");
    }

    /**
     * 获取项目合同汇率map
     */
    protected Map<Object, BigDecimal> getContractExchangeRateMap(boolean isIncome) {
        HashMap<Object, BigDecimal> exchangeRateMap = new HashMap<>();
        // 项目的币别
        DynamicObject projectCurrency = (DynamicObject) getModel().getValue("currency");
        DynamicObject exchangeTable = (DynamicObject) getModel().getValue("projectratetable");
        // 详细信息
        DynamicObjectCollection incomeContDetailCol = getModel().getEntryEntity(isIncome ? "incomecontdetail" : "outcomecontdetail");
        for (DynamicObject entry : incomeContDetailCol) {
            DynamicObject contract = entry.getDynamicObject(isIncome ? "incomecontract" : "outcomecontract");
            BigDecimal exchangeRate = CurrencyHelper.getExchangeRateByContract(contract, projectCurrency, exchangeTable);
            exchangeRateMap.put(contract.getPkValue(), exchangeRate);
        }
        return exchangeRateMap;
    }

    /**
     * 刷新收入合同分录：
     * 1、加载当前项目下收入方向、已审核、非多部分结算的收入合同，逐行填充分录；
     * 2、从已审核的收入申请、收入登记及收入合同结算单中，汇总当前项目下多部分结算合同的申请、实收、结算金额，
     * 每个多部分结算合同追加一行分录。
     */
    protected void updateIncomeContDetail(DynamicObject project) {
        // 清空当前收入合同分录集合
        getModel().deleteEntryData("incomecontdetail");

        // Single-settlement contracts are filled from their own running totals; multi-part
        // contracts are rebuilt from their documents further down.
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "in");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter multiContractFilter = new QFilter("multipartsettlement", "=", false);

        // 查询当前项目下的收入合同
        DynamicObject[] inContractCol = BusinessDataServiceHelper.load("pmct_incontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount",
            new QFilter[]{projectFilter, payDirectionFilter, billStatusFilter, multiContractFilter});


        // 按收入合同逐行填充分录
        if (inContractCol != null && inContractCol.length > 0) {
            // Rows are batch-created so that index i matches inContractCol[i].
            getModel().batchCreateNewEntryRow("incomecontdetail", inContractCol.length);
            getModel().beginInit();
            for (int i = 0; i < inContractCol.length; i++) {
                getModel().setValue("incontractcurrency", inContractCol[i].getDynamicObject("currency"), i);
                // The contract is set by primary key, and the field resolves it to the bill.
                getModel().setValue("incomecontract", inContractCol[i].getPkValue(), i);
                getModel().setValue("intotaloftaxamount", inContractCol[i].getBigDecimal("totaloftaxamount"), i);
                getModel().setValue("intotalsettleamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // Surplus = contract total - settled total. Example: 1,000 and 300 give 700.
                getModel().setValue("insurplusamount", inContractCol[i].getBigDecimal("totaloftaxamount").
                    subtract(inContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                // 已申请金额取收入合同实收总额
                getModel().setValue("intotalapplyoftaxamount", inContractCol[i].getBigDecimal("totalapplyoftaxamount"), i);
                // intotalapplyoftaxamount shows the applied total, while intotalapplyamount shows
                // the received total.
                getModel().setValue("intotalapplyamount", inContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                // 已申请比例=已申请（收入合同实收总额）/合同结算总额
                BigDecimal totalSettleOfTaxAmount = inContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // The ratio stays unset when nothing is settled. Example: received 150 over
                // settled 300 gives 0.5, rounded to 10 places and stored as a double.
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    getModel().setValue("inapplyradio", inContractCol[i].getBigDecimal("totalrealoftaxamount").
                        divide(totalSettleOfTaxAmount, 10, RoundingMode.HALF_UP).doubleValue(), i);
                }

                // 未收款金额=已结算金额-收入合同实收总额
                getModel().setValue("inrecvuncolamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount").
                    subtract(inContractCol[i].getBigDecimal("totalrealoftaxamount")), i);
                // 累计发票金额取收入合同开票总额
                getModel().setValue("intotalinvoiceamount", inContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);
            }
            getModel().endInit();
        }
        getView().updateView("incomecontdetail");

        // 维护对应的多部合同结算金额
        List<Object> multiContractList = new ArrayList<>(10);
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap<>(16);
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap<>(16);
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap<>(16);

        // 汇总已审核收入申请中的申请金额
        String properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "applyoftaxamount");
        // Approved income-apply bills of every project are loaded, and their rows are filtered by
        // contpro in memory.
        DynamicObject[] incomeApplyS = BusinessDataServiceHelper.load("pmct_incomeapply", properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeApplyS.length > 0) {
            for (DynamicObject incomeApply : incomeApplyS) {
                DynamicObjectCollection contractEntry = incomeApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() <= 0) {
                    continue;
                }
                List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null &&
                        contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                if (contractList.size() <= 0) {
                    continue;
                }
                for(DynamicObject contractObject:contractList){
                    DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                    if (contract == null) {
                        continue;
                    }
                    // Each row's contract is reloaded in full to read its multipartsettlement flag
                    // and original amount; a contract that appears on several rows is loaded each
                    // time.
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_incontract"));
                    // 过滤掉单合同
                    if (!contract.getBoolean("multipartsettlement")) {
                        continue;
                    }
                    // 记录合同原始金额
                    if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    //维护申请
                    BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("applyoftaxamount");
                    if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                        // multiContractList keeps first-seen order and holds each id once; it
                        // decides which rows are appended at the end.
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }


        // Approved income registers are read the same way, and their receiptoftaxamount values are
        // summed per multi-part contract.
        properties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "receiptoftaxamount");
        DynamicObject[] incomeRegisters = BusinessDataServiceHelper.load("pmct_incomeregister", properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeRegisters != null && incomeRegisters.length > 0) {
            for (DynamicObject incomeRegister : incomeRegisters) {
                DynamicObjectCollection contractEntry = incomeRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() <= 0) {
                    continue;
                }
                List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro") != null &&
                        contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue())).collect(Collectors.toList());
                if (contractList.size() <= 0) {
                    continue;
                }
                for(DynamicObject contractObject:contractList){
                    DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                    if (contract == null) {
                        continue;
                    }
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_incontract"));
                    // 过滤掉单合同
                    if (!contract.getBoolean("multipartsettlement")) {
                        continue;
                    }
                    // 记录合同原始金额
                    if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    //维护实收金额
                    BigDecimal registerAmount = contractObject.getBigDecimal("receiptoftaxamount");
                    if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        registerAmount = registerAmount.add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        contractRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }

        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap<>(16);
        properties = String.join(",", "contract", "project", "settleoftaxamount");
        projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        projectFilter.and(new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue()));
        // 当前做多笔结算的才需要被筛查到明细中
        DynamicObject[] inContractSettles = BusinessDataServiceHelper.load("pmct_incontract_settle", properties,
                new QFilter[]{projectFilter});
        if (inContractSettles != null && inContractSettles.length > 0) {
            // 设置已结算金额
            for (DynamicObject inContractSettle : inContractSettles) {
                DynamicObject contract = inContractSettle.getDynamicObject("contract");
                if (contract == null) {
                    continue;
                }
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                    EntityMetadataCache.getDataEntityType("pmct_incontract"));
                // 过滤掉单合同
                if (!contract.getBoolean("multipartsettlement")) {
                    continue;
                }

                // 记录合同原始金额
                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                }

                // Settled amounts are summed per contract across every settlement bill.
                BigDecimal settleOfTaxAmount = inContractSettle.getBigDecimal("settleoftaxamount");
                if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                    settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                }
                contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                if (!multiContractList.contains(contract.getPkValue())) {
                    multiContractList.add(contract.getPkValue());
                }
            }
        }

        // One row is appended per multi-part contract, after the single-settlement rows; a missing
        // or zero sum stays 0.
        if (multiContractList.size() > 0) {
            getModel().beginInit();
            for (Object contractId : multiContractList) {
                // createNewEntryRow appends to the end of the grid and returns the index used for
                // this contract's values.
                int newEntryRow = getModel().createNewEntryRow("incomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,
                    EntityMetadataCache.getDataEntityType("pmct_incontract"));
                
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount =BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;                
                if (contractSettleOfTaxAmountMap.get(contractId) != null &&
                    contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                }
                if(contractRegisterOfTaxAmountMap.get((contractId)) !=null && contractRegisterOfTaxAmountMap.get((contractId)).compareTo(BigDecimal.ZERO)!=0){
                    totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);

                 }
                if(contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) !=0 ){
                    totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);               
                   
                }

                getModel().setValue("incomecontract", contractId, newEntryRow);
                getModel().setValue("incontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                getModel().setValue("intotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);
                getModel().setValue("intotalsettleamount", totalSettleAmount, newEntryRow);
                getModel().setValue("intotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                getModel().setValue("intotalapplyamount", totalRegisterAmount, newEntryRow);
                getModel().setValue("insurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                // 已申请比例=已申请（收入合同实收总额）/合同结算总额
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Example: received 150 over settled 400 gives 0.3750, rounded here to 4
                    // places.
                    getModel().setValue("inapplyradio", totalRegisterAmount.
                        divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }
                // 未收款金额=已结算金额-收入合同实收总额
                getModel().setValue("inrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                // 累计发票金额取收入合同开票总额
                getModel().setValue("intotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            getModel().endInit();
            getView().updateView("incomecontdetail");
        }
    }

    /**
     * 获取录入项目信息看板合同成本信息-支出合同变更详情
     *
     * @param project 项目。
     */
    protected void updateOutComeContDetail(DynamicObject project) {
        //清空支出合同明细
        this.getModel().deleteEntryData("outcomecontdetail");
        //查询条件 - 项目
        QFilter pro = new QFilter("project", "=", project.getPkValue());
        //查询条件 - 付款方向为支出
        QFilter paydirection = new QFilter("paydirection", "=", "out");
        //查询条件 - 已审核
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // 不分段结算
        QFilter isMultiFilter = new QFilter("multipartsettlement", "=", Boolean.FALSE);

        // 1.获取当前项目下已审核且不分段结算的支出合同
        String selectProperties = "id,currency,totaloftaxamount," + "totalrealoftaxamount,totalsettleoftaxamount"
                + ",totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount";

        // Only approved, non-multi-part expense contracts of this project are loaded in this first
        // step.
        DynamicObject[] outContractCol = BusinessDataServiceHelper.load("pmct_outcontract", selectProperties,
                new QFilter[] {pro, paydirection, statusFilter, isMultiFilter});

        // contractIdList and indexMap record each contract already in the grid and its row. Sums
        // found later are written to that row instead of adding a second row for the same
        // contract.
        List<Object> contractIdList = new ArrayList<>(10);
        Map<Object, Integer> indexMap = new HashMap<>(10);

        if (outContractCol != null && outContractCol.length > 0) {

            this.getModel().batchCreateNewEntryRow("outcomecontdetail", outContractCol.length);

            // 1.1填写支出合同的已结算金额、已付金额、剩余金额等
            this.getModel().beginInit();
            for (int i = 0; i < outContractCol.length; i++) {

                this.getModel().setValue("outcomecontract", outContractCol[i].getPkValue(), i);
                this.getModel().setValue("outcontractcurrency", outContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("outtotaloftaxamount", outContractCol[i].getBigDecimal("totaloftaxamount"), i);

                this.getModel().setValue("outtotalsettleamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // outtotalapplyamount shows the paid total taken from totalrealoftaxamount.
                this.getModel().setValue("outtotalapplyamount", outContractCol[i].getBigDecimal("totalrealoftaxamount"), i);

                this.getModel().setValue("outsurplusamount", outContractCol[i].getBigDecimal("totaloftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);

                BigDecimal totalSettleOfTaxAmount = outContractCol[i].getBigDecimal("totalsettleoftaxamount");

                // Example: paid 300 over settled 400 gives 0.75, rounded to 4 places; a zero
                // settled total leaves the ratio unset.
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    //计算累计已付金额与结算金额比
                    this.getModel().setValue("outapplyradio",
                            outContractCol[i].getBigDecimal("totalrealoftaxamount")
                                    .divide(totalSettleOfTaxAmount, 4, RoundingMode.HALF_UP).doubleValue(), i);
                }

                this.getModel().setValue("outrecvuncolamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalrealoftaxamount")), i);

                this.getModel().setValue("outtotalinvoiceamount",
                        outContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);

                contractIdList.add(outContractCol[i].getPkValue());
                indexMap.put(outContractCol[i].getPkValue(), i);
            }
            this.getModel().endInit();
        }

        this.getView().updateView("outcomecontdetail");

        selectProperties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "thispayableamount", "contcurrency");

        //查询合同付款申请
        DynamicObject[] paymentApplyS = BusinessDataServiceHelper.load("pmct_paymentapply", selectProperties,
                new QFilter[] {new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});

        //用于存储关联单据中的支出合同
        List<Object> multiContractList = new ArrayList<>(10);

        //支出合同的签约含税金额
        Map<Object, BigDecimal> contractOriginalOfTaxAmountMap = new HashMap<>(16);
        //支出合同的付款申请金额
        Map<Object, BigDecimal> contractApplyOfTaxAmountMap = new HashMap<>(16);

        if (paymentApplyS != null && paymentApplyS.length > 0) {

            for (DynamicObject paymentApply : paymentApplyS) {
                DynamicObjectCollection contractEntry = paymentApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() > 0) {

                    // 查找当前项目下已审核的合同付款申请关联的支出合同,并汇总本次应付金额
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro")
                            != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue()))
                            .collect(Collectors.toList());

                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                //支出合同付款申请的本次应付金额
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("thispayableamount");
                                if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);

                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        selectProperties = String.join(",", "id", "contract", "project", "curpaytotal");
        // 项目
        pro = new QFilter("project", "=", project.getPkValue());
        //查询条件 - 已审核
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        pro.and(statusFilter);

        //查询合同申报付款
        DynamicObject[] applyPayments = BusinessDataServiceHelper.load("pmct_applymentpay", selectProperties, new QFilter[] {pro});

        if (applyPayments != null && applyPayments.length > 0) {

            for (DynamicObject applyPayment : applyPayments) {
                DynamicObject contract = applyPayment.getDynamicObject("contract");

                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    //支出合同的申报付款的本次付款金额
                    BigDecimal applyOfTaxAmount = applyPayment.getBigDecimal("curpaytotal");
                    if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                    }
                    contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);

                    if (!multiContractList.contains(contract.getPkValue())) {
                        multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }

        //支出合同的付款登记含税金额
        Map<Object, BigDecimal> contractRegisterOfTaxAmountMap = new HashMap<>(16);

        selectProperties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "thispaymentoftaxamount");
        //查询合同付款登记
        DynamicObject[] paymentRegisters = BusinessDataServiceHelper.load("pmct_paymentregister", selectProperties,
                new QFilter[] {new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});

        if (paymentRegisters != null && paymentRegisters.length > 0) {

            for (DynamicObject paymentRegister : paymentRegisters) {
                DynamicObjectCollection contractEntry = paymentRegister.getDynamicObjectCollection("entryentity");
                if (contractEntry != null && contractEntry.size() > 0) {

                    // 查找当前项目下已审核的合同付款登记关联的支出合同,并汇总本次付款含税金额
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro")
                                    != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue()))
                            .collect(Collectors.toList());

                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                //支出合同付款登记的本次付款含税金额
                                BigDecimal registerAmount = contractObject.getBigDecimal("thispaymentoftaxamount");
                                if (contractRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    registerAmount = registerAmount.add(contractRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contractRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);

                                if (!multiContractList.contains(contract.getPkValue())) {
                                    multiContractList.add(contract.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        //支出合同结算金额
        Map<Object, BigDecimal> contractSettleOfTaxAmountMap = new HashMap<>(16);
        selectProperties = String.join(",", "billno", "contract", "project", "settleoftaxamount");
        // 项目
        pro = new QFilter("project", "=", project.getPkValue());
        //查询条件 - 已审核
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        //查询条件 - 付款方向为支出
        paydirection = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
        pro.and(statusFilter);
        pro.and(paydirection);
        //查询合同结算单
        DynamicObject[] outContractSettles = BusinessDataServiceHelper.load("pmct_outcontract_settle", selectProperties, new QFilter[] {pro});
        if (outContractSettles != null && outContractSettles.length > 0) {

            for (DynamicObject outContractSettle : outContractSettles) {
                DynamicObject contract = outContractSettle.getDynamicObject("contract");

                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                            EntityMetadataCache.getDataEntityType("pmct_outcontract"));

                    // Settlement sums are gathered only for multi-part contracts;
                    // single-settlement rows keep the contract's own settled total.
                    if (!contract.getBoolean("multipartsettlement")) {

                        continue;
                    }

                    //只有分段结算的金额才取合同结算金额
                    if (!contractOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        contractOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    //支出合同结算单的结算金额
                    BigDecimal settleOfTaxAmount = outContractSettle.getBigDecimal("settleoftaxamount");
                    if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                    }
                    contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);

                    if (!multiContractList.contains(contract.getPkValue())) {
                        multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }

        if (multiContractList.size() > 0) {
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {

                // For a contract already in the grid, only a non-zero applied sum is written, on
                // its existing row; its other sums are not used. Every other collected contract
                // gets a new row built from the sums.
                if (contractIdList.contains(contractId)) {

                    // 累计申请金额
                    if (contractApplyOfTaxAmountMap.get(contractId) != null &&
                            contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        //已有行只补充累计申请金额
                        this.getModel().setValue("outtotalapplyoftaxamount", contractApplyOfTaxAmountMap.get(contractId),
                                indexMap.get(contractId));
                    }

                    continue;
                }

                int newEntryRow = this.getModel().createNewEntryRow("outcomecontdetail");

                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,
                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));

                //初始化已结算金额
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;

                if (contractSettleOfTaxAmountMap.get(contractId) != null && contractSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    //分段结算
                    totalSettleAmount = contractSettleOfTaxAmountMap.get(contractId);
                }

                if (contractRegisterOfTaxAmountMap.get(contractId) != null && contractRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    //获取累计已付金额
                    totalRegisterAmount = contractRegisterOfTaxAmountMap.get(contractId);
                }

                if (contractApplyOfTaxAmountMap.get(contractId) != null && contractApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    //累计付款申请金额
                    totalApplyAmount = contractApplyOfTaxAmountMap.get(contractId);
                }

                this.getModel().setValue("outcomecontract", contractId, newEntryRow);
                this.getModel().setValue("outcontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                this.getModel().setValue("outtotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);

                this.getModel().setValue("outtotalsettleamount", totalSettleAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyamount", totalRegisterAmount, newEntryRow);

                this.getModel().setValue("outsurplusamount", contract.getBigDecimal("totaloftaxamount")
                        .subtract(totalSettleAmount), newEntryRow);

                // Example: paid 150 over settled 600 gives 0.25; with nothing settled the ratio
                // stays unset.
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {

                    //计算累计已付金额与结算金额比
                    this.getModel().setValue("outapplyradio",
                            totalRegisterAmount
                                    .divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }

                this.getModel().setValue("outrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("outtotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);

            }

            this.getModel().endInit();
            this.getView().updateView("outcomecontdetail");
        }
    }


    /**
     * 返回一个非空的BigDecimal。
     *
     * @param number 值
     * @return 一个非空的BigDecimal
     */
    protected BigDecimal getDefaultZeroBigDecimal(BigDecimal number) {
        return number == null ? BigDecimal.ZERO : number;
    }


    /**
     * 设置显示弹性面板。
     *
     * @param buttonKey 按钮标识
     */
    private void setVisibleFlexPanel(String buttonKey) {
        String showPanelKey = null;
        List<String> panelList = new ArrayList<>();
        panelList.add("baseflexpanelap");
        panelList.add("teamflexpanelap");
        panelList.add("objeflexpanelap");
        panelList.add("fundflexpanelap");
        panelList.add("progflexpanelap");
        panelList.add("contractflexpanelap");
        panelList.add("workspvflexpanelap");
        panelList.add("probudgetflexpanelap");
        panelList.add("profileflexpanelap");
        panelList.add("modifyinfoflexpanelap");
        switch (buttonKey) {
            case "workspvbuttonap": {
                showPanelKey = "workspvflexpanelap";
                break;
            }
            case "basebuttonap": {
                showPanelKey = "baseflexpanelap";
                break;
            }
            case "teambuttonap": {
                showPanelKey = "teamflexpanelap";
                break;
            }
            case "objebuttonap": {
                showPanelKey = "objeflexpanelap";
                break;
            }
            case "fundbuttonap": {
                showPanelKey = "fundflexpanelap";
                break;
            }
            case "progbuttonap": {
                showPanelKey = "progflexpanelap";
                break;
            }
            case "contractbuttonap": {
                showPanelKey = "contractflexpanelap";
                break;
            }
            case "probudgetbuttonap": {
                showPanelKey = "probudgetflexpanelap";
                break;
            }
            case "profilebuttonap": {
                showPanelKey = "profileflexpanelap";
                break;
            }
            case "modifybuttonap": {
                showPanelKey = "modifyinfoflexpanelap";
                break;
            }
            default:
                break;
        }
        panelList.remove(showPanelKey);
        //设置该弹性面板显示
        this.getView().setVisible(Boolean.TRUE, new String[] {showPanelKey});
        //其余弹性面板隐藏
        for (String panel : panelList) {
            this.getView().setVisible(Boolean.FALSE, new String[] {panel});
        }
    }

    /**
     * 设置按钮选中样式。
     *
     * @param buttonKey 按钮标识
     */
    private void setBtnClickStyle(String buttonKey) {
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#5e80eb");
        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "2px_solid_#5e80eb");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        ctrl.put("bc", "#f2f6ff");
        this.getView().updateControlMetadata(buttonKey, ctrl);
    }

    /**
     * 取消按钮选中样式。
     *
     * @param buttonKey 按钮标识
     */
    private void setBtnUnClickStyle(String buttonKey) {
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#000000");
        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        selectedborder.put("b", "0px_solid_#000000");
        selectedborder.put("l", "0px_solid_#000000");
        selectedborder.put("r", "0px_solid_#000000");
        selectedborder.put("t", "0px_solid_#000000");
        selectedstyle.put("b", selectedborder);
        ctrl.put("s", selectedstyle);
        ctrl.put("bc", "#ffffff");
        this.getView().updateControlMetadata(buttonKey, ctrl);
    }

    /**
     * 改变页签标题样式，选中项加蓝色左边框。
     *
     * @param excludeBtnKey 按钮标识
     */
    private void changeButtonStyle(String excludeBtnKey) {
        List<String> buttList = new ArrayList<>();
        buttList.add("basebuttonap");
        buttList.add("teambuttonap");
        buttList.add("objebuttonap");
        buttList.add("fundbuttonap");
        buttList.add("progbuttonap");
        buttList.add("contractbuttonap");
        buttList.add("workspvbuttonap");
        buttList.add("probudgetbuttonap");
        buttList.add("profilebuttonap");
        buttList.add("modifybuttonap");
        if (buttList.contains(excludeBtnKey)) {
            buttList.remove(excludeBtnKey);
            setBtnClickStyle(excludeBtnKey);
            for (String butt : buttList) {
                setBtnUnClickStyle(butt);
            }
        }
    }

	/**
	 * Fills the dashboard header from an approval bill. Its "pro" project and that project's
	 * "prostatus" must be non-null, or reading the status and its number fails.
	 */
	private void initBaseData(DynamicObject proApp){
		IDataModel model = this.getModel();

		// Currency and key nodes are refreshed first; the currency is taken from the approval bill
		// itself.
		updateProjectCurrencyInfo(proApp);
        updateCruxNodeEntry(proApp);

		DynamicObject project = proApp.getDynamicObject("pro");
		DynamicObject proStatus = project.getDynamicObject("prostatus");

		// Plan dates, address and division come from the latest approved adjustment, ordered by
		// version descending; without one, they come from the approval bill.
		QFilter filterPro = new QFilter("pro","=",project.getPkValue());
		QFilter filterSta = new QFilter("billstatus","=","C");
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

		// curyear sets the year passed to ProjectInitiationHelper; when it is empty, the current
		// date is used.
		Object year = getModel().getValue("curyear");
		if ( year == null){  //历史年年份为null
			 year =  new Date();
		}

		//取最近审批的项目预算金额
		BigDecimal projectbugamt =   proApp.getBigDecimal("projcetbugamt");
		// The approval bill's amount is passed in, and the field shows whatever
		// ProjectInitiationHelper.getLastApprovalAmt returns for this year and project.
		projectbugamt  = new ProjectInitiationHelper().getLastApprovalAmt((Date)year,project.getPkValue(),projectbugamt);
		getModel().setValue("projcetbugamt", projectbugamt);

		//年度预算金额
		BigDecimal  proYearAmt = new ProjectInitiationHelper().obtainLastApprovalAmt((Date)year,project);
		getModel().setValue("proyearbudgetamt", proYearAmt);

		//是否上报审核校验 上报审核状态和上报单位
		if(proApp.getBoolean("isreport")){
			// Report org and report audit status are shown only for approval bills flagged
			// isreport.
			this.getView().setVisible(Boolean.TRUE, new String[]{ "reportorg" });
			this.getView().setVisible(Boolean.TRUE, new String[]{ "repaudstatus" });
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{ "reportorg" });
			this.getView().setVisible(Boolean.FALSE, new String[]{ "repaudstatus" });
		}

		// 项目经理
		DynamicObject proLeaderRoleObj = BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2","perm_role");
		QFilter proFilter = new QFilter("project","=",project.getPkValue());
		proFilter.and(new QFilter("role","=",proLeaderRoleObj.getPkValue()));
		DynamicObject nowTeamObj = BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam",new QFilter[]{proFilter});
		//人员和联系电话
		if(nowTeamObj != null){
			getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
			getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
		}


		String selectProperties = String.join(",","projectstage","projectstatus","statuspercent");
		// Stage rows are ordered by the stage's serial number.
		DynamicObject [] stageStatus = BusinessDataServiceHelper.load("pmas_prostatus",selectProperties,new QFilter[]{new QFilter("project","=",project.getPkValue())},"projectstage.serial") ;//项目阶段 项目状态
		if(stageStatus!=null &&stageStatus.length >0){
			// Rows are added to the data entity's collection directly and synced with
			// updateEntryCache. When no status rows exist, earlier stage rows are left in place.
			DynamicObjectCollection stageEntities = model.getDataEntity().getDynamicObjectCollection("stageentity");
			stageEntities.clear();
			for(DynamicObject item : stageStatus){
				DynamicObject entry = new DynamicObject(stageEntities.getDynamicObjectType());
				entry.set("prostage",item.getDynamicObject("projectstage"));
				entry.set("stagestatus",item.getDynamicObject("projectstatus"));
				entry.set("currentstatus",item.getBigDecimal("statuspercent"));
				stageEntities.add(entry);
			}
			model.updateEntryCache(stageEntities);
		}

		//根据项目状态，控制页面关闭日期是否可见
		if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
			//如只有业务关闭没有财务关闭，匹配业务关闭时间
			this.getView().setVisible(Boolean.TRUE, new String[]{ "busclosedate" });
			this.getView().setVisible(Boolean.FALSE, new String[]{ "finclosedate" });
			QFilter filter1 = new QFilter("project", "=", project.getPkValue());
			// Execution-status records are matched on newstatus equal to the enum's id parsed as a
			// long, and the newest audit date is used.
			QFilter busCloseFilter = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] busCloseRecords = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",  new QFilter[]{filter1, busCloseFilter}, "auditdate desc");
			if (busCloseRecords.length>0) {
				model.setValue("busclosedate",busCloseRecords[0].getDate("auditdate"));
			}else{
				this.getView().setVisible(Boolean.FALSE, new String[]{ "busclosedate"  });
				this.getView().setVisible(Boolean.FALSE, new String[]{ "finclosedate" });
			}
		} else if (kd.bos.dataentity.utils.StringUtils.equals(proStatus.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
			//如财务关闭匹配业务关闭时间和财务关闭时间
			this.getView().setVisible(Boolean.TRUE, new String[]{ "finclosedate" });
			QFilter filter1 = new QFilter("project", "=", project.getPkValue());
			QFilter busCloseFilter = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
			DynamicObject[] busCloseRecords = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate",  new QFilter[]{filter1, busCloseFilter}, "auditdate desc");
			if (busCloseRecords.length>0) {
				this.getView().setVisible(Boolean.TRUE, new String[]{ "busclosedate"  });
				model.setValue("busclosedate",busCloseRecords[0].getDate("auditdate"));
			}else{
				this.getView().setVisible(Boolean.FALSE, new String[]{ "busclosedate"  });
			}
			QFilter filter3 = new QFilter("project", "=", project.getPkValue());
			QFilter finCloseFilter = new QFilter("newstatus", "=", Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
			DynamicObject[] finCloseRecords = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "auditdate", new QFilter[]{filter3, finCloseFilter}, "auditdate desc");
			if (finCloseRecords.length>0) {
				model.setValue("finclosedate", finCloseRecords[0].getDate("auditdate"));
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
		String info = this.getPageCache().get("cache_dynamic_field_info");
		if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(info)){
			this.createSpecPanel(info);
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{ "professionalpanelap" });
		}

		this.getView().updateView("baseflexpanelap");
	}

	/**
	 * Both history entries are rebuilt from scratch, newest first by createtime. Unlike the
	 * adjustment lookup in initBaseData, bills of every status are listed here. The id fields
	 * keep each source bill's primary key on its row.
	 */
	protected void initModifyInfoData(DynamicObject proApp){
        getModel().deleteEntryData("amtmodifyentryentity");
        getModel().deleteEntryData("infoadjustentryentity");
        DynamicObject project = proApp.getDynamicObject("pro");
        String properties = String.join(",", "billno", "billstatus", "createorg", "org", "year", "projectbugamt", "afterproamt", "proyearbudgetamt", "afterproyearamt", "createtime", "creator");
        QFilter qFilter = new QFilter("project", "=", project.getPkValue());
        // Amount-modify bills of every status are listed, newest created first.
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
                // The bill key is kept for the amtmodifybillno hyperlink, which opens nothing when
                // the key is 0.
                newEntry.set("amtmodifyid", entity.getPkValue());
                amtModifyEntry.add(newEntry);
            }
        }
        properties = String.join(",", "billno", "billstatus", "createorg", "org", "version", "createtime", "creator", "auditor", "auditdate");
        // Adjustment bills are matched on pro, with no status filter.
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
        getModel().updateEntryCache(amtModifyEntry);
        getModel().updateEntryCache(infoAdjustEntry);
        this.getView().updateView("amtmodifyentryentity");
        this.getView().updateView("infoadjustentryentity");
    }

    /**
     * Loads the project's latest approved key-node tasks into cruxnodeentry, ordered by taskseq.
     * They must have type TASKTYPE_CRUXNODE_ID, no relation task, and a plan type other than
     * DEPTFENJIEPLAN. Up to ten are drawn in the node slots. Both arrows start hidden; with more
     * than ten tasks, beginIndex is set to 0 and the right arrow is shown. With no tasks, nodelap
     * is hidden.
     */
    private void updateCruxNodeEntry(DynamicObject proApp){
        getModel().deleteEntryData("cruxnodeentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter filter = new QFilter("islatest", "=", "1");
        filter.and(new QFilter("project", "=", project.getPkValue()));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("belongplantype.plantype", "!=", PlanTypeEnum.DEPTFENJIEPLAN.getValue()));
        filter.and(new QFilter("relationtask", "=", 0));
        filter.and(new QFilter("tasktype", "=", TASKTYPE_CRUXNODE_ID));
        DynamicObject[] taskArr = BusinessDataServiceHelper.load("pmpt_task", "id,taskseq,name,planendtime,realendtime,majortype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor", new QFilter[]{filter}, "taskseq");
        if (taskArr.length > 0){
            this.getView().setVisible(Boolean.TRUE, new String[]{"nodelap"});
            getModel().batchCreateNewEntryRow("cruxnodeentry", taskArr.length);
            for(int rowIndex = 0; rowIndex < taskArr.length; ++rowIndex) {
                DynamicObject task = taskArr[rowIndex];
                // The whole task object is stored so that preCruxNode and nextCruxNode can redraw
                // slots from the grid later.
                getModel().setValue("cruxtask", task , rowIndex);
                getModel().setValue("cruxtaskstatus", task.get("completionstatus") , rowIndex);
                getModel().setValue("cruxtaskname", task.getString("name"), rowIndex);
                getModel().setValue("cruxplanendtime", task.get("planendtime"), rowIndex);
            }
            this.getView().updateView("cruxnodeentry");
            this.getView().setVisible(Boolean.FALSE, new String[]{"rightarrowap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"leftarrowap"});
            if (taskArr.length > 10){
                this.getPageCache().put("beginIndex", "0");
                this.getView().setVisible(Boolean.TRUE, new String[]{"rightarrowap"});
            }

            // The full array is passed in, and updateCruxFlex draws only the first ten tasks.
            updateCruxFlex(taskArr);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"nodelap"});
        }
    }

    /**
     * Writes one task's status, name and plan end into row rowIndex, and appends a CellStyle for
     * that row's cruxtaskname cell. riskcolor 01 sets the back colour to yellow and 02 to #FD6C6A;
     * any other value leaves it unset.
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

    /**
     * Sets the model currency from the given bill's currencyfield, or null when it is absent. When
     * the bill has an org, it also sets the rate table: the org's company leads to base accounting
     * data whose exchangeRateTableID is loaded as bd_exratetable. If a lookup step returns
     * nothing, projectratetable keeps its previous value.
     */
    protected void updateProjectCurrencyInfo(DynamicObject project){

        //默认值：项目的本位币
        DynamicObject currency = (DynamicObject)project.get("currencyfield");
        getModel().setValue("currency", currency == null ? null : currency.getPkValue());

        DynamicObject org = (DynamicObject)project.get("org");
        if(org != null){
            //获取组织的默认本位币
            Map<String, Object>  mapOrg = OrgUnitServiceHelper.getCompanyByOrg(org.getLong("id"), false, true);
            if(mapOrg != null && !mapOrg.isEmpty() && mapOrg.get("id") != null){
                Map<String,Long>  map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                if(map != null && !map.isEmpty()){
                    DynamicObject table = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"), "bd_exratetable");
                    getModel().setValue("projectratetable", table == null ? null : table.getPkValue());
                }
            }
        }
    }

    // 获取立项单动态属性信息并缓存
    private void  getAllField(Object pkValue){

        List<HashMap<String, Object>> result = new ArrayList<>();

        // Long-text fields sort after all others, and fields of the same kind compare by seq.
        // Example: a long-text field with seq 1 sorts after a short field with seq 5.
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
            // The seq values are subtracted directly, so the smaller seq comes first.
            return seq1 - seq2;
        };

        DynamicObject proObject = BusinessDataServiceHelper.loadSingle(pkValue,"pmas_pro_approval");
        QFilter filterPro = new QFilter("pro","=",proObject.getDynamicObject("pro").getPkValue());
		QFilter filterSta = new QFilter("billstatus","=","C");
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

                if(FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))){
                    // Assist-data fields also record their group under fieldKey followed by
                    // _groupId.
                    map.put(fieldKey+"_groupId",proField.get("group"));
                }
                result.add(map);
            }
        }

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
            JSONArray fieldArray = (JSONArray) JSONArray.parse(info);
            result = new ArrayList<>(10);
            //遍历该json
            for(int i = 0; i <= fieldArray.size() - 1 ; i++){
                JSONObject o = (JSONObject)fieldArray.get(i);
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

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        final int rowIndex = evt.getRowIndex();
        switch (fieldName) {
            case "incomecontract":
            case "outcomecontract":
                contractHyperLinkClick(fieldName, rowIndex);  //合同超链跳转
                break;
            // Finish-record rows use the finish bill's id as their own row id, as set in
            // viewSuperVisionHyperLink.
            case "supervisionfinishno":
                //监督事项办理
                DynamicObject recordEntryRowEntity = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                Object pk = recordEntryRowEntity.getPkValue();
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmfs_supervisionfinish");
                map.put("pkId", pk.toString());
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            // The form to open is the number of the sysbill inside the row's sysbill reference,
            // and the key is the row's bizbillid string.
            case "bizbillno":
                DynamicObject recordEntry = this.getModel().getEntryRowEntity("recordentryentity", rowIndex);
                DynamicObject sysBillObj = recordEntry.getDynamicObject("sysbill");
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
            // The form is chosen by whether an approval bill has this row's bill number. The row
            // id holds either an approval key or an adjustment key, as set in initProFileData.
            case "approvalbillno":   //可研批复办理   单据编号
                // 可研立项批复， 可研审批修改单
                DynamicObject approvalEntryRow = this.getModel().getEntryRowEntity("approvalfileentry", rowIndex);
                String approvalBillNo = approvalEntryRow.getString("approvalbillno");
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
            // A name link opens the task view for the list's current selected row; a null key
            // means the task no longer exists.
            case "name":
                // 任务名称打开 pmpt_reporttaskview
                BillList taskbilllist = this.getControl("billlistap");
                ListSelectedRow row = taskbilllist.getCurrentSelectedRowInfo();
                Long taskPk = (Long) row.getPrimaryKeyValue();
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
                                    "pmgt-pmba-formplugin"), 2000);
                }
                break;
            case "billnumber":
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
        BillList taskbilllist = this.getControl("billlistap");
        ListSelectedRowCollection rows = taskbilllist.getCurrentListAllRowCollection();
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
                            "pmgt-pmba-formplugin"), 2000);
            return;
        }
        for (DynamicObject report : taskReports) {
            DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
            if (!entries.isEmpty()) {
                for (DynamicObject resultdoc : entries) {
                    // resultid is compared as a string with the list row's entry key.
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
                            "pmgt-pmba-formplugin"), 2000);
            return;
        }
        List<String> results = new ArrayList<>();
        // Only the first document entry that has uploaded files is used: once results holds ids,
        // the loop stops. Example: entries A with no files and B with two files give B's two ids.
        for (Object docEntryId : docEntryIdList) {
            if (!results.isEmpty()) {
                break;
            }
            String sql = "SELECT FBASEDATAID FROM T_PMPT_UPLOADDOC WHERE FENTRYID = ?";
            // The upload table is queried through the cr route, one entry id per query.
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
        if (results == null || results.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProjectKanBanUI_32",
                            "pmgt-pmba-formplugin"), 2000);
            return;
        }
        // Each file id is looked up in T_BD_ATTACHMENT through the basedata route. Its first URL
        // becomes a full attachment URL, which is session-encrypted and sent to the client, so
        // there is one download per file.
        for (String basedataId : results) {
            String sql = "SELECT FURL FROM T_BD_ATTACHMENT WHERE FID =  ?";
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
            String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
            this.getView().download(attUrl);
        }
    }

    /**
     * 按行上的单据类型打开单据编号对应的单据
     */
    protected void billNoHyperLinkClick(int rowIndex) {
        // The row must have a bill type, because its number is used as the form id for opening
        // billid.
        Object billId = this.getModel().getValue("billid", rowIndex);
        DynamicObject billType = (DynamicObject) (this.getModel().getValue("billtype", rowIndex));
        String formId = billType.getString("number");
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billId, formId);
        this.getView().showForm(showParam);
    }

    /**
     * Toggles the perform bills for an expense budget row, clearing the detail grid first.
     * Clicking the same row as last time, as kept under checkbillid, leaves the grid empty and
     * forgets the row. Any other row loads that budget's performentry rows through
     * buildPerformEntry and is remembered. Example: clicking row 2, row 2, then row 5 shows,
     * clears, then shows row 5.
     */
    protected void checkBill(int rowIndex) {
        DynamicObjectCollection performBillEntryEntity = this.getModel().getEntryEntity("performbillentry");
        performBillEntryEntity.clear();
        this.getModel().updateEntryCache(performBillEntryEntity);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("outbudgetentry", rowIndex);
        String checkBillId = getPageCache().get("checkbillid");
        if (kd.bos.dataentity.utils.StringUtils.equals(checkBillId, rowEntity.getPkValue().toString())) {
            getPageCache().remove("checkbillid");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"performbillentry"});
            if (rowIndex >= 0) {
                // The budget is reloaded in full to read its currency and performentry rows.
                DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(rowEntity.getPkValue(), "pmas_projectbudgetperform");
                //获取数据
                if (budgetPerform != null) {
                    DynamicObject currency = budgetPerform.getDynamicObject("currency");
                    DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
                    for (DynamicObject performEntryObj : performEntry) {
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
            getPageCache().put("checkbillid", rowEntity.getPkValue().toString());
        }
    }

    /**
     * Keeps a perform row when performtype is true or its bill type number is pmct_applymentpay or
     * pmco_procostsplit, copying the bill fields and the budget's currency. Any other row returns
     * null, which checkBill skips.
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
        // Works like checkBill: the record grid is cleared first, and a second click on the row
        // remembered under viewbillId leaves it empty and removes the key.
        DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity("recordentryentity");
        recordEntryEntity.clear();
        this.getModel().updateEntryCache(recordEntryEntity);
        DynamicObject spvEntryRowEntity = this.getModel().getEntryRowEntity("spventryentity", rowIndex);
        String viewBillId = getPageCache().get("viewbillId");
        if (kd.bos.dataentity.utils.StringUtils.equals(viewBillId, spvEntryRowEntity.getPkValue().toString())) {
            getPageCache().remove("viewbillId");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"recordentryentity"});
            // Finish records must name this supervision row as workitem, be approved, and have an
            // identification type other than UNAUDIT.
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
                finishRecordObj.set("id", finishRecord.getPkValue());
                finishRecordObj.set("supervisionfinishno", finishRecord.getString("billno"));
                finishRecordObj.set("sysbill", finishRecord.getDynamicObject("sysbill"));
                finishRecordObj.set("bizbillno", finishRecord.getString("bizbillno"));
                finishRecordObj.set("bizbillid", finishRecord.getString("bizbillid"));
                recordEntryEntity.add(finishRecordObj);
            }
            getPageCache().put("viewbillId", spvEntryRowEntity.getPkValue().toString());
            this.getModel().updateEntryCache(recordEntryEntity);
            this.getView().updateView("recordentryentity");
        }

    }

    /**
     * 关键节点看板区域按完成状态配置颜色，并更新节点名称及计划完成时间
     * @param taskArr 项目节点对象数组
     */
    protected void updateCruxFlex(DynamicObject[] taskArr) {
        final int maxItem = 10;
        for (int j = 0; j < maxItem; j++) {
            getView().setVisible(Boolean.FALSE, new String[]{"cruxtasknodeap"+j});
        }
        for (int k = 0; k < taskArr.length && k <= maxItem-1; k++) {
            String completionStatus = taskArr[k].getString("completionstatus");
            if(StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FF585A");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#2DECE9");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#00BBFF");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.UNSTART.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#D2DBDE");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#83F348");
                getView().updateControlMetadata("colorap"+k,propMap);
            }else if(StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(),completionStatus)){
                Map<String, Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FFC000");
                getView().updateControlMetadata("colorap"+k,propMap);
            }
            Label taskNameLabel = this.getControl("tasknamelabel" + k);
            taskNameLabel.setText(taskArr[k].getString("name"));
            Label planEndTimeLabel = this.getControl("planendtimeap" + k);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Each shown task must have a plan end time, because it is formatted without a null
            // check.
            String planEndTimeString = dateFormat.format(taskArr[k].getDate("planendtime"));
            planEndTimeLabel.setText(planEndTimeString);
            getView().setVisible(Boolean.TRUE, new String[]{"cruxtasknodeap" + k});
        }
    }

    /**
     * 合同超链接打开
     * @param fieldName 超链接所在字段名称
     * @param rowIndex 行索引
     */
    protected void contractHyperLinkClick(String fieldName,int rowIndex) {
        DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
        if(null != contract) {
            Map<Object,Object> customMap = new HashMap<>();
            customMap.put("contractId", contract.getPkValue().toString());
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmct_contractkanban");
            map.put("customParams", customMap);

            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }


    /**
     * 主页行单击
     */
    public void cellClick(CellClickEvent cellClickEvent){
        int rowIndex = cellClickEvent.getRow();
        String columnKey = cellClickEvent.getFieldKey();
        Control source = (Control)cellClickEvent.getSource();
        if (StringUtils.equals("spventryentity",source.getKey())) {
            if("viewspvbill".equalsIgnoreCase(columnKey)){
                viewSuperVisionHyperLink(rowIndex);
            }
        }else if(StringUtils.equals("outbudgetentry",source.getKey())) {
            if("checkbill".equalsIgnoreCase(columnKey)) {
                checkBill(rowIndex);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
