/*
 * Plugs the quick review dialog and its tip into `BatchDialogFormService` with every other
 * default, so ids come from the applyIds cache key and the callback id is the operation key.
 */
package kd.tdc.tjga.business.formservice;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资料复核列表的快速复核：先弹出复核结果对话框，确认后带着复核结果（reason）和复核意见（details）再执行操作
 */
public class DataReviewQuickFormService extends BatchDialogFormService {

    @Override
    protected String getDialogFormId() {
        return "tjga_quickreview";
    }

    @Override
    protected String getNoDataTip() {
        return ResManager.loadKDString("请选择复核状态为“待复核”的数据。", "DataReviewQuickFormService_0", "tdc-tjga-business");
    }
}
