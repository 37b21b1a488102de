/*
 * Fetches the apply bills that a result notice refers to, passing an empty field list and the ids
 * straight to the repository.
 */
package kd.tdc.tjga.business.application.resultnotice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;

/**
 * 结果通知应用服务
 */
public class ResultNoticeApplicationService {

    /**
     * 按id查询通知的申请单
     */
    public DynamicObject[] getApplyDatas(List<Long> applyIds) {
        return ApplyBillRepository.queryApplyBillByIds("", applyIds);
    }
}
