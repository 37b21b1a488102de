/*
 * An operation plug-in that runs inside the transaction. It marks each submitted review record as
 * reviewed by the current user, then loads the linked application bill and rewrites the review
 * rows of the reviewer named in the page's result map. One timestamp serves as both the record's
 * handle time and the rows' end time. The result map is parsed once, so every record in a batch is
 * written with the same reviewer, result, opinion and score items.
 */
package kd.tdc.tjga.opplugin.web.examineassess;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * 评审评议提交的服务端插件（tjga_examineassess 的 submit）：评审评议置为已评议并记下处理人、处理时间；
 * 按页面交来的 fieldsResultMaps，把当前评委的评审状态、结果、意见、时间和各能力项评分写回申请单的评审评议分录
 */
public class ExamineAssessSubmitOp extends AbstractOperationServicePlugIn {
    private static final String EXAM_ENTRY = "reviewevaluateentry";
    private static final String ITEM_ENTRY = "reviewevaluatesubentry";
    /** 能力项评分行写回的字段，与页面交来的键同名 */
    private static final String[] ITEM_FIELDS = {"seq", "capgroupvid", "capitemvid", "caprankvid", "option", "score",
        "ranknum"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The variable holds JSON whose values include the reviewer id, assessResult, opinion and
        // capItemViewResultMapLists, a list of score maps.
        Map<String, Object> results = SerializationUtils.fromJsonString(
                getOption().getVariableValue("fieldsResultMaps"), Map.class);
        Date now = new Date();
        for (DynamicObject examineAssess : e.getDataEntities()) {
            examineAssess.set("examinestatus", ExamStatusEnum.ALREADY_EXAM.getValue());
            examineAssess.set("handler", RequestContext.get().getCurrUserId());
            examineAssess.set("handletime", now);
            writeReviewerRow(examineAssess.getLong("assessapply.id"), results, now);
        }
    }

    /**
     * 写回申请单上当前评委（人员、认证组成员或用户为 resoer.id）的评审评议行
     */
    private void writeReviewerRow(long applyBillId, Map<String, Object> results, Date now) {
        DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("", applyBillId);
        // JSON numbers may come back as Integer or Long, so the id is read through Number.
        long resoerId = ((Number) results.get("resoer.id")).longValue();
        for (DynamicObject row : applyBill.getDynamicObjectCollection(EXAM_ENTRY)) {
            // The reviewer id may match the row's person, committee member or system user, so a
            // row is updated when any of the three equals it; rows of other reviewers are left as
            // they are.
            if (row.getLong("personid.id") != resoerId && row.getLong("exammem.id") != resoerId
                    && row.getLong("examsysuser.id") != resoerId) {
                continue;
            }
            row.set("examstatus", ExamStatusEnum.ALREADY_EXAM.getValue());
            row.set("examres", results.get("assessResult"));
            row.set("examoverall", new LocaleString((String) results.get("opinion")));
            row.set("endtime", now);
            DynamicObjectCollection itemRows = row.getDynamicObjectCollection(ITEM_ENTRY);
            // Existing score rows are cleared before new ones are added, so resubmitting replaces
            // the scores rather than appending to them.
            itemRows.clear();
            // Without a capability list, the matched row ends up with no score rows at all.
            List<Map<String, Object>> items = (List<Map<String, Object>>) results.getOrDefault(
                    "capItemViewResultMapLists", Collections.emptyList());
            for (Map<String, Object> item : items) {
                DynamicObject itemRow = itemRows.addNew();
                for (String field : ITEM_FIELDS) {
                    // A key missing from an item map sets that field to null.
                    itemRow.set(field, item.get(field));
                }
            }
        }
        // The bill is saved even when no row matched, in which case nothing on it changed.
        ApplyBillRepository.save(Collections.singletonList(applyBill));
    }
}
