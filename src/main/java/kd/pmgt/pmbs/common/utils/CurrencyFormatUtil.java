/*
 * Prefixes an amount with its currency's sign after rounding it half up to that currency's amount
 * precision, e.g. sign ¥ and precision 2 turn 1234.567 into ¥1234.57.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别金额格式化工具
 */
public class CurrencyFormatUtil {

    /**
     * 币别符号加上按币别金额精度格式化后的金额
     */
    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        return currency.getString("sign") + amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP).toPlainString();
    }
}
