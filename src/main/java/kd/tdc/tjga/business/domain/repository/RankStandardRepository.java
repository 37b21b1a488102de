package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 职级标准仓储（tjga_rankstandardinfo）
 */
public final class RankStandardRepository {
    private static final String ENTITY = "tjga_rankstandardinfo";

    private RankStandardRepository() {
    }

    /**
     * 按id查询职级标准，不存在时返回null
     */
    public static DynamicObject queryRankStandardById(String selectFields, long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
