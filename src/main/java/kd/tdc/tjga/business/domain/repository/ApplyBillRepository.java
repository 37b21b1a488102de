/*
 * Static data access for apply bills. A single id goes through HRBaseServiceHelper; id lists and
 * filters go through BusinessDataServiceHelper.load. Save stores a list of bills in one call.
 */
package kd.tdc.tjga.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 职级评定申请单仓储（tjga_applybasebill）
 */
public final class ApplyBillRepository {

    private static final String ENTITY = "tjga_applybasebill";

    private ApplyBillRepository() {
    }

    /**
     * 按id查询申请单；不存在时返回null
     */
    public static DynamicObject queryApplyBillById(String selectFields, Object id) {
        // A new helper is created on each call, and a missing id gives null.
        return new HRBaseServiceHelper(ENTITY).queryOne(selectFields, id);
    }

    /**
     * 按id集合查询申请单
     */
    public static DynamicObject[] queryApplyBillByIds(String selectFields, List<Long> ids) {
        // All ids go into one "in" filter, so the whole list is fetched in a single load.
        return queryApplyBillByFilters(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按条件查询申请单
     */
    public static DynamicObject[] queryApplyBillByFilters(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }

    /**
     * 保存申请单
     */
    public static void save(List<DynamicObject> applyBills) {
        // The list is turned into an array so every bill goes to one save call.
        SaveServiceHelper.save(applyBills.toArray(new DynamicObject[0]));
    }
}
