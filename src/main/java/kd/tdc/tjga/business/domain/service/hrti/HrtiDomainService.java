package kd.tdc.tjga.business.domain.service.hrti;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才标准领域服务：读职位与能力素质项的关联（hrti_jobcapacity）
 */
public class HrtiDomainService implements IHrtiDomainService {

    private static final String JOB_CAPACITY = "hrti_jobcapacity";

    @Override
    public List<Long> queryCapacityItemIds(long jobId, Long createOrgId) {
        QFilter filter = new QFilter("job.id", "=", jobId);
        if (createOrgId != null) {
            filter = filter.and(new QFilter("createorg.id", "=", createOrgId));
        }
        return Arrays.stream(new HRBaseServiceHelper(JOB_CAPACITY).query("capacityitem", new QFilter[]{filter}))
                .map(row -> row.getLong("capacityitem.id")).distinct().collect(Collectors.toList());
    }
}
