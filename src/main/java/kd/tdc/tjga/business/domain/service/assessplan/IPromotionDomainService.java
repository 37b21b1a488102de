/*
 * Promotion nomination service whose one default method loads a promotion record by primary key;
 * `getInstance` returns a new anonymous implementation on every call.
 */
package kd.tdc.tjga.business.domain.service.assessplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 晋升提名领域服务（tjga_promotion）
 */
public interface IPromotionDomainService {

    /**
     * 取服务实例
     */
    static IPromotionDomainService getInstance() {
        return new IPromotionDomainService() {
        };
    }

    /**
     * 按id查询晋升提名，不存在时返回空
     */
    default DynamicObject queryById(long id, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(id, "tjga_promotion");
    }
}
