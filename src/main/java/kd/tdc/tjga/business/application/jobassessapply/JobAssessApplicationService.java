package kd.tdc.tjga.business.application.jobassessapply;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.common.enums.AssessStatusEnum;

/**
 * 职级评定申请应用服务
 */
public final class JobAssessApplicationService {

    private JobAssessApplicationService() {
    }

    /**
     * 批量终止申请单：评定状态置为已终止，记下终止原因、终止人和终止时间
     */
    public static void batchTermination(DynamicObject[] applyBills, String details) {
        Date now = new Date();
        for (DynamicObject applyBill : applyBills) {
            applyBill.set("assessstatus", AssessStatusEnum.BREAKUP.getValue());
            applyBill.set("terreason", details);
            applyBill.set("terminatetime", now);
            applyBill.set("terminaterid", RequestContext.get().getCurrUserId());
        }
        SaveServiceHelper.save(applyBills);
    }
}
