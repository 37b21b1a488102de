/*
 * Drives a list page of result approval application rows: it restricts the rows shown, opens
 * linked forms from hyperlinks, and runs the "initapproval" and "adjust_resolution_result"
 * operations. beforeDoOperation loads the selected rows and stores the ids of those in status "10"
 * in the page cache under APPLYIDS. afterDoOperation and closedCallBack later read that cache to
 * open the approval form, run the adjustment, or pass confirm dialog results to the form services.
 * The cache flag "ALLSUCCESS" is set when beforeDoOperation already opened the approval form.
 * afterDoOperation reads it so the form is not opened a second time, then clears it.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.resultapproval.InitApprovalApplicationService;
import kd.tdc.tjga.business.application.resultapproval.ResultApprovalApplicationService;
import kd.tdc.tjga.business.formservice.AdjustResolutionResultFormService;
import kd.tdc.tjga.business.formservice.InitApprovalFormService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p> 结果报批-工作台 </p>
 */
public class InitApprovalList extends HRDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(InitApprovalList.class);
    /**
     * The service fields are static, so every instance of this plugin shares one reference per
     * service class, fetched once when the class is first loaded.
     */
    private static final InitApprovalApplicationService initApprovalApplicationService = ServiceFactory.getService(InitApprovalApplicationService.class);
    private static final InitApprovalFormService initApprovalFormService = ServiceFactory.getService(InitApprovalFormService.class);
    private static final AdjustResolutionResultFormService adjustResolutionResultFormService = ServiceFactory.getService(AdjustResolutionResultFormService.class);
    private static final ResultApprovalApplicationService resultApprovalApplicationService = ServiceFactory.getService(ResultApprovalApplicationService.class);
    /**
     * Page cache key. Its value is the List.toString form of the status "10" ids, such as "[101,
     * 102]", or null when there are none; afterDoOperation parses this text back into ids.
     */
    public static final String APPLYIDS = "applyIds";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Each selected row's primary key is turned into a Long through its string form, so a key
        // that is not numeric throws NumberFormatException here.
        List<Long> applyIds = getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(applyIds);

        switch (operateKey) {
            case "initapproval":
                // True only when the selected rows have exactly one distinct assessplan_id. An
                // empty selection gives a count of 0 and so false.
                boolean isSamePlan = 1 == Arrays.stream(applyDatas).map(apply -> apply.getString("assessplan_id")).distinct().count();
                if (isSamePlan) {
                    //保存所有待报批的单据id
                    List<Long> toBeApprovalIds = getToBeApprovalIds(applyDatas);
                    // The cache is written only when all rows share one plan, and before the
                    // cancel check below, so the stored ids are in place even if the operation
                    // stops there.
                    getView().getPageCache().put(APPLYIDS, 0 == toBeApprovalIds.size() ? null : toBeApprovalIds.toString());
                }
                //点击取消按钮时不执行
                if (source.getOption().containsVariable("isopcancel") && "0".equals(source.getOption().getVariableValue("isopcancel"))) {
                    return;
                }
                validatorStatus(applyDatas, applyIds, isSamePlan, args);
                break;
            case "adjust_resolution_result":
                //保存所有待报批的单据id
                List<Long> toBeApprovalIds = getToBeApprovalIds(applyDatas);
                // Unlike initapproval, this branch writes the cache whether or not the rows share
                // a plan. The form service then runs its own validation on the operation.
                getView().getPageCache().put(APPLYIDS, 0 == toBeApprovalIds.size() ? null : toBeApprovalIds.toString());

                adjustResolutionResultFormService.callValidatorBeforeDoOperation(args, "adjust_resolution_result", this);
                break;
            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent eventObject) {
        ColumnDesc source = (ColumnDesc) eventObject.getSource();
        String fieldKey = source.getFieldKey();
        // For the approvalid.billno column, the shown value is cleared when the row's
        // approvalstatus is "10" or "30"; every other column and status keeps its formatted value.
        if (StringUtils.equals("approvalid.billno", fieldKey)
                && ("10".equals(eventObject.getRowData().getString("approvalstatus")) || "30".equals(eventObject.getRowData().getString("approvalstatus")))) {
            // 报批单号待报批和已驳回，报批单号置空
            eventObject.setFormatValue(null);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();

        Object applyId = currentSelectedRowInfo.getPrimaryKeyValue();
        // Both hyperlink branches cancel the default link action and load the clicked row again by
        // its primary key, so they work from current data rather than the list's cached columns.
        if (HRStringUtils.equals("person_name", hyperLinkClickEvent.getFieldName())) {
            //查看结果报批申请单
            args.setCancel(true);
            DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(Collections.singletonList(Long.valueOf(applyId.toString())));
            //保存申请单的报批状态
            getView().getPageCache().put("approvalstatus", applyDatas[0].getString("approvalstatus"));
            getView().getPageCache().put("formId","tjga_initapproval");
            showApplyPageByApplyId(applyId, applyDatas[0].getDynamicObject("person").getString("name"));
        } else if (HRStringUtils.equals("approvalid_billno", hyperLinkClickEvent.getFieldName())) {
            //查看结果报批单
            args.setCancel(true);
            DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(Collections.singletonList(Long.valueOf(applyId.toString())));

            // 查询本条该结果报批申请单所关联结果报批单是否存在。若单据存在，并且创建人是当前用户，才允许打开单据。若不存在，给出提示信息
            if (validateBill(applyDatas)) {
                showApprovalPage(applyDatas[0].getDynamicObject("approvalid").getLong("id"), null, OperationStatus.VIEW, applyDatas[0].getDynamicObject("assessplan").getString("name"));
            }
        }
    }

    /**
     * 校验关联的结果报批单是否存在，且当前用户为单据创建人。
     */
    private boolean validateBill(DynamicObject[] applyDatas) {
        // An empty array returns false with no message. A missing approvalid, or a status of "10",
        // is treated as a status that changed since the list loaded.
        if (0 != applyDatas.length) {
            String approvalStatus = applyDatas[0].getString("approvalstatus");
            if (null != applyDatas[0].getDynamicObject("approvalid") && !"10".equals(approvalStatus)) {
                long approvalId = applyDatas[0].getDynamicObject("approvalid").getLong("id");
                DynamicObject dynamicObject = resultApprovalApplicationService.querySimpleDynamicObject(approvalId);
                if (HRObjectUtils.isEmpty(dynamicObject)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前报批单号不存在。", "InitApprovalList_1", "tdc-tjga-formplugin"));
                    return false;
                } else {
                    long creatorId = dynamicObject.getDynamicObject("creator").getLong("id");
                    // Only the user recorded as the bill's creator may open it. Any other user
                    // gets a tip and false, even if the bill exists.
                    if (RequestContext.get().getCurrUserId() != creatorId) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅单据创建人有权限查看。", "InitApprovalList_2", "tdc-tjga-formplugin"));
                        return false;
                    }
                    return true;
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("该单据报批状态已变更，请刷新列表。", "InitApprovalList_0", "tdc-tjga-formplugin"));
                return false;
            }
        }
        return false;
    }

    /**
     * 弹出结果报批单界面
     */
    private void showApprovalPage(Object approvalId, Object applyIds, OperationStatus status, String planName) {
        // Works in two modes. With an approvalId it opens that existing bill. With a null id it
        // opens a new bill and picks an organisation to preselect.
        BillShowParameter parameter = new BillShowParameter();
        if (null != approvalId) {
            parameter.setPkId(approvalId);

            // The page id is derived from the form id, the record id and the parent view's root
            // page id. It is only applied when non-empty; otherwise the framework assigns one.
            String pageId = TjgaObjectUtils.getUniquePageId(
                    "tjga_resultapproval", approvalId,
                    getView().getParentView().getFormShowParameter().getRootPageId());
            if (HRStringUtils.isNotEmpty(pageId)) {
                parameter.setPageId(pageId);
            }
        } else {
            // 查看当前用户组织权限范围
            RequestContext requestContext = RequestContext.getOrCreate();
            // Asks the permission service which business organisations the current user may use
            // for the tjga_resultapproval entity under the given application and permission item
            // codes.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(
                    requestContext.getCurrUserId(), "34",
                    // 应用编码
                    "326PLYR3VT8A",
                    //实体编码
                    "tjga_resultapproval",
                    // 权限项编码
                    "47150e89000000ac");
            // An organisation is preselected only when the user lacks all-organisation permission.
            // Example: current org 5 with permitted orgs [7, 9] sends "7"; permitted orgs [5, 9],
            // or an empty or null list, sends "5".
            if (hasPermOrgResult != null && !(hasPermOrgResult.hasAllOrgPerm())) {
                long userCurrOrgId = requestContext.getOrgId();
                List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                if (hasPermOrgs == null || hasPermOrgs.isEmpty() || hasPermOrgs.contains(userCurrOrgId)) {
                    parameter.setCustomParam("SELECT_ORG_ID", String.valueOf(userCurrOrgId));
                } else {
                    parameter.setCustomParam("SELECT_ORG_ID", String.valueOf(hasPermOrgs.get(0)));
                }
                LOGGER.info("hasPermOrgs:{}", hasPermOrgs);
            }
        }
        // applyIds is passed through as given, here the List of selected ids, and the opened form
        // reads it under the key "applyBill".
        if (null != applyIds) {
            parameter.setCustomParam("applyBill", applyIds);
        }
        //作为参数，在动态表单中判断界面状态
        if (null != status) {
            parameter.setStatus(status);
        }
        // The caption fills the {0} placeholder with the plan or person name passed in.
        parameter.setCaption(ResManager.loadKDString("结果报批-{0}", "InitApprovalList_3", "tdc-tjga-formplugin", planName));
        parameter.setFormId("tjga_resultapproval");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /**
     * 工作台点超链接，打开结果报批申请单。查看
     */
    public void showApplyPageByApplyId(Object applyId, String name) {
        BillShowParameter parameter = new BillShowParameter();
        String pageId = TjgaObjectUtils.getUniquePageId(
                "tjga_initapprovalitem", applyId,
                getView().getParentView().getFormShowParameter().getRootPageId());
        if (HRStringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCaption(ResManager.loadKDString("结果报批-{0}", "InitApprovalList_3", "tdc-tjga-formplugin", name));
        parameter.setFormId("tjga_initapprovalitem");
        parameter.setPkId(applyId);
        getView().showForm(parameter);
    }

    /**
     * 获取待发起报批单据
     */
    private List<Long> getToBeApprovalIds(DynamicObject[] applyDatas) {
        // Keeps the selection order and only rows whose approvalstatus is exactly "10". For
        // statuses ["10", "20", "10"] on ids [1, 2, 3], the result is [1, 3].
        return Arrays.stream(applyDatas).filter(apply -> apply.getString("approvalstatus").equals("10")).map(apply -> apply.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 校验数据报批状态
     */
    private void validatorStatus(DynamicObject[] applyDatas, List<Long> applyIds, boolean isSamePlan, BeforeDoOperationEventArgs args) {
        // allMatch is true for an empty array, but isSamePlan is false then, so an empty selection
        // never opens the form.
        boolean allToBeApproval = Arrays.stream(applyDatas).allMatch(apply -> apply.getString("approvalstatus").equals("10"));
        //都是10的状态则跳转页面，其余情况后端校验数据
        if (allToBeApproval && isSamePlan) {
            // Opens a new approval bill for every selected id. Setting ALLSUCCESS tells
            // afterDoOperation that the form is already open.
            showApprovalPage(null, applyIds, OperationStatus.ADDNEW, applyDatas[0].getDynamicObject("assessplan").getString("name"));
            getView().getPageCache().put("ALLSUCCESS", "1");
        } else {
            // Mixed statuses under one plan go to the form service's validator. Rows from
            // different plans get no handling in this method.
            if (isSamePlan) {
                initApprovalFormService.callValidatorBeforeDoOperation(args, "initapproval", this);
            }
        }
    }

    /**
     * 设置动态过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Both conditions are added to the event's filters and combine with them as AND. A row
        // shows only if its status is "10", "20" or "30" and the current user is among its
        // candidateapproval users.
        List<QFilter> filterList = new ArrayList<>();
        //报批状态：待报批 或 已报批 或 已驳回
        QFilter statusFilter = new QFilter("approvalstatus", "in",
                Lists.newArrayList("10", "20", "30"));
        //我是报批处理人
        QFilter handlerFilter = new QFilter("candidateapproval.fbasedataid", "=",
                RequestContext.getOrCreate().getCurrUserId());
        filterList.add(statusFilter);
        filterList.add(handlerFilter);
        setFilterEvent.getQFilters().addAll(filterList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        //无结果，或者操作成功返回true
        boolean success = operationResult == null || operationResult.isSuccess();

        List<Long> applyIds = new ArrayList<>();
        //仅有待报批状态的单据
        if (null != getView().getPageCache().get(APPLYIDS)) {
            //从页面缓存的字符串解析出单据id
            applyIds = Arrays.stream(StringUtils.strip(String.valueOf(getView().getPageCache().get(APPLYIDS)),
                    "[]").split(",")).map(str -> Long.parseLong(str.trim())).collect(Collectors.toList());
        }
        //调整结果判定操作成功后，执行结果调整
        if (HRStringUtils.equals("adjust_resolution_result", operateKey) && success) {
            // The judgement and reason come from the operation's option variables "details" and
            // "reason", which are set before the operation runs.
            String resoluteResJudge = ((FormOperate) args.getSource()).getOption().getVariableValue("details");
            String resoluteRes = ((FormOperate) args.getSource()).getOption().getVariableValue("reason");
            adjustResolutionResult(applyIds, resoluteResJudge, resoluteRes);
        }
        String allSuccess = getView().getPageCache().get("ALLSUCCESS");
        // Opens the new approval bill here only when beforeDoOperation did not already open it,
        // which the "1" flag marks, and only for the ids that were cached.
        if (HRStringUtils.equals("initapproval", operateKey) && success && !"1".equals(allSuccess)) {
            DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(applyIds);
            showApprovalPage(null, applyIds, OperationStatus.ADDNEW, applyDatas[0].getDynamicObject("assessplan").getString("name"));
        }
        // Clearing the flag after each operation stops a later initapproval from being skipped as
        // already handled.
        getPageCache().remove("ALLSUCCESS");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // The return data must be a HashMap. Its "iscofirm" value is read through String.valueOf,
        // so a missing key gives "null", which parses to false.
        HashMap<String, String> returnMap = (HashMap) returnData;
        boolean isConfirm = Boolean.parseBoolean(String.valueOf(returnMap.get("iscofirm")));

        //仅有待报批状态的单据
        if (null != getView().getPageCache().get(APPLYIDS)) {
            //点确定，才走后端报批校验
            if (HRStringUtils.equals(actionId, "initapproval") && isConfirm) {
                initApprovalFormService.doOperationClosedCallBack(returnMap, "initapproval", this);
            }
            //调整结果判定，中间会带弹窗返回值
            if (HRStringUtils.equals(actionId, "adjust_resolution_result") && isConfirm) {
                adjustResolutionResultFormService.doOperationClosedCallBack(returnMap, "adjust_resolution_result", this);
            }
        }
    }

    /**
     * 方案状态过滤项中去掉暂存状态
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // For the plan status column, the first option equal to AssessPlanStatusEnum.SAVE's value
        // is removed, so users cannot filter by that status. Other columns are left as the
        // superclass set them.
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            comboItems.stream().filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue())).findFirst().ifPresent(comboItems :: remove);
        }
    }

    /**
     * 执行结果调整，并提示报批状态不是待报批的单据。
     */
    private void adjustResolutionResult(List<Long> applyIds, String resoluteResJudge, String resoluteRes) {
        DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(applyIds);
        // The ids came from rows in status "10" when the operation began. Rows whose status has
        // changed since then are collected here, so the user can be told which ones did not
        // succeed.
        List<DynamicObject> diffDatas = Arrays.stream(applyDatas).filter(data -> !"10".equals(data.getString("approvalstatus"))).collect(Collectors.toList());

        // 执行结果调整
        initApprovalApplicationService.adjustResolutionResult(applyIds, resoluteResJudge, resoluteRes);
        if (0 == diffDatas.size()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InitApprovalList_5", "tdc-tjga-formplugin"));
        } else {
            // Every id is passed to the adjustment, and rows that changed status count as
            // failures. Example: 5 ids with 2 changed rows shows 5 total, 3 succeeded, 2 failed,
            // with one "billno：message" line for each failure.
            int successSize = applyIds.size() - diffDatas.size();
            String msg = ResManager.loadKDString("报批状态为“已报批”。", "InitApprovalList_6", "tdc-tjga-formplugin");
            StringBuilder subtitle = new StringBuilder();
            for (DynamicObject diffData : diffDatas) {
                subtitle.append(diffData.getString("billno")).append('：').append(msg).append(System.lineSeparator());
            }
            this.getView().showConfirm(ResManager.loadKDString("共{0}条数据，操作成功{1}条，失败{2}条。", "InitApprovalList_7", "tdc-tjga-formplugin", applyIds.size(), successSize, diffDatas.size()), subtitle.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("adjust_resolution_result", this));
        }
        // 刷新页面数据
        this.getView().invokeOperation("refresh");
    }

    /**
     * 从工作台进入时，设置过滤条件默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //获取通用过滤器
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        //获取页面自定义参数
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        //绩效方案名称
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        // Default filter values are set only when the page was opened with a non-empty
        // "fromWorktop" parameter.
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            //绩效方案动态下拉框 绩效方案初始值
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(assessPlanId);
            }
            //绩效方案状态默认值
            if (HRStringUtils.equals(fieldName, "assessplan.planstatus")) {
                // The plan status filter always defaults to the ASSESSING value when the page
                // comes from the workbench.
                commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
            }
        }
    }
}
