/*
 * Static read access to nominations, by primary key or by filter, through
 * BusinessDataServiceHelper.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 提名仓储（tjga_nomination）
 */
public final class NominationRepository {
    private static final String ENTITY = "tjga_nomination";

    private NominationRepository() {
    }

    /**
     * 按id查询提名，不存在时返回空
     */
    public static DynamicObject queryNominationById(String selectFields, Object id) {
        // Loads the whole nomination by key, giving null when none exists.
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按条件查询提名
     */
    public static DynamicObject[] queryNominations(String selectFields, QFilter[] filters) {
        // Returns every nomination matching the filters with the requested fields.
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
