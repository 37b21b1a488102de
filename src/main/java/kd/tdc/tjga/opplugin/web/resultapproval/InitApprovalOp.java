/*
 * Adds a validator to the initapproval operation that rejects a selection of apply bills spanning
 * more than one assessment plan.
 */
package kd.tdc.tjga.opplugin.web.resultapproval;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 结果报批发起（initapproval）：所选申请单须属于同一评定计划
 */
public class InitApprovalOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OnePlanValidator());
    }

    /**
     * 校验所选申请单属于同一评定计划，否则拒绝报批
     */
    private static class OnePlanValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] applies = getDataEntities();
            // Distinct plan ids are counted; e.g. plans 7, 7, 9 give 2 and fail, while an empty
            // selection gives 0 and passes. The error is attached to the first selected entity
            // only.
            long planCount = Arrays.stream(applies).map(apply -> apply.getDataEntity().getLong("assessplan.id"))
                    .distinct().count();
            if (planCount > 1) {
                addErrorMessage(applies[0], ResManager.loadKDString("请选择同一评定计划的申请单发起报批。",
                        "InitApprovalOp_0", "tdc-tjga-opplugin"));
            }
        }
    }
}
