package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 职级标准仓储（tjga_rankstandardinfo）
 */
public final class RankStandardRepository {
    private static final String ENTITY = "tjga_rankstandardinfo";

    private RankStandardRepository() {
    }

    /**
     * 按条件查询职级标准
     */
    public static DynamicObject[] queryRankStandards(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
