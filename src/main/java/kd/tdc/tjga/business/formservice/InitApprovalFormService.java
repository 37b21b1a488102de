/*
 * Configures result approval on the batch confirm dialog, passing counts of selected, approvable
 * and non-approvable bills; ids come from the default applyIds cache key.
 */
package kd.tdc.tjga.business.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

/**
 * 结果报批发起：所选申请单不都待报批时弹出确认对话框，显示可报批与不可报批的单据数，确认后仅报批待报批的单据
 */
public class InitApprovalFormService extends BatchDialogFormService {

    @Override
    protected String getDialogFormId() {
        return "tjga_batchopconfirm";
    }

    @Override
    protected String getNoDataTip() {
        return ResManager.loadKDString("请选择报批状态为“待报批”的数据。", "InitApprovalFormService_0", "tdc-tjga-business");
    }

    @Override
    protected Map<String, Object> getDialogParams(String op, List<Long> ids, AbstractFormPlugin plugin) {
        // Selected rows give the total, cached ids count as approvable and the rest do not; for
        // example, 5 selected rows with 3 cached ids give 5, 3 and 2.
        int selected = ((IListView) plugin.getView()).getSelectedRows().size();
        Map<String, Object> params = new HashMap<>(4);
        params.put("labelTotalCount", selected);
        params.put("labelPassCount", ids.size());
        params.put("labelNoPassCount", selected - ids.size());
        return params;
    }
}
