package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
