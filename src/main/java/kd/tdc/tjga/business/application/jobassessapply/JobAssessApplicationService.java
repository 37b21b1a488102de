/*
 * Writes judge assignments, the assessment node and termination data onto job assessment apply
 * bills. Each instance method loads only the fields it changes through ApplyBillRepository, sets
 * them in memory and saves the bills in one SaveServiceHelper call; batchTermination instead works
 * on bills the caller has already loaded. The string constants are the property names of the
 * decider fields on the bill head and of the examiner entry and its columns, used by all methods.
 */
package kd.tdc.tjga.business.application.jobassessapply;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * 职级评定申请单应用服务：评审安排对申请单的评委和评定节点的回写，申请单的批量终止
 */
public class JobAssessApplicationService {
    private static final String EXAMINER_ENTRY = "reviewevaluateentry";
    private static final String EXAM_USER = "examsysuser";
    private static final String EXAM_MEMBER = "exammem";
    private static final String EXAM_PERSON = "personid";
    private static final String EXAM_EMPLOYEE = "employeeid";
    private static final String EXAM_STATUS = "examstatus";
    private static final String DECIDER_USER = "resoluteuser";
    private static final String DECIDER_MEMBER = "resolutemem";
    private static final String DECIDER_PERSON = "resoluteperson";
    private static final String DECIDER_STATUS = "resolutestatus";
    private static final String ASSESS_NODE = "assessnode";

    /**
     * 变更申请单的一名评议评委：按旧评委id（类型userId用户、memId认证组成员、perId人员）找到评委行，换成新评委
     */
    public void changeExaminer(long applyBillId, long oldId, String oldIdType, long perId, long empId, long userId,
                               long memId) {
        DynamicObject applyBill = ApplyBillRepository.queryApplyBillById(EXAMINER_ENTRY, applyBillId);
        // Any type other than "userId" or "memId" falls back to the person column; e.g. type
        // "memId" with oldId 5 matches the rows whose exammem reads 5.
        String oldField = "userId".equals(oldIdType) ? EXAM_USER : "memId".equals(oldIdType) ? EXAM_MEMBER : EXAM_PERSON;
        for (DynamicObject row : applyBill.getDynamicObjectCollection(EXAMINER_ENTRY)) {
            // Every matching row is replaced, not only the first, and all four columns are
            // overwritten, so a new judge passed with memId 0 gets 0 in the member column.
            if (row.getLong(oldField) == oldId) {
                row.set(EXAM_USER, userId);
                row.set(EXAM_MEMBER, memId);
                row.set(EXAM_PERSON, perId);
                row.set(EXAM_EMPLOYEE, empId);
            }
        }
        // The bill is saved even when no row matched.
        SaveServiceHelper.save(new DynamicObject[]{applyBill});
    }

    /**
     * 变更申请单的决议评委
     */
    public void changeDecider(long applyBillId, long perId, long userId, long memId) {
        DynamicObject applyBill = ApplyBillRepository.queryApplyBillById(
                String.join(",", DECIDER_PERSON, DECIDER_USER, DECIDER_MEMBER), applyBillId);
        // Only the three decider references change; the decider status is left as it was.
        applyBill.set(DECIDER_PERSON, perId);
        applyBill.set(DECIDER_USER, userId);
        applyBill.set(DECIDER_MEMBER, memId);
        SaveServiceHelper.save(new DynamicObject[]{applyBill});
    }

    /**
     * 评审安排启动：申请单流转到评审评议节点
     */
    public void startExamArrange(List<Long> applyIds) {
        DynamicObject[] applyBills = ApplyBillRepository.queryApplyBillByIds(ASSESS_NODE, applyIds);
        for (DynamicObject applyBill : applyBills) {
            applyBill.set(ASSESS_NODE, AssessNodeEnum.REVIEW.getValue());
        }
        SaveServiceHelper.save(applyBills);
    }

    /**
     * 评审安排保存或启动后回写申请单：决议评委（resoluteuser、resolutemem、resoluteperson），
     * 评议评委（每行examsysuser、exammem、employeeid、personid），及所处评定节点；评委均为待评议
     */
    public void examArranged(List<Long> applyIds, Map<String, Long> deciderMap, List<Map<String, Long>> examinerMaps,
                             AssessNodeEnum assessNode) {
        DynamicObject[] applyBills = ApplyBillRepository.queryApplyBillByIds(String.join(",", DECIDER_USER,
                DECIDER_MEMBER, DECIDER_PERSON, DECIDER_STATUS, EXAMINER_ENTRY, ASSESS_NODE), applyIds);
        for (DynamicObject applyBill : applyBills) {
            // Every bill in the call receives the same decider and the same examiners; a key
            // absent from a map gives null from Map.get, so that property is set to null.
            applyBill.set(DECIDER_USER, deciderMap.get(DECIDER_USER));
            applyBill.set(DECIDER_MEMBER, deciderMap.get(DECIDER_MEMBER));
            applyBill.set(DECIDER_PERSON, deciderMap.get(DECIDER_PERSON));
            applyBill.set(DECIDER_STATUS, DeciderStatusEnum.WAIT_EXAM.getValue());
            DynamicObjectCollection examiners = applyBill.getDynamicObjectCollection(EXAMINER_ENTRY);
            // Clearing first makes the entry exactly the examiner list given, in its order;
            // earlier rows and their statuses are dropped, and an empty list leaves the entry
            // empty.
            examiners.clear();
            for (Map<String, Long> examinerMap : examinerMaps) {
                DynamicObject row = examiners.addNew();
                row.set(EXAM_USER, examinerMap.get(EXAM_USER));
                row.set(EXAM_MEMBER, examinerMap.get(EXAM_MEMBER));
                row.set(EXAM_EMPLOYEE, examinerMap.get(EXAM_EMPLOYEE));
                row.set(EXAM_PERSON, examinerMap.get(EXAM_PERSON));
                row.set(EXAM_STATUS, ExamStatusEnum.WAIT_EXAM.getValue());
            }
            applyBill.set(ASSESS_NODE, assessNode.getValue());
        }
        SaveServiceHelper.save(applyBills);
    }

    /**
     * 批量终止申请单：评定状态置为已终止，记下终止原因、终止人和终止时间
     */
    public static void batchTermination(DynamicObject[] applyBills, String details) {
        Date now = new Date();
        for (DynamicObject applyBill : applyBills) {
            // Every bill gets the same termination time and the current user's id as terminator,
            // and the array is saved as given.
            applyBill.set("assessstatus", AssessStatusEnum.BREAKUP.getValue());
            applyBill.set("terreason", details);
            applyBill.set("terminatetime", now);
            applyBill.set("terminaterid", RequestContext.get().getCurrUserId());
        }
        SaveServiceHelper.save(applyBills);
    }
}
