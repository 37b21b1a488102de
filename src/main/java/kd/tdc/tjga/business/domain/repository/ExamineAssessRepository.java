package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 评审评议仓储（tjga_examineassess）
 */
public final class ExamineAssessRepository {
    private static final String ENTITY = "tjga_examineassess";

    private ExamineAssessRepository() {
    }

    /**
     * 按条件查询评审评议
     */
    public static DynamicObject[] queryExamineAssess(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
