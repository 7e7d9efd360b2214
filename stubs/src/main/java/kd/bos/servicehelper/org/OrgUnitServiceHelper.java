// Stand-in for the host platform: org units read from the store (bos_org records).
package kd.bos.servicehelper.org;

import host.Store;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    /** The company the org belongs to: the org itself or its nearest parent marked iscompany. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean onlyBizUnit, Boolean includeSelf) {
        DynamicObject org = Store.byPk("bos_org", orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        Map<String, Object> company = new HashMap<>();
        if (org != null) {
            company.put("id", org.getLong("id"));
            company.put("name", org.get("name"));
        }
        return company;
    }
}
