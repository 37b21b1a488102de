/*
 * Drives a list page of assessment application bills. It sorts rows newest first, limits which
 * selected rows the terminate, result-notification and result-modification operations act on, and
 * finishes those operations when an operation succeeds or a dialog closes. Before each operation a
 * putCache method queries the selected rows, keeps the eligible ids and writes them to the page
 * cache as a bracketed list string under applyPassIds, applyNotificationIds or applyRetIds. The
 * later handlers parse that string back into ids. Termination checks rows again and reports
 * per-row failures, and notification messages handlers and applicants. Filter defaults are preset
 * when the page is opened with a fromWorktop parameter.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.common.SendMessageService;
import kd.tdc.tjga.business.application.jobassessapply.JobAssessApplicationService;
import kd.tdc.tjga.business.application.service.tjgarecord.TJGARecordService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.formservice.ModifiationFormService;
import kd.tdc.tjga.business.formservice.NodifiationFormService;
import kd.tdc.tjga.business.formservice.TerminateFlowFormService;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.ReSendEnum;

import org.apache.commons.collections.MapUtils;

/**
 * The operation hooks share state only through the page cache, so each id list must be cached in
 * beforeDoOperation before the matching afterDoOperation or closedCallBack branch reads it.
 */
public class JobAssessCerApplyList extends HRCoreBaseList implements JobAssessApplyConstants {

    /**
     * 终止校验
     */
    private static final TerminateFlowFormService terminateFlowFormService =
             ServiceFactory.getService(TerminateFlowFormService.class);

    /**
     * 结果修改校验。
     */
    private static final ModifiationFormService modificationFormService =
            ServiceFactory.getService(ModifiationFormService.class);

    /**
     * 结果通知校验。
     */
    private static final NodifiationFormService notificationFormService =
            ServiceFactory.getService(NodifiationFormService.class);

