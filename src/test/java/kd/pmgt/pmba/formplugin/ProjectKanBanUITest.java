/*
 * Drives the project kanban form through a text-command host and checks what it prints and what
 * ends up in its model. Each test gets a fresh host. Some tests first change entities in the
 * shared Store, then run actions such as open, click, cell, link, row and op. Printed lines record
 * styles, labels, charts, tips, downloads and the forms opened with their parameters. Tests also
 * read field values, entry rows and the view's visibility map. The nested classes follow the
 * kanban's tabs: opening, supervision, base information, history and team, contracts, budgets and
 * files.
 */
package kd.pmgt.pmba.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.FormHost;
import host.Store;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.CellStyle;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Opens the kanban through the host on the README example (examples/kanban.json), with small
 * changes to the store where a case needs them, and checks what the form shows.
 */
class ProjectKanBanUITest {
    /**
     * A new host is built before every test, so the chosen tab and the printed lines never carry
     * over from one test to the next.
     */
    private FormHost host;

    @BeforeEach
    void openHost() throws Exception {
        host = new FormHost("pmba_projectkanban", "examples/kanban.json", null);
    }

    /** Runs the actions and returns what they printed; none of them may fail. */
    private List<String> act(String... actions) {
        // Marks where this call's output starts, so only lines printed by these actions are
        // returned and checked.
        int from = host.lines.size();
        Arrays.stream(actions).forEach(host::act);
        // Copied out of the live list, so the result stays fixed when later actions print more
        // lines.
        List<String> printed = new ArrayList<>(host.lines.subList(from, host.lines.size()));
        // A line starting with error or cannot marks a failed action; if this check fails, its
        // message shows every printed line.
        assertTrue(printed.stream().noneMatch(line -> line.startsWith("error") || line.startsWith("cannot")), printed::toString);
        return printed;
    }

