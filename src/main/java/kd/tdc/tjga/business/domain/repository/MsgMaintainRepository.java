/*
 * Static access to message-maintenance records, which tie a sent message id to a bill and its
 * entity. ExamArrangeApplicationService writes these records, and queryMsg reads back the valid
 * one.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息维护仓储（tjga_msgmaintain）：记录单据发出的待处理消息，状态10为有效、20为已撤回
 */
public final class MsgMaintainRepository {
    private static final String ENTITY = "tjga_msgmaintain";
    /**
     * Matches the status "10" that ExamArrangeApplicationService writes when it records a sent
     * message.
     */
    private static final String VALID = "10";

    private MsgMaintainRepository() {
    }

    /**
     * 查询单据当前有效的消息记录，没有时返回空
     */
    public static DynamicObject queryMsg(String entityName, long billId) {
        // All three filters must hold, so withdrawn records are ignored. If several valid records
        // exist, the first loaded is returned.
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id,msgid,billid,entityname,status",
                new QFilter[]{new QFilter("entityname", "=", entityName), new QFilter("billid", "=", billId),
                    new QFilter("status", "=", VALID)});
        return found.length == 0 ? null : found[0];
    }

    /**
     * 新建一条空的消息记录
     */
    public static DynamicObject generateEmptyDynamicObject() {
        // The record exists only in memory until passed to save.
        return BusinessDataServiceHelper.newDynamicObject(ENTITY);
    }

    /**
     * 保存消息记录
     */
    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