    /**
     * Action ids compared in closedCallBack. A closing dialog reaches its branch only when its
     * action id equals one of these exactly.
     */
    private static final String BATCH_TERMINATION = "batchTermination";
    private static final String BATCHMODIFICATION = "batchModification";
    private static final String BATCHNOTIFICATION = "batchNotification";

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // Set after the base filter setup so the list shows rows by ordertime, latest first.
        evt.setOrderBy("ordertime desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // beforeDoOperation cancels viewchart when more than one row is selected, so the first
        // selected row is the one whose flow chart is shown.
        if ("viewchart".equals(operateKey)) {
            // 查看流程图
            ListSelectedRowCollection selectedRows = getSelectedRows();
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), selectedRows.get(0).getPrimaryKeyValue());
        } else if ("notification".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // The resend mode defaults to RESEND. It is replaced only when the operation option
            // carries a non-null "reason" variable, and that value then decides whether bills
            // already notified get messages again.
            String isReSend = ReSendEnum.RESEND.getValue();
            OperateOption option = ((FormOperate)args.getSource()).getOption();
            boolean existsReason = option.containsVariable("reason");
            if (existsReason && null != option.getVariableValue("reason")) {
                isReSend = option.getVariableValue("reason");
            }
            this.sendNotification(isReSend);
        } else if ("modification".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // For modification the new assessment result comes in through the option variable
            // "reason". It is written onto every bill whose id putCacheRetIds cached.
            String assessResult = ((FormOperate)args.getSource()).getOption().getVariableValue("reason");
            Object applyRetIds = this.getView().getPageCache().get("applyRetIds");
            List pkIds;
            // A missing cache entry or "[]" gives an empty id list. For example, "[12, 15]" is
            // stripped to "12, 15", split on commas and trimmed to the ids 12 and 15.
            if (null == applyRetIds) {
                pkIds = new ArrayList(1);
            } else {
                String idStripStr = StringUtils.strip(String.valueOf(applyRetIds), "[]");
                if (StringUtils.isEmpty(idStripStr)) {
                    pkIds = new ArrayList(1);
                } else {
                    pkIds = Arrays.stream(idStripStr.split(",")).map((str) -> {
                        return Long.parseLong(str.trim());
                    }).collect(Collectors.toList());
                }
            }

            HRBaseServiceHelper cerApplyHelper = new HRBaseServiceHelper("tjga_cerapply");
            // Loads only the assessresult field, which is the one value set and saved here.
            DynamicObject[] assessApplyDbS = ApplyBillRepository.queryApplyBillByIds("assessresult", pkIds);

            for (DynamicObject assessApplyDb : assessApplyDbS) {
                assessApplyDb.set("assessresult", assessResult);
            }

            // The update runs only when at least one bill was found.
            if (assessApplyDbS.length > 0) {
                cerApplyHelper.update(assessApplyDbS);
            }

            this.getView().invokeOperation("refresh");
            TJGARecordService tjgaRecordService = ServiceFactory.getService(TJGARecordService.class);
            // Syncs the records for the ids of the bills just updated. With no cached ids this is
            // an empty list.
            tjgaRecordService.sync(Arrays.stream(assessApplyDbS).map((dy) -> {
                return dy.getLong("id");
            }).collect(Collectors.toList()));
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "JobAssessCerApplyList_1", "tdc-tjga-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Each branch fills the cache before calling its validator, so the eligible ids are
        // already in place for the dialog or callback that follows the operation.
        if ("terminate_list".equals(operateKey)) {
            putCachePassIds();
            terminateFlowFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        } else if ("notification".equals(operateKey)) {
            putCacheNotificationIds();
            notificationFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        } else if ("modification".equals(operateKey)) {
            putCacheRetIds();
            modificationFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        } else if ("viewchart".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Refuses viewchart for more than one row and shows the count. For example, selecting
            // 3 rows shows the tip with 3 and cancels the operation.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("请选择一行数据，您当前选择了[%1$s]行。", "JobAssessCerApplyList_0", "tdc-tjga-formplugin", new Object[0]), selectedRows.size()));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("exportlistbyselectfields", operateKey)) {

        }
    }

    /**
     * Keeps the selected bills whose plan effect time is after today's date, truncated to the day,
     * or is not set, and whose assessresult is not a single space. The result is cached as
     * List.toString, such as "[101, 102]", or "[]" when none qualify.
     */
    private void putCacheRetIds() {
        List<Long> pkIds = this.getSelectedRows().stream().map((selectedRow) -> {
            return Long.valueOf(selectedRow.getPrimaryKeyValue().toString());
        }).collect(Collectors.toList());
        // Entries of the filter array must all hold. The effect-time test and its is-null
        // alternative form one OR-joined filter, so a plan with no effect time still qualifies.
        QFilter idFilter = new QFilter("id", "in", pkIds);
        QFilter effectTimeFilter = new QFilter("assessplan.effecttime", ">", HRDateTimeUtils.truncateDate(new Date()));
        effectTimeFilter.or(new QFilter("assessplan.effecttime", "is null", null));
        QFilter assessResultFilter = new QFilter("assessresult", "!=", " ");
        DynamicObject[] jobAssessDynS = ApplyBillRepository.queryApplyBillByFilters("id", new QFilter[]{idFilter, effectTimeFilter, assessResultFilter});
        List<Long> ids = Arrays.stream(jobAssessDynS).map((apply) -> {
            return apply.getLong("id");
        }).collect(Collectors.toList());
        this.getView().getPageCache().put("applyRetIds", ids.toString());
    }

    /**
     * Notification needs only an assessment result. Plan effect time is not checked here, unlike
     * modification.
     */
    private void putCacheNotificationIds() {
        List<Long> pkIds = this.getSelectedRows().stream().map((selectedRow) -> {
            return Long.valueOf(selectedRow.getPrimaryKeyValue().toString());
        }).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", pkIds);
        QFilter assessResultFilter = new QFilter("assessresult", "!=", " ");
        DynamicObject[] jobAssessDynS = ApplyBillRepository.queryApplyBillByFilters("id", new QFilter[]{idFilter, assessResultFilter});
        List<Long> ids = Arrays.stream(jobAssessDynS).map((apply) -> {
            return apply.getLong("id");
        }).collect(Collectors.toList());
        this.getView().getPageCache().put("applyNotificationIds", ids.toString());
    }

    /**
     * Termination eligibility: the status must be processing or waiting to apply, and the bill
     * must not be both at the result-approval node and at approval status "20". For example, a
     * processing bill at result approval with status "20" is left out of applyPassIds.
     */
    private void putCachePassIds() {
        List<Long> pkIds = this.getSelectedRows().stream().map((selectedRow) -> {
            return Long.valueOf(selectedRow.getPrimaryKeyValue().toString());
        }).collect(Collectors.toList());
        HRBaseServiceHelper cerApplyHelper = new HRBaseServiceHelper("tjga_cerapply");
        QFilter idFilter = new QFilter("id", "in", pkIds);
        // Queries only the three fields the two filters test.
        DynamicObject[] jobAssessDynS = cerApplyHelper.query("assessstatus,assessnode,approvalstatus", new QFilter[]{idFilter});
        List<Long> ids = Arrays.stream(jobAssessDynS).filter((apply) -> {
            return apply.getString("assessstatus").equals(AssessStatusEnum.PROCESSING.getValue()) || HRStringUtils.equals(apply.getString("assessstatus"), AssessStatusEnum.WAITAPPLY.getValue());
        }).filter((apply) -> {
            return !AssessNodeEnum.RESULT_APPROVAL.getValue().equals(apply.getString("assessnode")) || !"20".equals(apply.getString("approvalstatus"));
        }).map((apply) -> {
            return apply.getLong("id");
        }).collect(Collectors.toList());
        this.getView().getPageCache().put("applyPassIds", ids.toString());
    }

    /**
     * Returns the bills that fail the same rule putCachePassIds applies, tested again on bills
     * loaded after the confirm dialog closes. Bills that no longer qualify are reported instead of
     * terminated.
     */
    private List<DynamicObject> checkAgain(DynamicObject[] dynamicObjects) {
        return Arrays.stream(dynamicObjects).filter((dyn) -> {
            return !AssessStatusEnum.PROCESSING.getValue().equals(dyn.getString("assessstatus")) && !AssessStatusEnum.WAITAPPLY.getValue().equals(dyn.getString("assessstatus"))
                    || AssessNodeEnum.RESULT_APPROVAL.getValue().equals(dyn.getString("assessnode")) && "20".equals(dyn.getString("approvalstatus"));
        }).collect(Collectors.toList());
    }

    /**
     * Builds one subtitle line per failed bill in the form "billno：message". The message is chosen
     * by the bill's status or by its node and approval status. The headline counts totals, so
     * allSize 5 with 2 failures reports 5 in all, 3 succeeded and 2 failed.
     */
    private void partPass(int allSize, List<DynamicObject> noPassDyn) {
        String msg = "";
        StringBuilder subtitle = new StringBuilder();
        Iterator noPassIterator = noPassDyn.iterator();

        while(noPassIterator.hasNext()) {
            DynamicObject dyn = (DynamicObject)noPassIterator.next();
            if (!AssessStatusEnum.PROCESSING.getValue().equals(dyn.getString("assessstatus"))) {
                msg = ResManager.loadKDString("仅可终止评定状态为“待申报/流程中”的数据。", "JobAssessCerApplyList_6", "tdc-tjga-formplugin", new Object[0]);
            } else if (AssessNodeEnum.RESULT_APPROVAL.getValue().equals(dyn.getString("assessnode")) && "20".equals(dyn.getString("approvalstatus"))) {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”已在审批中，不可终止。", "JobAssessCerApplyList_7", "tdc-tjga-formplugin", new Object[0]), dyn.getString("billno"));
            }

            subtitle.append(dyn.getString("billno")).append('：').append(msg).append(System.lineSeparator());
        }

        // The summary confirm box registers this plugin as its callback listener under
        // "terminate_list".
        this.getView().showConfirm(ResManager.loadKDString("共{0}条数据，操作成功{1}条，失败{2}条。", "JobAssessCerApplyList_5", "tdc-tjga-formplugin", new Object[]{allSize, allSize - noPassDyn.size(), noPassDyn.size()}), subtitle.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("terminate_list", this));
    }

    private void allPass() {
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "JobAssessCerApplyList_1", "tdc-tjga-formplugin", new Object[0]));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvt) {
        super.closedCallBack(callBackEvt);
        String actionId = callBackEvt.getActionId();
        // The dialog's return map carries "iscofirm" and "terReason". A null or empty map means
        // nothing to do, so the handler returns before the cache is read.
        if (BATCH_TERMINATION.equals(actionId)) {
            Map<String, Object> returnDataMap = (Map)callBackEvt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }

            if ((Boolean)returnDataMap.get("iscofirm")) {
                String details = returnDataMap.get("terReason").toString();
                // Parses the ids putCachePassIds cached, for example "[7, 9]" into 7 and 9.
                List<Long> pkIds = Arrays.stream(StringUtils.strip(String.valueOf(this.getView().getPageCache().get("applyPassIds")), "[]").split(",")).map((str) -> {
                    return Long.parseLong(str.trim());
                }).collect(Collectors.toList());
                // Reloads the bills with the fields checkAgain and partPass read, together with
                // the others passed on to batchTermination.
                DynamicObject[] dynamicObjects = ApplyBillRepository.queryApplyBillByIds("instanceid,assessstatus,billno,terreason,resolutestatus,recheckstatus,approvalstatus,approvalid,terminatetime,terminaterid,assessnode,assessresult,reviewevaluateentry,reviewevaluateentry.examstatus", pkIds);
                List<DynamicObject> noPassDyn = this.checkAgain(dynamicObjects);
                // passIds are the cached ids with no matching failed bill. For example, cached ids
                // 1, 2 and 3 with bill 2 failing leaves 1 and 3.
                List<Long> passIds = pkIds.stream().filter((id) -> {
                    return noPassDyn.stream().map((dyn) -> {
                        return dyn.getLong("id");
                    }).noneMatch(id::equals);
                }).collect(Collectors.toList());
                if (0 < passIds.size()) {
                    // Only bills whose id is in passIds are handed to batchTermination, together
                    // with the entered reason.
                    DynamicObject[] assessApplyDbS = Arrays.stream(dynamicObjects).filter((dynamicObject) -> {
                        return passIds.contains(dynamicObject.getLong("id"));
                    }).collect(Collectors.toList()).toArray(new DynamicObject[0]);
                    JobAssessApplicationService.batchTermination(assessApplyDbS, details);
                }

                // With no failures a success notice is shown. Otherwise the confirm box lists each
                // failed bill.
                if (0 == noPassDyn.size()) {
                    this.allPass();
                } else {
                    this.partPass(pkIds.size(), noPassDyn);
                }

                this.getView().invokeOperation("refresh");
            }
        } else if (BATCHMODIFICATION.equals(actionId)) {
            Map<String, Object> returnDataMap = (Map)callBackEvt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }

            // When confirmed, the modification form service finishes the operation with the
            // returned dialog data.
            if ((Boolean)returnDataMap.get("iscofirm")) {
                JobAssessCerApplyList.modificationFormService.doOperationClosedCallBack(returnDataMap, "modification", this);
            }
        } else if (BATCHNOTIFICATION.equals(actionId) || "notification".equals(actionId)) {
            Map<String, Object> returnDataMap = (Map)callBackEvt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }

            if ((Boolean)returnDataMap.get("iscofirm")) {
                JobAssessCerApplyList.notificationFormService.doOperationClosedCallBack(returnDataMap, "notification", this);
            }
        }

    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // Removes the first combo item whose value is the SAVE plan status from the plan-status
        // filter options, so that status cannot be chosen for comparison in the list filter.
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            Optional<ValueMapItem> saveValueMap = comboItems.stream().filter((comboItem) -> {
                return HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue());
            }).findFirst();
            saveValueMap.ifPresent(comboItems::remove);
        }

    }

    /**
     * Reads applyNotificationIds and drops blank pieces, so "[]" becomes an empty list and the
     * method returns before any query or message.
     */
    private void sendNotification(String isReSend) {
        List<Long> pkIds = Arrays.stream(StringUtils.strip(String.valueOf(this.getView().getPageCache().get("applyNotificationIds")), "[]").split(",")).filter((str) -> {
            return !str.trim().isEmpty();
        }).map((str) -> {
            return Long.parseLong(str.trim());
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }

        DynamicObject[] assessApplyDbS = ApplyBillRepository.queryApplyBillByIds("id,secuser.id,promoentry.prohandlersys.id,assessplan.id,isnotification", pkIds);
        // Handlers are messaged before applicants because sendMsgToApplier sets isnotification to
        // true on these same objects. Run the other way round, first-time bills would look already
        // notified to the handler step.
        this.sendMsgToHandler(isReSend, assessApplyDbS);
        this.sendMsgToApplier(isReSend, assessApplyDbS);
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "JobAssessCerApplyList_1", "tdc-tjga-formplugin", new Object[0]));
    }

    /**
     * Groups bills by assessment plan, then by handler within each plan. Each handler gets one
     * message per plan, whose business parameters list all the related bill ids.
     */
    private void sendMsgToHandler(String isReSend, DynamicObject[] assessApplyDbS) {
        Map<Long, List<DynamicObject>> applyBillByPlanMap = new HashMap(assessApplyDbS.length);

        for (DynamicObject assessApplyDb : assessApplyDbS) {
            Long assessPlanId = assessApplyDb.getLong("assessplan.id");
            List applyBillList;
            if (null != applyBillByPlanMap.get(assessPlanId)) {
                applyBillList = applyBillByPlanMap.get(assessPlanId);
            } else {
                applyBillList = new ArrayList(1);
            }

            applyBillList.add(assessApplyDb);
            applyBillByPlanMap.put(assessPlanId, applyBillList);
        }

        // leaderParams is one shared map. evalPlanId and empApplyId are overwritten before each
        // send, so each message carries the current plan and representative bill.
        Map<String, Object> leaderParams = new HashMap(4);
        leaderParams.put("formId", "tjga_resultnotice");
        leaderParams.put("templateNumber", "tjga_resultnotice_leader");
        Iterator planIterator = applyBillByPlanMap.entrySet().iterator();

        while(planIterator.hasNext()) {
            Entry<Long, List<DynamicObject>> planEntry = (Entry)planIterator.next();
            Long notificationPlanId = planEntry.getKey();
            leaderParams.put("evalPlanId", notificationPlanId);
            List<DynamicObject> applyBillList = planEntry.getValue();
            Map<Long, DynamicObject> handlerUserMap = new HashMap(applyBillList.size());
            Map<Long, List<Long>> handlerRelApplyIdMap = new HashMap(applyBillList.size());
            Iterator applyBillIterator = applyBillList.iterator();

            while(applyBillIterator.hasNext()) {
                DynamicObject applyBill = (DynamicObject)applyBillIterator.next();
                DynamicObject proHandlerSys = applyBill.getDynamicObject("promoentry.prohandlersys");
                // Bills with no handler are skipped and take part in no handler message.
                if (null == proHandlerSys) {
                    continue;
                }

                Long proHandlerSysId = proHandlerSys.getLong("id");
                boolean isNotification = applyBill.getBoolean("isnotification");
                List applyIds;
                // The representative bill per handler is the first one seen, replaced by any later
                // bill not yet notified. For example, if handler H has bill A already notified and
                // bill B not, B represents H and H is always messaged.
                if (handlerUserMap.containsKey(proHandlerSysId)) {
                    if (!isNotification) {
                        handlerUserMap.put(proHandlerSysId, applyBill);
                    }
                } else {
                    handlerUserMap.put(proHandlerSysId, applyBill);
                }

                applyIds = handlerRelApplyIdMap.get(proHandlerSysId);
                if (null == applyIds) {
                    applyIds = new ArrayList(1);
                }

                // Bills already notified join the handler's id list only when the mode is not
                // NORESEND. Bills not yet notified always join.
                if (isNotification) {
                    if (!ReSendEnum.NORESEND.getValue().equals(isReSend)) {
                        applyIds.add(applyBill.getLong("id"));
                        handlerRelApplyIdMap.put(proHandlerSysId, applyIds);
                    }
                } else {
                    applyIds.add(applyBill.getLong("id"));
                    handlerRelApplyIdMap.put(proHandlerSysId, applyIds);
                }
            }

            Iterator handlerIterator = handlerUserMap.entrySet().iterator();

            while(handlerIterator.hasNext()) {
                Entry<Long, DynamicObject> handlerEntry = (Entry)handlerIterator.next();
                Long proHandlerSysId = handlerEntry.getKey();
                DynamicObject applyBill = handlerEntry.getValue();
                long applyId = applyBill.getLong("id");
                leaderParams.put("empApplyId", applyBill.getLong("id"));
                // Can be null only when every one of the handler's bills was notified before and
                // the mode is NORESEND. The representative is then an already-notified bill, so no
                // message is sent.
                List<Long> empApplyIds = handlerRelApplyIdMap.get(proHandlerSysId);
                Map<String, Object> busParams = new HashMap(1);
                busParams.put("empApplyIds", empApplyIds);
                boolean isNotification = applyBill.getBoolean("isnotification");
                // The send rule matches the id-list rule: resend to an already-notified
                // representative only when the mode is not NORESEND.
                if (isNotification) {
                    if (!ReSendEnum.NORESEND.getValue().equals(isReSend)) {
                        SendMessageService.sendMessage(applyId, "tjga_resultnotice_leader", Collections.singletonList(proHandlerSysId), leaderParams, busParams);
                    }
                } else {
                    SendMessageService.sendMessage(applyId, "tjga_resultnotice_leader", Collections.singletonList(proHandlerSysId), leaderParams, busParams);
                }
            }
        }

    }

    /**
     * Messages each bill's applicant user and skips bills whose secuser id is 0. A bill messaged
     * for the first time is flagged isnotification and queued for saving. An already-notified bill
     * is messaged again only outside NORESEND and is not saved.
     */
    private void sendMsgToApplier(String isReSend, DynamicObject[] assessApplyDbS) {
        Map<String, Object> staffParams = new HashMap(4);
        staffParams.put("formId", "tjga_resultnotice");
        staffParams.put("templateNumber", "tjga_resultnotice_staff");
        List<DynamicObject> updateBillList = new ArrayList(assessApplyDbS.length);

        for(DynamicObject applyBill : assessApplyDbS) {
            long applyId = applyBill.getLong("id");
            // staffParams is reused, so empApplyId is overwritten with the current bill before its
            // message.
            staffParams.put("empApplyId", applyId);
            long secUserId = applyBill.getLong("secuser.id");
            if (0L != secUserId) {
                boolean isNotification = applyBill.getBoolean("isnotification");
                if (isNotification) {
                    if (!ReSendEnum.NORESEND.getValue().equals(isReSend)) {
                        SendMessageService.sendMessage(applyId, "tjga_resultnotice_staff", Collections.singletonList(secUserId), staffParams);
                    }
                } else {
                    applyBill.set("isnotification", Boolean.TRUE);
                    updateBillList.add(applyBill);
                    SendMessageService.sendMessage(applyId, "tjga_resultnotice_staff", Collections.singletonList(secUserId), staffParams);
                }
            }
        }

        // Saves only the bills flagged in this run. The list is empty when every bill was already
        // notified.
        ApplyBillRepository.save(updateBillList);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        String adminOrgId = MapUtils.getString(params, "adminorg");
        String assessNode = MapUtils.getString(params, "assessnode");
        Iterator filterColumnIterator = commonFilterColumns.iterator();

        while(filterColumnIterator.hasNext()) {
            FilterColumn commonFilterColumn = (FilterColumn)filterColumnIterator.next();
            String fieldName = commonFilterColumn.getFieldName();
            switch(fieldName) {
                case "assessstatus":
                    // With no node parameter the status filter defaults to waiting to apply. With
                    // one, the status default is cleared so the node filter set below decides the
                    // rows.
                    if (HRStringUtils.isEmpty(assessNode)) {
                        commonFilterColumn.setDefaultValue(AssessStatusEnum.WAITAPPLY.getValue());
                    } else {
                        commonFilterColumn.setDefaultValue(null);
                    }
                    break;
                case "assessplan.name":
                    // A plan value of "0" leaves the plan-name default untouched. Any other value
                    // becomes the default.
                    if (!HRStringUtils.equals(assessPlanId, "0")) {
                        commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
                    }
                    break;
                case "assessplan.planstatus":
                    // The plan-status filter always defaults to ASSESSING, and the org-name filter
                    // is cleared.
                    commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
                    break;
                case "talentfileid.adminorg.name":
                    // An admin org value of "0" leaves this default unchanged, the same as the
                    // plan check.
                    if (!HRStringUtils.equals(adminOrgId, "0")) {
                        commonFilterColumn.setDefaultValue(adminOrgId);
                    }
                    break;
                case "org.name":
                    commonFilterColumn.setDefaultValue(null);
                    break;
                case "assessnode":
                    // The node default is set only when a node parameter was passed, which pairs
                    // with the cleared status default above.
                    if (!HRStringUtils.isEmpty(assessNode)) {
                        commonFilterColumn.setDefaultValue(assessNode);
                    }
            }
        }

    }
}
