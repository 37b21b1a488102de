package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 决议评议仓储（tjga_deciderassess）
 */
public final class DeciderAssessRepository {
    private static final String ENTITY = "tjga_deciderassess";

    private DeciderAssessRepository() {
    }

    /**
     * 按条件查询决议评议
     */
    public static DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
