/*
 * Static data access for exam arrangements: filtered loads, a single load by id, a full load for
 * an array of ids, and save.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 评审安排仓储（tjga_examschedule）
 */
public final class ExamArrangeRepository {
    private static final String ENTITY = "tjga_examschedule";

    private ExamArrangeRepository() {
    }

    /**
     * 按条件查询评审安排
     */
    public static DynamicObject[] queryExamArranges(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }

    /**
     * 按id查询评审安排，不存在时返回空
     */
    public static DynamicObject queryExamArrangeById(String selectFields, Long id) {
        // Gives null when no arrangement has the id.
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按id加载评审安排的完整数据
     */
    public static DynamicObject[] load(Object[] pks) {
        // The empty field list loads full objects, and all ids go into one "in" filter, so one
        // call fetches every listed arrangement.
        return BusinessDataServiceHelper.load(ENTITY, "", new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * 保存数据，各数据按自身实体保存
     */
    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
