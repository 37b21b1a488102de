/*
 * Operation plugin run when a review arrangement is saved or saved and started.
 * beginOperationTransaction sets the arrangement's status and clears its judge entries before it
 * is stored. endOperationTransaction then, per arrangement, writes the chosen judges onto its
 * apply bill through JobAssessApplicationService.examArranged and, on a start, builds the review
 * and decision records from that apply bill. The order matters because genExamAndDecider reads the
 * judges back from the apply bill that writeJudges has just saved. Messages go out once for all
 * arrangements at the end.
 */
package kd.tdc.tjga.opplugin.web.exam.arrange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.tdc.tdcs.bussiness.application.CommOrgApplicationService;
import kd.tdc.tdcs.bussiness.application.FieldMapMangerApplicationService;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.arrange.ExamArrangeApplicationService;
import kd.tdc.tjga.business.application.jobassessapply.JobAssessApplicationService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.formplugin.formservice.arrange.ArrangeService;

/**
 * 评审安排保存、保存并启动的服务端插件（tjga_examschedule 的 save、saveandstart），单条安排的做法同批量安排：
 * 保存时安排置为待启动，所选的评议评委、决议评委写回申请单（评定节点为评审安排）；
 * 保存并启动时安排置为进行中并记下处理人、处理时间，申请单流转到评审评议，按申请单的评委生成评审评议和结果决议
 * （字段映射带出安排信息），并发送待处理消息
 */
public class ExamArrangeSaveOp extends AbstractOperationServicePlugIn {
    private static final String SAVE_AND_START = "saveandstart";
    private static final String ARRANGE_ENTITY = "tjga_examschedule";
    private static final String EXAMINE_ENTITY = "tjga_examineassess";
    private static final String DECIDER_ENTITY = "tjga_deciderassess";
    /**
     * Ids of the field mappings from tjga_examschedule to the review and the decision entity,
     * passed to FieldMapMangerApplicationService in newAssess.
     */
    private static final long EXAMINE_FIELD_MAP = 1736348729138714624L;
    private static final long DECIDER_FIELD_MAP = 1736982481401520128L;
    /**
     * Services are looked up once, when the class is loaded, and shared by every invocation.
     */
    private static final JobAssessApplicationService JOB_ASSESS_APPLICATION_SERVICE =
            ServiceFactory.getService(JobAssessApplicationService.class);
    private static final ExamArrangeApplicationService EXAM_ARRANGE_APPLICATION_SERVICE =
            ServiceFactory.getService(ExamArrangeApplicationService.class);
    private static final CommOrgApplicationService COMM_ORG_APPLICATION_SERVICE =
            ServiceFactory.getService(CommOrgApplicationService.class);
    private static final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any operation key other than saveandstart is handled as a plain save.
        boolean start = SAVE_AND_START.equals(e.getOperationKey());
        for (DynamicObject arrangeBill : e.getDataEntities()) {
            if (start) {
                arrangeBill.set("examinestatus", ExamArrangeStatusEnum.ARRANGED.getStatus());
                arrangeBill.set("handler", RequestContext.get().getCurrUserId());
                arrangeBill.set("handletime", new Date());
            } else {
                arrangeBill.set("examinestatus", ExamArrangeStatusEnum.NOT_START.getStatus());
            }
            ArrangeService.countReviewTime(arrangeBill);
            // 评委分录展示的是申请单的评委（打开时从申请单带出），不随安排保存
            arrangeBill.getDynamicObjectCollection("reviewevaluateentry").clear();
            arrangeBill.getDynamicObjectCollection("deciderentry").clear();
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        boolean start = SAVE_AND_START.equals(e.getOperationKey());
        for (DynamicObject arrangeBill : e.getDataEntities()) {
            // Writing the judges comes first: genExamAndDecider reads them from the apply bill,
            // not from the arrangement, whose judge entries were cleared before saving.
            writeJudges(arrangeBill, start ? AssessNodeEnum.REVIEW : AssessNodeEnum.REVIEW_ARRANGE);
            if (start) {
                genExamAndDecider(arrangeBill);
            }
        }
        if (start) {
            // Sent once for all arrangements of the operation, after each apply bill and its
            // review records were written.
            EXAM_ARRANGE_APPLICATION_SERVICE.startSendMessage(e.getDataEntities());
        }
    }

