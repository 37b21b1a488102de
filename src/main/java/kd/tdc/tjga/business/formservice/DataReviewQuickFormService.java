package kd.tdc.tjga.business.formservice;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.tjga.formplugin.web.common.IBatchOpFormService;

/**
 * 资料复核列表的快速复核：先弹出复核结果对话框，确认后带着结果再执行操作
 */
public class DataReviewQuickFormService implements IBatchOpFormService {
    /**
     * 快速复核对话框
     */
    private static final String QUICK_REVIEW_FORM = "tjga_quickreview";
    /**
     * 列表缓存的待复核单据id
     */
    private static final String APPLY_IDS = "applyIds";
    private static final String REASON = "reason";
    private static final String DETAILS = "details";

    /**
     * 操作未带复核结果时取消操作：没有待复核的单据时提示，否则弹出快速复核对话框
     */
    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String op, AbstractFormPlugin plugin) {
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        if (option.getVariableValue(REASON) != null) {
            return;
        }
        args.setCancel(true);
        String applyIds = plugin.getView().getPageCache().get(APPLY_IDS);
        if (applyIds == null || "[]".equals(applyIds)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择复核状态为“待复核”的数据。",
                    "DataReviewQuickFormService_0", "tdc-tjga-business"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(QUICK_REVIEW_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, op));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin) {
        doOperationClosedCallBack(returnData, op, plugin, OperateOption.create());
    }

    /**
     * 带着对话框返回的复核结果和复核意见再执行操作
     */
    @Override
    public void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin,
                                          OperateOption operateOption) {
        Map<?, ?> returnMap = (Map<?, ?>) returnData;
        operateOption.setVariableValue(REASON, String.valueOf(returnMap.get(REASON)));
        operateOption.setVariableValue(DETAILS, String.valueOf(returnMap.get(DETAILS)));
        plugin.getView().invokeOperation(op, operateOption);
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin plugin) {
        plugin.getView().invokeOperation("refresh");
    }

    @Override
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        plugin.getView().invokeOperation("refresh");
    }
}
