/*
 * Runs the list page for exam arrangement records, covering two actions: arranging selected
 * records and starting them. For arranging, beforeDoOperation caps the selection and checks the
 * rows still exist, then stores the row count in the page cache. After the operation succeeds, or
 * after a confirm dialog returns, arrangeFromList reads that count to open either the single or
 * the batch schedule form. For starting, a confirm dialog leads to one transaction that moves "not
 * started" records to "arranged" and creates examiner and decider review records from each linked
 * apply bill. It also updates those apply bills, and messages go out only after commit. The list
 * is also filtered to the current user's records, and filter defaults and combo items are
 * adjusted.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.application.FieldMapMangerApplicationService;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.arrange.ExamArrangeApplicationService;
import kd.tdc.tjga.business.application.jobassessapply.JobAssessApplicationService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.service.impl.exam.schedule.ExamScheduleBatchConfirmFormService;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 评审安排列表插件
 */
public class ExamArrangeListPlugin extends HRDataBaseList implements ExamArrangeConstants {

    private static final Log LOG = LogFactory.getLog(ExamArrangeListPlugin.class);
    /**
     * Services are fetched once per class load and shared by every instance; hrpiService is used
     * only to map a person or employee id to system user ids when a review record has no user.
     */
    private static final ExamArrangeApplicationService EXAM_ARRANGE_APPLICATION_SERVICE = ServiceFactory.getService(ExamArrangeApplicationService.class);
    private static final ExamScheduleBatchConfirmFormService EXAM_SCHEDULE_BATCH_CONFIRM_FORM_SERVICE = ServiceFactory.getService(ExamScheduleBatchConfirmFormService.class);
    private static final FormCommonService FORM_COMMON_SERVICE = ServiceFactory.getService(FormCommonService.class);
    private static final HrpiService hrpiService = ServiceFactory.getService(HrpiService.class);

    private static final JobAssessApplicationService JOB_ASSESS_APPLICATION_SERVICE = ServiceFactory.getService(JobAssessApplicationService.class);

