/*
 * Contract for reading rank standards by id, by job or by arbitrary filters, with the
 * implementation obtained through the service factory. The single-job lookup and the multi-job map
 * both return current versions only. The map is keyed by job id, so callers can look up each of
 * several jobs from one query.
 */
package kd.tdc.tjga.business.domain.service.config;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.domain.service.config.impl.RankStandardDomainServiceImpl;

/**
 * 职级标准领域服务（职级标准 tjga_rankstandardinfo）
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

    /**
     * 按职位查询当前版本的职级标准，无时返回空
     */
    DynamicObject queryRankStandardByJobId(String selectFields, long jobId);

    /**
     * 按职位查询当前版本的职级标准：职位id -> 职级标准；无职级标准的职位不在其中
     */
    Map<Long, DynamicObject> queryRankStandardByJobIds(String selectFields, List<Long> jobIds);

    /**
     * 按条件查询职级标准
     */
    DynamicObject[] queryRankStandards(String selectFields, QFilter[] filters);
}
