/*
 * Serves the result approval step on apply bills: reads bills by id or by assessment plan, saves
 * bills after turning a bare approval id into a reference, and changes decision results. Bills
 * awaiting approval are those whose approvalstatus is "10".
 */
package kd.tdc.tjga.business.application.resultapproval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;

/**
 * 结果报批申请应用服务：待报批（10）的申请单发起报批、调整决议结果
 */
public class InitApprovalApplicationService {
    private static final String TO_BE_APPROVAL = "10";
    private static final String APPROVAL_ID = "approvalid";

    /**
     * 按id查询申请单
     */
    public DynamicObject[] getApplyDatas(List<Long> applyIds) {
        return ApplyBillRepository.queryApplyBillByIds("", applyIds);
    }

    /**
     * 保存申请单；报批单id写为报批单引用，0为无
     */
    public void updateApplyDatas(DynamicObject[] applyDatas) {
        for (DynamicObject applyData : applyDatas) {
            // A numeric approvalid is turned into a tjga_resultapproval object carrying only that
            // id, e.g. 8801 becomes a reference with id 8801, while 0 becomes null. Values that
            // are not numbers, such as an already loaded reference, are left as they are.
            Object approvalId = applyData.get(APPROVAL_ID);
            if (approvalId instanceof Number) {
                DynamicObject approval = null;
                if (((Number) approvalId).longValue() != 0L) {
                    approval = BusinessDataServiceHelper.newDynamicObject("tjga_resultapproval");
                    approval.set("id", ((Number) approvalId).longValue());
                }
                applyData.set(APPROVAL_ID, approval);
            }
        }
        SaveServiceHelper.save(applyDatas);
    }

    /**
     * 评定计划下待报批的申请单
     */
    public DynamicObject[] queryDataByAssessPlanId(long assessPlanId) {
        return ApplyBillRepository.queryApplyBillByFilters("id", new QFilter[]{
                new QFilter("assessplan", "=", assessPlanId), new QFilter("approvalstatus", "=", TO_BE_APPROVAL)});
    }

    /**
     * 调整待报批申请单的决议结果及决议意见
     */
    public void adjustResolutionResult(List<Long> applyIds, String resoluteResJudge, String resoluteRes) {
        // The status filter makes ids whose bill is no longer awaiting approval drop out without
        // error. The judgement is the first parameter and the result the second.
        DynamicObject[] applyDatas = ApplyBillRepository.queryApplyBillByFilters("", new QFilter[]{
                new QFilter("id", "in", applyIds), new QFilter("approvalstatus", "=", TO_BE_APPROVAL)});
        for (DynamicObject applyData : applyDatas) {
            applyData.set("resoluteres", resoluteRes);
            applyData.set("resoluteresjudge", resoluteResJudge);
        }
        SaveServiceHelper.save(applyDatas);
    }
}
