/*
 * Implements review form lookup by delegating straight to `ReviewFormRepository`, passing the
 * selected fields and the id through unchanged.
 */
package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.repository.ReviewFormRepository;

/**
 * 评议形式领域服务：读评议形式（tjga_reviewform）
 */
public class ReviewFormDomainService implements IReviewFormDomainService {

    @Override
    public DynamicObject queryReviewFormById(String selectFields, long id) {
        return ReviewFormRepository.queryReviewFormById(selectFields, id);
    }
}
