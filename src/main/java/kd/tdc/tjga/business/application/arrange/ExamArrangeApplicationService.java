/*
 * When arrangement bills start, notifies the people who must act on them. For each bill, it loads
 * the review assessments and decision assessments of the same assessment application that are
 * still waiting. It sends each one's handling user a template message. It then records the
 * returned message id in the message-maintenance table, where MsgMaintainRepository.queryMsg later
 * finds it by entity and bill id.
 */
package kd.tdc.tjga.business.application.arrange;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.application.common.SendMessageService;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.repository.MsgMaintainRepository;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * 评审安排应用服务
 */
public class ExamArrangeApplicationService {
    /**
     * Entity names are passed to the message as the bill entity and also stored on the message
     * record, so the two must match what MsgMaintainRepository queries by.
     */
    private static final String EXAMINE_ENTITY = "tjga_examineassess";
    private static final String DECIDER_ENTITY = "tjga_deciderassess";
    private static final String INFO_SUFFIX = "_info";

    /**
     * 评审安排启动后，向各评审评议和结果决议的处理人发送待处理消息并记录：
     * 评审开始时间晚于安排时间时发送评审通知模板（_info），否则发送待评议模板
     */
    public void startSendMessage(DynamicObject[] arrangeBills) {
        for (DynamicObject arrangeBill : arrangeBills) {
            Date startTime = arrangeBill.getDate("reviewstarttime");
            Date handleTime = arrangeBill.getDate("handletime");
            // Example: review start 10:00 and handle time 09:00 gives "_info", so the template
            // becomes tjga_evaluation_info. If either date is null, or start is not after handle,
            // the plain template is used.
            String suffix = startTime != null && handleTime != null && startTime.after(handleTime) ? INFO_SUFFIX : "";
            // Both queries share this filter, so only assessments belonging to this bill's
            // application are notified.
            QFilter applyFilter = new QFilter("assessapply", "=", arrangeBill.getLong("assessapply.id"));
            for (DynamicObject examineAssess : ExamineAssessRepository.queryExamineAssess("id,secuser",
                    new QFilter[]{applyFilter, new QFilter("examinestatus", "=", ExamStatusEnum.WAIT_EXAM.getValue())})) {
                send(examineAssess, "tjga_evaluation" + suffix, EXAMINE_ENTITY);
            }
            for (DynamicObject deciderAssess : DeciderAssessRepository.query("id,secuser",
                    new QFilter[]{applyFilter, new QFilter("examinestatus", "=", DeciderStatusEnum.WAIT_EXAM.getValue())})) {
                send(deciderAssess, "tjga_overallevaluation" + suffix, DECIDER_ENTITY);
            }
        }
    }

    private void send(DynamicObject assessBill, String template, String entity) {
        long userId = assessBill.getLong("secuser");
        // Assessments with no handling user get neither a message nor a maintenance record.
        if (userId == 0L) {
            return;
        }
        long billId = assessBill.getLong("id");
        // The assessment id is passed both as business data id and as bill id, so the message and
        // its record point at the same assessment.
        long messageId = SendMessageService.sendTemplateMessage(billId, template, billId, entity,
                Collections.singletonList(userId), null);
        DynamicObject record = MsgMaintainRepository.generateEmptyDynamicObject();
        record.set("msgid", messageId);
        record.set("billid", billId);
        record.set("entityname", entity);
        // Status "10" is the valid value that MsgMaintainRepository.queryMsg filters on, so this
        // record is what later lookups return.
        record.set("status", "10");
        MsgMaintainRepository.save(new DynamicObject[]{record});
    }
}
