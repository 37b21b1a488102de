/*
 * Loads one eligibility record by primary key through BusinessDataServiceHelper.loadSingle; the
 * class holds no state and cannot be instantiated.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 申请资格仓储（tjga_eligibility）
 */
public final class EligibilityRepository {
    private static final String ENTITY = "tjga_eligibility";

    private EligibilityRepository() {
    }

    /**
     * 按id查询申请资格，不存在时返回空
     */
    public static DynamicObject queryEligibilityById(String selectFields, long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
