/*
 * An operation plug-in that runs inside the transaction. For each submitted resolution record, it
 * loads the linked application bill, sets its resolution status, result and overall judgement, and
 * saves it. The judgement is read once from an operation variable, so every record in a batch gets
 * the same text.
 */
package kd.tdc.tjga.opplugin.web.exam.decider;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;

/**
 * 结果决议提交的服务端插件（tjga_deciderassess 的 do_submit）：把决议结果和页面交来的综合评价（resoluteresjudge）
 * 写回申请单，申请单的决议状态置为已考察
 */
public class DeciderAssessSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String resoluteResJudge = SerializationUtils.fromJsonString(getOption().getVariableValue("resoluteresjudge"),
                String.class);
        for (DynamicObject deciderAssess : e.getDataEntities()) {
            // Each bill is loaded and saved on its own inside the loop, so a batch makes one query
            // and one save per record.
            DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("",
                    deciderAssess.getLong("assessapply.id"));
            applyBill.set("resolutestatus", DeciderStatusEnum.ALREADY_EXAM.getValue());
            applyBill.set("resoluteres", deciderAssess.getString("deciderresult"));
            applyBill.set("resoluteresjudge", resoluteResJudge);
            ApplyBillRepository.save(Collections.singletonList(applyBill));
        }
    }
}
