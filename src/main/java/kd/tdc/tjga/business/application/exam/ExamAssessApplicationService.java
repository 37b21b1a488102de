/*
 * Reassigns a review assessment to a new examiner by overwriting its four person reference fields
 * with the given ids, then saving the object at once.
 */
package kd.tdc.tjga.business.application.exam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 评审评议应用服务
 */
public class ExamAssessApplicationService {

    /**
     * 更换评审评议的评委：人员（resoer）、员工（empresoer）、处理用户（secuser）、认证组成员（cttresoer）
     */
    public void changeExaminer(DynamicObject examineAssess, long perId, long empId, long userId, long memId) {
        examineAssess.set("resoer", perId);
        examineAssess.set("empresoer", empId);
        examineAssess.set("secuser", userId);
        examineAssess.set("cttresoer", memId);
        // The whole object is saved, so any other unsaved changes on it are persisted too.
        SaveServiceHelper.save(new DynamicObject[]{examineAssess});
    }
}
