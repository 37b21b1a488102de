package kd.tdc.tjga.business.domain.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.domain.service.config.impl.RankStandardDomainServiceImpl;

/**
 * 职级标准领域服务
 */
public interface IRankStandardDomainService {

    /**
     * 取服务实例
     */
    static IRankStandardDomainService getInstance() {
        return ServiceFactory.getService(RankStandardDomainServiceImpl.class);
    }

    /**
     * 按id查询职级标准
     *
     * @param selectProperties 查询的属性
     * @param id               职级标准id
     * @return 职级标准，不存在时为null
     */
    DynamicObject queryRankStandardById(String selectProperties, long id);
}
