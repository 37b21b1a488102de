/*
 * Plugs the adjust-resolution dialog form and its no-data tip into `BatchDialogFormService`,
 * keeping the default applyIds cache key, the default callback id and empty dialog parameters.
 */
package kd.tdc.tjga.business.formservice;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整决议结果：弹出调整对话框，确认后以所选决议结果（reason）与决议意见（details）调整待报批的单据
 */
public class AdjustResolutionResultFormService extends BatchDialogFormService {

    @Override
    protected String getDialogFormId() {
        return "tjga_adjustresolution";
    }

    @Override
    protected String getNoDataTip() {
        return ResManager.loadKDString("请选择报批状态为“待报批”的数据。", "AdjustResolutionResultFormService_0",
                "tdc-tjga-business");
    }
}
