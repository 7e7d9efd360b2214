package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin for the project kanban. It shows one project approval's data in panels that are
 * switched by buttons, and it listens for hyperlink and cell clicks.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, CellClickListener {
	private static final Log logger = LogFactory.getLog(ProjectKanBanUI.class);
	private static final String CURRENCY = "currency";
	private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
	private static final String GROUPID_SUBFIX_KEY = "_groupId";
	private static final String DYNAMIC_FIELD_OUT_CONTAINER = "professionalpanelap";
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
	private static final String LRFTARROWAP = "leftarrowap";
	private static final String COLORAP = "colorap";
	private static final String TASKNAMELABEL = "tasknamelabel";
	private static final String PLANENDTIMEAP = "planendtimeap";
	private static final String CRUXTASKNODEAP = "cruxtasknodeap";
	private static final String NODELAP = "nodelap";
	private static final String rightarrowap = "rightarrowap";
	private static final String leftarrowap = "leftarrowap";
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
	private static final String VIEWBILLID = "viewbillId";
	private static final String BUDGETCURRENCY = "budgetcurrency";
	private static final String CHECKBILLID = "checkbillid";
	private static final Object TASKTYPE_CRUXNODE_ID = 681750946157443072L;
	private static final String SOURCE_ATTACHMENT_PANEL_NAME = "attachmentpanel";
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
	private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
	private static final String BUTTON_KEY = "buttonkey";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The approval id comes in as the custom parameter proAppId. Without it no panel is
		// selected or loaded, but the style update below still runs.
		Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
		Object id = param.get("proAppId");
		if (id != null) {
			DynamicObject proApp = BusinessDataServiceHelper.loadSingle(id, "pmas_pro_approval");

			// The boolean from initSupervisionData decides which tab opens first: supervision when
			// it is true, base information otherwise.
			boolean isDefaultShowWorkSpv = initSupervisionData(proApp);
			if (isDefaultShowWorkSpv) {
				// The active button key is kept in the page cache so it stays available after this
				// event returns. Style, visibility and data are then set for that same key.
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
		Map<String, Object> config = new HashMap<>(16);
		// This encoded style value is passed to the control as it stands.
		config.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
		// This is applied on every bind, whether or not an approval was loaded.
		getView().updateControlMetadata("profileflexpanelap", config);
	}

	/**
	 * 初始化资金筹措数据
	 */
	private void initFundData(DynamicObject proApp) {
		// The grid is cleared first, so rows from an earlier load never remain. If the project has
		// no fund source, or the newest one has no entries, the grid stays empty.
		getModel().deleteEntryData(FUND_ENTRYENTITY);
		DynamicObject project = proApp.getDynamicObject("pro");
		// Only valid fund-source records of this project are considered.
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		projectFilter.and(new QFilter("isvalid", "=", true));
		// Only ids are read here, sorted by year descending. Index 0 is the newest year, and only
		// that record is then loaded in full.
		DynamicObject[] fundSources = BusinessDataServiceHelper.load(
				"pmas_projfundsource", "id", new QFilter[]{projectFilter}, "year desc");
		if (fundSources.length > 0) {
			DynamicObject fundSource = BusinessDataServiceHelper.loadSingle(
					fundSources[0].getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
			DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection(FUND_ENTRYENTITY);
			if (fundEntry != null && fundEntry.size() > 0) {
				// After the clear above, the batch creates rows 0 to n-1, so row i lines up with
				// fundEntry item i in the loop.
				getModel().batchCreateNewEntryRow(FUND_ENTRYENTITY, fundEntry.size());
				// The row values are filled between beginInit and endInit, and then the grid is
				// refreshed once with updateView.
				getModel().beginInit();
				DynamicObject fundObject;
				for (int i = 0; i < fundEntry.size(); i++) {
					fundObject = (DynamicObject) fundEntry.get(i);
					getModel().setValue("sourcetype", fundObject.get("sourcetype"), i);
					getModel().setValue("formofinvest", fundObject.get("formofinvest"), i);
					getModel().setValue("amount", fundObject.get("amount"), i);
					getModel().setValue("oldamount", fundObject.get("oldamount"), i);
					getModel().setValue("diffamount", fundObject.get("diffamount"), i);
					getModel().setValue("investcurrency", fundObject.get("investcurrency"), i);
					getModel().setValue("scale", fundObject.get("scale"), i);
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
		// All four team grids are emptied before reloading, so opening the panel again does not
		// append duplicate rows.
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
	 * Fills the current internal team grid, then the internal adjustment grid. The order matters
	 * because the adjustment highlight reads rows from the current team grid.
	 */
	private void loadData(Object project) {
		QFilter filter = new QFilter("project", "=", project);
		DynamicObjectCollection members = QueryServiceHelper.query("pmas_nowteam",
				String.join(",", "id", "project", "seqno", "member", "ischarge", "role", "telno", "description"),
				new QFilter[]{filter}, "seqno");
		// Rows follow seqno order, as sorted by the query.
		for (DynamicObject member : members) {
			int rowIndex = getModel().createNewEntryRow(NOWTEAM_ENTRYENTITY);
			getModel().setValue("member", member.get("member"), rowIndex);
			getModel().setValue("role", member.get("role"), rowIndex);
			getModel().setValue("telno", member.get("telno"), rowIndex);
			getModel().setValue("ischarge", member.get("ischarge"), rowIndex);
			getModel().setValue("note", member.get("description"), rowIndex);
		}

		// 获取团队调整数据
		List<HashMap<String, Object>> adjustEntries = getAdjustEntries(project);

		// 设置颜色 00FFFF
		EntryGrid entryGrid = (EntryGrid) this.getControl("chteamentry");
		// Adjustment rows arrive newest first. A row is highlighted when its member is still in
		// the current team grid filled above.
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
			if (checkIsNowMember(member)) {
				entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
			}
		}

	}

	/**
	 * Fills the current external team grid and the external adjustment grid, then highlights
	 * adjustments with checkIsLastAdjust.
	 */
	private void loadOutData(Object project) {
		QFilter filter = new QFilter("project", "=", project);
		DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam",
				String.join(",", "project", "seqno", "member", "role", "telno", "description", "outpartner", "roleobj","outbizparter"),
				new QFilter[]{filter}, "seqno");
		for (DynamicObject member : outMembers) {
			int rowIndex = getModel().createNewEntryRow(OUTNOWTEAM_ENTRYENTITY);
			getModel().setValue("outpartner", member.get("outpartner"), rowIndex);
			getModel().setValue("outroleobj", member.get("roleobj"), rowIndex);
			getModel().setValue("outtelno", member.get("telno"), rowIndex);
			getModel().setValue("outnote", member.get("description"), rowIndex);
		}
		// 获取团队调整数据-对外
		List<HashMap<String, Object>> outAdjustEntries = getOutAdjustEntries(project);

		// 设置颜色 00FFFF
		EntryGrid entryGrid = (EntryGrid) this.getControl("outchteamentry");
		for (HashMap<String, Object> entry : outAdjustEntries) {
			int rowIndex = getModel().createNewEntryRow(OUTCHTEAM_ENTRYENTITY);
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
			// A row is highlighted only when its entry carries the newest date for that member and
			// the member is still in the current external team.
			if (checkIsLastAdjust(outMembers, entry, outAdjustEntries)) {
				entryGrid.setRowBackcolor("#00FFFF", new int[]{rowIndex});
			}
		}
	}

	/**
	 * Collects external team changes from two sources. One is checked team-adjust bills of type
	 * ADJUST; the other is checked, audited member-add bills. Each entry carries its bill's audit
	 * date.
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
		QFilter filter1 = new QFilter("project", "=", project);
		QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
		QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		// The auditdate ordering here is lost once the second source is appended; the final order
		// comes from the sort at the end.
		DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");
		for (DynamicObject obj : adjusts) {
			Object auditDate = obj.get("auditdate");
			DynamicObjectCollection outTeamEntries = obj.getDynamicObjectCollection("chteamouterentry");
			for (DynamicObject entry : outTeamEntries) {
				HashMap<String, Object> outMemberMap = new HashMap<>();
				outMemberMap.put("outchpartner", entry.getDynamicObject("outchpartner"));
				outMemberMap.put("outchroleobj", entry.getDynamicObject("outchroleobj"));
				outMemberMap.put("outchtelno", entry.get("outchtelno"));
				outMemberMap.put("outchnote", entry.get("outchnote"));
				outMemberMap.put("outchchangetype", entry.get("outchangetype"));
				outMemberMap.put("outdate", auditDate);
				outMemberMap.put("outpreroleobj", entry.getDynamicObject("outchpreroleobj"));
				adjustEntries.add(outMemberMap);
			}
		}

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
				memberMap.put("outchrole", entry.get("outrole"));
				memberMap.put("outchtelno", entry.get("outtelno"));
				memberMap.put("outchnote", entry.get("outnote"));
				// Member-add bills have no change type of their own, so these entries are marked
				// APPLY_IN and have no previous role.
				memberMap.put("outchchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
				memberMap.put("outdate", auditDate);
				memberMap.put("outprerole", null);
				adjustEntries.add(memberMap);
			}
		}

		// Both sources are merged into one list sorted by date, newest first.
		adjustEntries = adjustEntries.stream().sorted(Comparator.comparing((HashMap<String, Object> o) -> (Date) o.get("outdate")).reversed())
				.collect(Collectors.toList());

		return adjustEntries;
	}

	/**
	 * Returns true when entryAdjust is the most recent adjustment of its member and that member is
	 * in outMembers. It returns false when outMembers is empty.
	 */
	private boolean checkIsLastAdjust(DynamicObjectCollection outMembers, HashMap<String, Object> entryAdjust, List<HashMap<String, Object>> outAdjustEntries) {
		String outAdjustMember = (String) entryAdjust.get("outchmember");
		// When entryAdjust is taken from outAdjustEntries, as the caller does, the filtered list
		// always contains entryAdjust itself. In that case getAsLong below does not run on an
		// empty stream.
		outAdjustEntries = outAdjustEntries.stream().filter(item -> StringUtils.equals((String) item.get("outchmember"), outAdjustMember)).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(outMembers)) {
			return false;//团队中没有相关人员
		}
		boolean exists = outMembers.stream().anyMatch(outManObj -> StringUtils.equals(outManObj.getString("member"), outAdjustMember));
		if (!exists) {
			return false;
		}
		// A missing date counts as 0. An undated entry therefore wins only when all of that
		// member's entries are undated.
		long maxOutdata = outAdjustEntries.stream().mapToLong(item -> {
			if (item.get("outdate") == null) return 0;
			return ((Date) item.get("outdate")).getTime();
		}).max().getAsLong();
		long currentOutDate = entryAdjust.get("outdate") == null ? 0 : ((Date) entryAdjust.get("outdate")).getTime();
		// This compares epoch milliseconds exactly. For example, with dates of 1000 and 2000 ms,
		// only the 2000 entry returns true. Two entries with the same newest timestamp both return
		// true.
		return new BigDecimal(currentOutDate).compareTo(new BigDecimal(maxOutdata)) == 0;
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
		// Only adjustment bills in checked status are read, newest audit date first.
		DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");
		for (DynamicObject obj : adjusts) {
			Object auditDate = obj.get("auditdate");
			DynamicObjectCollection teamEntries = obj.getDynamicObjectCollection("chteamentry");
			for (DynamicObject entry : teamEntries) {
				DynamicObject member = entry.getDynamicObject("chmember");
				DynamicObject role = entry.getDynamicObject("chrole");
				HashMap<String, Object> memberMap = new HashMap<>();
				memberMap.put("chmember", member);
				memberMap.put("chrole", role);
				memberMap.put("chtelno", entry.get("chtelno"));
				memberMap.put("chnote", entry.get("chnote"));
				memberMap.put("ischargech", entry.get("ischargech"));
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
				DynamicObject member = entry.getDynamicObject("member");
				DynamicObject role = entry.getDynamicObject("role");
				HashMap<String, Object> memberMap = new HashMap<>();
				memberMap.put("chmember", member);
				memberMap.put("chrole", role);
				memberMap.put("chtelno", entry.get("telno"));
				memberMap.put("chnote", entry.get("note"));
				// Entries from member-add bills are never marked as in charge. They are tagged
				// APPLY_IN and have no previous role.
				memberMap.put("ischargech", false);
				memberMap.put("chchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
				memberMap.put("date", auditDate);
				memberMap.put("prerole", null);
				adjustEntries.add(memberMap);
			}
		}

		// The two sources are concatenated, so the list is sorted again by date, newest first.
		adjustEntries = adjustEntries.stream().sorted(Comparator.comparing((HashMap<String, Object> o) -> (Date) o.get("date")).reversed())
				.collect(Collectors.toList());

		return adjustEntries;
	}

	/**
	 * A null member is never current. Otherwise the member is matched by primary key against the
	 * rows in the current team grid. Call this only after loadData has created those rows.
	 */
	private boolean checkIsNowMember(DynamicObject member) {
		if (member == null) {
			return false;
		}
		DynamicObjectCollection entries = getModel().getEntryEntity("nowteamentry");
		long count = entries.stream().filter(o -> member.getPkValue().equals(o.getDynamicObject("member").getPkValue())).count();
		return count > 0;
	}

}
