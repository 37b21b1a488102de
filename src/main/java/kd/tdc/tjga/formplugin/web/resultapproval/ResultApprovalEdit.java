/*
 * Drives the edit form of a result approval bill that gathers several application bills into one
 * approval. On binding, the application ids come from the stored bill's entry rows when the bill
 * has an id, otherwise from the "applyBill" custom parameter. The loaded applications fill the
 * header statistics, the approval entry grid and the multi-select field, and any later change to
 * that field rebuilds the entry and statistics. Save and submit are checked first: permission, a
 * workflow (submit only), every application being pending ("10"), and the stored bill still being
 * in save or rejected-to-submitter status. After a successful save or submit, the bill id and a
 * status are written back to the applications. A detail-page record is added whenever a bill id is
 * known and removed on page release.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.approval.IApprovalManageAppService;
import kd.tdc.tjga.business.application.resultapproval.InitApprovalApplicationService;
import kd.tdc.tjga.business.application.resultapproval.ResultApprovalApplicationService;
import kd.tdc.tjga.business.application.service.tjgarecord.TJGARecordService;
import kd.tdc.tjga.business.formservice.FormServiceFactory;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 结果报批单据编辑
 *
 */
public class ResultApprovalEdit extends HRDataBaseEdit implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * These services are fetched once when the class loads and are shared by every instance of
     * this plugin.
     */
    private static final InitApprovalApplicationService initApprovalApplicationService = ServiceFactory.getService(InitApprovalApplicationService.class);
    private static final ResultApprovalApplicationService resultApprovalApplicationService = ServiceFactory.getService(ResultApprovalApplicationService.class);
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);
    /**
     * Entry grid key; each row references one application through APPLY_BASE_DATA, and
     * setApplyEntry always rebuilds the whole grid rather than editing single rows.
     */
    public static final String APPROVAL_ENTRY = "approvalentry";
    public static final String APPLY_BASE_DATA = "applybasedata";
    public static final String APPLY_ADD_ENTRY = "addentry";
    public static final String APPLY_DELETE_ENTRY = "deleteentry";
    /**
     * Multi-select field holding the chosen application ids; a change to it makes propertyChanged
     * rebuild the entry grid and the statistics.
     */
    public static final String MUL_BASE_DATA_FIELD = "mulbasedatafield";
    /**
     * Entry-row property read as the referenced application's id when checking, deleting or
     * opening rows.
     */
    public static final String APPLY_BASE_DATA_ID = "applybasedata_id";
    public static final String ASSESS_PLAN = "assessplan";
    public static final String SAVE = "save";
    public static final String SUBMIT = "submit";
    public static final String BILL_STATUS = "billstatus";
    /**
     * Termination notice control; beforeBindData hides it first and shows it only for a broken-up
     * pending application, and the close-warning click hides it again.
     */
    private static final String TERMINATEDAP = "terminatedap";
    /**
     * 关闭警告
     */
    private static final String CLOSE_WARN = "closewarn";

    /**
     * Registers this plugin as F7 listener on the multi-select field, as hyperlink listener on the
     * entry grid, and as click listener for the close-warning control.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        MulBasedataEdit mEdit = getView().getControl(MUL_BASE_DATA_FIELD);
        mEdit.addBeforeF7SelectListener(this);
        // 添加超链接事件
        EntryGrid entry = this.getControl(APPROVAL_ENTRY);
        // The entry grid is null-checked, so a layout without it still registers the other
        // listeners.
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
        // 添加关闭警告事件监听
        this.addClickListeners(CLOSE_WARN);
    }

    /**
     * 绑定数据后事件
     *
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // Buttons and the status label are set up first, then the dirty flag is cleared so values
        // filled in beforeBindData do not count as user changes.
        hideButton();
        setBillStatusLabelColor();
        this.getModel().setDataChanged(false);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // The bill id comes from the show parameter; a new bill has none, so the id cached after a
        // save or submit is used instead, and 0 is treated as no id.
        long approvalId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (approvalId == 0L) {
            approvalId = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get("id"));
        }
        // With an id, a detail-page record is added for this page id; pageRelease removes the same
        // record.
        if (approvalId != 0L) { // 添加查看详情记录
            IApprovalManageAppService.getInstance().addDetailPageRecord("tjga_resultapproval", approvalId, this.getView().getPageId());
        } else if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus()) || (getModel().getValue("org") == null)) { // 默认填充组织
            long orgId = TjgaObjectUtils.getLongValOfObject(parameter.getCustomParam("SELECT_ORG_ID"));
            if (orgId == 0L) {
                // When no org was passed, the current request's org is used.
                orgId = RequestContext.getOrCreate().getOrgId();
            }
            this.getModel().setValue("org", orgId);
            // The dirty flag is cleared again because this setValue ran after the earlier reset.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        // Resolves the bill id the same way as afterBindData, so the record added there for this
        // page id is the one removed.
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        long approvalId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (approvalId == 0L) {
            approvalId = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get("id"));
        }
        if (approvalId != 0L) { // 删除详情页面记录
            IApprovalManageAppService.getInstance().deleteDetailPageRecord("tjga_resultapproval", approvalId, this.getView().getPageId());
        }
    }

    /**
     * 隐藏按钮
     */
    private void hideButton() {
        // In view mode the add and delete entry buttons are hidden; in every other mode the
        // flow-chart button is hidden.
        BillOperationStatus billStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        if (BillOperationStatus.VIEW == billStatus) {
            getView().setVisible(Boolean.FALSE, new String[]{APPLY_ADD_ENTRY, APPLY_DELETE_ENTRY});
            this.getModel().setDataChanged(false);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_viewflowchart"});
        }
        // Independently of the mode, a discarded bill also hides the flow-chart button, so a
        // discarded bill in view mode loses both groups.
        String billStatusStr = getModel().getDataEntity().getString(BILL_STATUS);
        if (HRStringUtils.equals(AuditStatusEnum.STATUS_DISCARD.getCode(), billStatusStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_viewflowchart"});
        }
    }

    /**
     * click事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the close-warning control is handled here; clicking it hides the termination
        // notice.
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(CLOSE_WARN, key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{TERMINATEDAP});
        }
    }

    /**
     * 设置审批状态颜色
     */
    private void setBillStatusLabelColor() {
        // Without a status the status label is hidden and no colour is applied.
        if (null == this.getModel().getValue(BILL_STATUS)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BILL_STATUS});
            return;
        }
        // 获取报批单审批状态的值
        String billStatus = String.valueOf(this.getModel().getValue(BILL_STATUS));
        // 获取审批状态的记录
        AuditStatusEnum statusEnum = AuditStatusEnum.getAuditStatusEnumByCode(billStatus);
        // If the code lookup yields null, requireNonNull throws a NullPointerException instead of
        // reaching the default branch.
        switch (Objects.requireNonNull(statusEnum)) {
            case STATUS_REJECTTOSUBMIT: //退回至提交人
                // Each status maps to a text colour and a lighter background colour; submitted and
                // auditing share the same blue pair below.
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#FF991C", "#FFFBF2");
                break;
            case STATUS_SAVE:  // 暂存
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#666666", "#F5F5F5");
                break;
            case STATUS_DISCARD:  // 作废
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#999999", "#FAFAFA");
                break;
            case STATUS_SUBMIT:  // 已提交
            case STATUS_AUDITING:  // 审批中
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#276FF5", "#F2F9FF");
                break;
            case STATUS_AUDITPASS: //审批通过
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#1BA854", "#F2FFF5");
                break;
            case STATUS_AUDITNOTPASS:  // 审批不通过
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#FB2323", "#FFF2F4");
                break;
            default:
                break;
        }
    }

    /**
     * 超链接点击事件
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only clicks on the personname column are handled; the form key tjga_initapproval is
        // cached under formId before the application opens.
        String fieldName = evt.getFieldName();
        if ("personname".equals(fieldName)) {
            this.getView().getPageCache().put("formId", "tjga_initapproval");
            showApplyBill();
        }
    }

    /**
     * 打开申请单明细
     */
    private void showApplyBill() {
        // The application id is taken from the grid's current row and cached under applyId.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(APPROVAL_ENTRY);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(APPROVAL_ENTRY, rowIndex);
        Object pkId = entryRowEntity.get(APPLY_BASE_DATA_ID);
        this.getView().getPageCache().put("applyId", pkId.toString());
        BillShowParameter parameter = new BillShowParameter();
        // 根据打开来源选择表单
        String formId = getFormId();
        // 传pagedId
        String pageId = TjgaObjectUtils.getUniquePageId(formId, pkId, this.getView().getParentView().getFormShowParameter().getRootPageId());
        if (HRStringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        // 设置申请单ID
        parameter.setPkId(pkId);
        // 设置打开的表单标识
        parameter.setFormId(formId);
        // The application always opens read-only in a new main tab.
        parameter.setStatus(OperationStatus.VIEW);
        // 设置显示标签
        parameter.setCaption(ResManager.loadKDString("结果报批-{0}", "ResultApprovalEdit_17", "tdc-tjga-formplugin", entryRowEntity.getDynamicObject(APPLY_BASE_DATA).getDynamicObject("person").getString("name")));
        // 设置新页面打开方式-新标签页
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 获取打开申请单的表单标识
     *
     * @return
     */
    private String getFormId() {
        // When the form was opened from the wftask app, the tjga_nopermapproval form is used;
        // otherwise the regular application item form.
        if (HRStringUtils.equals("wftask", this.getView().getFormShowParameter().getAppId())) {
            return "tjga_nopermapproval";
        }
        return "tjga_initapprovalitem";
    }

    /**
     * 绑定数据前事件
     *
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // The termination notice starts hidden and is shown again below only for a broken-up
        // pending application.
        this.getView().setVisible(Boolean.FALSE, new String[]{TERMINATEDAP});
        // Unchecked cast: the caller passes the selected application ids as a list under
        // applyBill; for an existing bill this value is replaced below.
        List<Long> applyBillIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("applyBill");
        // 获取报批单id
        Object approvalId = ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        // An existing bill's own entry rows take precedence, so reopening a saved bill shows the
        // applications it stored, not whatever the caller passed.
        if (null != approvalId) {
            DynamicObject dynamicObject = resultApprovalApplicationService.querySimpleDynamicObject(Long.valueOf(approvalId.toString()));
            applyBillIds = dynamicObject.getDynamicObjectCollection(APPROVAL_ENTRY).stream().map(dyn -> dyn.getDynamicObject(APPLY_BASE_DATA).getLong("id")).collect(Collectors.toList());
        }
        // 所选结果申请环节选择的申请单据
        DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(applyBillIds);
        // With no applications, the header fields, entry and multi-select field are left
        // untouched.
        if (HRArrayUtils.isEmpty(applyDatas)) {
            return;
        }
        // Submitter and submit date are reset to the current user and time on every bind that
        // finds applications, including when a saved bill is reopened.
        this.getModel().setValue("submiter", RequestContext.get().getCurrUserId());
        this.getModel().setValue("submitdate", new Date());
        // The assessment plan comes from the first application only; setStaffInfo reads this value
        // back, so it must be set before that call.
        this.getModel().setValue(ASSESS_PLAN, applyDatas[0].getDynamicObject(ASSESS_PLAN).getString("id"));
        // 申请单截取到审批状态
        String approvalStatus = applyDatas[0].getString("approvalstatus");
        // 存储审批状态
        this.getView().getPageCache().put("approvalstatus", approvalStatus);
        // Statistics and entry rows are both built from the same loaded array.
        setStaffInfo(applyDatas); // 填充人员统计信息
        setApplyEntry(applyDatas);// 填充员工信息分录
        String assessStatus = applyDatas[0].getString("assessstatus");
        // When the first application's assess status is BREAKUP and its approval status is "10",
        // the notice is shown and save, submit, add and delete are hidden.
        if (AssessStatusEnum.BREAKUP.getValue().equals(assessStatus) && "10".equals(approvalStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{TERMINATEDAP});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit", APPLY_ADD_ENTRY, APPLY_DELETE_ENTRY});
        }
        // The same ids are written into the multi-select field, so the selection matches the entry
        // rows.
        Object[] ids = Arrays.stream(applyDatas).map(data -> data.getLong("id")).toArray();
        setMulBaseFataField(ids);
    }

    /**
     * 设置员工字段
     *
     * @param ids
     */
    public void setMulBaseFataField(Object[] ids) {
        // Sets the field to the given ids and refreshes its control so the selection shows without
        // another bind.
        this.getModel().setValue(MUL_BASE_DATA_FIELD, ids);
        this.getView().updateView(MUL_BASE_DATA_FIELD);
    }

    /**
     * 填充人员信息
     *
     * @param applyDatas
     */
    public void setStaffInfo(DynamicObject[] applyDatas) {
        // The count of approvals includes every application passed in, whatever its decision.
        int allSize = applyDatas.length;
        // 取得同意人数
        long agreeSize = Arrays.stream(applyDatas).filter(data -> DeciderResultEnum.PASS.getValue().equals(data.getString("resoluteres"))).distinct().count();
        // 默认值-
        String agreeRate = "-";
        // The agree rate is agreeSize times 100 divided by allSize, rounded half up to one
        // decimal: 2 of 3 gives 200/3 = 66.666…, shown as 66.7%. With zero applications the rate
        // stays "-" and no division happens.
        if (0 < allSize) {// 报批人数 > 0，才计算同意比例
            // 报批人数 > 0 取得同意比例，保留到 0.1 位
            BigDecimal ratio = new BigDecimal(agreeSize * 100L).divide(new BigDecimal(allSize), 1, RoundingMode.HALF_UP);
            agreeRate = ratio + "%";
        }
        // Plan name, year and period are read from the plan already set on the model; if no plan
        // is set, these calls throw a NullPointerException.
        String planName = ((DynamicObject) getModel().getValue(ASSESS_PLAN)).getString("name");
        Date assessYear = ((DynamicObject) getModel().getValue(ASSESS_PLAN)).getDate("assessyear");
        String assessPeriod = ((DynamicObject) getModel().getValue(ASSESS_PLAN)).getString("assessperiod");
        // 员工填充报批人数值
        this.getModel().setValue("approvalnum", allSize);
        // 同意人数
        this.getModel().setValue("agreesize", agreeSize);
        // 同意比例
        this.getModel().setValue("agreerate", agreeRate);
        // Header fields are overwritten on every call, so they always reflect the latest array.
        this.getModel().setValue("planname", planName);
        this.getModel().setValue("assessyear", assessYear);
        this.getModel().setValue("assessperiod", assessPeriod);
    }

    /**
     * 属性改变的事件
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only changes to the multi-select field are handled; each one rebuilds the entry and
        // statistics from scratch.
        String name = args.getProperty().getName();
        if (MUL_BASE_DATA_FIELD.equals(name)) {
            changeResultApprovalEntry();
        }
    }

    /**
     * 改变员工信息区域：删除、新增 均执行此操作
     */
    private void changeResultApprovalEntry() {
        // The id of each selected application is read from fbasedataid_id on the selection rows.
        MulBasedataDynamicObjectCollection collections = (MulBasedataDynamicObjectCollection) this.getModel().getValue(MUL_BASE_DATA_FIELD);
        List<Long> applyBillIds = collections.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Applications are reloaded so the rows show their current data, not what was shown
        // before.
        DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(applyBillIds);
        // 填充员工信息分录
        setApplyEntry(applyDatas);
        // 填充人员信息区域数据
        setStaffInfo(applyDatas);
    }

    /**
     * F7之前事件
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the multi-select field is filtered: its list is limited to the applications
        // returned for the bill's current assessment plan.
        String propertyName = event.getProperty().getName();
        if (HRStringUtils.equals(MUL_BASE_DATA_FIELD, propertyName)) {
            // The plan must already be set, or getLong on the null value throws a
            // NullPointerException.
            long assessPlanId = ((DynamicObject) this.getModel().getValue(ASSESS_PLAN)).getLong("id");
            DynamicObject[] dynamicObjects = initApprovalApplicationService.queryDataByAssessPlanId(assessPlanId);
            Object[] ids = Arrays.stream(dynamicObjects).map(dyn -> dyn.getLong("id")).toArray();
            // The ids become an "in" filter on id, so only those applications can be picked.
            event.addCustomQFilter(new QFilter("id", "in", ids));
        }
    }

    /**
     * 填充申请信息分录
     *
     * @param applyDatas
     */
    private void setApplyEntry(DynamicObject[] applyDatas) {
        // Rows are rebuilt in array order, one row per application.
        IDataModel model = this.getModel();

        // An empty array just clears the rows and refreshes the grid; init mode is not entered.
        if (0 == applyDatas.length) {
            model.deleteEntryData(APPROVAL_ENTRY);
            this.getView().updateView(APPROVAL_ENTRY);
            return;
        }

        // Existing rows are always discarded before new ones are created, so deleted selections
        // never leave stale rows.
        model.deleteEntryData(APPROVAL_ENTRY);
        model.updateCache();
        // beginInit and endInit bracket the batch of setValue calls; the continue in the loop only
        // skips to the next row, so endInit is still reached.
        model.beginInit();
        // batchCreateNewEntryRow returns the new row indexes; entryIndex[i] is the row for
        // applyDatas[i].
        int[] entryIndex = model.batchCreateNewEntryRow(APPROVAL_ENTRY, applyDatas.length);

        // 新增，或删除后，重新设置分录值
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        // Any basedon value other than the LEVEL code selects the grade fields; a plan based on
        // LEVEL reads supjoblevel and currjoblevel and writes the level name columns.
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // 职务等级、职务职级
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        String supName = isBasedOnGrade ? "supjobgradename" : "supjoblevelname";
        String currField = isBasedOnGrade ? "currjobgrade" : "currjoblevel";
        String currName = isBasedOnGrade ? "currjobgradename" : "currjoblevelname";

        for (int i = 0; i < applyDatas.length; i++) {
            DynamicObject applyData = applyDatas[i];
            // The application id is set first so every row references its application even when
            // the job data below is missing.
            model.setValue(APPLY_BASE_DATA, applyData.getLong("id"), entryIndex[i]);
            DynamicObject promoEntry = applyData.getDynamicObject("promoentry");
            String headSculpture = applyData.getString("person.headsculpture");
            String imageFullUrl = HRImageUrlUtil.getImageFullUrl(headSculpture);
            // The headshot is written only when the utility returns a non-empty full URL;
            // otherwise that cell stays empty.
            if (HRStringUtils.isNotEmpty(imageFullUrl)) {
                model.setValue("headsculpture", imageFullUrl, entryIndex[i]);
            }
            model.setValue("deciderresult", applyData.getString("resoluteres"), entryIndex[i]);
            model.setValue("applytype", applyData.getString("applytype"), entryIndex[i]);
            // Without a promotion entry the job and grade columns stay empty, while the
            // application, decision and type are already filled.
            if (HRObjectUtils.isEmpty(promoEntry)) {
                continue;
            }
            DynamicObject currJob = promoEntry.getDynamicObject("currjob");
            DynamicObject currJobGrade = promoEntry.getDynamicObject(currField);
            DynamicObject supJob = promoEntry.getDynamicObject("supjob");
            DynamicObject supJobGrade = promoEntry.getDynamicObject(supField);

            // Each of the four names is copied only when its object is present, so missing data
            // leaves just that cell blank.
            if (!HRObjectUtils.isEmpty(supJob)) {
                model.setValue("supjobname", supJob.getString("name"), entryIndex[i]);
            }
            if (!HRObjectUtils.isEmpty(supJobGrade)) {
                model.setValue(supName, supJobGrade.getString("name"), entryIndex[i]);
            }
            if (!HRObjectUtils.isEmpty(currJob)) {
                model.setValue("currjobname", currJob.getString("name"), entryIndex[i]);
            }
            if (!HRObjectUtils.isEmpty(currJobGrade)) {
                model.setValue(currName, currJobGrade.getString("name"), entryIndex[i]);
            }
        }

        model.endInit();
        // The grid is refreshed once after all rows are filled.
        this.getView().updateView(APPROVAL_ENTRY);
    }

    /**
     * 操作之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation passes through the permission check first, and a failed check cancels
        // it.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 权限判断
        if (!resultApprovalApplicationService.checkPermission(operateKey, this.getView())) {
            args.setCancel(true);
            return;
        }
        //提交、保存操作前校验报批状态
        if (HRStringUtils.equals(SUBMIT, operateKey) || HRStringUtils.equals(SAVE, operateKey)) {
            // Submit needs a matching workflow; when validator returns true, it has already
            // cancelled and shown the error, so nothing else runs.
            if (HRStringUtils.equals(SUBMIT, operateKey) && validator(args)) {
                return;
            }
            DynamicObjectCollection entityData = this.getModel().getEntryEntity(APPROVAL_ENTRY);
            // An empty entry cancels save or submit with a tip asking for at least one employee.
            if (0 == entityData.size()) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请添加至少1位员工。", "ResultApprovalEdit_1", "tdc-tjga-formplugin"));
                return;
            }
            // 判断报批分录数据是否都为待报批
            Object[] applyBaseDataIds = entityData.stream().map(rowData -> rowData.getLong(APPLY_BASE_DATA_ID)).toArray();
            DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(Arrays.stream(applyBaseDataIds).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()));
            // 取出非待报批数据
            List<DynamicObject> noPass = Arrays.stream(applyDatas).filter(data -> !"10".equals(data.getString("approvalstatus"))).collect(Collectors.toList());
            // If any application is not pending ("10"), the operation is cancelled and a dialog
            // lists them. The pending ids are cached under passIds as a list string such as "[101,
            // 102]", or null when none remain, for confirmCallBack to read.
            if (0 < noPass.size()) {
                interceptorBox(noPass, operateKey);
                Object[] ids = Arrays.stream(applyDatas).filter(data -> "10".equals(data.getString("approvalstatus"))).map(dyn -> dyn.getLong("id")).toArray();
                if (0 != ids.length) {
                    this.getView().getPageCache().put("passIds", Arrays.stream(ids).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()).toString());
                } else {
                    this.getView().getPageCache().put("passIds", null);
                }
                args.setCancel(true);
                return;
            }
            // 判断审批状态、开放单据需刷新数据(并发、多人协作)
            DynamicObject dynamicObject = resultApprovalApplicationService.querySimpleDynamicObject(Long.valueOf(this.getModel().getDataEntity().getPkValue().toString()));
            // When the stored bill is found, only the save and rejected-to-submitter statuses let
            // the operation go on; any other stored status cancels it with an error asking to
            // reopen the page. When the query finds nothing, this check is skipped.
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                String billStatus = dynamicObject.getString(BILL_STATUS);
                if (!AuditStatusEnum.STATUS_SAVE.getCode().equals(billStatus) && !AuditStatusEnum.STATUS_REJECTTOSUBMIT.getCode().equals(billStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该单据审批状态已变更，请重新打开页面。", "ResultApprovalEdit_2", "tdc-tjga-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 工作流校验
     *
     * @param args
     * @return
     */
    private boolean validator(BeforeDoOperationEventArgs args) {
        // Fails when no process definition exists for tjga_resultapproval or no process is enabled
        // for submitting this bill; on failure it shows the error, cancels and returns true.
        if (!WorkflowServiceHelper.existProcDefByEntityNumber("tjga_resultapproval") ||
                CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(), SUBMIT))) {
            this.getView().showErrorNotification(ResManager.loadKDString("未匹配到工作流，请先完成相关流程配置。", "ResultApprovalEdit_12", "tdc-tjga-formplugin"));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 转换成中文后展示
     *
     * @param approvalStatus 审批状态
     * @return
     */
    private String convertApprovalStatus(String approvalStatus) {
        // Maps approval status codes "10", "20" and "30" to localized labels; any other code gives
        // an empty string, and a null code throws in the switch.
        switch (approvalStatus) {
            case "10":
                return ResManager.loadKDString("待报批", "ResultApprovalEdit_3", "tdc-tjga-formplugin");
            case "20":
                return ResManager.loadKDString("已报批", "ResultApprovalEdit_4", "tdc-tjga-formplugin");
            case "30":
                return ResManager.loadKDString("已终止", "ResultApprovalEdit_5", "tdc-tjga-formplugin");
            default:
        }
        return "";
    }

    /*
       错误提醒
     */
    private void interceptorBox(List<DynamicObject> applyDatas, String operateKey) {
        // Submit uses the submit title and template; every other operation key uses the save
        // wording.
        String msg;
        String bill;
        if (HRStringUtils.equals(SUBMIT, operateKey)) {
            msg = ResManager.loadKDString("提交失败", "ResultApprovalEdit_6", "tdc-tjga-formplugin");
            bill = ResManager.loadKDString("%1$s：报批状态为%2$s，不可提交。", "ResultApprovalEdit_9", "tdc-tjga-formplugin");
        } else {
            msg = ResManager.loadKDString("保存失败", "ResultApprovalEdit_7", "tdc-tjga-formplugin");
            bill = ResManager.loadKDString("%1$s：报批状态为%2$s，不可保存。", "ResultApprovalEdit_10", "tdc-tjga-formplugin");
        }
        StringBuilder detail = new StringBuilder();
        for (DynamicObject diffData : applyDatas) {
            String status = convertApprovalStatus(diffData.getString("approvalstatus"));
            // Each line fills %1$s with the application bill number and %2$s with its status
            // label; Locale.ROOT keeps the formatting free of the server locale.
            String formatted = String.format(Locale.ROOT, bill, diffData.getString("billno"), status);
            detail.append(formatted).append(System.lineSeparator());
        }
        // The callback id initapproval routes the dialog's OK back to confirmCallBack.
        this.getView().showConfirm(msg, detail.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("initapproval", this));
    }

    /*
        确认提示框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // After the dialog closes, the selection is replaced by only the pending ids cached in
        // beforeDoOperation, or cleared when none were cached.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("initapproval")) {
            String ids = this.getView().getPageCache().get("passIds");
            // 从pageCache中获取值
            if (HRStringUtils.isEmpty(ids)) {
                this.getModel().setValue(MUL_BASE_DATA_FIELD, null);
                return;
            }
            // Parses the cached list string: "[101, 102]" is stripped of its brackets, split on
            // commas and trimmed, giving 101 and 102.
            Object[] passIds = Arrays.stream(StringUtils.strip(ids, "[]").split(",")).map(str -> Long.parseLong(str.trim())).toArray();
            this.getModel().setValue(MUL_BASE_DATA_FIELD, passIds);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Add, delete, submit and save are handled in turn; each branch returns or is the last
        // one, so only one runs.
        String operateKey = args.getOperateKey();
        // After addentry, the multi-select field is clicked to open its selector; the selection
        // then arrives as a change to that field.
        if (HRStringUtils.equals(APPLY_ADD_ENTRY, operateKey)) {
            // 打开员工选择列表
            BasedataEdit control = this.getControl(MUL_BASE_DATA_FIELD);
            control.click();
            return;
        }
        // After deleteentry the grid holds only the remaining rows. Applications still in the
        // multi-select field but missing from the grid are the deleted ones.
        if (HRStringUtils.equals(APPLY_DELETE_ENTRY, operateKey)) {
            // 删除反写员工信息，置为待报批
            DynamicObjectCollection entityData = this.getModel().getEntryEntity(APPROVAL_ENTRY);
            Object[] ids = entityData.stream().map(rowData -> rowData.getLong(APPLY_BASE_DATA_ID)).toArray();
            // Example: the field holds 1, 2 and 3 and rows 1 and 3 remain, so application 2 is
            // reset to pending and the field becomes 1 and 3.
            Set<Long> idsAfterDelete = entityData.stream().map(rowData -> rowData.getLong(APPLY_BASE_DATA_ID)).collect(Collectors.toSet());
            List<Long> applyBillIds = this.getModel().getDataEntity().getDynamicObjectCollection(MUL_BASE_DATA_FIELD).stream()
                    .filter(row -> !idsAfterDelete.contains(row.getLong("fbasedataid.id")))
                    .map(row -> row.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            // This must run before the field is overwritten below, because the old field contents
            // are what identify the deleted applications.
            setBillNoToApply(applyBillIds);
            this.getModel().setValue(MUL_BASE_DATA_FIELD, ids);

            return;
        }
        // 提交成功后,给员工分录填充反写信息
        if (HRStringUtils.equals(SUBMIT, operateKey) && args.getOperationResult().isSuccess()) {
            // The bill is reloaded by bill number to get its stored id and entry rows.
            DynamicObject approvalDy = getApprovalBill();
            // 反写报批单ID和状态到申请单中
            setBillNoToApply(operateKey, approvalDy);

            // Submitting creates a trace record for this bill id.
            TJGARecordService tjgaRecordService = ServiceFactory.getService(TJGARecordService.class);
            // 提交结果审批单产生留痕记录
            tjgaRecordService.sync(Collections.singletonList(approvalDy.getLong("id")));
            // The status label is recoloured, the entry buttons are hidden and the flow chart is
            // shown, matching a submitted bill.
            setBillStatusLabelColor();
            this.getView().setVisible(Boolean.FALSE, new String[]{APPLY_ADD_ENTRY, APPLY_DELETE_ENTRY});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_viewflowchart"});
            long approvalId = approvalDy.getLong("id");
            // The id is cached so afterBindData and pageRelease can still find it for a bill first
            // opened as new.
            this.getView().getPageCache().put("id", String.valueOf(approvalId));
            IApprovalManageAppService.getInstance().addDetailPageRecord("tjga_resultapproval", approvalId, this.getView().getPageId());
            return;
        }
        // 保存成功后，记录单据ID并添加查看详情记录
        if (HRStringUtils.equals(SAVE, operateKey) && args.getOperationResult().isSuccess()) {
            // Saving records the id and detail-page record the same way as submit, then writes
            // status "10" back to the applications.
            DynamicObject approvalDy = getApprovalBill();
            long approvalId = approvalDy.getLong("id");
            // 添加查看详情记录
            this.getView().getPageCache().put("id", String.valueOf(approvalId));
            IApprovalManageAppService.getInstance().addDetailPageRecord("tjga_resultapproval", approvalId, this.getView().getPageId());
            // 反写报批单ID和状态到申请单中
            setBillNoToApply(operateKey, approvalDy);
        }
    }

    /**
     * 根据单据编号获取结果报批单
     *
     * @return
     */
    private DynamicObject getApprovalBill() {
        // Looks up the bill by the form's bill number; a null bill number throws a
        // NullPointerException here.
        Object billNo = this.getModel().getValue("billno");
        return resultApprovalApplicationService.querySimpleDataByBillNo(billNo.toString());
    }

    /**
     * 提交、保存后，将报批单ID和状态反写到申请单中
     *
     * @param operateKey 判断操作类型，提交/保存
     */
    private void setBillNoToApply(String operateKey, DynamicObject dynamicObject) {
        // Application ids are read from the stored bill's entry, not from the form. Each
        // application gets approvalid set to the bill id and approval status "20" for submit or
        // "10" for any other key.
        long id = dynamicObject.getLong("id");
        List<Long> applyBillIds = dynamicObject.getDynamicObjectCollection(APPROVAL_ENTRY).stream().map(dyn -> dyn.getDynamicObject(APPLY_BASE_DATA).getLong("id")).collect(Collectors.toList());
        // 所选结果申请环节选择的申请单据
        DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(applyBillIds);
        for (DynamicObject applyData : applyDatas) {
            // 反写单据ID
            applyData.set("approvalid", id);
            // 根据操作状态，区分审批状态为待报批/已报批
            if (HRStringUtils.equals(SUBMIT, operateKey)) {
                applyData.set("approvalstatus", "20");
            } else {
                applyData.set("approvalstatus", "10");
            }
        }
        // All changed applications are written back in one batch.
        initApprovalApplicationService.updateApplyDatas(applyDatas);
    }

    /**
     * 删除，批量反写状态为待报批
     *
     * @param applyBillIds
     */
    private void setBillNoToApply(List<Long> applyBillIds) {
        // 所选结果申请环节选择的申请单据
        DynamicObject[] applyDatas = initApprovalApplicationService.getApplyDatas(applyBillIds);
        // Each listed application gets approvalid 0 and status "10", which frees it to be picked
        // by another approval.
        for (DynamicObject applyData : applyDatas) {
            // 清空单据ID
            applyData.set("approvalid", 0L);
            applyData.set("approvalstatus", "10");
        }
        // The reset applications are saved in one batch.
        initApprovalApplicationService.updateApplyDatas(applyDatas);
    }

    /**
     * 关闭之前事件
     *
     * @param beforeClosedEvent 无用
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // Marks the header fields filled by code while binding, and the multi-select field, as not
        // changed, so these values do not count as unsaved changes when the form closes.
        formCommonService.setPropertyNotDataChanged(getModel(),
                "submiter",
                "submitdate",
                "approvalnum",
                ASSESS_PLAN,
                "assessyear",
                "agreesize",
                "agreerate",
                "planname",
                "assessperiod",
                MUL_BASE_DATA_FIELD);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
        // A pkId custom parameter, passed as a string, overrides the show parameter's id; a
        // non-numeric value throws NumberFormatException.
        super.preOpenForm(eve);
        BillShowParameter billShowParameter = (BillShowParameter) eve.getSource();
        String pkId = (String) billShowParameter.getCustomParam("pkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(Long.valueOf(pkId));
            // An id of 0 cancels opening with the link-expired message, without querying.
            if (0L == Long.parseLong(pkId)) {
                eve.setCancel(true);
                // 提示失效
                eve.setCancelMessage(getErrorMsg());
                return;
            }
            // When count returns 0 for the id, opening is cancelled with the same message.
            int count = resultApprovalApplicationService.count(Long.valueOf(pkId));
            if (0 == count) {
                eve.setCancel(true);
                // 提示失效
                eve.setCancelMessage(getErrorMsg());
            }
        }
    }

    /**
     * Shared message for a link whose bill no longer opens.
     */
    private String getErrorMsg() {
        return ResManager.loadKDString("当前单据状态已变更，访问链接已失效。", "ResultApprovalEdit_11", "tdc-tjga-formplugin");
    }

}
