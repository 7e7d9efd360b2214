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
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * Kanban form plugin for a project. It fills the income contract entry, sums contract amounts into
 * project currency, and shows income, expense and profit totals. It also listens for hyperlink and
 * cell clicks.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener,
    CellClickListener {
    /**
     * 获取页面缓存中的合同总金额
     */
    protected BigDecimal getContractAmount(boolean isIncomeContract) {
        // Reads the unscaled total that updateContractAmount caches. This is the full amount in
        // project currency, not the display value divided by 10,000. It returns zero until that
        // method has run.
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
            // Amounts are converted into project currency before summing. For example, 1,000 at a
            // rate of 7 adds 7,000.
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
            // Only checked income applications are loaded, and only if one of their entries points
            // at this project.
            QFilter applyFilter = new QFilter("entryentity.contpro", "=", project.getPkValue()).and("billstatus", "=", StatusEnum.CHECKED.getValue());
            //按分录关联项目过滤
            DynamicObject[] incomeApply = BusinessDataServiceHelper.load("pmct_incomeapply", String.join(",", "entryentity.entryrecamount", "entryentity.entryrecnotaxamount"), new QFilter[]{
                    applyFilter});
            for (DynamicObject imcomeapplyDO : incomeApply) {
                DynamicObjectCollection detailApplyDOC = imcomeapplyDO.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailIncomeApply : detailApplyDOC) {
                    totalRealAmount = totalRealAmount.add(detailIncomeApply.getBigDecimal("entryrecamount"));
                }
            }
        }
        // The registered total comes from the application bills, not from the contract entry rows.
        totalRegisterAmount = totalRealAmount;
        // The cache is written before scaling, so getContractAmount sees the raw total.
        getPageCache().put("totalincontamount", totalInAmount.toString());
        // 币别符号
        DynamicObject projectCurrency = (DynamicObject) getModel().getValue("currency");
        // The project currency must be set. Its sign is put in front of every scaled display
        // value.
        String sign = projectCurrency.getString("sign");
        // Shown in units of 10,000. For example, 1,234,500 shows as sign + "123.45". toPlainString
        // keeps 100,000,000 as "10000" rather than "1E+4" after the zeros are stripped.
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
        // These accumulators are reused for the expense side. Without the reset, income totals
        // would flow into the expense fields.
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
        // Like the income side, this is skipped when no project is given, and the paid total then
        // stays zero.
        if (project != null) {
        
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
         
        // Cached unscaled for getContractAmount(false).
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
            // zero, the rate is not written and keeps its previous value.
            getModel().setValue("profitrate", profit.divide(totalInAmount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)));
            getView().updateView("profitrate");
        }
        // Profit is refreshed even when the rate is left unchanged.
        getView().updateView("profit");
    }

    /**
     * 获取项目合同汇率map
     */
    protected Map<Object, BigDecimal> getContractExchangeRateMap(boolean isIncome) {
        // The map is keyed by contract primary key, so a contract on several rows keeps one rate.
        // Run it after the entry is refilled so its keys match the rows that updateContractAmount
        // reads.
        HashMap<Object, BigDecimal> exchangeRateMap = new HashMap<>();
        // 项目的币别
        DynamicObject projectCurrency = (DynamicObject) getModel().getValue("currency");
        DynamicObject exchangeTable = (DynamicObject) getModel().getValue("projectratetable");
        // 详细信息
        DynamicObjectCollection incomeContDetailCol = getModel().getEntryEntity(isIncome ? "incomecontdetail" : "outcomecontdetail");
        for (DynamicObject entry : incomeContDetailCol) {
            DynamicObject contract = entry.getDynamicObject(isIncome ? "incomecontract" : "outcomecontract");
            // This is the rate from the contract's currency to the project currency, taken from
            // the project rate table.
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

        // Here project must not be null, unlike in updateContractAmount.
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "in");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // Multi-part contracts are left out of this pass and added by the second pass. This keeps
        // one row per contract.
        QFilter multiContractFilter = new QFilter("multipartsettlement", "=", false);

        // 查询当前项目下的收入合同
        DynamicObject[] inContractCol = BusinessDataServiceHelper.load("pmct_incontract", "id,currency,totaloftaxamount,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount,totalinvoiceoftaxamount",
            new QFilter[]{projectFilter, payDirectionFilter, billStatusFilter, multiContractFilter});


        // 按收入合同逐行填充分录
        if (inContractCol != null && inContractCol.length > 0) {
            // The rows are created up front, so row index i matches inContractCol[i].
            getModel().batchCreateNewEntryRow("incomecontdetail", inContractCol.length);
            // The setValue calls are bracketed by beginInit and endInit. The updateView afterwards
            // pushes the rows to the view.
            getModel().beginInit();
            for (int i = 0; i < inContractCol.length; i++) {
                getModel().setValue("incontractcurrency", inContractCol[i].getDynamicObject("currency"), i);
                getModel().setValue("incomecontract", inContractCol[i].getPkValue(), i);
                getModel().setValue("intotaloftaxamount", inContractCol[i].getBigDecimal("totaloftaxamount"), i);
                getModel().setValue("intotalsettleamount", inContractCol[i].getBigDecimal("totalsettleoftaxamount"), i);
                getModel().setValue("insurplusamount", inContractCol[i].getBigDecimal("totaloftaxamount").
                    subtract(inContractCol[i].getBigDecimal("totalsettleoftaxamount")), i);
                // 已申请金额取收入合同实收总额
                getModel().setValue("intotalapplyoftaxamount", inContractCol[i].getBigDecimal("totalapplyoftaxamount"), i);
                // intotalapplyamount holds the received total, while intotalapplyoftaxamount holds
                // the applied total.
                getModel().setValue("intotalapplyamount", inContractCol[i].getBigDecimal("totalrealoftaxamount"), i);
                // 已申请比例=已申请（收入合同实收总额）/合同结算总额
                BigDecimal totalSettleOfTaxAmount = inContractCol[i].getBigDecimal("totalsettleoftaxamount");
                // The ratio is written only when the settled amount is non-zero, otherwise the
                // field stays empty. For example, received 300 against settled 1,200 gives 0.25.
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
        // All checked income applications are loaded with no project filter. Matching on each
        // entry's contpro happens in memory below.
        DynamicObject[] incomeApplyS = BusinessDataServiceHelper.load("pmct_incomeapply", properties,
                new QFilter[]{new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (incomeApplyS.length > 0) {
            for (DynamicObject incomeApply : incomeApplyS) {
                DynamicObjectCollection contractEntry = incomeApply.getDynamicObjectCollection("entryentity");
                if (contractEntry.size() <= 0) {
                    continue;
                }
                // An entry with no contpro is dropped here, not dereferenced.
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
                    // The contract is reloaded for each entry to read multipartsettlement and
                    // originaloftaxamount, which the entry projection does not carry.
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
                    // Applied amounts are summed per contract across all matching entries and
                    // bills.
                    if (contractApplyOfTaxAmountMap.containsKey(contract.getPkValue())) {
                        applyOfTaxAmount = applyOfTaxAmount.add(contractApplyOfTaxAmountMap.get(contract.getPkValue()));
                        }
                        contractApplyOfTaxAmountMap.put(contract.getPkValue(), applyOfTaxAmount);
                        // The list keeps first-seen order. Rows therefore follow applications
                        // first, then registers, then settlements.
                        if (!multiContractList.contains(contract.getPkValue())) {
                            multiContractList.add(contract.getPkValue());
                    }
                }
            }
        }


        // Same pass over checked income registers, summing receiptoftaxamount per multi-part
        // contract.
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
                    // Received amounts are summed per contract, as in the application pass.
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
        // Settlements are matched to the project on the bill header, not per entry.
        if (inContractSettles != null && inContractSettles.length > 0) {
            // 设置已结算金额
            for (DynamicObject inContractSettle : inContractSettles) {
                DynamicObject contract = inContractSettle.getDynamicObject("contract");
                if (contract == null) {
                    continue;
                }
                // The settlement's contract is reloaded to check multipartsettlement, as in the
                // passes above.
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

                BigDecimal settleOfTaxAmount = inContractSettle.getBigDecimal("settleoftaxamount");
                // Settled amounts are summed per contract across settlement bills.
                if (contractSettleOfTaxAmountMap.containsKey(contract.getPkValue())) {
                    settleOfTaxAmount = settleOfTaxAmount.add(contractSettleOfTaxAmountMap.get(contract.getPkValue()));
                }
                contractSettleOfTaxAmountMap.put(contract.getPkValue(), settleOfTaxAmount);
                if (!multiContractList.contains(contract.getPkValue())) {
                    multiContractList.add(contract.getPkValue());
                }
            }
        }

        // Each multi-part contract found in any of the three passes gets one row, appended after
        // the single-contract rows.
        if (multiContractList.size() > 0) {
            getModel().beginInit();
            for (Object contractId : multiContractList) {
                int newEntryRow = getModel().createNewEntryRow("incomecontdetail");
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,
                    EntityMetadataCache.getDataEntityType("pmct_incontract"));
                
                BigDecimal totalSettleAmount = BigDecimal.ZERO;
                BigDecimal totalRegisterAmount =BigDecimal.ZERO;
                BigDecimal totalApplyAmount = BigDecimal.ZERO;                
                // A missing or zero sum both leave the amount at zero. A contract seen only in
                // registers therefore shows zero settled and zero applied.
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
                // Surplus is the contract total minus the settled sum from settlement bills, not
                // the contract's own settled field.
                getModel().setValue("insurplusamount", contract.getBigDecimal("totaloftaxamount").subtract(totalSettleAmount), newEntryRow);
                // 已申请比例=已申请（收入合同实收总额）/合同结算总额
                if (totalSettleAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Rounded to 4 places here, not 10 as above. For example, 1 / 3 gives 0.3333.
                    getModel().setValue("inapplyradio", totalRegisterAmount.
                        divide(totalSettleAmount, 4, RoundingMode.HALF_UP).doubleValue(), newEntryRow);
                }
                // 未收款金额=已结算金额-收入合同实收总额
                getModel().setValue("inrecvuncolamount", totalSettleAmount.subtract(totalRegisterAmount), newEntryRow);
                // 累计发票金额取收入合同开票总额
                getModel().setValue("intotalinvoiceamount", contract.getBigDecimal("totalinvoiceoftaxamount"), newEntryRow);
            }
            getModel().endInit();
            // The refresh happens only when rows were appended. The single-contract rows were
            // already pushed by the earlier updateView.
            getView().updateView("incomecontdetail");
        }
    }


}
