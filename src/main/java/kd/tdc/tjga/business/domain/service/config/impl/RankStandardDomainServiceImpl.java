/*
 * Rank standard lookups layered on `RankStandardRepository`. The single-job query reuses the
 * multi-job query with a one-element list and takes that job's entry from the map, so both share
 * one filter on job and current version; by-id and free-filter queries pass straight through.
 */
package kd.tdc.tjga.business.domain.service.config.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.domain.repository.RankStandardRepository;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;

/**
 * 职级标准领域服务实现：读写职级标准（tjga_rankstandardinfo）
 */
public class RankStandardDomainServiceImpl implements IRankStandardDomainService {

    @Override
    public DynamicObject queryRankStandardById(String selectProperties, long id) {
        return RankStandardRepository.queryRankStandardById(selectProperties, id);
    }

    @Override
    public DynamicObject queryRankStandardByJobId(String selectFields, long jobId) {
        // The job id is looked up in the result map, so a job without a current-version standard
        // gives null.
        return queryRankStandardByJobIds(selectFields, Collections.singletonList(jobId)).get(jobId);
    }

    @Override
    public Map<Long, DynamicObject> queryRankStandardByJobIds(String selectFields, List<Long> jobIds) {
        Map<Long, DynamicObject> rankStandards = new HashMap<>(jobIds.size());
        // Matches any listed job whose standard carries the current-version flag "1".
        QFilter filter = new QFilter("job", "in", jobIds).and(new QFilter("iscurrentversion", "=", "1"));
        for (DynamicObject rankStandard
                : RankStandardRepository.queryRankStandards(selectFields, new QFilter[]{filter})) {
            // Keyed by the standard's job id; if two current rows share a job, the later one
            // overwrites the earlier.
            rankStandards.put(rankStandard.getLong("job"), rankStandard);
        }
        return rankStandards;
    }

    @Override
    public DynamicObject[] queryRankStandards(String selectFields, QFilter[] filters) {
        return RankStandardRepository.queryRankStandards(selectFields, filters);
    }
}