    /**
     * Matches by prefix, so a check can pin the start of a line and ignore its tail, e.g. only the
     * first colours of a style entry.
     */
    private static boolean has(List<String> lines, String start) {
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    private Object value(String key) {
        return host.view.getModel().getValue(key);
    }

    private DynamicObjectCollection rows(String entry) {
        return host.view.getModel().getEntryEntity(entry);
    }

    /**
     * Turns each row's field into text, so reference fields compare as plain strings such as U001
     * or CT-IN-001.
     */
    private List<String> column(String entry, String field) {
        return rows(entry).stream().map(row -> DynamicObject.text(row.get(field))).collect(Collectors.toList());
    }

    /**
     * A key the plug-in never set counts as not visible, so this is true only when the key was
     * shown explicitly.
     */
    private boolean visible(String key) {
        return host.view.visible.getOrDefault(key, false);
    }

    /** True only when the plug-in set the key hidden; a key it never touched is not hidden. */
    private boolean hidden(String key) {
        return Boolean.FALSE.equals(host.view.visible.get(key));
    }

    /**
     * Keeps panel keys ending in flexpanelap that are set visible, so tab checks compare exact
     * lists such as [baseflexpanelap].
     */
    private List<String> visiblePanels() {
        return host.view.visible.entrySet().stream().filter(e -> e.getKey().endsWith("flexpanelap") && e.getValue())
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Compares with compareTo, so scale doesn't matter: 1200000 matches 1200000.00.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    /**
     * Keys sit at even positions with their values right after, e.g. add(e, "id", 1L, "billno",
     * "X") sets two fields before storing the object.
     */
    private static void add(String entity, Object... keyValues) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        Store.add(entity, obj);
    }

    @Nested
    class Opening {
        @Test
        void opensOnTheBaseTabWhenTheProjectHasNoSupervisionBill() {
            // Removing every supervision bill makes the base tab the one that opens first.
            Store.all("pmfs_supervisperform").clear();
            List<String> lines = act("open proAppId=1");
            // The base button gets the highlighted colours and the supervision button plain white
            // and black, marking which tab is active.
            assertTrue(has(lines, "style basebuttonap {bc=#f2f6ff, fc=#5e80eb"));
            assertTrue(has(lines, "style workspvbuttonap {bc=#ffffff, fc=#000000"));
            assertEquals(List.of("baseflexpanelap"), visiblePanels());
            // The profile panel's style is sent on open; only the start of its encoded styles is
            // matched.
            assertTrue(has(lines, "style profileflexpanelap {cstyles=eyJ0eXBl"));
        }

        @Test
        void aSupervisionBillWithOnlyHiddenOrDeletedRowsOpensTheBaseTab() {
            // Rows 0 and 2 are the two rows the supervision tab otherwise lists; marking one
            // deleted and the other hidden leaves nothing to show.
            DynamicObjectCollection items = Store.byPk("pmfs_supervisperform", 401).getDynamicObjectCollection("superentryentity");
            items.get(0).set("deleted", true);
            items.get(2).set("hiddendata", true);
            act("open proAppId=1");
            assertEquals(List.of("baseflexpanelap"), visiblePanels());
            assertTrue(rows("spventryentity").isEmpty());
        }

        @Test
        void withoutAnApprovalNoTabLoadsButTheStylesGo() {
            // Opening without proAppId still switches panels and sends styles, but prints no view
            // line because there is no approval to load.
            List<String> lines = act("open", "click teambuttonap");
            assertTrue(has(lines, "style profileflexpanelap {cstyles=eyJ0eXBl"));
            assertFalse(has(lines, "view "));
            assertEquals(List.of("teamflexpanelap"), visiblePanels());
        }

        @Test
        void refreshReloadsTheTabLastChosen() {
            act("open proAppId=1", "click fundbuttonap");
            // Fund source 2 is the one the fund tab shows; once it is invalid, refresh reloads the
            // fund tab from the other valid source, which lists only 自筹.
            Store.byPk("pmas_projfundsource", 2).set("isvalid", false);
            act("op refresh");
            assertEquals(List.of("自筹"), column("fundentry", "sourcetype"));
        }
    }

    @Nested
    class Supervision {
        @Test
        void theSupervisionTabOpensFirstAndShowsTheVisibleRowsWithoutRecords() {
            // When a supervision bill exists, its tab opens first; the cell action on row 0 opens
            // that row's records.
            act("open proAppId=1", "cell spventryentity viewspvbill 0");
            assertEquals(List.of("workspvflexpanelap"), visiblePanels());
            // The change goes straight into the store, so the new work item appears only because
            // switching tabs reloads the list.
            Store.byPk("pmfs_supervisperform", 401).getDynamicObjectCollection("superentryentity").get(2).set("workitem", "施工许可证");
            act("click basebuttonap", "click workspvbuttonap");
            assertEquals(List.of("workspvflexpanelap"), visiblePanels());
            assertEquals(List.of("编制可研报告", "施工许可证"), column("spventryentity", "workitem"));
            // Coming back to the tab leaves the record list hidden, even though row 0's records
            // were open before.
            assertTrue(hidden("recordentryentity"));
        }

        @Test
        void recordsOfAWorkItemToggleOnTheSameRow() {
            // Adds SF-005 for work item 4011 in status A; the list below still shows only SF-001
            // and SF-004, so it is left out.
            add("pmfs_supervisionfinish", "id", 415L, "billno", "SF-005", "workitem", 4011L, "billstatus", "A",
                    "identificationtype", "1", "bizbillno", "CT-OUT-001", "bizbillid", "602");
            act("open proAppId=1", "cell spventryentity viewspvbill 0");
            assertEquals(List.of("SF-001", "SF-004"), column("recordentryentity", "supervisionfinishno"));
            assertTrue(visible("recordentryentity"));
            // Clicking another row replaces the list with that row's records; clicking the same
            // row again clears it.
            act("cell spventryentity viewspvbill 1");
            assertEquals(List.of("SF-003"), column("recordentryentity", "supervisionfinishno"));
            act("cell spventryentity viewspvbill 1");
            assertTrue(rows("recordentryentity").isEmpty());
        }

        @Test
        void recordLinksOpenTheFinishRecordAndItsBusinessBill() {
            List<String> lines = act("open proAppId=1", "cell spventryentity viewspvbill 0",
                    "link recordentryentity supervisionfinishno 0", "link recordentryentity bizbillno 0");
            // Record row 0 is SF-001 with key 411, and its business bill is outgoing contract 602.
            assertTrue(has(lines, "showForm pmfs_supervisionfinish pk=411 MainNewTabPage"));
            assertTrue(has(lines, "showForm pmct_outcontract pk=602 MainNewTabPage"));
        }
    }

    @Nested
    class BaseInformation {
        @Test
        void theBaseTabShowsHeaderLeaderStagesAmountsCurrencyAndKeyNodes() {
            act("open proAppId=1");
            // Sets the current year before clicking the base tab again, so the yearly budget reads
            // the 2026 figure, 350000.
            host.view.getModel().setValue("curyear", java.sql.Date.valueOf("2026-06-01"));
            List<String> lines = act("click basebuttonap");
            // Header date and address come from checked adjustment 31, not from the approval; the
            // next test shows the approval's own values.
            assertEquals("2026-02-01", DynamicObject.text(value("planbegindate")));
            assertEquals("示范路8号", value("proaddress"));
            assertEquals("U001", DynamicObject.text(value("proleader")));
            assertEquals("13800000001", value("leaderconttype"));
            assertEquals(List.of("ST-1", "ST-2"), column("stageentity", "prostage"));
            assertAmount("1200000", value("projcetbugamt"));
            assertAmount("350000", value("proyearbudgetamt"));
            assertEquals("CNY", DynamicObject.text(value("currency")));
            assertEquals("ERT-01", DynamicObject.text(value("projectratetable")));
            assertTrue(visible("reportorg"));
            assertTrue(hidden("busclosedate"));
            // The first key-node slot is coloured #FF585A; labels fill ten slots, 0 to 9, so slot
            // 9 here shows node 10's plan end.
            assertTrue(lines.contains("style colorap0 {bc=#FF585A}"));
            assertTrue(lines.contains("label tasknamelabel0 = 关键节点1"));
            assertTrue(lines.contains("label planendtimeap9 = 2026-10-28"));
            // The dynamic field form is embedded in the professional panel rather than opened on a
            // tab.
            assertTrue(has(lines, "showForm pmas_dynamicfield pk=null InContainer in professionalpanelap"));
        }

        @Test
        void withoutACheckedAdjustmentTheHeaderComesFromTheApproval() {
            // Status A instead of C means the adjustment is not checked, so the header falls back
            // to the approval.
            Store.byPk("pmas_pro_approvaladjust", 31).set("billstatus", "A");
            act("open proAppId=1", "click basebuttonap");
            assertEquals("2026-01-01", DynamicObject.text(value("planbegindate")));
            assertEquals("示范路1号", value("proaddress"));
        }

        @Test
        void closeDatesFollowTheProjectStatus() {
            DynamicObject project = Store.byPk("pmas_project", 10);
            // The project is at status 1007, and an exec-status record moves it to 1006; the
            // business close date shows that record's audit date while the financial one stays
            // hidden.
            project.set("prostatus", Store.byPk("pmas_projectstatus", 1007));
            add("pmsc_projectexecstatus", "id", 1L, "project", project, "newstatus", Store.byPk("pmas_projectstatus", 1006),
                    "auditdate", new Date(1790000000000L));
            act("open proAppId=1", "click basebuttonap");
            assertTrue(visible("busclosedate"));
            assertEquals(new Date(1790000000000L), value("busclosedate"));
            assertTrue(hidden("finclosedate"));
            // At status 1006 with no exec-status records, both close dates stay hidden.
            project.set("prostatus", Store.byPk("pmas_projectstatus", 1006));
            Store.all("pmsc_projectexecstatus").clear();
            act("click basebuttonap");
            assertTrue(hidden("busclosedate"));
            assertTrue(hidden("finclosedate"));
        }

        @Test
        void reportOrgAndProfessionalPanelHideWhenNotReportedOrWithoutFields() {
            // The approval is marked not reported and the adjustment has no dynamic fields, so
            // both the report fields and the professional panel go.
            Store.byPk("pmas_pro_approval", 1).set("isreport", false);
            Store.byPk("pmas_pro_approvaladjust", 31).getDynamicObjectCollection("entryentity_dynamic").clear();
            List<String> lines = act("open proAppId=1", "click basebuttonap");
            assertTrue(hidden("reportorg"));
            assertTrue(hidden("repaudstatus"));
            assertTrue(hidden("professionalpanelap"));
            assertFalse(has(lines, "showForm pmas_dynamicfield"));
        }

        @Test
        void keyNodePagingStopsAtBothEnds() {
            act("open proAppId=1", "click basebuttonap");
            assertTrue(visible("rightarrowap"));
            assertTrue(hidden("leftarrowap"));
            // Each step shifts the ten slots by one node: after one step slot 0 shows node 2, and
            // after two steps slot 9 shows node 12, the last, so the right arrow hides.
            assertTrue(act("op nextcruxnode").contains("label tasknamelabel0 = 关键节点2"));
            assertTrue(visible("leftarrowap"));
            assertTrue(visible("rightarrowap"));
            assertTrue(act("op nextcruxnode").contains("label tasknamelabel9 = 关键节点12"));
            assertTrue(hidden("rightarrowap"));
            // Two steps back return slot 0 to node 1, hiding the left arrow again.
            assertTrue(act("op precruxnode", "op precruxnode").contains("label tasknamelabel0 = 关键节点1"));
            assertTrue(hidden("leftarrowap"));
            assertTrue(visible("rightarrowap"));
        }

        @Test
        void aKeyNodeLabelOpensThePlanMonitorOnlyWithAnOrg() {
            // Before the base tab loads there is no org, so the label click opens nothing;
            // afterwards label 3 opens the monitor with orgId 101 and proId 10.
            assertFalse(has(act("open proAppId=1", "click tasknamelabel0"), "showForm"));
            List<String> lines = act("click basebuttonap", "click tasknamelabel3");
            assertTrue(has(lines, "showForm pmpt_proplanmonitortpl pk=null MainNewTabPage status=VIEW params={orgId=101, proId=10} bill=pmpt_proplanmonitor"));
        }

        @Test
        void helpersForSubclassesReadTheCachedFieldsAndStyleAKeyNode() {
            act("open proAppId=1", "click basebuttonap");
            // Calls the plug-in's helpers directly, after the base tab has cached the dynamic
            // fields.
            ProjectKanBanUI plugin = (ProjectKanBanUI) host.plugin;
            List<HashMap<String, Object>> fields = plugin.getAllFieldFromCache();
            assertEquals(List.of("area", "level", "remark"), fields.stream().map(f -> f.get("fieldkey")).collect(Collectors.toList()));
            // Entries are in field order; the level entry also carries level_groupId = G01.
            assertEquals("G01", fields.get(1).get("level_groupId"));
            List<CellStyle> styles = new ArrayList<>();
            // Each call adds one style: task 701's is yellow and task 702's has no back colour,
            // and row 1 takes 701's name.
            plugin.setCruxTaskDetail(Store.byPk("pmpt_task", 701), 1, styles);
            plugin.setCruxTaskDetail(Store.byPk("pmpt_task", 702), 2, styles);
            assertEquals("关键节点1", host.view.getModel().getValue("cruxtaskname", 1));
            assertEquals("yellow", styles.get(0).getBackColor());
            assertNull(styles.get(1).getBackColor());
        }
    }

    @Nested
    class HistoryTeamObjectivesFundsSchemes {
        @Test
        void theModifyTabListsHistoryNewestFirstAndOpensTheBills() {
            // Both lists are newest first, so amount row 0 is AM-002 (key 42) and info row 1 is
            // ADJ-001 (key 31).
            List<String> lines = act("open proAppId=1", "click modifybuttonap", "link amtmodifyentryentity amtmodifybillno 0",
                    "link infoadjustentryentity infoadjustbillno 1");
            assertEquals(List.of("AM-002", "AM-001"), column("amtmodifyentryentity", "amtmodifybillno"));
            assertEquals(List.of("ADJ-002", "ADJ-001"), column("infoadjustentryentity", "infoadjustbillno"));
            assertTrue(has(lines, "showForm pmas_approval_amtmodify pk=42 MainNewTabPage status=VIEW"));
            assertTrue(has(lines, "showForm pmas_pro_approvaladjust pk=31 MainNewTabPage status=VIEW"));
            // An id of zero in the row makes its link open nothing.
            rows("amtmodifyentryentity").get(1).set("amtmodifyid", 0L);
            assertFalse(has(act("link amtmodifyentryentity amtmodifybillno 1"), "showForm"));
        }

        @Test
        void theTeamTabHighlightsAdjustmentsOfMembersStillInTheTeam() {
            List<String> lines = act("open proAppId=1", "click teambuttonap");
            // Current members are U001 and U002, so change rows 0 (U002) and 2 (U001) are
            // highlighted, while row 1 (U003) is not.
            assertEquals(List.of("U001", "U002"), column("nowteamentry", "member"));
            assertEquals(List.of("U002", "U003", "U001"), column("chteamentry", "chmember"));
            assertTrue(lines.contains("rowcolor chteamentry [0] #00FFFF"));
            assertTrue(lines.contains("rowcolor chteamentry [2] #00FFFF"));
            assertFalse(has(lines, "rowcolor chteamentry [1]"));
            assertEquals(List.of("OR-01", "OR-02"), column("outnowteamentry", "outroleobj"));
            assertEquals(List.of("OR-02", "OR-01"), column("outchteamentry", "outchroleobj"));
            // Only external change row 0 is highlighted; the next test shows the match follows the
            // current member's name.
            assertTrue(lines.contains("rowcolor outchteamentry [0] #00FFFF"));
            assertFalse(has(lines, "rowcolor outchteamentry [1]"));
        }

        @Test
        void anExternalMemberWhoLeftTheTeamIsNotHighlighted() {
            // Renaming the current external member breaks the match, so no external change row is
            // highlighted.
            Store.byPk("pmas_outnowteam", 331).set("member", "孙七");
            assertFalse(has(act("open proAppId=1", "click teambuttonap"), "rowcolor outchteamentry"));
        }

        @Test
        void theObjectiveTabListsObjectivesAndShowsTheChosenOne() {
            // Row 1 is selected before viewing, so the objective field shows that bill's text; the
            // link on row 0 opens bill 51.
            List<String> lines = act("open proAppId=1", "click objebuttonap", "row proobjectiveentry 1", "op viewproobjective",
                    "link proobjectiveentry billnumber 0");
            assertEquals(List.of("A", "C"), column("proobjectiveentry", "objstatus"));
            assertEquals("质量创优", value("objective"));
            assertTrue(has(lines, "showForm pmas_projectobjective pk=51 MainNewTabPage status=VIEW"));
        }

        @Test
        void theFundTabShowsTheNewestValidFundSource() {
            act("open proAppId=1", "click fundbuttonap");
            // Both rows come from the newest valid fund source, which holds two funding kinds.
            assertEquals(List.of("财政拨款", "自筹"), column("fundentry", "sourcetype"));
            assertEquals(List.of("省级资金", "企业自筹"), column("fundentry", "funddescription"));
        }

        @Test
        void theSchemeTabListsSchemesAndShowsTheChosenOne() {
            // Entering the tab shows row 0's scheme; choosing row 1 and viewing replaces the text.
            act("open proAppId=1", "click progbuttonap");
            assertEquals(List.of("A", "C"), column("proschemeentry", "progstatus"));
            assertEquals("分两期实施", value("programme"));
            act("row proschemeentry 1", "op viewscheme");
            assertEquals("总承包实施", value("programme"));
        }

        @Test
        void objectiveAndSchemeTabsWithoutBillsHideTheirPanels() {
            // With both bill lists emptied, these tabs have nothing to show and hide their panels.
            Store.all("pmas_projectobjective").clear();
            Store.all("pmas_projectprogramme").clear();
            act("open proAppId=1", "click objebuttonap", "click progbuttonap");
            assertTrue(hidden("advconap"));
            assertTrue(hidden("schemelap"));
        }
    }

    @Nested
    class Contracts {
        @Test
        void theContractTabSumsContractsInProjectCurrency() {
            List<String> lines = act("open proAppId=1", "click contractbuttonap", "link incomecontdetail incomecontract 1");
            assertEquals(List.of("CT-IN-001", "CT-IN-002"), column("incomecontdetail", "incomecontract"));
            assertEquals(List.of("CT-OUT-001", "CT-OUT-002"), column("outcomecontdetail", "outcomecontract"));
            // 800000 + 100000 USD at 7.1
            assertEquals("¥151", value("totalincontamount"));
            // Totals print in units of ten thousand: 1510000 gives ¥151, so ¥70 is 700000.
            assertEquals("¥70", value("totaloutcontamount"));
            // Profit is income minus outgoing, 151 - 70 = 81, and the rate is 81 / 151 × 100 =
            // 53.64238411.
            assertEquals("¥81", value("profit"));
            assertAmount("53.64238411", value("profitrate"));
            // Six charts are drawn; the income receipt pie's 65000 + 1445000 equals the converted
            // income total, 1510000.
            assertEquals(6, lines.stream().filter(line -> line.startsWith("chart ")).count());
            assertTrue(lines.contains("chart inregisterpiechart 合同收款率: 累计收款金额=65000.0, 未收款金额=1445000.00"));
            // The link on income row 1 opens the contract kanban for contract 603.
            assertTrue(has(lines, "showForm pmct_contractkanban pk=null MainNewTabPage status=null params={contractId=603}"));
            // multi-part contracts sum their bills, single ones take the applied sum
            DynamicObject in = rows("incomecontdetail").get(1);
            assertAmount("50000", in.get("intotalsettleamount"));
            assertAmount("30000", in.get("intotalapplyoftaxamount"));
            assertAmount("20000", in.get("intotalapplyamount"));
            assertAmount("50000", in.get("insurplusamount"));
            DynamicObject out = rows("outcomecontdetail").get(1);
            assertAmount("50000", out.get("outtotalapplyoftaxamount"));
            assertAmount("30000", out.get("outtotalapplyamount"));
            assertAmount("60000", out.get("outtotalsettleamount"));
            assertAmount("140000", out.get("outsurplusamount"));
            DynamicObject single = rows("outcomecontdetail").get(0);
            assertAmount("60000", single.get("outtotalapplyoftaxamount"));
            assertAmount("300000", single.get("outtotalsettleamount"));
        }

        @Test
        void withoutContractsThePiesShowZeroOfOneAndTheProfitRateIsCleared() {
            // Clears every contract and every bill tied to them, so all sums are zero.
            for (String entity : List.of("pmct_incontract", "pmct_outcontract", "pmct_incomeapply", "pmct_incomeregister",
                    "pmct_incontract_settle", "pmct_paymentapply", "pmct_applymentpay", "pmct_paymentregister", "pmct_outcontract_settle")) {
                Store.all(entity).clear();
            }
            List<String> lines = act("open proAppId=1", "click contractbuttonap");
            // With nothing to sum, the pies get 0 done and 1 outstanding, the profit shows ¥0 and
            // the profit rate is left empty.
            assertTrue(lines.contains("chart insettlepiechart 合同结算率: 累计结算金额=0, 未结算金额=1"));
            assertTrue(lines.contains("chart outregisterpiechart 合同付款率: 累计付款金额=0, 未付款金额=1"));
            assertEquals("¥0", value("profit"));
            assertNull(value("profitrate"));
        }
    }

    @Nested
    class Budgets {
        @Test
        void theBudgetTabFillsItsListsTreesAndPerformList() {
            // Each list is newest first; the links open row 0 of each, which has key 1 in every
            // case.
            List<String> lines = act("open proAppId=1", "click probudgetbuttonap", "link inbudgetlistentry inbudgetbillno 0",
                    "link totalbudgetlistentry totalbudgetbillno 0", "link yearbudgetlistentry yearbudgetbillno 0");
            assertEquals(List.of("IB-001", "IB-000"), column("inbudgetlistentry", "inbudgetbillno"));
            assertEquals(List.of("建安工程", "土建", "设备购置"), column("inbudgetentry", "budgetitemname"));
            // The footer sums the in-budget item amounts to ¥1000000.00.
            assertTrue(lines.contains("footer inbudgetentry {instageamount=¥1000000.00}"));
            assertEquals(List.of("TB-001", "TB-000"), column("totalbudgetlistentry", "totalbudgetbillno"));
            assertEquals(List.of("YB-2026", "YB-2025"), column("yearbudgetlistentry", "yearbudgetbillno"));
            assertEquals(List.of("材料费", "人工费", "支出预算"), column("outbudgetentry", "name"));
            // The two cost items have pid 900 and the 支出预算 row has pid 0.
            assertEquals(List.of("900", "900", "0"), column("outbudgetentry", "pid"));
            // The perform list is embedded in its panel with direction OUT and project 10, and its
            // filter panel is hidden.
            assertTrue(has(lines, "showForm null pk=null InContainer in budgetperformpanelap status=VIEW params={paydirection=OUT, projectId=10} bill=pmas_projectbudgetperform"));
            assertTrue(lines.stream().anyMatch(line -> line.endsWith("] visible filterpanel false")));
            assertTrue(has(lines, "showForm pmas_inbudget pk=1 MainNewTabPage status=VIEW"));
            assertTrue(has(lines, "showForm pmas_totalbudget pk=1 MainNewTabPage status=VIEW"));
            assertTrue(has(lines, "showForm pmas_outbudget pk=1 MainNewTabPage status=VIEW"));
        }

        @Test
        void theInBudgetFooterIsWrittenOnlyAboveZero() {
            // Setting every item amount to zero makes the sum zero, so no footer line is written.
            for (DynamicObject item : Store.byPk("pmas_inbudget", 1).getDynamicObjectCollection("treeentryentity")) {
                item.set("budgetamount", BigDecimal.ZERO);
            }
            assertFalse(has(act("open proAppId=1", "click probudgetbuttonap"), "footer inbudgetentry"));
        }

        @Test
        void checkBillListsTheBudgetsExecutionBillsAndASecondClickClearsThem() {
            // checkbill on budget row 0 lists its execution bills, AP-001 then CT-OUT-002;
            // clicking the same cell again clears them.
            List<String> lines = act("open proAppId=1", "click probudgetbuttonap", "cell outbudgetentry checkbill 0",
                    "link performbillentry billno 0");
            assertEquals(List.of("AP-001", "CT-OUT-002"), column("performbillentry", "billno"));
            assertTrue(visible("performbillentry"));
            assertTrue(has(lines, "showForm pmct_applymentpay pk=1 MainNewTabPage status=VIEW"));
            act("cell outbudgetentry checkbill 0");
            assertTrue(rows("performbillentry").isEmpty());
        }
    }

    @Nested
    class Files {
        @Test
        void theFilesTabCopiesAttachmentsAndListsTheForcedResultTasks() {
            List<String> lines = act("open proAppId=1", "click profilebuttonap");
            // Row 0 is flagged required with 1, and row 1 has no flag, so it reads as null.
            assertEquals(List.of("1", "null"), column("approdataentry", "appnecessary"));
            DynamicObject appData = rows("approdataentry").get(0);
            assertEquals("[{fbasedataid=可研报告.txt}]", DynamicObject.text(appData.get("appattachfile")));
            DynamicObject process = rows("processfileentry").get(0);
            assertEquals(List.of("PD-001", "PD-002"), column("processfileentry", "processbillno"));
            assertEquals(1, process.get("processnecessary"));
            DynamicObject copy = process.getDynamicObjectCollection("processattachfile").get(0).getDynamicObject("fbasedataid");
            // The attachment is saved again under a new key, and the copy's url holds the same
            // file content.
            assertNotEquals(9003L, copy.getPkValue());
            assertEquals("项目启动会会议纪要。", new String(Store.FILES.get(copy.getString("url")), StandardCharsets.UTF_8));
            assertEquals(List.of("ADJ-001"), column("approvalfileentry", "approvalbillno"));
            assertEquals(List.of("PA-001", "PA-002"), column("auditfileentry", "auditbillno"));
            assertEquals(List.of("PAA-001", "PAA-002"), column("proauditfileentry", "proauditbillno"));
            // Only the forced result tasks are printed, two lines, with no third line after them.
            assertTrue(lines.contains("  0: T-001 {force=1, id=7011, resultname=可研报告}"));
            assertTrue(lines.contains("  1: T-002 {force=1, id=7021, resultname=设计图纸}"));
            assertFalse(has(lines, "  2: "));
        }

        @Test
        void aFailedAttachmentSaveTellsTheUserAndKeepsTheRowWithoutFiles() {
            // Changing attachment 9003's size makes its copy fail; the row stays without files and
            // later lists still fill.
            Store.byPk("bd_attachment", 9003).set("size", 999);
            List<String> lines = act("open proAppId=1", "click profilebuttonap");
            assertTrue(lines.contains("tip 过程文件“PD-001”传输错误，请通过关联单据查看此附件。"));
            assertTrue(rows("processfileentry").get(0).getDynamicObjectCollection("processattachfile").isEmpty());
            assertEquals(List.of("ADJ-001"), column("approvalfileentry", "approvalbillno"));
        }

        @Test
        void fileLinksOpenTheirBills() {
            List<String> lines = act("open proAppId=1", "click profilebuttonap", "link processfileentry processbillno 0",
                    "link approvalfileentry approvalbillno 0", "link auditfileentry auditbillno 0", "link proauditfileentry proauditbillno 0");
            assertTrue(has(lines, "showForm pmfs_projectprocessdoc pk=71 MainNewTabPage status=VIEW"));
            assertTrue(has(lines, "showForm pmas_pro_approvaladjust pk=31 MainNewTabPage status=VIEW"));
            assertTrue(has(lines, "showForm pmas_proj_audit pk=81 MainNewTabPage status=VIEW"));
            assertTrue(has(lines, "showForm pmas_pro_app_audit pk=91 MainNewTabPage status=VIEW"));
        }

        @Test
        void withoutACheckedAdjustmentTheApprovalFilesAndFormAreUsed() {
            Store.byPk("pmas_pro_approvaladjust", 31).set("billstatus", "A");
            List<String> lines = act("open proAppId=1", "click profilebuttonap", "link approvalfileentry approvalbillno 0");
            assertEquals(List.of("APP-001"), column("approvalfileentry", "approvalbillno"));
            assertTrue(has(lines, "showForm pmas_pro_approval pk=1 MainNewTabPage status=VIEW"));
        }

        @Test
        void taskLinksOpenTheTaskAndDownloadItsResult() {
            // Row 1's name opens task view 702; row 0's result name starts a download whose query
            // ends with a token, so only the start and end of the line are checked.
            List<String> lines = act("open proAppId=1", "click profilebuttonap", "link billlistap name 1", "link billlistap resultname 0");
            assertTrue(has(lines, "showForm pmpt_reporttaskview pk=702 MainNewTabPage"));
            assertTrue(lines.stream().anyMatch(line -> line.startsWith(
                    "download http://localhost:8080/ierp/attachment/download.do?path=/pmpt/taskreport/feasibility-result.txt&kdedcba=")
                    && line.endsWith("&session=host")));
        }

        @Test
        void taskLinksTellWhyNothingOpens() throws Exception {
            act("open proAppId=1", "click profilebuttonap");
            // Row 5 refers to a deleted task, and row 1's task has not started reporting.
            assertTrue(act("link billlistap name 5").contains("tip 任务已经被删除，请重新查询数据后再操作。"));
            assertTrue(act("link billlistap resultname 1").contains("tip 当前任务未开始汇报。"));
            DynamicObject result = Store.byPk("pmpt_taskreport", 801).getDynamicObjectCollection("achieveentity").get(0);
            // Pointing the report's result at 7012 gives the no-document tip; after 7011 is
            // restored, deleting every T_PMPT_UPLOADDOC row gives the same tip.
            result.set("resultid", "7012");
            assertTrue(act("link billlistap resultname 0").contains("tip 当前任务未上传文档，下载失败。"));
            result.set("resultid", "7011");
            try (Statement statement = Store.db().createStatement()) {
                statement.execute("DELETE FROM T_PMPT_UPLOADDOC");
            }
            assertTrue(act("link billlistap resultname 0").contains("tip 当前任务未上传文档，下载失败。"));
        }
    }
}
