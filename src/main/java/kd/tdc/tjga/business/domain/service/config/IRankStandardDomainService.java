package kd.tdc.tjga.business.domain.service.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 职级标准领域服务（职级标准 tjga_rankstandardinfo，取当前版本）
 */
public interface IRankStandardDomainService {

    /**
     * 职级标准实体
     */
    String ENTITY = "tjga_rankstandardinfo";

    /**
     * 取服务实例
     */
    static IRankStandardDomainService getInstance() {
        return new IRankStandardDomainService() {
        };
    }

    /**
     * 按id查询职级标准，不存在时返回空
     */
    default DynamicObject queryRankStandardById(String selectFields, long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按职位查询当前版本的职级标准，无时返回空
     */
    default DynamicObject queryRankStandardByJobId(String selectFields, long jobId) {
        return queryRankStandardByJobIds(selectFields, java.util.Collections.singletonList(jobId)).get(jobId);
    }

    /**
     * 按职位查询当前版本的职级标准：职位id -> 职级标准；无职级标准的职位不在其中
     */
    default Map<Long, DynamicObject> queryRankStandardByJobIds(String selectFields, List<Long> jobIds) {
        Map<Long, DynamicObject> rankStandards = new HashMap<>(jobIds.size());
        QFilter filter = new QFilter("job", "in", jobIds).and(new QFilter("iscurrentversion", "=", "1"));
        for (DynamicObject rankStandard : BusinessDataServiceHelper.load(ENTITY, selectFields, new QFilter[]{filter})) {
            rankStandards.put(rankStandard.getLong("job"), rankStandard);
        }
        return rankStandards;
    }
}
