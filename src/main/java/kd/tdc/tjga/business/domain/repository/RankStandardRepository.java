/*
 * Static lookups of rank standard records on one fixed entity. Filtered queries go through the HR
 * base service helper, while the by-id lookup uses the platform single-record load by primary key.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 职级标准（tjga_rankstandardinfo）仓储
 */
public final class RankStandardRepository {

    private static final String ENTITY = "tjga_rankstandardinfo";

    private RankStandardRepository() {
    }

    /**
     * 按条件查询职级标准
     *
     * @param selectProperties 查询的属性
     * @param filters          条件
     * @return 职级标准
     */
    public static DynamicObject[] queryRankStandards(String selectProperties, QFilter[] filters) {
        // A new helper is built on each call, and the filters are applied together as given.
        return new HRBaseServiceHelper(ENTITY).query(selectProperties, filters);
    }

    /**
     * 按id查询职级标准，不存在时返回null
     */
    public static DynamicObject queryRankStandardById(String selectFields, long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
