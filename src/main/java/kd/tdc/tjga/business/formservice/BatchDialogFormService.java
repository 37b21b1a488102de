/*
 * Template for list batch operations that need a dialog first. The first run of an operation is
 * cancelled, and if the list cached any operable bill ids, a modal dialog opens with subclass
 * parameters and a close callback. The close callback copies reason and details from the returned
 * map into the operation options and reruns the operation. The rerun passes the check because
 * details is now set, even as empty text. Subclasses supply the dialog form and tip and may change
 * the cache key, callback id and parameters.
 */
package kd.tdc.tjga.business.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.tjga.formplugin.web.common.IBatchOpFormService;

/**
 * 列表批量操作的对话框服务：操作前弹出对话框并取消操作，对话框确认后带着其返回的原因（reason）与说明（details）再执行操作
 */
public abstract class BatchDialogFormService implements IBatchOpFormService {
    /**
     * These names serve both as operation option variables and as keys read from the dialog's
     * return map.
     */
    private static final String REASON = "reason";
    private static final String DETAILS = "details";

    /**
     * 对话框表单
     */
    protected abstract String getDialogFormId();

    /**
     * 列表页面缓存中可操作单据id（形如[1, 2]）的键，默认applyIds
     */
    protected String getIdsCacheKey() {
        return "applyIds";
    }

    /**
     * 对话框关闭回调的标识，默认为操作标识
     */
    protected String getCallBackId(String op) {
        return op;
    }

    /**
     * 对话框的参数，默认没有
     *
     * @param ids    可操作的单据id
     * @param plugin 列表插件
     */
    protected Map<String, Object> getDialogParams(String op, List<Long> ids, AbstractFormPlugin plugin) {
        return new HashMap<>(0);
    }

    /**
     * 操作未带对话框结果时取消操作：没有可操作的单据时提示，否则弹出对话框
     */
    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String op, AbstractFormPlugin plugin) {
        // The event source must be a `FormOperate`; its options carry the dialog's answer on the
        // rerun.
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        // A set details value, even empty text, marks the rerun after the dialog, so the operation
        // proceeds.
        if (option.getVariableValue(DETAILS) != null) {
            return;
        }
        // Cancelled before the id check, so the first run never executes whether or not a dialog
        // opens.
        args.setCancel(true);
        List<Long> ids = getCachedIds(plugin);
        if (ids.isEmpty()) {
            plugin.getView().showTipNotification(getNoDataTip());
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getDialogFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Parameters come from the subclass, an empty map by default.
        showParameter.setCustomParams(getDialogParams(op, ids, plugin));
        // The callback id comes from `getCallBackId`, which is the operation key unless
        // overridden.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, getCallBackId(op)));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 没有可操作单据时的提示
     */
    protected abstract String getNoDataTip();

    @Override
    public void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin) {
        // Starts from a fresh option set, so nothing from the cancelled run carries over.
        doOperationClosedCallBack(returnData, op, plugin, OperateOption.create());
    }

    /**
     * 带着对话框返回的原因与说明再执行操作；说明同时标记已答复，未填写说明时为空文本
     */
    @Override
    public void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin,
                                          OperateOption operateOption) {
        // The dialog's return value must be a Map for this cast.
        Map<?, ?> returnMap = (Map<?, ?>) returnData;
        // Reason is set only when the dialog returned one; otherwise that variable stays unset.
        if (returnMap.get(REASON) != null) {
            operateOption.setVariableValue(REASON, String.valueOf(returnMap.get(REASON)));
        }
        Object details = returnMap.get(DETAILS);
        // Details is always set, to empty text when it is not present, because its presence is
        // what lets the rerun pass `callValidatorBeforeDoOperation`.
        operateOption.setVariableValue(DETAILS, details == null ? "" : String.valueOf(details));
        plugin.getView().invokeOperation(op, operateOption);
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin plugin) {
        // Both the confirm callback and the after-operation hook reload the list through the
        // refresh operation.
        plugin.getView().invokeOperation("refresh");
    }

    @Override
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        plugin.getView().invokeOperation("refresh");
    }

    /**
     * 列表缓存的可操作单据id
     */
    protected List<Long> getCachedIds(AbstractFormPlugin plugin) {
        // Reads the cached text under the subclass's key; no cached value gives an empty list.
        String cached = plugin.getView().getPageCache().get(getIdsCacheKey());
        List<Long> ids = new ArrayList<>();
        if (cached == null) {
            return ids;
        }
        // Parses list text such as "[1, 2]": the brackets are removed, the text is split on
        // commas, and each piece is trimmed. Blank pieces are skipped, so "[]" gives an empty
        // list, and a non-numeric piece throws `NumberFormatException`.
        for (String id : cached.replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }
}
