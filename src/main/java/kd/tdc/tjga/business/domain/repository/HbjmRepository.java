/*
 * Reads job grade and job level schemes from the hbjm entities. Each method returns the first
 * scheme matching the filters, or null when none match.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 职位管理（hbjm）仓储：职等方案、职级方案
 */
public final class HbjmRepository {
    private static final String JOB_GRADE_SCHEME = "hbjm_jobgradescmhr";

    private static final String JOB_LEVEL_SCHEME = "hbjm_joblevelscmhr";

    private HbjmRepository() {
    }

    /**
     * 按条件查询职等方案（含分录 entryentity：id、seq、jobgrade_name），无时返回空
     */
    public static DynamicObject queryJobScmByFilter(QFilter[] filters) {
        // The empty field list loads full schemes with their entries. If several match, only the
        // first loaded is returned; no sort order is applied here.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(JOB_GRADE_SCHEME, "", filters);
        return schemes.length == 0 ? null : schemes[0];
    }

    /**
     * 按条件查询职级方案（含分录 entryentity：id、seq、joblevel_name），无时返回空
     */
    public static DynamicObject queryJobLevelScmByFilter(QFilter[] filters) {
        // Same rule as for grade schemes: first loaded match or null.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(JOB_LEVEL_SCHEME, "", filters);
        return schemes.length == 0 ? null : schemes[0];
    }
}
