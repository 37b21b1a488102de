/*
 * Drives the dialog for terminating job assessment apply bills. Before binding, it reads the
 * custom params passed by the opener: a single-bill termination hides the export area, while a
 * list termination shows it and fills three count labels. When the termination operation runs,
 * beforeDoOperation re-checks the bill's current state and cancels if it fails. Afterwards,
 * afterDoOperation adds the entered reason to the same params map, returns that map to the parent
 * form and closes the dialog.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;

/**
 * 岗位测评终止申请插件
 */
public class JobAssessTerminationApplyPlugin extends HRDataBaseEdit implements JobAssessApplyConstants {
    /**
     * 字段 - 终止原因
     */
    private static final String FIELD_TERREASON = "terreason";
    /**
     * 导出区域
     */
    private static final String FLEX_EXPORT = "flex_export";
    /**
     * Lable - 审核通过
     */
    private static final String LABEL_PASSCOUNT = "label_passcount";
    /**
     * Lable - 审核不通过
     */
    private static final String LABEL_NOPASSCOUNT = "label_nopasscount";
    /**
     * 终止
     */
    private static final String DONOTHING_TERMINATION = "donothing_termination";

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The opener may pass no custom params, and then nothing is shown or hidden; a flag other
        // than the two handled values also leaves the export area as it was.
        Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
        if (null != paramsMap) {
            Object terminateFlag = paramsMap.get("terminateFlag");
            //单据终止，隐藏导出区域
            if (ObjectUtils.nullSafeEquals("terminate_bill", terminateFlag)) {
                // nullSafeEquals lets a missing terminateFlag fall through to neither branch
                // instead of throwing.
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_EXPORT});
            //列表终止，显示导出区域
            } else if (ObjectUtils.nullSafeEquals("terminate_list", terminateFlag)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_EXPORT});
                //导出界面 - 导出的总单据条数
                Label labelTotalCount = getView().getControl("label_totalcount");
                // Each missing count shows as "0"; a present value is shown through
                // String.valueOf, so an Integer 12 appears as "12".
                if (null == paramsMap.get("labelTotalCount")) {
                    labelTotalCount.setText("0");
                } else {
                    labelTotalCount.setText(String.valueOf(paramsMap.get("labelTotalCount")));
                }
                //导出界面 - 审核通过数
                Label labelPassCount = getView().getControl(LABEL_PASSCOUNT);
                // The pass count follows the same rule: a missing param shows "0".
                if (null == paramsMap.get("labelPassCount")) {
                    labelPassCount.setText("0");
                } else {
                    labelPassCount.setText(String.valueOf(paramsMap.get("labelPassCount")));
                }
                //导出界面 - 审核不通过数
                Label labelNoPass = getView().getControl(LABEL_NOPASSCOUNT);
                // The fail count follows the same rule: a missing param shows "0".
                if (null == paramsMap.get("labelNoPassCount")) {
                    labelNoPass.setText("0");
                } else {
                    labelNoPass.setText(String.valueOf(paramsMap.get("labelNoPassCount")));
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the termination button is checked; other operations pass through unchanged.
        if (DONOTHING_TERMINATION.equals(operateKey)) {

            //点击终止时判断所选单据的评定状态是否允许修改，允许修改则继续，不允许则提示
            boolean isPass = this.checkAssessStatus();
            if(!isPass){
                // Cancelling stops the termination. The matching error notification has already
                // been shown inside checkAssessStatus.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The termination button's result is handled here.
        if (DONOTHING_TERMINATION.equals(operateKey)) {
            //终止原因
            String terReason = String.valueOf(this.getModel().getValue(FIELD_TERREASON));
            //导出反显信息
            Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
            // The opener's own custom params map is reused, so the parent gets back everything it
            // sent plus the terReason key.
            paramsMap.put("terReason",terReason);
            getView().returnDataToParent(paramsMap);
            getView().close();

        }
    }

    /**
     * 校验评定单据的评定状态、评定进度、审批状态是否可以终止
     * @return boolean
     */
    private boolean checkAssessStatus(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //单据ID集合
        List<Long> billIdList = (List<Long>) formShowParameter.getCustomParam("billIdList");
        String terminateFlag = (String) formShowParameter.getCustomParam("terminateFlag");
        // List terminations and an empty or missing ID list skip every check and reach return
        // true.
        if("terminate_bill".equals(terminateFlag) && !CollectionUtils.isEmpty(billIdList)){
            // Only the first ID is checked, because a bill termination concerns one bill.
            Long applyBillId = billIdList.get(0);
            DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("assessstatus,assessnode,approvalstatus,billno", applyBillId);

            String assessStatus = applyBill.getString("assessstatus");
            // A bill may be terminated only while its assessment status is PROCESSING or
            // WAITAPPLY; any other status means it changed after the page was opened.
            if(!AssessStatusEnum.PROCESSING.getValue().equals(assessStatus) && !AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)){
                String errorMsg = ResManager.loadKDString(
                        "操作失败，该单据评定状态已更新，请重新打开页面。", "JobAssessTerminationApplyPlugin_0", "tdc-tjga-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return false;
            }

            String assessNode = applyBill.getString("assessnode");
            String approvalStatus = applyBill.getString("approvalstatus");
            //结果审批节点且审批中的单据不可终止
            if( AssessNodeEnum.RESULT_APPROVAL.getValue().equals(assessNode) && "20".equals(approvalStatus) ){
                // The bill number fills the %1$s placeholder of the localized message.
                this.getView().showErrorNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString(
                                "“%1$s”已在审批中，不可终止。", "JobAssessTerminationApplyPlugin_1", "tdc-tjga-formplugin", new Object[0]),
                                applyBill.getString("billno")));
                return false;
            }
        }

        return true;
    }


}
