/*
 * Finds the rate that converts a contract's currency into the project currency, using the
 * bd_exrate records of one rate table.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别汇率工具
 */
public class CurrencyHelper {

    /**
     * 合同币别到项目币别的汇率：币别相同为 1，否则取汇率表中最新的汇率，没有汇率时为 1
     */
    public static BigDecimal getExchangeRateByContract(DynamicObject contract, DynamicObject projectCurrency, DynamicObject rateTable) {
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        // With no rate table, or when both currency keys match, the method returns 1 without a
        // query, so amounts pass through unchanged.
        if (rateTable == null || contractCurrency.getPkValue().equals(projectCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", rateTable.getPkValue());
        filter.and("fromcurrency", "=", contractCurrency.getPkValue());
        filter.and("tocurrency", "=", projectCurrency.getPkValue());
        // Sorting by effective date descending puts the newest rate first; when no row exists for
        // this currency pair, the result is also 1.
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "rate,effectdate", new QFilter[]{filter}, "effectdate desc");
        return rates.length > 0 ? rates[0].getBigDecimal("rate") : BigDecimal.ONE;
    }
}
