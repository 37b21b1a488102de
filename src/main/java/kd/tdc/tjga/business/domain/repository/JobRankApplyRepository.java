/*
 * Forwards filtered queries to ApplyBillRepository, so it reads the same apply-bill entity and
 * adds no behaviour of its own.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 职级评定申请单仓储（tjga_applybasebill）
 */
public final class JobRankApplyRepository {

    private JobRankApplyRepository() {
    }

    /**
     * 按条件查询职级评定申请单
     */
    public static DynamicObject[] queryJobRankApply(String selectFields, QFilter[] filters) {
        return ApplyBillRepository.queryApplyBillByFilters(selectFields, filters);
    }
}
