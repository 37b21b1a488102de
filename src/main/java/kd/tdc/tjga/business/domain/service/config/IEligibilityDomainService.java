package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 申请资格领域服务：职等/职级的晋升条件（tjga_eligibilityentry，分录 entryentity：通道、条件描述、规则条件）
 */
public interface IEligibilityDomainService {

    /**
     * 取服务实例
     */
    static IEligibilityDomainService getInstance() {
        return new IEligibilityDomainService() {
        };
    }

    /**
     * 按条件查询晋升条件
     */
    default DynamicObject[] queryEligibilityEntryDys(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("tjga_eligibilityentry", selectFields, filters);
    }
}
