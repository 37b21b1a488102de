package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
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
        return new HRBaseServiceHelper(ENTITY).queryOne(selectFields, id);
    }
}
