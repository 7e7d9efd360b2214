package kd.pmgt.pmba.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目看板表单插件。
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin
        implements HyperLinkClickListener, CellClickListener {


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

        // Only audited, non-multipart outgoing contracts of this project get rows here. Multipart
        // contracts are added later from their bills.
        DynamicObject[] outContractCol = BusinessDataServiceHelper.load("pmct_outcontract", selectProperties,
                new QFilter[] {pro, paydirection, statusFilter, isMultiFilter});

        // These hold the ids and row indexes of the step 1 contracts. The second pass uses them to
        // tell existing rows apart from contracts that still need a row.
        List<Object> contractIdList = new ArrayList<>(10);
        Map<Object, Integer> indexList = new HashMap<>(10);

        if (outContractCol != null && outContractCol.length > 0) {

            // Rows are created up front so that row index i matches outContractCol[i] in the loop
            // below.
            this.getModel().batchCreateNewEntryRow("outcomecontdetail", outContractCol.length);

            // 1.1填写支出合同的已结算金额、已付金额、剩余金额等
            this.getModel().beginInit();
            for (int i = 0; i < outContractCol.length; i++) {

                this.getModel().setValue("outcomecontract", outContractCol[i].getPkValue(), i);
                this.getModel().setValue("outcontractcurrency", outContractCol[i].getDynamicObject("currency"), i);
                this.getModel().setValue("outtotaloftaxamount", outContractCol[i].getBigDecimal("totaloftaxamount"), i);

                this.getModel().setValue("outtotalsettleamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                // The outtotalapplyamount column holds the paid amount (totalrealoftaxamount),
                // matching the registered payment total written for appended rows. The applied
                // amount goes to outtotalapplyoftaxamount instead.
                this.getModel().setValue("outtotalapplyamount", outContractCol[i].getBigDecimal("totalrealoftaxamount"), i);

                // The remaining amount is the total minus the settled amount, e.g. 100000 - 60000
                // = 40000.
                this.getModel().setValue("outsurplusamount", outContractCol[i].getBigDecimal("totaloftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);

                BigDecimal totalSettleOfTaxAmount = outContractCol[i].getBigDecimal("totalsettleoftaxamount");

                // The ratio is only written when something has been settled; otherwise the field
                // is left unset and no division by zero happens. Paid 30000 over settled 60000
                // gives 0.5000, rounded half-up to four places.
                if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    //计算累计已付金额与结算金额比
                    this.getModel().setValue("outapplyradio",
                            outContractCol[i].getBigDecimal("totalrealoftaxamount")
                                    .divide(totalSettleOfTaxAmount, 4, RoundingMode.HALF_UP).doubleValue(), i);
                }

                // This is the amount settled but not yet paid, e.g. 60000 - 30000 = 30000.
                this.getModel().setValue("outrecvuncolamount", outContractCol[i].getBigDecimal("totalsettleoftaxamount")
                        .subtract(outContractCol[i].getBigDecimal("totalrealoftaxamount")), i);

                this.getModel().setValue("outtotalinvoiceamount",
                        outContractCol[i].getBigDecimal("totalinvoiceoftaxamount"), i);

                contractIdList.add(outContractCol[i].getPkValue());
                indexList.put(outContractCol[i].getPkValue(), i);
            }
            this.getModel().endInit();
        }

        // The entry is refreshed even when no contract matched, so the cleared table is shown.
        this.getView().updateView("outcomecontdetail");

        selectProperties = String.join(",", "id", "entryentity", "entrycontract", "contpro", "thispayableamount", "contcurrency");

        //查询合同付款申请
        DynamicObject[] paymentApplyS = BusinessDataServiceHelper.load("pmct_paymentapply", selectProperties,
                new QFilter[] {new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});

        //用于存储关联单据中的支出合同
        List<Object> multiContractList = new ArrayList<>(10);

        //支出合同的签约含税金额
        Map<Object, BigDecimal> conrtactOriginalOfTaxAmountMap = new HashMap<>(16);
        //支出合同的付款申请金额
        Map<Object, BigDecimal> conrtactApplyOfTaxAmountMap = new HashMap<>(16);

        if (paymentApplyS != null && paymentApplyS.length > 0) {

            for (DynamicObject paymentApply : paymentApplyS) {
                DynamicObjectCollection contractEntry = paymentApply.getDynamicObjectCollection("entryentity");
                // Only entry rows whose contpro is the current project are kept. Rows without a
                // project are dropped.
                if (contractEntry.size() > 0) {

                    // 查找当前项目下已审核的合同付款申请关联的支出合同,并汇总本次应付金额
                    List<DynamicObject> contractList = contractEntry.stream().filter(contract -> contract.getDynamicObject("contpro")
                            != null && contract.getDynamicObject("contpro").getPkValue().equals(project.getPkValue()))
                            .collect(Collectors.toList());

                    if (contractList.size() > 0) {
                        for (DynamicObject contractObject : contractList) {
                            DynamicObject contract = contractObject.getDynamicObject("entrycontract");
                            if (contract != null) {
                                // The contract is loaded again by key with the full
                                // pmct_outcontract type before its amounts are read.
                                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                                // The original signed amount is kept from the first bill that
                                // names the contract. Later bills do not overwrite it.
                                if (!conrtactOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    conrtactOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                //支出合同付款申请的本次应付金额
                                BigDecimal applyOfTaxAmount = contractObject.getBigDecimal("thispayableamount");
                                // Amounts for the same contract are summed over all entries, e.g.
                                // entries of 2000 and 3000 give 5000.
                                if (conrtactApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    applyOfTaxAmount = applyOfTaxAmount.add(conrtactApplyOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                conrtactApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);

                                // Each contract is kept once, in first-seen order. This order
                                // decides the order of the appended rows.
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
                    if (!conrtactOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        conrtactOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    //支出合同的申报付款的本次付款金额
                    BigDecimal applyOfTaxAmount = applyPayment.getBigDecimal("curpaytotal");
                    if (conrtactApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        applyOfTaxAmount = applyOfTaxAmount.add(conrtactApplyOfTaxAmountMap.get(contract.getPkValue()));
                    }
                    conrtactApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);

                    if (!multiContractList.contains(contract.getPkValue())) {
                        multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }

        //支出合同的付款登记含税金额
        Map<Object, BigDecimal> contrtactRegisterOfTaxAmountMap = new HashMap<>(16);

        // Payment registers, like applications, are loaded across all projects and matched per
        // entry through contpro.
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
                                if (!conrtactOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                                    conrtactOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                                }
                                //支出合同付款登记的本次付款含税金额
                                BigDecimal registerAmount = contractObject.getBigDecimal("thispaymentoftaxamount");
                                // Paid amounts are summed per contract in the same way as
                                // application amounts.
                                if (contrtactRegisterOfTaxAmountMap.containsKey(contract.getPkValue())) {
                                    registerAmount = registerAmount.add(contrtactRegisterOfTaxAmountMap.get(contract.getPkValue()));
                                }
                                contrtactRegisterOfTaxAmountMap.put(contract.getPkValue(), registerAmount);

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
        Map<Object, BigDecimal> contrtactSettleOfTaxAmountMap = new HashMap<>(16);
        // Settlement bills are filtered on the header project, audit status and the outgoing
        // payment direction.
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

                    // Contracts without multipart settlement are skipped here because their
                    // settled amount was already taken from the contract's own
                    // totalsettleoftaxamount in step 1. Only multipart contracts collect
                    // settlement bills.
                    if (!contract.getBoolean("multipartsettlement")) {

                        continue;
                    }

                    //只有分段结算的金额才取合同结算金额
                    if (!conrtactOriginalOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        BigDecimal originalOfTaxAmount = contract.getBigDecimal("originaloftaxamount");
                        conrtactOriginalOfTaxAmountMap.put(contract.getPkValue(), originalOfTaxAmount);
                    }
                    //支出合同结算单的结算金额
                    BigDecimal settleOfTaxAmount = outContractSettle.getBigDecimal("settleoftaxamount");
                    if (contrtactSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        settleOfTaxAmount = settleOfTaxAmount.add(contrtactSettleOfTaxAmountMap.get(contract.getPkValue()));
                    }
                    contrtactSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);

                    if (!multiContractList.contains(contract.getPkValue())) {
                        multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }

        // Second pass: every contract found in the applications, declarations, registers or
        // multipart settlements that has no row yet gets a new row. New rows are appended after
        // the step 1 rows, in first-seen order.
        if (multiContractList.size() > 0) {
            this.getModel().beginInit();
            for (Object contractId : multiContractList) {

                // Contracts that already got a row in step 1 only receive the summed application
                // amount, and only when it is non-zero. Their settled and paid amounts stay as
                // read from the contract, so the register and settlement maps are ignored for
                // them.
                if (contractIdList.contains(contractId)) {

                    // 累计申请金额
                    if (conrtactApplyOfTaxAmountMap.get(contractId) != null &&
                            conrtactApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                        //已有行只补充累计申请金额
                        this.getModel().setValue("outtotalapplyoftaxamount", conrtactApplyOfTaxAmountMap.get(contractId),
                                indexList.get(contractId));
                    }

                    continue;
                }

                // createNewEntryRow appends one row and returns its index, which every setValue
                // below uses.
                int newEntryRow = this.getModel().createNewEntryRow("outcomecontdetail");

                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,
                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));

                //初始化已结算金额
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount = BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;

                // A missing or zero map value leaves the amount at zero. Contracts seen only in
                // applications therefore show zero settled and zero paid.
                if (contrtactSettleOfTaxAmountMap.get(contractId) != null && contrtactSettleOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    //分段结算
                    totalSettleAmount = contrtactSettleOfTaxAmountMap.get(contractId);
                }

                if (contrtactRegisterOfTaxAmountMap.get(contractId) != null && contrtactRegisterOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    //获取累计已付金额
                    totalRegisterAmount = contrtactRegisterOfTaxAmountMap.get(contractId);
                }

                if (conrtactApplyOfTaxAmountMap.get(contractId) != null && conrtactApplyOfTaxAmountMap.get(contractId).compareTo(BigDecimal.ZERO) != 0) {
                    //累计付款申请金额
                    totalApplyAmount = conrtactApplyOfTaxAmountMap.get(contractId);
                }

                this.getModel().setValue("outcomecontract", contractId, newEntryRow);
                this.getModel().setValue("outcontractcurrency", contract.getDynamicObject("currency"), newEntryRow);
                this.getModel().setValue("outtotaloftaxamount", contract.getBigDecimal("totaloftaxamount"), newEntryRow);

                this.getModel().setValue("outtotalsettleamount", totalSettleAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyoftaxamount", totalApplyAmount, newEntryRow);
                this.getModel().setValue("outtotalapplyamount", totalRegisterAmount, newEntryRow);

                // The remaining amount is the contract total minus the summed settlement bills,
                // e.g. 200000 - (50000 + 30000) = 120000.
                this.getModel().setValue("outsurplusamount", contract.getBigDecimal("totaloftaxamount")
                        .subtract(totalSettleAmount), newEntryRow);

                // This is the same guard as in step 1: no ratio is written without a settled
                // amount. Paid 40000 over settled 80000 gives 0.5.
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {

                    //计算累计已付金额与结算金额比
                    this.getModel().setValue("outapplyradio",
                            totalRegisterAmount
                                    .divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }

                // This can be negative when more is paid than settled, e.g. 80000 - 90000 =
                // -10000.
                this.getModel().setValue("outrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                this.getModel().setValue("outtotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);

            }

            this.getModel().endInit();
            // The entry is refreshed again only when the second pass ran, because its rows were
            // appended after the first refresh.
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
        // A non-null value is returned as the same instance; only null is replaced by zero.
        return number == null ? BigDecimal.ZERO : number;
    }


    /**
     * 设置显示弹性面板。
     *
     * @param buttonKey 按钮标识
     */
    private void setVisibleFlexPanel(String buttonKey) {
        String showPanelKey = null;
        // This list and the switch below must name the same panels. Each button also needs a case
        // here and an entry in changeButtonStyle.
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
        // The chosen panel is taken out of the list so the loop below does not hide it. For a key
        // with no case, showPanelKey stays null, nothing is removed, and the loop hides all ten
        // panels.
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
        // Only the "l" border entry and the "fc" and "bc" values differ from setBtnUnClickStyle.
        // Both methods build maps of the same shape, so each call fully overwrites the other's
        // style.
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", "#5e80eb");
        Map<String, Object> selectedborder = new HashMap<>();
        Map<String, Object> selectedstyle = new HashMap<>();
        // Border values are written as width, style and colour joined by underscores.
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
        // A key that is not in the list restyles nothing, so the previous selection stays as it
        // was.
        if (buttList.contains(excludeBtnKey)) {
            // The selected button is removed first so the loop only resets the others.
            buttList.remove(excludeBtnKey);
            setBtnClickStyle(excludeBtnKey);
            for (String butt : buttList) {
                setBtnUnClickStyle(butt);
            }
        }
    }

}
