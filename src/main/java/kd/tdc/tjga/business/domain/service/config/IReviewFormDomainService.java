package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.repository.ReviewFormRepository;

/**
 * 评议形式领域服务
 */
public interface IReviewFormDomainService {

    /**
     * 取服务实例
     */
    static IReviewFormDomainService getInstance() {
        return new IReviewFormDomainService() {
        };
    }

    /**
     * 按id查询评议形式，不存在时返回null
     */
    default DynamicObject queryReviewFormById(String selectFields, long id) {
        return ReviewFormRepository.queryReviewFormById(selectFields, id);
    }
}
