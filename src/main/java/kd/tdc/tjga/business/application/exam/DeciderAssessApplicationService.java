/*
 * Reassigns a decision assessment to a new decider by overwriting its four person reference fields
 * with the given ids, then saving the object at once.
 */
package kd.tdc.tjga.business.application.exam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结果决议应用服务
 */
public class DeciderAssessApplicationService {

    /**
     * 更换结果决议的决议评委：人员（resoer）、员工（empresoer）、处理用户（secuser）、认证组成员（cttresoer）
     */
    public void changeDecider(DynamicObject deciderAssess, long perId, long empId, long userId, long memId) {
        deciderAssess.set("resoer", perId);
        deciderAssess.set("empresoer", empId);
        deciderAssess.set("secuser", userId);
        deciderAssess.set("cttresoer", memId);
        // The whole object is saved, so any other unsaved changes on it are persisted too.
        SaveServiceHelper.save(new DynamicObject[]{deciderAssess});
    }
}
