/*
 * An operation plug-in that, inside the transaction, sets the status of every submitted promotion
 * nomination to "20". It then saves the whole batch with one SaveServiceHelper call after the
 * loop.
 */
package kd.tdc.tjga.opplugin.web.promotion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 晋升提名提交（commit）：保存晋升提名及其提名人员，提名状态置为已提交
 */
public class PromotionCommitOp extends AbstractOperationServicePlugIn {
    private static final String PRO_STATUS = "prostatus";
    private static final String COMMITTED = "20";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] promotions = e.getDataEntities();
        for (DynamicObject promotion : promotions) {
            promotion.set(PRO_STATUS, COMMITTED);
        }
        SaveServiceHelper.save(promotions);
    }
}
