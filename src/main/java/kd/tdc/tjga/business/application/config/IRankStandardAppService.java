package kd.tdc.tjga.business.application.config;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;

/**
 * 职级标准应用服务
 */
public interface IRankStandardAppService {

    /**
     * 取服务实例
     */
    static IRankStandardAppService getInstance() {
        return new IRankStandardAppService() {
        };
    }

    /**
     * 职级标准中当前职等的下一职等（按职等序号），无时返回空
     */
    default DynamicObject getNextJobGrade(long rankStdId, long currJobGradeId) {
        return next(rankStdId, currJobGradeId, "jobgrade", "jobgradeseq");
    }

    /**
     * 职级标准中当前职级的下一职级（按职级序号），无时返回空
     */
    default DynamicObject getNextJobLevel(long rankStdId, long currJobLevelId) {
        return next(rankStdId, currJobLevelId, "joblevel", "joblevelseq");
    }

    /**
     * 职级标准能力分录中序号大于当前者的最小一个
     */
    static DynamicObject next(long rankStdId, long currentId, String field, String seqField) {
        DynamicObject rankStandard = IRankStandardDomainService.getInstance().queryRankStandardById("", rankStdId);
        if (rankStandard == null) {
            return null;
        }
        List<DynamicObject> steps = rankStandard.getDynamicObjectCollection("rankstdablentry").stream()
                .map(row -> row.getDynamicObject(field)).filter(step -> step != null)
                .sorted(Comparator.comparingInt(step -> step.getInt(seqField))).collect(Collectors.toList());
        int currentSeq = steps.stream().filter(step -> step.getLong("id") == currentId)
                .mapToInt(step -> step.getInt(seqField)).findFirst().orElse(Integer.MAX_VALUE);
        return steps.stream().filter(step -> step.getInt(seqField) > currentSeq).findFirst().orElse(null);
    }
}
