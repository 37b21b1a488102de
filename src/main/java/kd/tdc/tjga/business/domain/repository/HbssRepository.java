package kd.tdc.tjga.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 能力素质仓储（hbss）
 */
public final class HbssRepository {

    private static final String CAPACITY_ITEM = "hbss_capacityitem";

    private HbssRepository() {
    }

    /**
     * 按id查询能力素质项，其sourcevid为最新版本的id
     */
    public static DynamicObject[] queryCapacityItems(List<Long> itemIds) {
        return new HRBaseServiceHelper(CAPACITY_ITEM).query("id,boid,sourcevid",
                new QFilter[]{new QFilter("id", "in", itemIds)});
    }
}
