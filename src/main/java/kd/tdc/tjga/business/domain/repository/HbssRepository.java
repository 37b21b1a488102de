/*
 * Static queries on HR base data: diplomas, competency items and competency groups. Each method
 * returns the records as loaded, with no caching.
 */
package kd.tdc.tjga.business.domain.repository;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人力基础服务（hbss）仓储：学历、能力素质项、能力组
 */
public final class HbssRepository {

    private static final String DIPLOMA = "hbss_diploma";

    private static final String CAPACITY_ITEM = "hbss_capacityitem";

    private static final String CAPACITY_GROUP = "hbss_capacitygroup";

    private HbssRepository() {
    }

    /**
     * 全部学历，按学历的排列顺序（首条为最高学历）
     */
    public static DynamicObject[] queryDiploma() {
        // A null filter loads every diploma, sorted by the index property ascending.
        return BusinessDataServiceHelper.load(DIPLOMA, "id,name", null, "index asc");
    }

    /**
     * 查询能力素质项的当前版本（当前版本的id即业务id），其sourcevid为最新版本id
     *
     * @param boids 能力素质项业务id
     * @return 当前版本
     */
    public static DynamicObject[] queryCapacityItems(List<Long> boids) {
        // The business ids are matched against the id column, which finds the current versions
        // because their id equals their boid; this query goes through HRBaseServiceHelper.
        return new HRBaseServiceHelper(CAPACITY_ITEM).query("id,boid,sourcevid,name,type",
                new QFilter[]{new QFilter("id", "in", boids)});
    }

    /**
     * 按id查询能力组（id、名称）
     */
    public static DynamicObject[] queryGroupMsg(Set<Long> groupIds) {
        return BusinessDataServiceHelper.load(CAPACITY_GROUP, "id,name", new QFilter[]{new QFilter("id", "in", groupIds)});
    }
}
