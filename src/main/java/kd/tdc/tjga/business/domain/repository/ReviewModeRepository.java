/*
 * Static lookup of a single review mode record by primary key, with a guard for an absent id.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 评审方式仓储（tjga_reviewmode）
 */
public final class ReviewModeRepository {
    private static final String ENTITY = "tjga_reviewmode";

    private ReviewModeRepository() {
    }

    /**
     * 按id查询评审方式，不存在时返回null
     */
    public static DynamicObject queryReviewModeById(String selectFields, Long id) {
        // A null id returns null at once, so no query is issued.
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
