/*
 * Configures `BatchDialogFormService` for result modification. It uses the modification dialog and
 * reads ids from the page cache under applyRetIds. It also sets a fixed close callback id,
 * batchModification, in place of the operation key, so every operation through this service shares
 * that one callback id.
 */
package kd.tdc.tjga.business.formservice;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申请单列表的结果修改：弹出变更对话框，确认后以所选结果（reason）修改评定结果
 */
public class ModifiationFormService extends BatchDialogFormService {

    @Override
    protected String getDialogFormId() {
        return "tjga_modificationapply";
    }

    @Override
    protected String getIdsCacheKey() {
        return "applyRetIds";
    }

    @Override
    protected String getCallBackId(String op) {
        return "batchModification";
    }

    @Override
    protected String getNoDataTip() {
        return ResManager.loadKDString("请选择已有评定结果且结果未生效的数据。", "ModifiationFormService_0",
                "tdc-tjga-business");
    }
}
