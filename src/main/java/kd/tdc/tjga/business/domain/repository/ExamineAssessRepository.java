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

    /**
     * 按条件查询一条评审评议，没有时返回null
     */
    public static DynamicObject queryOneExamineAssess(String selectFields, QFilter[] filters) {
        DynamicObject[] examineAssesses = queryExamineAssess(selectFields, filters);
        return examineAssesses.length == 0 ? null : examineAssesses[0];
    }
}
