/*
 * Drives the result-notification form. When the caller passes hiddenFlexPanelApTip as true, the
 * two tip panels are hidden. The donothing operation is blocked when radiosend is empty, but only
 * if that custom parameter key is absent.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;

/**
 * description: 结果通知知会单
 */
public class JobAssessNotificationApplyPlugin extends HRDynamicFormBasePlugin implements JobAssessApplyConstants {
    /**
     * The key must be present and its Boolean value true for both tip panels to be hidden.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean contains = customParams.containsKey("hiddenFlexPanelApTip");
        if (contains) {
            Boolean hiddenFlexPanelApTip = (Boolean) customParams.get("hiddenFlexPanelApTip");
            if (hiddenFlexPanelApTip) {
                this.getView().setVisible(false, "flexpanelap_tip1", "flexpanelap_tip2");
            }
        }
    }

    /**
     * The check covers only donothing. Any presence of hiddenFlexPanelApTip, even with the value
     * false, skips the radiosend check, and the operation is then not cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("donothing".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String radioSend = dataEntity.getString("radiosend");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            boolean contains = customParams.containsKey("hiddenFlexPanelApTip");
            if (!contains && StringUtils.isEmpty(radioSend)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“是否重复发送”。", "JobAssessNotificationApplyPlugin_0",
                        "tdc-tjga-formplugin"));
                args.setCancel(true);
            }
        }
    }
}
