/*
 * Lists the capacity item ids linked to a job. Every job-capacity relation for the job is read,
 * and the ones that apply to the requested organisation are kept, without duplicates and in query
 * order.
 */
package kd.tdc.tjga.business.domain.service.hrti.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.business.domain.service.hrti.IHrtiDomainService;

/**
 * 任职资格领域服务实现：职位与能力素质项的关联（hrti_jobcapacityitem：job、org、capacityitem），未指定组织的关联各组织通用
 */
public class HrtiDomainServiceImpl implements IHrtiDomainService {

    private static final String JOB_CAPACITY_ITEM = "hrti_jobcapacityitem";

    @Override
    public List<Long> queryCapacityItemIds(long jobId, Long createOrgId) {
        List<Long> itemIds = new ArrayList<>();
        for (DynamicObject relation : new HRBaseServiceHelper(JOB_CAPACITY_ITEM).query("capacityitem,org",
                new QFilter[]{new QFilter("job", "=", jobId)})) {
            long orgId = relation.getLong("org.id");
            long itemId = relation.getLong("capacityitem.id");
            // A relation counts when it has no org (id 0), when no org was requested (null or 0),
            // or when the org ids match. For example, requesting org 7 keeps relations with org 0
            // or 7 and drops org 8.
            boolean ofOrg = orgId == 0L || createOrgId == null || createOrgId == 0L || orgId == createOrgId;
            // The contains check keeps the first occurrence of an item and drops later repeats.
            if (ofOrg && !itemIds.contains(itemId)) {
                itemIds.add(itemId);
            }
        }
        return itemIds;
    }
}
