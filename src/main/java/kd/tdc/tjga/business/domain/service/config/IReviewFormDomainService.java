/*
 * Contract for reading a review form by id; `getInstance` returns the `ReviewFormDomainService`
 * instance from the service factory, which reads through `ReviewFormRepository`.
 */
package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.ServiceFactory;

/**
 * 评议形式领域服务
 */
public interface IReviewFormDomainService {

    /**
     * 取服务实例
     */
    static IReviewFormDomainService getInstance() {
        return ServiceFactory.getService(ReviewFormDomainService.class);
    }

    /**
     * 按id查询评议形式（含评分分录entryentity）；不存在时返回null
     */
    DynamicObject queryReviewFormById(String selectFields, long id);
}
