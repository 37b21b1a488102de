package kd.tdc.tjga.business.application.config.impl;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.repository.RankStandardRepository;

/**
 * 职级标准应用服务实现；其他职级标准指业务id（无业务id时为id）不同的职级标准
 */
public class RankStandardAppServiceImpl implements IRankStandardAppService {

    private static final Map<Long, String> PREVIEW_EVAL_SCM_PARAMS = new ConcurrentHashMap<>();

    @Override
    public void putCacheForPreviewEvalScm(String params) {
        PREVIEW_EVAL_SCM_PARAMS.put(RequestContext.get().getCurrUserId(), params);
    }

    @Override
    public boolean checkIfDuplicateByNumber(DynamicObject rankStandard) {
        return existsOther(rankStandard, new QFilter("number", "=", rankStandard.getString("number")),
                new QFilter("createorg", "=", rankStandard.getLong("createorg.id")));
    }

    @Override
    public boolean checkIfDuplicateByJob(DynamicObject rankStandard) {
        return existsOther(rankStandard, new QFilter("job", "=", rankStandard.getLong("job.id")));
    }

    private static boolean existsOther(DynamicObject rankStandard, QFilter... filters) {
        long boid = businessId(rankStandard);
        return Arrays.stream(RankStandardRepository.queryRankStandards("id,boid", filters))
                .anyMatch(other -> businessId(other) != boid);
    }

    private static long businessId(DynamicObject rankStandard) {
        long boid = rankStandard.getLong("boid");
        return boid == 0L ? rankStandard.getLong("id") : boid;
    }
}
