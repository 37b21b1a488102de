/*
 * Contract for reading a job's level and grade range together with its scheme, sequence, family
 * and class; `getInstance` obtains `HbjmDomainServiceImpl` through the service factory.
 */
package kd.tdc.tjga.business.domain.service.hbjm;

import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.domain.service.hbjm.impl.HbjmDomainServiceImpl;
import kd.tdc.tjga.common.entity.JobLevelGradeRangeInfo;

/**
 * 职位（hbjm）领域服务
 */
public interface IHbjmDomainService {

    /**
     * 取服务实例
     */
    static IHbjmDomainService getInstance() {
        return ServiceFactory.getService(HbjmDomainServiceImpl.class);
    }

    /**
     * 查询职位最新的职级/职等范围及其体系、序列、族、类
     *
     * @param jobId 职位id
     * @return 范围信息，职位不存在时为null
     */
    JobLevelGradeRangeInfo getJobLevelGradeRangeInfoByJobId(long jobId);
}
