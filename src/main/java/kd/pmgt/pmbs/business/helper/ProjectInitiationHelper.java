/*
 * Looks up a project's budget amount as set by its checked amount-adjustment bills. Both public
 * methods load the project's bills in status C from pmas_approval_amtmodify, newest audit date
 * first. Each returns a field of the first bill whose year passes its test, so the most recently
 * audited match wins. If no bill matches, the first method returns the caller's amount and the
 * second returns zero.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目立项帮助类
 */
public class ProjectInitiationHelper {

    /**
     * 取截至该年度最近审核的立项金额调整后的项目预算金额，没有调整时返回原金额
     */
    public BigDecimal getLastApprovalAmt(Date year, Object projectId, BigDecimal amount) {
        // Bills come newest audit first, so the first bill dated in or before the given year wins,
        // even if an older-audited bill has a later year.
        for (DynamicObject modify : loadCheckedModifies(projectId)) {
            if (yearOf(modify.getDate("year")) <= yearOf(year)) {
                return modify.getBigDecimal("afterproamt");
            }
        }
        return amount;
    }

    /**
     * 取该年度最近审核的立项金额调整后的年度预算金额，没有调整时返回零
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        for (DynamicObject modify : loadCheckedModifies(project.getPkValue())) {
            // Only an exact calendar-year match counts here, unlike the cumulative test above.
            if (yearOf(modify.getDate("year")) == yearOf(year)) {
                return modify.getBigDecimal("afterproyearamt");
            }
        }
        return BigDecimal.ZERO;
    }

    private DynamicObject[] loadCheckedModifies(Object projectId) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        return BusinessDataServiceHelper.load("pmas_approval_amtmodify", "year,afterproamt,afterproyearamt,auditdate",
                new QFilter[]{filter}, "auditdate desc");
    }

    /**
     * Keeps only the calendar year in the default time zone, so any two dates in 2025 compare
     * equal.
     */
    private int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
