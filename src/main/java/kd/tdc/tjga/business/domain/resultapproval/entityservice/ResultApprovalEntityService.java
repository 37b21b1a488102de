/*
 * Instance-based query helper for result approval bills: callers supply the fields and filters and
 * get back every matching record through the platform bulk load.
 */
package kd.tdc.tjga.business.domain.resultapproval.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 结果审批单实体服务（tjga_resultapproval）
 */
public class ResultApprovalEntityService {
    private static final String ENTITY = "tjga_resultapproval";

    /**
     * 按条件查询结果审批单
     */
    public DynamicObject[] queryDynamicObjects(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }
}
