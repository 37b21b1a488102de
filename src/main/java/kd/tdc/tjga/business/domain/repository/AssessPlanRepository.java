/*
 * Stateless static wrapper that loads assessment plans with the given fields and filters in one
 * BusinessDataServiceHelper.load call.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 评定计划仓储（tjga_assessplan）
 */
public final class AssessPlanRepository {
    private static final String ENTITY = "tjga_assessplan";

    private AssessPlanRepository() {
    }

    /**
     * 按条件查询评定计划
     */
    public static DynamicObject[] queryAssessPlans(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
