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
     * 按条件查询提名
     */
    public static DynamicObject[] queryNominations(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
