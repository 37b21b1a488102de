/*
 * Static data access for decision assessments: filtered loads, first match, load by primary key,
 * new empty object, and save. queryOne builds on query; the other methods call the platform
 * helpers directly.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /**
     * 按条件查询一条决议评议，没有时返回空
     */
    public static DynamicObject queryOne(String selectFields, QFilter[] filters) {
        // When several rows match, the first loaded is returned; no sort order is applied here.
        DynamicObject[] found = query(selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * 按id查询决议评议，不存在时返回空
     */
    public static DynamicObject queryOneById(String selectFields, Object pk) {
        // Loads the whole object by primary key, giving null when no row has it.
        return BusinessDataServiceHelper.loadSingle(pk, ENTITY);
    }

    /**
     * 新建一条空的决议评议
     */
    public static DynamicObject generateEmptyDynamicObject() {
        // The new object exists only in memory until passed to save.
        return BusinessDataServiceHelper.newDynamicObject(ENTITY);
    }

    /**
     * 保存决议评议
     */
    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
