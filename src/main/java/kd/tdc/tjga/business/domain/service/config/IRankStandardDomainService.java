package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 职级标准领域服务（tjga_rankstandardinfo）
 */
public interface IRankStandardDomainService {

    /**
     * 取服务实例
     */
    static IRankStandardDomainService getInstance() {
        return new IRankStandardDomainService() {
        };
    }

    /**
     * 按条件查询职级标准
     */
    default DynamicObject[] queryRankStandards(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("tjga_rankstandardinfo", selectFields, filters);
    }
}
