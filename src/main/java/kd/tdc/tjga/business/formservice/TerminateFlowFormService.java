/*
 * Configures batch termination. Ids come from the applyPassIds cache key, and the callback id is
 * fixed to batchTermination. The dialog parameters carry the operation key, the terminable id list
 * and the selected, terminable and non-terminable counts.
 */
package kd.tdc.tjga.business.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

/**
 * 申请单列表的批量终止：弹出终止对话框，显示所选、可终止与不可终止的单据数；对话框确认时连同参数返回终止原因
 */
public class TerminateFlowFormService extends BatchDialogFormService {

    @Override
    protected String getDialogFormId() {
        return "tjga_terminationapply";
    }

    @Override
    protected String getIdsCacheKey() {
        return "applyPassIds";
    }

    @Override
    protected String getCallBackId(String op) {
        return "batchTermination";
    }

    @Override
    protected String getNoDataTip() {
        return ResManager.loadKDString("仅可终止评定状态为“待申报/流程中”的数据。", "TerminateFlowFormService_0",
                "tdc-tjga-business");
    }

    @Override
    protected Map<String, Object> getDialogParams(String op, List<Long> ids, AbstractFormPlugin plugin) {
        int selected = ((IListView) plugin.getView()).getSelectedRows().size();
        Map<String, Object> params = new HashMap<>(8);
        // The flags and the id list go to the termination dialog as they stand: iscofirm is always
        // true, and terminateFlag carries the operation key.
        params.put("iscofirm", Boolean.TRUE);
        params.put("terminateFlag", op);
        params.put("billIdList", ids);
        // Selected rows give the total and cached ids give the terminable count; for example, 6
        // selected rows with 4 cached ids give 6, 4 and 2.
        params.put("labelTotalCount", selected);
        params.put("labelPassCount", ids.size());
        params.put("labelNoPassCount", selected - ids.size());
        return params;
    }
}