    /**
     * 把安排所选的评委写回申请单：无认证组时为业务用户，有认证组时为认证组成员对应的用户、成员、员工、人员
     */
    private void writeJudges(DynamicObject arrangeBill, AssessNodeEnum assessNode) {
        List<Map<String, Long>> examiners = new ArrayList<>();
        Map<String, Long> decider = new HashMap<>(4);
        // A cergroup id of 0 means no certification group: judges are then plain users taken from
        // the bos_ multi-select fields.
        long cerGroupId = arrangeBill.getLong("cergroup.id");
        if (cerGroupId == 0L) {
            // Only examsysuser and resoluteuser are filled on this path, so examArranged sets the
            // member, employee and person columns to null for these judges.
            ids(arrangeBill, "bos_examinermul").forEach(userId ->
                    examiners.add(Collections.singletonMap("examsysuser", userId)));
            decider.put("resoluteuser", arrangeBill.getLong("bos_decider.id"));
        } else {
            // Members are keyed by id so the selections can be matched; a selected examiner who is
            // not among the group's current members is dropped.
            Map<Long, DynamicObject> members = COMM_ORG_APPLICATION_SERVICE.getCertificationGroupMember(cerGroupId)
                    .stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
            ids(arrangeBill, "examinermul").stream().filter(members::containsKey).forEach(memberId -> {
                long[] judge = judgeOf(members.get(memberId));
                Map<String, Long> examiner = new HashMap<>(8);
                examiner.put("examsysuser", judge[0]);
                examiner.put("exammem", judge[1]);
                examiner.put("employeeid", judge[2]);
                examiner.put("personid", judge[3]);
                examiners.add(examiner);
            });
            // Without a matching decider member the map stays empty and the apply bill's decider
            // fields are set to null; the employee slot judge[2] is not written for the decider.
            DynamicObject deciderMember = members.get(arrangeBill.getLong("decider.id"));
            if (deciderMember != null) {
                long[] judge = judgeOf(deciderMember);
                decider.put("resoluteuser", judge[0]);
                decider.put("resolutemem", judge[1]);
                decider.put("resoluteperson", judge[3]);
            }
        }
        JOB_ASSESS_APPLICATION_SERVICE.examArranged(Collections.singletonList(arrangeBill.getLong("assessapply.id")),
                decider, examiners, assessNode);
    }

    private static List<Long> ids(DynamicObject arrangeBill, String mulField) {
        // Keeps the selection order and reads the id of each row's fbasedataid reference.
        return arrangeBill.getDynamicObjectCollection(mulField).stream().map(row -> row.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
    }

    /**
     * 认证组成员对应的业务用户、认证组外部成员、员工、人员；无业务用户时按员工找用户
     */
    private static long[] judgeOf(DynamicObject member) {
        // A source of "0" reads the judge from the ctteeper reference, which also gives the member
        // id and a bos user; any other source reads from person, with member and user starting at
        // 0.
        boolean outer = "0".equals(member.getString("source"));
        String employeeField = outer ? "ctteeper.person" : "person";
        long employeeId = member.getLong(employeeField + ".id");
        long userId = outer ? member.getLong("ctteeper.bosuser.id") : 0L;
        // When no user is known, the first user found for the employee id is taken, else 0; e.g.
        // ctteeper.bosuser 0 and employee 77 looks up the users of 77 as "employee".
        if (userId == 0L && employeeId != 0L) {
            userId = HRPI_SERVICE.getUserIdFromPersonId(employeeId, "employee").stream().findFirst().orElse(0L);
        }
        // Slots are fixed as [0] user, [1] member, [2] employee, [3] person, the order writeJudges
        // reads them in.
        return new long[]{userId, outer ? member.getLong("ctteeper.id") : 0L, employeeId,
            member.getLong(employeeField + ".person.id")};
    }

    /**
     * 按申请单的评议评委生成评审评议，按决议评委生成结果决议
     */
    private void genExamAndDecider(DynamicObject arrangeBill) {
        // Reloads the apply bill after writeJudges saved it, so its entry holds the judges just
        // written.
        DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("", arrangeBill.getLong("assessapply.id"));
        List<DynamicObject> examineAssesses = new ArrayList<>();
        for (DynamicObject row : applyBill.getDynamicObjectCollection("reviewevaluateentry")) {
            // One review record per examiner row; with no rows an empty array is saved.
            DynamicObject examineAssess = newAssess(arrangeBill, ExamineAssessRepository.generateEmptyDynamicObject(),
                    EXAMINE_ENTITY, EXAMINE_FIELD_MAP);
            examineAssess.set("secuser", row.getLong("examsysuser.id"));
            examineAssess.set("cttresoer", row.getLong("exammem.id"));
            examineAssess.set("empresoer", row.getLong("employeeid.id"));
            examineAssess.set("resoer", row.getLong("personid.id"));
            examineAssesses.add(examineAssess);
        }
        ExamArrangeRepository.save(examineAssesses.toArray(new DynamicObject[0]));
        // Exactly one decision record is created per arrangement, whether or not a decider is set.
        DynamicObject deciderAssess = newAssess(arrangeBill, DeciderAssessRepository.generateEmptyDynamicObject(),
                DECIDER_ENTITY, DECIDER_FIELD_MAP);
        deciderAssess.set("secuser", applyBill.getLong("resoluteuser.id"));
        deciderAssess.set("cttresoer", applyBill.getLong("resolutemem.id"));
        deciderAssess.set("resoer", applyBill.getLong("resoluteperson.id"));
        DeciderAssessRepository.save(new DynamicObject[]{deciderAssess});
    }

    /**
     * 按字段映射带出安排信息的待评议单据
     */
    private static DynamicObject newAssess(DynamicObject arrangeBill, DynamicObject assess, String entity,
                                           long fieldMapId) {
        FieldMapMangerApplicationService fieldMaps = FieldMapMangerApplicationService.getInstance();
        // The mapped copy runs first so the statuses set after it override any mapped value for
        // the same properties.
        fieldMaps.copyByFieldMap(arrangeBill, assess,
                fieldMaps.getFieldCollectionByFieldMap(ARRANGE_ENTITY, entity, fieldMapId));
        assess.set("examinestatus", ExamStatusEnum.WAIT_EXAM.getValue());
        assess.set("billstatus", AuditStatusEnum.STATUS_SAVE.getCode());
        assess.set("auditstatus", AuditStatusEnum.STATUS_SAVE.getCode());
        return assess;
    }
}
