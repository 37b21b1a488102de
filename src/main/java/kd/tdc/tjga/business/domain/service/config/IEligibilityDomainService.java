/*
 * Contract for reading application eligibility: the current version of an eligibility by business
 * id, and promotion condition entries by filters. `getInstance` obtains
 * `EligibilityDomainServiceImpl` through the service factory, so callers depend only on this
 * interface.
 */
package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.domain.service.config.impl.EligibilityDomainServiceImpl;

/**
 * 申请资格领域服务：申请资格（tjga_eligibility）及职等/职级的晋升条件（tjga_eligibilityentry，分录 entryentity：通道、条件描述、规则条件）
 */
public interface IEligibilityDomainService {

    /**
     * 取服务实例
     */
    static IEligibilityDomainService getInstance() {
        return ServiceFactory.getService(EligibilityDomainServiceImpl.class);
    }

    /**
     * 按业务id查询申请资格的当前版本，其sourcevid为最新版本id
     *
     * @param selectProperties 查询的属性
     * @param boid             业务id
     * @return 当前版本，不存在时为null
     */
    DynamicObject queryEligibilityByBoId(String selectProperties, long boid);

    /**
     * 按条件查询晋升条件
     */
    DynamicObject[] queryEligibilityEntryDys(String selectFields, QFilter[] filters);
}
