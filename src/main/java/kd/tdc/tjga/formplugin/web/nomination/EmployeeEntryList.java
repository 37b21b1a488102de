/*
 * Drives a nomination's employee list. It swaps in a data provider that adds a reason-text field
 * to each row. It also hides or removes columns and filter options depending on whether the
 * nomination's assessment plan is based on level or on grade, and shows or hides controls
 * according to the "tabKey" and "nominationId" custom params set by the opener. The
 * "viewreasondetail" row operation collects the row's eligibility conditions into a modal detail
 * form. The "updateprohandler" operation first rechecks the distribute status; on success it opens
 * a handler picker, and the picker's close callback writes the chosen handler to every selected
 * row and refreshes the list.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.repository.NominationRepository;
import kd.tdc.tjga.business.domain.service.assessplan.INominationDomainService;
import kd.tdc.tjga.business.domain.service.config.IEligibilityDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.SysAdviceReasonEnum;
import kd.tdc.tjga.common.enums.SysProAdviceEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.nomination.utils.EligibilityExtendUtils;

/**
 * 人员提名页面
 */
public class EmployeeEntryList extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(EmployeeEntryList.class);
    /**
     * Action id that ties the handler-picker modal opened in afterDoOperation to its branch in
     * closedCallBack.
     */
    private static final String CLOSE_CALLBACK_HANDLER = "closeCallbackHandler";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The replacement provider runs the normal list query and then fills the extra
        // nopushreason field for each page it returns.
        args.setListDataProvider(new EmployeeEntryListDataProvider());
    }

    @Override
    public void initialize() {
        super.initialize();
        // The packaging listener is registered during initialize, before any list data is
        // packaged, so it sees every row that gets rendered.
        setColItemVisible();
    }

    /**
     * 根据系统建议原因行-设置原因详情的可见性
     */
    private void setColItemVisible() {
        BillList billList = this.getView().getControl("billlistap");
        // The listener fires as each cell is packaged. Only the viewreasondetail operation column
        // is changed here; all other cells pass through untouched.
        billList.addPackageDataListener(evt -> {
            if (evt.getSource() instanceof ListOperationColumnDesc) {
                ListOperationColumnDesc col = (ListOperationColumnDesc) evt.getSource();
                if (HRStringUtils.equals(col.getKey(), "viewreasondetail")) {
                    DynamicObject rowData = evt.getRowData();
                    String sysReason = rowData.getString("sysreason");
                    // For rows whose sysreason equals GRADE_HIGHTEST, NO_CONDITION or
                    // LEVEL_HIGHTEST, every item in that row's operation cell is hidden and
                    // locked, so the detail link cannot be clicked. Rows with any other reason
                    // keep the link.
                    if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.GRADE_HIGHTEST.getValue()) ||
                            HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_CONDITION.getValue()) ||
                            HRStringUtils.equals(sysReason, SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue())) {
                        List<OperationColItem> colItems = (List) evt.getFormatValue();
                        for (OperationColItem colItem : colItems) {
                            colItem.setVisible(Boolean.FALSE);
                            colItem.setLocked(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // tabKey selects which of two tabs this list serves. Any other value, or none at all,
        // skips both branches, and only the status check below runs.
        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
        if (HRStringUtils.equals(tabKey, "nosendemployee")) {
            //未下发人员
            this.getView().setVisible(Boolean.FALSE, "updateprohandler");
        } else if (HRStringUtils.equals(tabKey, "sendemployee")) {
            //已下发人员
            this.getView().setVisible(Boolean.FALSE, "nosendemployeeap");
            this.getView().setVisible(Boolean.FALSE, "nopushreason");
            // The cast requires nominationId to be passed as a Long. The nomination is read again
            // here to get its distribute status and its plan's status.
            Long nominationId = (Long) this.getView().getFormShowParameter().getCustomParam("nominationId");
            DynamicObject nominationDy = INominationDomainService.getInstance()
                    .queryNominationById("id,dstributestatus,assessplan.planstatus", nominationId);
            String distributeStatus = nominationDy.getString("dstributestatus");
            String assessPlanStatus = nominationDy.getString("assessplan.planstatus");
            // On the sent tab, the handler-change button stays visible only when dstributestatus
            // is "0" and the plan is ASSESSING. If either test fails, the button is hidden.
            if (!HRStringUtils.equals(distributeStatus, "0") || !HRStringUtils.equals(assessPlanStatus,
                    AssessPlanStatusEnum.ASSESSING.getValue())) {
                this.getView().setVisible(Boolean.FALSE, "updateprohandler");
            }
        }
        //如果提名已完成，则直接在当前页面展示提名名单，否则显示线程进度条
        DynamicObject nominationDy = this.getNomination();
        String status = nominationDy.getString("status");
        // nominationing starts out hidden, so only showWaitingPage can make it visible again.
        this.getView().setVisible(Boolean.FALSE, "nominationing");
        // Any status other than "50", including null, hides the list panels and shows the progress
        // panel instead.
        if (!"50".equals(status)){
            showWaitingPage();
        }
    }

    /**
     * 展示线程进度条
     */
    private void showWaitingPage() {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap2", "nosendemployeeap");
        this.getView().setVisible(Boolean.TRUE, "nominationing");
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //已下发人员列表，去除“没有下发理由列”
        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
        // On the sendemployee tab, the nopushreason column is dropped entirely. The match is
        // case-insensitive on the key and applies only to DynamicTextListColumn instances.
        if (HRStringUtils.equals(tabKey, "sendemployee")) {
            args.getListColumns().removeIf(column -> column instanceof DynamicTextListColumn &&
                    HRStringUtils.equalsIgnoreCase(((DynamicTextListColumn) column).getKey(), "nopushreason"));
        }
        //新增的列表需要移除的列
        String basedOn = this.getBasedOnByNomination();
        Set<String> hiddenColumnKeys = new HashSet<>(10);
        if (HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode())) {
            hiddenColumnKeys.add("currjobgrade.name");
            hiddenColumnKeys.add("sysjobgrade.name");
            hiddenColumnKeys.add("gradeduration");
        } else {
            hiddenColumnKeys.add("currjoblevel.name");
            hiddenColumnKeys.add("sysjoblevel.name");
            hiddenColumnKeys.add("levelduration");
        }
        // Matching columns, found by list field key, are first set invisible and then removed from
        // the column list.
        args.getListColumns().forEach(column -> {
            if (hiddenColumnKeys.contains(column.getListFieldKey())) {
                column.setVisible(0);
            }
        });
        args.getListColumns().removeIf(row -> hiddenColumnKeys.contains(row.getListFieldKey()));
    }

    /**
     * 获取提名所属评定计划的评定依据
     */
    private String getBasedOnByNomination(){
        // Appending "" turns the custom param into a string whatever its type, so a Long or a
        // String id both parse. A missing param becomes "null", and parseLong then throws
        // NumberFormatException.
        String nominationIdStr = this.getView().getFormShowParameter().getCustomParam("nominationId") + "";
        Long nominationId = Long.parseLong(nominationIdStr);
        DynamicObject nomination = NominationRepository.queryNominationById("assessplan.basedon", nominationId);
        // When no nomination matches the id, the method answers GRADE, which every caller treats
        // as not-LEVEL.
        if (nomination == null){
            return BasedOnEnum.GRADE.getCode();
        }
        return nomination.getString("assessplan.basedon");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        //修改处理人
        if (HRStringUtils.equals(key, "updateprohandler")) {
            DynamicObject nominationDy = this.getNomination();
            // Dstributestatus is read fresh instead of from page state. If it is now "1", the
            // operation is cancelled with an error asking the user to reopen the page, and
            // afterDoOperation then sees a failed result and opens no picker.
            if (HRStringUtils.equals(nominationDy.getString("dstributestatus"), "1")) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该名单下发状态已更新，请重新打开页面。",
                        "EmployeeEntryList_1", "tdc-tjga-formplugin"));
            }
        } else if (HRStringUtils.equals(key, "viewreasondetail")) {
            // viewreasondetail is never cancelled; the detail form opens here, before the
            // operation itself runs.
            this.showSysReasonDetail();
        }
    }

    /**
     * 获取提名实体
     *
     * @return 提名实体
     */
    private DynamicObject getNomination() {
        // Every call runs a new query on id, dstributestatus and status. Each caller reads only
        // one of these fields.
        Long nominationId = (Long) this.getView().getFormShowParameter().getCustomParam("nominationId");
        return INominationDomainService.getInstance().queryNominationById("id,dstributestatus,status", nominationId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        //修改处理人
        if (HRStringUtils.equals(operateKey, "updateprohandler") && args.getOperationResult().isSuccess()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tjga_updateprohandler");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_HANDLER));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 查看系统理由详情
     */
    private void showSysReasonDetail() {
        try {
            // Loads the focused row's nomination entry by primary key, with a null field selector.
            DynamicObject[] nominationsEntryDys = INominationDomainService.getInstance().queryNominationsEntry(null,
                    new QFilter("id", "=", ((ListView) this.getView()).getFocusRowPkId()));
            if (HRArrayUtils.isEmpty(nominationsEntryDys)) {
                LOGGER.info("EmployeeEntryList.showSysReasonDetail.nominationsEntryDys is empty");
                return;
            }
            DynamicObject nominationsEntryDy = nominationsEntryDys[0];
            String basedOn = getBasedOnByNomination();
            // Any basedOn other than LEVEL counts as grade-based. For such plans the "next" name
            // comes from sysjobgrade; for LEVEL plans it comes from sysjoblevel.
            boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
            String nextField = isBasedOnGrade ? "sysjobgrade" : "sysjoblevel";
            String curJobName = nominationsEntryDy.getDynamicObject("currjob").getString("name");
            String nextJobGradeName = nominationsEntryDy.getDynamicObject(nextField).getString("name");
            String sysReason = nominationsEntryDy.getString("sysreason");
            // Only the entry's eligibilityentry id is used. The record is reloaded through the
            // eligibility service to get its entryentity condition rows.
            DynamicObject eligibilityEntryDy = nominationsEntryDy.getDynamicObject("eligibilityentry");
            if (HRObjectUtils.isEmpty(eligibilityEntryDy)) {
                LOGGER.info("EmployeeEntryList.showSysReasonDetail.eligibilityEntryDy is empty");
                return;
            }
            DynamicObject[] eligibilityEntryDys = IEligibilityDomainService.getInstance()
                    .queryEligibilityEntryDys("", new QFilter[]{new QFilter("id", "=", eligibilityEntryDy.getLong("id"))});
            if (HRArrayUtils.isEmpty(eligibilityEntryDys)) {
                LOGGER.info("EmployeeEntryList.showSysReasonDetail.newEligibilityEntryDy is empty");
                return;
            }
            // Each condition row carries a channel. Rows with "1" feed the common-description and
            // common-rule params; rows with "2" feed the green-description and green-rule params.
            DynamicObjectCollection ablConEntryDyCol = eligibilityEntryDys[0].getDynamicObjectCollection("entryentity");
            Map<String, Object> customParamsMap = new HashMap<>();
            customParamsMap.put("curJobName", curJobName);
            customParamsMap.put("nextJobGradeName", nextJobGradeName);
            customParamsMap.put("sysReason", sysReason);
            customParamsMap.put("divisionage", nominationsEntryDy.get("entservicelen"));
            customParamsMap.put("age", nominationsEntryDy.get("age"));
            customParamsMap.put("positiongradeage", nominationsEntryDy.get("gradeduration"));
            // An empty diploma name is sent to the detail form as the literal "EMPTY".
            customParamsMap.put("diploma", HRStringUtils.isEmpty(nominationsEntryDy.getString("diploma.name")) ? "EMPTY" : nominationsEntryDy.getString("diploma.name"));
            // The same map and entry are handed to EligibilityExtendUtils.setValueFromEligibility,
            // so it can add or replace keys before the reason-specific ones are set.
            EligibilityExtendUtils.setValueFromEligibility(customParamsMap, nominationsEntryDy);
            if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_COMMON.getValue())) {
                // For PASS_COMMON, only the first channel "1" condition row is sent.
                List<DynamicObject> commonAblConEntryDys = ablConEntryDyCol.stream()
                        .filter(ablConEntryDy -> HRStringUtils.equals(ablConEntryDy.getString("channel"), "1"))
                        .collect(Collectors.toList());
                DynamicObject commonAblConEntryDy = commonAblConEntryDys.get(0);
                if (!HRObjectUtils.isEmpty(commonAblConEntryDy)) {
                    customParamsMap.put("common-description", commonAblConEntryDy.getString("realcondescription"));
                    customParamsMap.put("common-rule", commonAblConEntryDy.getString("rulecondition_tag"));
                }
            } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_GREEN.getValue())) {
                // For PASS_GREEN, only the first channel "2" condition row is sent.
                List<DynamicObject> greenAblConEntryDys = ablConEntryDyCol.stream()
                        .filter(ablConEntryDy -> HRStringUtils.equals(ablConEntryDy.getString("channel"), "2"))
                        .collect(Collectors.toList());
                DynamicObject greenAblConEntryDy = greenAblConEntryDys.get(0);
                if (!HRObjectUtils.isEmpty(greenAblConEntryDy)) {
                    customParamsMap.put("green-description", greenAblConEntryDy.getString("realcondescription"));
                    customParamsMap.put("green-rule", greenAblConEntryDy.getString("rulecondition_tag"));
                }
            } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_PASS.getValue())) {
                // For NO_PASS, the next name is recomputed from the entry's rank standard and its
                // current grade or level, and it overwrites the value set earlier. A null result
                // is sent as the string "null".
                DynamicObject nextJobGrade = isBasedOnGrade ? IRankStandardAppService.getInstance()
                        .getNextJobGrade(TjgaObjectUtils.getLongValOfObject(nominationsEntryDy.get("rankstd")), nominationsEntryDy.getLong("currjobgrade.id")) : IRankStandardAppService.getInstance()
                        .getNextJobLevel(TjgaObjectUtils.getLongValOfObject(nominationsEntryDy.get("rankstd")), nominationsEntryDy.getLong("currjoblevel.id"));
                if(nextJobGrade == null){
                    customParamsMap.put("nextJobGradeName", "null");
                }else {
                    customParamsMap.put("nextJobGradeName", nextJobGrade.getString("name"));
                }
                // Every condition row is copied, and later rows overwrite earlier ones of the same
                // channel. Example: with two channel "1" rows, the second row's description and
                // rule are the ones sent.
                ablConEntryDyCol.forEach(ablConEntryDy -> {
                    String channel = ablConEntryDy.getString("channel");
                    if (HRStringUtils.equals(channel, "1")) {
                        customParamsMap.put("common-description", ablConEntryDy.getString("realcondescription"));
                        customParamsMap.put("common-rule", ablConEntryDy.getString("rulecondition_tag"));
                    } else if (HRStringUtils.equals(channel, "2")) {
                        customParamsMap.put("green-description", ablConEntryDy.getString("realcondescription"));
                        customParamsMap.put("green-rule", ablConEntryDy.getString("rulecondition_tag"));
                    }
                });
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tjga_reasondetail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(customParamsMap);
            this.getView().showForm(showParameter);
        } catch (Exception exception) {
            LOGGER.error("EmployeeEntryList.showSysReasonDetail.error", exception);
            this.getView().showErrorNotification(ResManager.loadKDString("条件匹配有误。",
                    "EmployeeEntryList_2", "tdc-tjga-formplugin"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Closing this list also runs the parent view's close operation. sendFormAction flushes
        // the parent's pending actions so the close reaches the client.
        this.getView().getParentView().invokeOperation("close");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A modal closed without return data leaves every row unchanged.
        if (Objects.isNull(returnData)) {
            return;
        }
        if (HRStringUtils.equals(CLOSE_CALLBACK_HANDLER, actionId)) {
            // The return data is a JSON string holding a map. Its "handler" value is turned into a
            // string and parsed into a Long id; if "handler" is missing, the string is "null" and
            // parseLong throws.
            Map<String, Object> returnDataMap = SerializationUtils.fromJsonString((String) returnData, Map.class);
            Long handler = Long.parseLong(returnDataMap.get("handler") + "");
            LOGGER.info("sysUser-handlerId:{}", handler);
            // The change applies to the selected rows, not the focused row. Only prohandlersys
            // receives the new handler; prohandler is loaded but left as is. The entries are then
            // saved and the list refreshed to show the change.
            Set<Object> selectedRowIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toSet());
            INominationDomainService nominationDomainService = INominationDomainService.getInstance();
            DynamicObject[] nominationsEntryDys = nominationDomainService.queryNominationsEntry("id,prohandler,prohandlersys",
                    new QFilter("id", "in", selectedRowIds));
            Arrays.stream(nominationsEntryDys).forEach(nominationsEntryDy -> nominationsEntryDy.set("prohandlersys", handler));
            nominationDomainService.saveEntry(nominationsEntryDys);
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // basedOn is queried again for every column this event is raised for, including columns
        // that neither branch handles.
        String basedOn = getBasedOnByNomination();
        if (HRStringUtils.equals("sysreason", args.getListFieldKey())) {
            //系统建议原因-根据评定计划按岗位等级/岗位职级移除字段
            String comboValueToRemove = HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode()) ?
                    SysAdviceReasonEnum.GRADE_HIGHTEST.getValue() : SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue();
            List<ValueMapItem> comboItems = args.getComboItems();
            comboItems.stream()
                    .filter(comboItem -> HRStringUtils.equals(comboValueToRemove, comboItem.getValue()))
                    .findFirst()
                    .ifPresent(comboItems::remove);
        } else if (HRStringUtils.equals("sysproadvice", args.getListFieldKey())) {
            //系统建议职级-根据评定计划基于岗位等级/岗位职级移除字段,移除"其他"
            String comboValueToRemove = HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode()) ?
                    SysProAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue() : SysProAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue();
            List<ValueMapItem> comboItems = args.getComboItems();
            comboItems.removeIf(comboItem ->
                    HRStringUtils.equals(SysProAdviceEnum.APPLY_TYPE_OTHER.getValue(), comboItem.getValue())
                            || HRStringUtils.equals(comboValueToRemove, comboItem.getValue()));
        }
    }
}
