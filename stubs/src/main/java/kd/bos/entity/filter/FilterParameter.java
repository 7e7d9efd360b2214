// Stand-in for the host platform: the filters and order of a bill list.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private List<QFilter> qFilters = List.of();
    private String orderBy;

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Host side. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Host side. */
    public String getOrderBy() {
        return orderBy;
    }
}