    /**
     * For do_arrange_list only, the operation is cancelled when more than 500 rows are selected
     * (for example 501) or when none of the selected records still exist. Otherwise the row count
     * is cached for arrangeFromList, and batch validation runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if ("do_arrange_list".equals(key)) {
            IListView listView = (IListView) this.getView();
            int size = listView.getSelectedRows().size();
            if (size > 500) {
                getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}条数据执行。", "ExamArrangeListPlugin_1", "tdc-tjga-formplugin", 500));
                args.setCancel(true);
                return;
            }
            if (validateDeletedAll()) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "ExamArrangeListPlugin_2", "tdc-tjga-formplugin"));
                args.setCancel(true);
                return;
            }
            // The row count is stored only when the operation carries no isopcancel variable, so
            // arrangeFromList depends on an earlier pass having put arrangeBillRows in the page
            // cache.
            String isOpCancel = formOperate.getOption().getVariableValue("isopcancel", null);
            if (HRStringUtils.isEmpty(isOpCancel)) {
                getPageCache().put("arrangeBillRows", String.valueOf(size));
            }
            //安排
            EXAM_SCHEDULE_BATCH_CONFIRM_FORM_SERVICE.callValidatorBeforeDoOperation(args, key, this);
        }

    }


    /**
     * Returns true only when none of the selected ids are found. If some of the rows were deleted,
     * the check passes and the remaining rows go on.
     */
    private boolean validateDeletedAll() {
        IListView listView = (IListView) this.getView();
        List<Long> pkIds = listView.getSelectedRows().stream().map(
                selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())
        ).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", pkIds);
        DynamicObject[] arr = ExamArrangeRepository.queryExamArranges("id", new QFilter[]{qFilter});
        return arr.length == 0;
    }


    /**
     * Acts only on successful operations. do_arrange_list opens the schedule form directly.
     * do_start_list checks the 500-row cap again and then asks for confirmation, and the answer is
     * handled in confirmCallBack under the id start_confirm.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("do_arrange_list".equals(key) && operationResult.isSuccess()) {
            arrangeFromList();
        }
        if ("do_start_list".equals(key) && operationResult.isSuccess()) {
            IListView listView = (IListView) this.getView();
            int size = listView.getSelectedRows().size();
            if (size > 500) {
                getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}条数据执行。", "ExamArrangeListPlugin_1", "tdc-tjga-formplugin", 500));
                return;
            }
            getView().showConfirm(ResManager.loadKDString("将为所选员工启动评审安排，确定继续吗？", "ExamArrangeListPlugin_3", "tdc-tjga-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("start_confirm", this));
        }
    }

    /**
     * Picks the form from the count cached in beforeDoOperation, not from the current selection
     * size. A count above 1 opens the batch form as a new bill, passing the selected primary keys
     * as strings under exambillmul. A count of 1 opens the first selected record for editing.
     */
    private void arrangeFromList() {
        BillShowParameter bsp = new BillShowParameter();
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        int arrangeBillRows = Integer.parseInt(getPageCache().get("arrangeBillRows"));
        if (arrangeBillRows > 1) {
            bsp.setStatus(OperationStatus.ADDNEW);
            bsp.setFormId("tjga_batchexamschedule");
            List<String> billIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(String::valueOf).collect(Collectors.toList());
            Map<String, Object> map = new HashMap<>(16);
            map.put("exambillmul", billIds);
            // The close callback id matches the check in closedCallBack, which refreshes the list
            // when the batch form closes.
            bsp.setCloseCallBack(new CloseCallBack(this, "tjga_batchexamschedule"));
            bsp.setCustomParams(map);
        } else {
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setFormId("tjga_examschedule");
            bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
        }
        getView().showForm(bsp);
    }

    /**
     * Runs only when the start_confirm dialog is answered Yes. Records are loaded by the selected
     * keys, and only those whose examinestatus equals NOT_START count as startable.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int value = messageBoxClosedEvent.getResult().getValue();
        if ("start_confirm".equals(callBackId) && value == MessageBoxResult.Yes.getValue()) {
            IListView listView = (IListView) this.getView();
            Object[] pkValues = listView.getSelectedRows().getPrimaryKeyValues();
            // 成功数据，塞入内存，以便下一步发送消息
            List<DynamicObject> beSendMessageList = Lists.newArrayListWithCapacity(pkValues.length);
            // 所有评审安排数据
            DynamicObject[] arrangeBills = ExamArrangeRepository.load(pkValues);
            // 可以启动的评审安排
            List<DynamicObject> beArrangeBill = Arrays.stream(arrangeBills)
                    .filter(item -> ExamArrangeStatusEnum.NOT_START.getStatus().equals(item.getString("examinestatus")))
                    .collect(Collectors.toList());
            // 启动评审事务
            TXHandle txHandle = TX.required();
            // There are three outcomes. None startable shows an error and writes nothing. All
            // startable starts every loaded record. A mix starts the startable subset and reports
            // the rest. Both start paths run status update, review-record generation and
            // apply-bill update inside the same transaction.
            try {
                if (HRCollUtil.isEmpty(beArrangeBill)) {
                    // 均不满足启动要求
                    getView().showErrorNotification(ResManager.loadKDString("仅可操作评审流程状态为“待启动”的数据。", "ExamArrangeListPlugin_5", "tdc-tjga-formplugin"));
                } else if (beArrangeBill.size() == pkValues.length) {
                    // 均可以启动
                    startExamArrange(arrangeBills);
                    // 生成考官和决策者评审记录
                    genExamAndDecider(arrangeBills);
                    // Each started record contributes its linked apply bill id, so two records
                    // sharing one apply bill give that id twice.
                    List<Long> assessApplyIds = beArrangeBill.stream().map(bill -> bill.getLong("assessapply.id")).collect(Collectors.toList());
                    // 申请单启动，更新流转状态
                    updateApplyArranged(assessApplyIds);
                    beSendMessageList.addAll(Arrays.asList(arrangeBills));
                    getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "ExamArrangeListPlugin_6", "tdc-tjga-formplugin"));
                    listView.refresh();
                } else {
                    // Every loaded record is grouped by status so buildStartTip can explain each
                    // one that was not started. The NOT_START group is never read there.
                    Map<String, List<DynamicObject>> groupByExamStatus = Arrays.stream(arrangeBills).collect(Collectors.groupingBy(item -> item.getString("examinestatus")));
                    // 部分条目不能启动
                    startExamArrange(beArrangeBill.toArray(new DynamicObject[0]));
                    // 生成考官和决策者评审记录
                    genExamAndDecider(beArrangeBill.toArray(new DynamicObject[0]));
                    List<Long> assessApplyIds = beArrangeBill.stream().map(bill -> bill.getLong("assessapply.id")).collect(Collectors.toList());
                    // 申请单启动，更新流转状态
                    updateApplyArranged(assessApplyIds);
                    beSendMessageList.addAll(beArrangeBill);
                    List<String> errorInfo = buildStartTip(groupByExamStatus);
                    // Example: 5 selected with 3 startable shows 共5条数据，启动成功3条，失败2条 together with
                    // one tip line per skipped record.
                    FORM_COMMON_SERVICE.showBosDefaultOperationResult(
                            ResManager.loadKDString("共{0}条数据，启动成功{1}条，失败{2}条。", "ExamArrangeListPlugin_11", "tdc-tjga-formplugin", arrangeBills.length, beArrangeBill.size(), arrangeBills.length - beArrangeBill.size())
                            , errorInfo, getView());
                    listView.refresh();
                }
                // Commit happens only after every save in the branch succeeds.
                txHandle.commit();
            } catch (Exception exception) {
                // Any exception rolls back all status changes and review records, and the early
                // return skips the message sending below.
                LOG.error("ExamArrangeListPlugin###confirmCallBack", exception);
                txHandle.markRollback();
                return;
            } finally {
                txHandle.close();
            }
            // Messages are sent after the transaction closes, and only for records that were
            // started in it.
            if (HRCollUtil.isNotEmpty(beSendMessageList)) {
                // 发送消息
                EXAM_ARRANGE_APPLICATION_SERVICE.startSendMessage(beSendMessageList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Restricts the list to records where the current user is one of the arrangement handlers and
     * whose linked apply bill is not in the WAITAPPLY assessment status. Both filters are added on
     * top of the ones from the superclass.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        QFilter handlerQFilter = new QFilter("arrangehandlers.fbasedataid", "=", RequestContext.getOrCreate().getCurrUserId());
        QFilter assessStatusQFilter = new QFilter("assessapply.assessstatus", "!=", AssessStatusEnum.WAITAPPLY.getValue());
        event.getQFilters().add(handlerQFilter);
        event.getQFilters().add(assessStatusQFilter);
    }

    /**
     * The batch schedule form's close only refreshes the view, whatever it returns. A confirm
     * action with iscofirm true removes the rows cached as failed and then opens the schedule form
     * for the remaining selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("tjga_batchexamschedule".equals(actionId)) {
            this.getView().updateView();
            return;
        }
        Object returnData = evt.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        if (HRStringUtils.equals(actionId, "confirm")) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (!CollectionUtils.isEmpty(result) && (Boolean) result.get("iscofirm")) {

                IListView listView = (IListView) this.getView();
                // failpkid holds a Base64-serialized list of primary key values. Each one is
                // wrapped in a ListSelectedRow so removeAll can match it against the current
                // selection.
                String failPkIdString = listView.getPageCache().get("failpkid");
                if (!HRStringUtils.isEmpty(failPkIdString)) {
                    List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
                    List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
                    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                    selectedRows.removeAll(failRows);
                }
                // arrangeFromList still uses the cached row count from beforeDoOperation, not the
                // selection size after failed rows were removed.
                arrangeFromList();
            }
        }
    }

    /**
     * For the plan status column, removes the first combo item whose value equals
     * AssessPlanStatusEnum.SAVE, so users cannot filter on that status. Other columns are left
     * unchanged.
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // findFirst ends the stream before ifPresent removes the item, so the list is not
            // changed while the stream is still iterating.
            comboItems.stream()
                    .filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue()))
                    .findFirst().ifPresent(comboItems::remove);
        }

    }

    /**
     * Applies defaults only when the page was opened with a non-empty fromWorktop custom
     * parameter. Otherwise the common filters keep their normal defaults.
     */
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
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("examinestatus".equals(fieldName)) {
                String examStatus = MapUtils.getString(params, "examinestatus");
                if (HRStringUtils.isEmpty(examStatus)) {
                    continue;
                }
                // examinestatus arrives as one comma-separated string, so "A,B" becomes the two
                // default values A and B.
                String[] statusArr = examStatus.split(",");
                commonFilterColumn.setDefaultValues(Arrays.asList(statusArr));
            }
            // The assessplan.name parameter is used as the plan filter's default unless it equals
            // "0".
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
            }
        }
    }

    /**
     * 启动状态拼接提示
     *
     * @param groupByExamStatus 按照评审流程状态进行分组
     * @return java.util.List<java.lang.String>
     */
    private List<String> buildStartTip(Map<String, List<DynamicObject>> groupByExamStatus) {
        // Only the NOT_ARRANGED, ARRANGED, COMPLETED and TERMINATED groups are checked. Each
        // record in them gives one line of person name, person number and the status-specific tip,
        // so a record in any other non-startable status gets no line.
        List<String> errorInfo = Lists.newArrayList();
        // 待安排
        List<DynamicObject> notArrangedBill = groupByExamStatus.get(ExamArrangeStatusEnum.NOT_ARRANGED.getStatus());
        if (HRCollUtil.isNotEmpty(notArrangedBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为待安排，仅可启动“待启动“状态的数据。", "ExamArrangeListPlugin_7", "tdc-tjga-formplugin");
            notArrangedBill.forEach(dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr));
        }
        // 进行中
        List<DynamicObject> arrangedBill = groupByExamStatus.get(ExamArrangeStatusEnum.ARRANGED.getStatus());
        if (HRCollUtil.isNotEmpty(arrangedBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为进行中，仅可启动“待启动”状态的数据。", "ExamArrangeListPlugin_8", "tdc-tjga-formplugin");
            arrangedBill.forEach(dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr));
        }
        // 已完成
        List<DynamicObject> completeBill = groupByExamStatus.get(ExamArrangeStatusEnum.COMPLETED.getStatus());
        if (HRCollUtil.isNotEmpty(completeBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为已完成，仅可启动“待启动”状态的数据。", "ExamArrangeListPlugin_9", "tdc-tjga-formplugin");
            completeBill.forEach(dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr));
        }
        // 已终止
        List<DynamicObject> terminatedBill = groupByExamStatus.get(ExamArrangeStatusEnum.TERMINATED.getStatus());
        if (HRCollUtil.isNotEmpty(terminatedBill)) {
            String tipStr = ResManager.loadKDString("评审流程状态为已终止，仅可启动“待启动”状态的数据。", "ExamArrangeListPlugin_10", "tdc-tjga-formplugin");
            terminatedBill.forEach(dy -> errorInfo.add(dy.getString("person.name") + " " + dy.getString("person.number") + "：" + tipStr));
        }
        return errorInfo;
    }

    /**
     * 更新评审安排的评审流程状态【启动】
     *
     * @param arrangeBillDys 评审安排数据包
     */
    private void startExamArrange(DynamicObject[] arrangeBillDys) {

        // One timestamp and the current user are applied to every record, so a batch started
        // together shares the same handler and handle time. The records are then saved in a single
        // call.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        Arrays.stream(arrangeBillDys).forEach(arrangeBillDy -> {
            arrangeBillDy.set("examinestatus", ExamArrangeStatusEnum.ARRANGED.getStatus());
            arrangeBillDy.set("handler", currUserId);
            arrangeBillDy.set("handletime", currDate);
        });
        ExamArrangeRepository.save(arrangeBillDys);
    }

    /**
     * 生成考官评审和决策者评审
     *
     * @param dys 评审安排数据
     */
    private void genExamAndDecider(DynamicObject[] dys) {
        // Loads the linked apply bills with only the decider fields and review-evaluation entry
        // fields that the two format methods read. They are keyed by id, and if an id is
        // duplicated the first bill is kept.
        List<Long> assessApplyIds = Arrays.stream(dys).map(item -> item.getLong("assessapply.id")).collect(Collectors.toList());
        String selectFields = "id,resoluteperson,resoluteuser,resolutemem,reviewevaluateentry, reviewevaluateentry.personid,reviewevaluateentry.employeeid,reviewevaluateentry.examsysuser,reviewevaluateentry.exammem";
        DynamicObject[] assessApplyBills = ApplyBillRepository.queryApplyBillByIds(selectFields, assessApplyIds);
        Map<Long, DynamicObject> assessBillMap = Arrays.stream(assessApplyBills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        // Both record lists are built before either save, so a failure while building leaves
        // nothing written by this method.
        List<DynamicObject> examineAssess = formatExamineAssess(dys, assessBillMap);
        List<DynamicObject> deciderAssess = formatDeciderAssess(dys, assessBillMap);
        ExamArrangeRepository.save(examineAssess.toArray(new DynamicObject[0]));
        DeciderAssessRepository.save(deciderAssess.toArray(new DynamicObject[0]));
    }

    /**
     * Builds one examiner review record for each review-evaluation entry row of each record's
     * apply bill. A record whose apply bill was not found gets no examiner records, and an apply
     * bill with no entry rows gives none either.
     */
    private List<DynamicObject> formatExamineAssess(DynamicObject[] dys, Map<Long, DynamicObject> assessBillMap) {
        List<DynamicObject> examAssessBills = Lists.newArrayListWithCapacity(dys.length);
        for (DynamicObject dataEntity : dys) {
            long assessApplyId = dataEntity.getLong("assessapply.id");
            DynamicObject assessBill = assessBillMap.get(assessApplyId);
            if (Objects.isNull(assessBill)) {
                continue;
            }
            List<DynamicObject> examineAssessList = assessBill.getDynamicObjectCollection("reviewevaluateentry").stream().map(entryDy -> {
                DynamicObject examAssess = ExamineAssessRepository.generateEmptyDynamicObject();
                // The field map between the schedule form and the examiner review form is fetched
                // for each entry row, and common fields are copied from the arrangement record
                // before the review-specific values are set.
                DynamicObjectCollection fieldMapCollection = FieldMapMangerApplicationService.getInstance()
                        .getFieldCollectionByFieldMap("tjga_examschedule", "tjga_examineassess", 1736348729138714624L);

                FieldMapMangerApplicationService.getInstance()
                        .copyByFieldMap(dataEntity, examAssess, fieldMapCollection);
                examAssess.set("examinestatus", ExamStatusEnum.WAIT_EXAM.getValue());
                examAssess.set("billstatus", AuditStatusEnum.STATUS_SAVE.getCode());
                examAssess.set("auditstatus", AuditStatusEnum.STATUS_SAVE.getCode());
                long empId = entryDy.getLong("employeeid.id");
                examAssess.set("empresoer", empId);
                examAssess.set("resoer", entryDy.getLong("personid.id"));
                long bosUserId = entryDy.getLong("examsysuser.id");
                // When the entry has no system user but has an employee id, the first user mapped
                // from that employee is used. If no mapping exists, secuser stays 0.
                if (bosUserId == 0L && empId != 0) {
                    // 如果没有bos用户，根据人员映射一个用户
                    List<Long> sysIds = hrpiService.getUserIdFromPersonId(empId, "employee");
                    if (HRCollUtil.isNotEmpty(sysIds)) {
                        bosUserId = sysIds.get(0);
                    }
                }
                examAssess.set("secuser", bosUserId);
                examAssess.set("cttresoer", entryDy.get("exammem.id"));
                return examAssess;
            }).collect(Collectors.toList());
            examAssessBills.addAll(examineAssessList);
        }
        return examAssessBills;
    }

    /**
     * Builds exactly one decider review record per arrangement record. The decider person, contact
     * and user are set only when the apply bill was found, so a missing apply bill still gives a
     * record that has only the copied fields and statuses.
     */
    private List<DynamicObject> formatDeciderAssess(DynamicObject[] dys, Map<Long, DynamicObject> assessBillMap) {
        List<DynamicObject> deciderAssessBills = Lists.newArrayListWithCapacity(dys.length);
        for (DynamicObject dataEntity : dys) {
            DynamicObject deciderAssess = DeciderAssessRepository.generateEmptyDynamicObject();
            DynamicObjectCollection fieldMapCollection = FieldMapMangerApplicationService.getInstance()
                    .getFieldCollectionByFieldMap("tjga_examschedule", "tjga_deciderassess", 1736982481401520128L);
            FieldMapMangerApplicationService.getInstance()
                    .copyByFieldMap(dataEntity, deciderAssess, fieldMapCollection);
            deciderAssess.set("examinestatus", DeciderStatusEnum.WAIT_EXAM.getValue());
            deciderAssess.set("billstatus", AuditStatusEnum.STATUS_SAVE.getCode());
            deciderAssess.set("auditstatus", AuditStatusEnum.STATUS_SAVE.getCode());
            long assessApplyId = dataEntity.getLong("assessapply.id");
            DynamicObject assessBill = assessBillMap.get(assessApplyId);
            if (assessBill != null) {
                long perId = assessBill.getLong("resoluteperson.id");
                deciderAssess.set("resoer", perId);
                deciderAssess.set("cttresoer", assessBill.getLong("resolutemem.id"));
                long bosUserId = assessBill.getLong("resoluteuser.id");
                // When the apply bill names a decider person but no system user, the first user
                // mapped from that person is used. If no mapping exists, secuser stays 0.
                if (bosUserId == 0L && perId != 0) {
                    // 如果没有bos用户，根据人员映射一个用户
                    List<Long> sysIds = hrpiService.getUserIdFromPersonId(perId, "person");
                    if (HRCollUtil.isNotEmpty(sysIds)) {
                        bosUserId = sysIds.get(0);
                    }
                }
                deciderAssess.set("secuser", bosUserId);
            }
            deciderAssessBills.add(deciderAssess);
        }
        return deciderAssessBills;
    }

    /**
     * Hands the apply bill ids to the job assessment service, which marks those apply bills as
     * started in the same transaction as confirmCallBack.
     */
    private void updateApplyArranged(List<Long> assessApplyIds) {
        JOB_ASSESS_APPLICATION_SERVICE.startExamArrange(assessApplyIds);
    }

}
