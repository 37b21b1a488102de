/*
 * Static, read-only access to promotion nomination records. `queryByQFilter` hands the caller's
 * fields and filters unchanged to the platform bulk load on one fixed entity, so callers build
 * every condition themselves.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 晋升提名人员仓储（tjga_promotion）
 */
public final class PromotionRepository {
    private static final String ENTITY = "tjga_promotion";

    private PromotionRepository() {
    }

    /**
     * 按条件查询晋升提名人员
     */
    public static DynamicObject[] queryByQFilter(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
