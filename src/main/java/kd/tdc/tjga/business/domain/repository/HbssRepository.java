package kd.tdc.tjga.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 能力素质（hbss）仓储
 */
public final class HbssRepository {

    private static final String CAPACITY_ITEM = "hbss_capacityitem";

    private HbssRepository() {
    }

    /**
     * 查询能力素质项的当前版本，其sourcevid为最新版本id
     *
     * @param boids 能力素质项业务id
     * @return 当前版本
     */
    public static DynamicObject[] queryCapacityItems(List<Long> boids) {
        return new HRBaseServiceHelper(CAPACITY_ITEM).query("id,boid,sourcevid,name,type", new QFilter[]{
            new QFilter("boid", "in", boids), new QFilter("iscurrentversion", "=", "1")});
    }
}
