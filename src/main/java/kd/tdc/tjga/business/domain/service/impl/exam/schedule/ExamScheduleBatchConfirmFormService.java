/*
 * Guards batch scheduling on the review arrangement list. Before the operation runs, the selected
 * arrangements are loaded, and those whose status is neither not-arranged nor not-started are
 * collected with a per-person message. With no failures the operation goes ahead, and when every
 * one fails it is cancelled with a tip. Otherwise it is cancelled, the failed ids are cached in
 * the page, and a modal confirm form opens with a count summary and the details. Its close
 * callback reruns the operation, and the other callbacks refresh the list.
 */
package kd.tdc.tjga.business.domain.service.impl.exam.schedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.formplugin.web.common.IBatchOpFormService;

/**
 * 评审安排列表的批量安排校验：只可安排“待安排/待启动”的评审安排；部分不可安排时弹出确认框，
 * 确认后列表去掉不可安排的行（页面缓存failpkid）继续安排
 */
public class ExamScheduleBatchConfirmFormService implements IBatchOpFormService {
    /**
     * 批量操作确认框：展示不可操作的数据，确认返回iscofirm
     */
    private static final String BATCH_CONFIRM_FORM = "tjga_batchconfirm";
    /**
     * Page cache key for the Base64-serialized list of primary keys that cannot be scheduled.
     */
    private static final String FAIL_PK_ID = "failpkid";
    /**
     * Callback id given to the confirm form's close callback.
     */
    private static final String CONFIRM = "confirm";

    /**
     * 校验所选评审安排的状态：全部可安排时继续，全部不可安排时提示，部分不可安排时弹出确认框
     */
    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String op, AbstractFormPlugin plugin) {
        // The plugin's view must be a list view; the selected rows' primary keys drive the query.
        Object[] pkIds = ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] arrangeBills = ExamArrangeRepository.queryExamArranges("id,person,examinestatus",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        List<Object> failPkIds = new ArrayList<>();
        List<String> details = new ArrayList<>();
        String reason = ResManager.loadKDString("仅可安排评审流程状态为“待安排/待启动”的数据。",
                "ExamScheduleBatchConfirmFormService_0", "tdc-tjga-business");
        for (DynamicObject arrangeBill : arrangeBills) {
            String status = arrangeBill.getString("examinestatus");
            if (!ExamArrangeStatusEnum.NOT_ARRANGED.getStatus().equals(status)
                    && !ExamArrangeStatusEnum.NOT_START.getStatus().equals(status)) {
                failPkIds.add(arrangeBill.getPkValue());
                // Each detail line is the person's name, a space, the person's number, then the
                // shared reason.
                details.add(arrangeBill.getString("person.name") + " " + arrangeBill.getString("person.number")
                        + "：" + reason);
            }
        }
        // With no failures, args stay uncancelled and the operation proceeds.
        if (failPkIds.isEmpty()) {
            return;
        }
        // Any failure cancels this run, so the operation only reruns through the dialog's close
        // callback.
        args.setCancel(true);
        // When every loaded arrangement fails, only the reason is shown and no dialog opens.
        if (failPkIds.size() == arrangeBills.length) {
            plugin.getView().showTipNotification(reason);
            return;
        }
        // Cached before the dialog opens, so the failed ids are available when the confirm form
        // returns.
        plugin.getView().getPageCache().put(FAIL_PK_ID, SerializationUtils.serializeToBase64(failPkIds));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BATCH_CONFIRM_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Example: 10 loaded arrangements with 3 failing give a total of 10, 7 schedulable and 3
        // not schedulable.
        showParameter.setCustomParam("message", ResManager.loadKDString("共{0}条数据，可安排{1}条，不可安排{2}条，是否继续？",
                "ExamScheduleBatchConfirmFormService_1", "tdc-tjga-business", arrangeBills.length,
                arrangeBills.length - failPkIds.size(), failPkIds.size()));
        showParameter.setCustomParam("details", details);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, CONFIRM));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin) {
        // A fresh option set is used, so the rerun carries no variables from the cancelled run.
        doOperationClosedCallBack(returnData, op, plugin, OperateOption.create());
    }

    /**
     * 带着选项再执行操作
     */
    @Override
    public void doOperationClosedCallBack(Object returnData, String op, AbstractFormPlugin plugin,
                                          OperateOption operateOption) {
        // Reruns the original operation key on the view with the given options.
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
}
