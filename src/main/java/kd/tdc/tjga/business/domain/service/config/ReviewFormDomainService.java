package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评议形式领域服务：读评议形式（tjga_reviewform）
 */
public class ReviewFormDomainService implements IReviewFormDomainService {

    private static final String ENTITY = "tjga_reviewform";

    @Override
    public DynamicObject queryReviewFormById(String selectFields, long id) {
        return new HRBaseServiceHelper(ENTITY).queryOne(selectFields, id);
    }
}
