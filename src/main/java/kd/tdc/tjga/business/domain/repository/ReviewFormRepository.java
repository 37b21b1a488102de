/*
 * Static lookup of a single review form record by primary key, read by the review form domain
 * service; the class holds no state and cannot be instantiated.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 评议形式仓储（tjga_reviewform）
 */
public final class ReviewFormRepository {
    private static final String ENTITY = "tjga_reviewform";

    private ReviewFormRepository() {
    }

    /**
     * 按id查询评议形式，不存在时返回null
     */
    public static DynamicObject queryReviewFormById(String selectFields, long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
