/*
 * Implements the rank-standard services. Preview parameters live in one static map keyed by the
 * current user id, so they outlast any single instance until cleared. Duplicate checks load
 * standards matching given fields and report a hit when any has a different business id. Next
 * grade or level reads the standard's ability entries, sorts the referenced grades or levels by
 * sequence and picks the first after the current one.
 */
package kd.tdc.tjga.business.application.config.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.repository.RankStandardRepository;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;

/**
 * 职级标准应用服务实现；其他职级标准指业务id（无业务id时为id）不同的职级标准
 */
public class RankStandardAppServiceImpl implements IRankStandardAppService {

    /**
     * Shared by all instances and requests in the JVM. A second put by the same user replaces the
     * first, and a null params string throws because ConcurrentHashMap rejects null values.
     */
    private static final Map<Long, String> PREVIEW_EVAL_SCM_PARAMS = new ConcurrentHashMap<>();

    @Override
    public void putCacheForPreviewEvalScm(String params) {
        PREVIEW_EVAL_SCM_PARAMS.put(RequestContext.get().getCurrUserId(), params);
    }

    @Override
    public String getParamsStrForPreviewEvalScm() {
        return PREVIEW_EVAL_SCM_PARAMS.get(RequestContext.get().getCurrUserId());
    }

    @Override
    public void clearCacheForPreviewEvalScm() {
        PREVIEW_EVAL_SCM_PARAMS.remove(RequestContext.get().getCurrUserId());
    }

    @Override
    public boolean checkIfDuplicateByNumber(DynamicObject rankStandard) {
        // Number and creating organization must match together, so the same number under another
        // organization is not a duplicate.
        return existsOther(rankStandard, new QFilter("number", "=", rankStandard.getString("number")),
                new QFilter("createorg", "=", rankStandard.getLong("createorg.id")));
    }

    @Override
    public boolean checkIfDuplicateByJob(DynamicObject rankStandard) {
        return existsOther(rankStandard, new QFilter("job", "=", rankStandard.getLong("job.id")));
    }

    @Override
    public DynamicObject getNextJobGrade(long rankStdId, long currJobGradeId) {
        return next(rankStdId, currJobGradeId, "jobgrade", "jobgradeseq");
    }

    @Override
    public DynamicObject getNextJobLevel(long rankStdId, long currJobLevelId) {
        return next(rankStdId, currJobLevelId, "joblevel", "joblevelseq");
    }

    private static boolean existsOther(DynamicObject rankStandard, QFilter... filters) {
        // Versions of the same standard share a business id and so do not count. Example: own boid
        // 100, query rows with boid 100 and 200 gives true because 200 differs.
        long boid = businessId(rankStandard);
        return Arrays.stream(RankStandardRepository.queryRankStandards("id,boid", filters))
                .anyMatch(other -> businessId(other) != boid);
    }

    private static long businessId(DynamicObject rankStandard) {
        long boid = rankStandard.getLong("boid");
        // A zero boid falls back to the record's own id.
        return boid == 0L ? rankStandard.getLong("id") : boid;
    }

    /**
     * 职级标准能力分录中序号大于当前者的最小一个
     */
    private static DynamicObject next(long rankStdId, long currentId, String field, String seqField) {
        DynamicObject rankStandard = IRankStandardDomainService.getInstance().queryRankStandardById("", rankStdId);
        if (rankStandard == null) {
            return null;
        }
        // Entries without a grade or level are dropped, and the rest are sorted ascending by
        // sequence.
        List<DynamicObject> steps = rankStandard.getDynamicObjectCollection("rankstdablentry").stream()
                .map(row -> row.getDynamicObject(field)).filter(step -> step != null)
                .sorted(Comparator.comparingInt(step -> step.getInt(seqField))).collect(Collectors.toList());
        // If the current id is not among the entries, the sequence becomes Integer.MAX_VALUE,
        // nothing is greater, and the result is null.
        int currentSeq = steps.stream().filter(step -> step.getLong("id") == currentId)
                .mapToInt(step -> step.getInt(seqField)).findFirst().orElse(Integer.MAX_VALUE);
        // Strictly greater, so with sequences 1, 2, 2, 3 and current sequence 2, the entry with
        // sequence 3 is returned and the other sequence-2 entry is skipped.
        return steps.stream().filter(step -> step.getInt(seqField) > currentSeq).findFirst().orElse(null);
    }
}
