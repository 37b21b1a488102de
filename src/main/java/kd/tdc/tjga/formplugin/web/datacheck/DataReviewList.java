/*
 * Lists review records for the current user and runs quick review on a selection. setFilter limits
 * rows to review status "10", "20" or "30", excludes rejected results, and requires the current
 * user among the candidate reviewers. Clicking a person's name re-reads the record and opens the
 * review form, editable only while pending. For quick review, beforeDoOperation caches the pending
 * selected ids in the page cache as text, and afterDoOperation parses them back, re-checks them,
 * submits the ones that pass in one call and reports the counts, so the two hooks depend on
 * running in that order. Entry from the workbench also presets the plan filters.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.datareview.DataReviewApplicationService;
import kd.tdc.tjga.business.formservice.DataReviewQuickFormService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 资料复核列表界面插件
 */
public class DataReviewList extends HRDataBaseList {
    private static final DataReviewApplicationService dataReviewApplicationService =
            ServiceFactory.getService(DataReviewApplicationService.class);
    private static final DataReviewQuickFormService dataReviewQuickFormService =
            ServiceFactory.getService(DataReviewQuickFormService.class);

    /**
     * Serves as the operation key, the close-callback action id and the confirm-callback id.
     */
    private static final String QUICK_REVIEW = "quickreview";

    /**
     * Page-cache key whose value is a List.toString text such as "[101, 102]", written by
     * putCacheToBeReviewIds and parsed back in quickReview.
     */
    public static final String APPLYIDS = "applyIds";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // The cache is rewritten on each quick-review attempt, before validation runs, so
        // afterDoOperation reads the ids of this selection.
        if (HRStringUtils.equals(operateKey, QUICK_REVIEW)) {
            //缓存待复核的单据id
            this.putCacheToBeReviewIds();
            //数据校验
            dataReviewQuickFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
    }

