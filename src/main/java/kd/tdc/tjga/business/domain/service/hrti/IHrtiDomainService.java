/*
 * Contract for listing the capacity item ids linked to a job, optionally limited to one creating
 * organisation; `getInstance` obtains `HrtiDomainServiceImpl` through the service factory.
 */
package kd.tdc.tjga.business.domain.service.hrti;

import java.util.List;

import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.domain.service.hrti.impl.HrtiDomainServiceImpl;

/**
 * 任职资格（hrti）领域服务
 */
public interface IHrtiDomainService {

    /**
     * 取服务实例
     */
    static IHrtiDomainService getInstance() {
        return ServiceFactory.getService(HrtiDomainServiceImpl.class);
    }

    /**
     * 查询职位关联的能力素质项
     *
     * @param jobId       职位id
     * @param createOrgId 创建组织id，为空或0时不按组织筛选；未指定组织的关联各组织通用
     * @return 能力素质项的业务id
     */
    List<Long> queryCapacityItemIds(long jobId, Long createOrgId);
}
