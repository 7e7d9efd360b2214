// Stand-in for the host platform: a company's accounting settings read from its bos_org record.
package kd.bos.servicehelper.basedata;

import host.Store;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        DynamicObject company = Store.byPk("bos_org", companyId);
        Map<String, Long> info = new HashMap<>();
        if (company != null && company.getDynamicObject("exratetable") != null) {
            info.put("exchangeRateTableID", company.getDynamicObject("exratetable").getLong("id"));
        }
        return info;
    }
}
