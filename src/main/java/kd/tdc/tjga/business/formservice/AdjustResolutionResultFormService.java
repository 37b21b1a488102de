package kd.tdc.tjga.business.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 调整决议结果：弹出调整对话框，确认后以所选决议结果（reason）与决议意见（details）调整待报批的单据
 */
public class AdjustResolutionResultFormService extends BatchDialogFormService {

    @Override
    protected String getDialogFormId() {
        return "tjga_adjustresolution";
    }

    @Override
    protected String getIdsCacheKey() {
        return "applyIds";
    }

    @Override
    protected String getCallBackId(String op) {
        return op;
    }

    @Override
    protected String getNoDataTip() {
        return ResManager.loadKDString("请选择报批状态为“待报批”的数据。", "AdjustResolutionResultFormService_0",
                "tdc-tjga-business");
    }

    @Override
    protected Map<String, Object> getDialogParams(String op, List<Long> ids, AbstractFormPlugin plugin) {
        return new HashMap<>(0);
    }
}