    /**
     * True only when at least one record came back and none has an empty review status. A deleted
     * record returns zero rows and gives false.
     */
    private boolean validateDeletedAll(DynamicObject[] applyDatas) {
        return applyDatas.length > 0
                && Arrays.stream(applyDatas).noneMatch(dynamicObject -> HRStringUtils.isEmpty(dynamicObject.getString("recheckstatus")));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (HRStringUtils.equals("person_name", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancels the default hyperlink handling so the custom review form opens instead.
            args.setCancel(true);
            DynamicObject[] applyDatas = dataReviewApplicationService.querySimpleDynamicObject(Collections.singletonList(Long.valueOf(this.getFocusRowPkId().toString())));
            if (!this.validateDeletedAll(applyDatas)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "DataReviewList_6", "tdc-tjga-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("tjga_datareview");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Only pending records, status "10", open in edit mode; everything else opens
            // read-only, and the review form then hides its submit button.
            if (HRStringUtils.equals("10", applyDatas[0].getString("recheckstatus"))) {
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
            }
            // The root page id comes from the parent view when one exists, otherwise from this
            // view, so the unique page id is built against the same root.
            String rootPageId = null == this.getView().getParentView() ?
                    this.getView().getFormShowParameter().getRootPageId() : this.getView().getParentView().getFormShowParameter().getRootPageId();
            //唯一标记Id，打开页面相同直接打开原页面
            String pageId = TjgaObjectUtils.getUniquePageId("tjga_datareview", this.getFocusRowPkId(), rootPageId);
            // If no unique id is produced, the page id is left unset.
            if (HRStringUtils.isNotEmpty(pageId)) {
                showParameter.setPageId(pageId);
            }
            showParameter.setPkId(this.getFocusRowPkId());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 缓存选中复核记录id
     */
    private void putCacheToBeReviewIds() {
        // The primary keys of all selected rows are converted through toString into Long.
        List<Long> pkIds = this.getSelectedRows()
                .stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        DynamicObject[] applyDatas = dataReviewApplicationService.querySimpleDynamicObject(pkIds);
        // Keeps only pending ids. For example, selected ids 1, 2 and 3 with statuses "10", "20"
        // and "10" cache the text "[1, 3]".
        List<Long> ids = Arrays.stream(applyDatas)
                .filter(apply -> apply.getString("recheckstatus").equals("10"))
                .map(apply -> apply.getLong("id"))
                .collect(Collectors.toList());
        //把可进行操作的id更新缓存，用来界面传递
        this.getView().getPageCache().put(APPLYIDS, ids.toString());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs only when quick review succeeded. The details and reason are read from the
        // operation's option variables; the reason carries the result code that later selects the
        // message wording.
        if (HRStringUtils.equals(operateKey, QUICK_REVIEW) && args.getOperationResult().isSuccess()) {
            HashMap<String, String> returnMap = new HashMap<>(2);
            returnMap.put("details", ((FormOperate) args.getSource()).getOption().getVariableValue("details"));
            returnMap.put("reason", ((FormOperate) args.getSource()).getOption().getVariableValue("reason"));
            this.quickReview(returnMap);
        }
    }

    /**
     * 列表过滤
     *
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The three filters below are added to the event's filter list together with any filters
        // already there.
        List<QFilter> filterList = new ArrayList<>();
        //【复核结果】为“驳回”的单据不展示
        QFilter resFilter = new QFilter("recheckres", "not in", Lists.newArrayList("30"));
        //【复核状态】为10、20、30
        QFilter statusFilter = new QFilter("recheckstatus", "in", Lists.newArrayList("10", "20", "30"));
        //【候选复核人】包含当前用户
        QFilter handlerFilter = new QFilter("candidatereview.fbasedataid", "=", RequestContext.getOrCreate().getCurrUserId());
        filterList.add(resFilter);
        filterList.add(statusFilter);
        filterList.add(handlerFilter);
        setFilterEvent.getQFilters().addAll(filterList);
    }

    /**
     * 弹窗回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the dialog closed without returning anything, so nothing is done.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // The return data is cast to a string map; the flag is read under the key "iscofirm", and
        // only a confirmed quick review is passed to the form service.
        HashMap<String, String> returnMap = (HashMap<String, String>) returnData;
        boolean isConfirm = Boolean.parseBoolean(String.valueOf(returnMap.get("iscofirm")));
        if (HRStringUtils.equals(actionId, QUICK_REVIEW) && isConfirm) {
            dataReviewQuickFormService.doOperationClosedCallBack(returnMap, QUICK_REVIEW, this);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // Removes the SAVE status from the plan-status compare list; findFirst means only the
        // first matching item is removed.
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            comboItems.stream()
                    .filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue()))
                    .findFirst()
                    .ifPresent(comboItems::remove);
        }
    }

    private void quickReview(HashMap<String, String> returnMap) {
        //取缓存的待复核单据id
        List<Long> pkIds = Arrays.stream(StringUtils.strip(String.valueOf(this.getView().getPageCache().get(APPLYIDS)), "[]")
                .split(","))
                .map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toList());
        //校验id
        List<DynamicObject> noPassDyn = this.checkAgain(pkIds);
        //此处id不可能重复，拿id判断
        List<Long> passIds = pkIds.stream()
                .filter(id -> noPassDyn.stream().map(dyn -> dyn.getLong("id")).noneMatch(id::equals))
                .collect(Collectors.toList());
        String details = String.valueOf(returnMap.get("details"));
        String dataReviewRes = returnMap.get("reason");
        // The service is called once for all passing ids and skipped when none pass.
        if (0 < passIds.size()) {
            dataReviewApplicationService.submitBill(passIds, dataReviewRes, details);
        }
        //提示语
        if (0 == noPassDyn.size()) {
            this.allPass(dataReviewRes);
        } else {
            // The total passed is the count of cached ids, not the count of rows originally
            // selected.
            this.partPass(pkIds.size(), noPassDyn, dataReviewRes);
        }
        //操作后刷新
        this.getView().invokeOperation("refresh");
    }

    /**
     * Builds one subtitle line per failed record, made of its bill number and the pending-only
     * message. The title counts are total, total minus failures, and failures; for example, 3 ids
     * with 1 failure read 3, 2, 1.
     */
    public void partPass(int allSize, List<DynamicObject> noPassDyn, String dataRevireRes) {
        String msg = ResManager.loadKDString("仅可操作复核状态为“待复核”的数据。", "DataReviewList_1", "tdc-tjga-formplugin", new Object[0]);
        StringBuilder subtitle = new StringBuilder();
        for (DynamicObject dyn : noPassDyn) {
            subtitle.append(dyn.getString("billno")).append('：').append(msg).append(System.lineSeparator());
        }
        // Results "10" and "20" use submit wording and "30" uses reject wording; any other code
        // shows no dialog.
        if ("10".equals(dataRevireRes) || "20".equals(dataRevireRes)) {
            this.getView().showConfirm(ResManager.loadKDString("共{0}条数据，提交成功{1}条，失败{2}条。", "DataReviewList_2", "tdc-tjga-formplugin",
                    allSize, allSize - noPassDyn.size(), noPassDyn.size()), subtitle.toString()
                    , MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(QUICK_REVIEW, this));
        } else if ("30".equals(dataRevireRes)) {
            this.getView().showConfirm(ResManager.loadKDString("共{0}条数据，驳回成功{1}条，失败{2}条。", "DataReviewList_3", "tdc-tjga-formplugin",
                    allSize, allSize - noPassDyn.size(), noPassDyn.size()), subtitle.toString()
                    , MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(QUICK_REVIEW, this));
        }
    }

    /**
     * Uses the same result-code split as partPass; any code other than "10", "20" or "30" shows
     * nothing.
     */
    public void allPass(String dataRevireRes) {
        if ("10".equals(dataRevireRes) || "20".equals(dataRevireRes)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "DataReviewList_4", "tdc-tjga-formplugin", new Object[0]));
        } else if ("30".equals(dataRevireRes)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("驳回成功", "DataReviewList_5", "tdc-tjga-formplugin", new Object[0]));
        }
    }

    /**
     * 重新查询单据，返回已不处于可复核状态的记录
     *
     * @param pkIds
     * @return List<DynamicObject>
     */
    private List<DynamicObject> checkAgain(List<Long> pkIds) {
        // Applies the same rule as the review form's check, but for a batch: a record fails unless
        // it is pending and its assessment is PROCESSING.
        DynamicObject[] dynamicObjects = dataReviewApplicationService.querySimpleDynamicObject(pkIds);
        return Arrays.stream(dynamicObjects)
                .filter(dyn -> !HRStringUtils.equals("10", dyn.getString("recheckstatus"))
                        || !HRStringUtils.equals(AssessStatusEnum.PROCESSING.getValue(), dyn.getString("assessstatus")))
                .collect(Collectors.toList());
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //工作台可以进入资料复核
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        // The parameter "fromWorktop" marks entry from the workbench; without it, no default
        // filter values are set.
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        //从工作台进入时设置默认过滤值
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(assessPlanId);
            }
            if (HRStringUtils.equals(fieldName, "assessplan.planstatus")) {
                // The plan-status filter always defaults to ASSESSING on workbench entry.
                commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
            }
        }
    }

}
