/*
 * Configures the notification dialog. Ids come from the applyNotificationIds cache key, and the
 * callback id is fixed to batchNotification. A parameter hides the repeat-send tip panel when none
 * of the chosen bills has been notified, which is found by loading the bills once by id to read
 * their notification flags.
 */
package kd.tdc.tjga.business.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;

/**
 * 申请单列表的结果通知：弹出通知对话框；所选单据都未通知过时不必选择是否重复发送
 */
public class NodifiationFormService extends BatchDialogFormService {

    @Override
    protected String getDialogFormId() {
        return "tjga_notificationapply";
    }

    @Override
    protected String getIdsCacheKey() {
        return "applyNotificationIds";
    }

    @Override
    protected String getCallBackId(String op) {
        return "batchNotification";
    }

    @Override
    protected String getNoDataTip() {
        return ResManager.loadKDString("请选择已有评定结果的数据。", "NodifiationFormService_0", "tdc-tjga-business");
    }

    @Override
    protected Map<String, Object> getDialogParams(String op, List<Long> ids, AbstractFormPlugin plugin) {
        Map<String, Object> params = new HashMap<>(2);
        boolean notified = false;
        for (DynamicObject applyBill : ApplyBillRepository.queryApplyBillByIds("isnotification", ids)) {
            // An OR over all loaded bills, so one notified bill is enough to keep the panel
            // visible.
            notified |= applyBill.getBoolean("isnotification");
        }
        // The panel is hidden whenever no loaded bill is notified, including when the query
        // returns no bills.
        if (!notified) {
            params.put("hiddenFlexPanelApTip", Boolean.TRUE);
        }
        return params;
    }
}
