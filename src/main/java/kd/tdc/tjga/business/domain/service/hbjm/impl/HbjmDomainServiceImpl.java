/*
 * Builds a `JobLevelGradeRangeInfo` for one job. The job record is read once, and its scheme,
 * sequence, family and class references are copied in, along with the ids of the level scheme and
 * grade scheme linked to its job scheme. Then `range` runs twice, once for levels and once for
 * grades. Each run queries that scheme for entries whose sequence number lies between the job's
 * low and high entries and returns them sorted ascending.
 */
package kd.tdc.tjga.business.domain.service.hbjm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.business.domain.service.hbjm.IHbjmDomainService;
import kd.tdc.tjga.common.entity.JobLevelGradeRangeInfo;

/**
 * 职位领域服务实现：职位（hbjm_jobhr）的最低、最高职级/职等之间，按顺序号取其职位体系中职级方案（hbjm_joblevelhr）、
 * 职等方案（hbjm_jobgradehr）的各级
 */
public class HbjmDomainServiceImpl implements IHbjmDomainService {

    private static final String JOB = "hbjm_jobhr";

    private static final String JOB_LEVEL = "hbjm_joblevelhr";

    private static final String JOB_GRADE = "hbjm_jobgradehr";

    @Override
    public JobLevelGradeRangeInfo getJobLevelGradeRangeInfoByJobId(long jobId) {
        DynamicObject job = new HRBaseServiceHelper(JOB).queryOne(jobId);
        if (job == null) {
            return null;
        }
        JobLevelGradeRangeInfo info = new JobLevelGradeRangeInfo();
        info.setJobscm(job.getDynamicObject("jobscm"));
        info.setJobseq(job.getDynamicObject("jobseq"));
        info.setJobfamily(job.getDynamicObject("jobfamily"));
        info.setJobclass(job.getDynamicObject("jobclass"));
        info.setJoblevelScmid(job.getLong("jobscm.joblevelscm.id"));
        info.setJobgradeScmid(job.getLong("jobscm.jobgradescm.id"));
        // The scheme ids are set first because these calls read them back from info.
        info.setJoblevelRanges(range(job, JOB_LEVEL, "joblevel", info.getJoblevelScmid()));
        info.setJobgradeRanges(range(job, JOB_GRADE, "jobgrade", info.getJobgradeScmid()));
        return info;
    }

    /**
     * 方案中顺序号在职位最低、最高之间的各级，按顺序号排列；职位无最低或最高时为空
     */
    private static List<DynamicObject> range(DynamicObject job, String entity, String kind, long scmId) {
        // Field names are built from kind; for example, "joblevel" gives lowjoblevel,
        // highjoblevel, joblevelseq and joblevelscm.
        DynamicObject low = job.getDynamicObject("low" + kind);
        DynamicObject high = job.getDynamicObject("high" + kind);
        if (low == null || high == null) {
            return new ArrayList<>();
        }
        String seq = kind + "seq";
        // Both bounds are inclusive: a low sequence of 3 and a high of 5 returns the scheme's
        // entries 3, 4 and 5, and a low above the high returns none.
        DynamicObject[] levels = new HRBaseServiceHelper(entity).query("id,name,number," + seq, new QFilter[]{
            new QFilter(kind + "scm", "=", scmId), new QFilter(seq, ">=", low.getInt(seq)),
            new QFilter(seq, "<=", high.getInt(seq))});
        // Copied into a mutable list and sorted by sequence number, since the query applies no
        // ordering.
        List<DynamicObject> ranges = new ArrayList<>(Arrays.asList(levels));
        ranges.sort(Comparator.comparingInt(level -> level.getInt(seq)));
        return ranges;
    }
}
