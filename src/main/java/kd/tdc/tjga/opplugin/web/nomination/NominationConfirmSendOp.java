/*
 * An operation plug-in that, inside the transaction, sets the distribute status of every selected
 * nomination list to "1" and saves them all in one call after the loop.
 */
package kd.tdc.tjga.opplugin.web.nomination;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 提名名单确认下发（confirmsend）：所选名单的下发状态置为已确认下发
 */
public class NominationConfirmSendOp extends AbstractOperationServicePlugIn {
    private static final String DISTRIBUTE_STATUS = "dstributestatus";
    private static final String DISTRIBUTED = "1";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] nominations = e.getDataEntities();
        for (DynamicObject nomination : nominations) {
            nomination.set(DISTRIBUTE_STATUS, DISTRIBUTED);
        }
        SaveServiceHelper.save(nominations);
    }
}
