package kd.tdc.tjga.business.domain.service.hrti;

import java.util.List;

import kd.tdc.tjga.business.ServiceFactory;

/**
 * 人才标准（hrti）领域服务
 */
public interface IHrtiDomainService {

    /**
     * 取服务实例
     */
    static IHrtiDomainService getInstance() {
        return ServiceFactory.getService(HrtiDomainService.class);
    }

    /**
     * 职位关联的能力素质项id
     *
     * @param jobId       职位id
     * @param createOrgId 创建组织id，为null时不按组织过滤
     */
    List<Long> queryCapacityItemIds(long jobId, Long createOrgId);
}
