/*
 * Reads eligibility data. The current version of an eligibility comes through the HR base helper,
 * filtered by business id and the current-version flag. Promotion condition entries come through
 * the platform bulk load with the caller's filters.
 */
package kd.tdc.tjga.business.domain.service.config.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.business.domain.service.config.IEligibilityDomainService;

/**
 * 申请资格领域服务实现：读申请资格（tjga_eligibility）及晋升条件（tjga_eligibilityentry）
 */
public class EligibilityDomainServiceImpl implements IEligibilityDomainService {

    private static final String ENTITY = "tjga_eligibility";

    private static final String ENTRY_ENTITY = "tjga_eligibilityentry";

    @Override
    public DynamicObject queryEligibilityByBoId(String selectProperties, long boid) {
        DynamicObject[] eligibilities = new HRBaseServiceHelper(ENTITY).query(selectProperties, new QFilter[]{
            new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "1")});
        // Both filters must hold. When several rows match, the first one returned is taken with no
        // ordering applied, and an empty result gives null.
        return eligibilities.length == 0 ? null : eligibilities[0];
    }

    @Override
    public DynamicObject[] queryEligibilityEntryDys(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTRY_ENTITY, selectFields, filters);
    }
}
