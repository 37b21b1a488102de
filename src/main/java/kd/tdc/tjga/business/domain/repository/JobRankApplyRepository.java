package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 职级评定申请单仓储（tjga_applybasebill）
 */
public final class JobRankApplyRepository {
    private static final String ENTITY = "tjga_applybasebill";

    private JobRankApplyRepository() {
    }

    /**
     * 按条件查询职级评定申请单
     */
    public static DynamicObject[] queryJobRankApply(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
