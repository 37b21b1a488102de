/*
 * Backs the assessment plan edit form, keeping three multi-select pickers (adminorghr, jobhr,
 * applymaterial) in step with three entries (adminorgentry, assessrangeentry, assmataentry). After
 * a picker selection, the matching entry is rebuilt from the picker. After rows are deleted, or
 * when a plan in save status loads for editing, the picker is refilled from the entry. The basedon
 * field decides whether assessment ranges use job grade or job level columns, and it drives the
 * bound pickers and their ordering. Save and start re-check basedon against the system parameter,
 * and start also passes a license check first.
 */
package kd.tdc.tjga.formplugin.web.assessplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.assessplan.AssessPlanApplicationService;
import kd.tdc.tjga.business.domain.service.applymatarial.IApplyMaterialService;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 评定计划
 */
public class AssessPlanEdit extends HRDataBaseEdit implements AfterF7SelectListener, HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * 行政组织字段
     */
    public static final String ADMINORGVID = "adminorgvid";
    /**
     * 评定范围Entry 存储字段
     */
    private static final String[] ASSESS_RANGE_ENTRY_FIELDS = new String[]{"jobid", "rankstandardid", "lowestjobgrade", "highestjobgrade"};

    /**
     * 评定范围Entry 存储字段
     */
    private static final String[] ASSESS_RANGE_LEVEL_ENTRY_FIELDS = new String[]{"jobid", "rankstandardid", "lowestjoblevel", "highestjoblevel"};

    /**
     * 评定计划 service
     */
    private static final AssessPlanApplicationService assessPlanApplicationService = ServiceFactory.getService(AssessPlanApplicationService.class);

    /**
     * "基于职等级进行评定的计划"回调
     */
    private static final String BASED_ON_CHANGED_CONFIRM_CALL_BACK = "basedOnChangedConfirmCallBack";

    /**
     * Wires the form's events. The four lowest/highest grade and level fields get only
     * before-select listeners so their pickers can be narrowed. The multi-select fields get
     * after-select listeners so their entries are rebuilt. adminorghr gets both, for permission
     * filtering and for entry rebuilding.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 多组织字段新增/删除以后更新entry中的行政组织数据
        addItemClickListeners(new String[]{"adminorgadvcontoolbarap", "assrangeadvcontoolbarap", "materadvcontoolbarap"});
        MulBasedataEdit adminOrgHREdit = this.getControl("adminorghr");
        adminOrgHREdit.addAfterF7SelectListener(this);
        adminOrgHREdit.addBeforeF7SelectListener(this);

        // 申报材料
        MulBasedataEdit applyMaterialEdit = this.getControl("applymaterial");
        applyMaterialEdit.addAfterF7SelectListener(this);

        // 职位
        MulBasedataEdit jobHREdit = this.getControl("jobhr");
        jobHREdit.addAfterF7SelectListener(this);
        // 下载
        EntryGrid assMataEntryGrid = this.getView().getControl("assmataentry");
        // Every hyperlink click in the material entry arrives in hyperLinkClick, which acts only
        // on the download column.
        assMataEntryGrid.addHyperClickListener(this);

        // 最低职等
        BasedataEdit lowestJobGradeEdit = this.getControl("lowestjobgrade");
        lowestJobGradeEdit.addBeforeF7SelectListener(this);
        // 最高职等
        BasedataEdit highestJobGradeEdit = this.getControl("highestjobgrade");
        highestJobGradeEdit.addBeforeF7SelectListener(this);

        // 最低职级
        BasedataEdit lowestJobLevelEdit = this.getControl("lowestjoblevel");
        lowestJobLevelEdit.addBeforeF7SelectListener(this);
        // 最高职级
        BasedataEdit highestJobLevelEdit = this.getControl("highestjoblevel");
        highestJobLevelEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 渲染模型对象之前
     *
     * @param eventObject 事件对象
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // terminatereason starts hidden on every bind; only pageChange shows it again, and only
        // for a plan in BREAKUP status.
        this.getView().setVisible(Boolean.FALSE, new String[]{"terminatereason"});
        String planStatus = this.getModel().getDataEntity().getString("planstatus");
        // 终止状态
        if (AssessPlanStatusEnum.BREAKUP.getValue().equals(planStatus)) {
            // Runs before the status branch below, so a terminated plan is already switched to
            // view before effecttime visibility is decided.
            this.pageChange();
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new plan copies basedon from the system parameter; validate later compares the form
        // value with this same parameter to detect a change.
        if (OperationStatus.ADDNEW.equals(status)) {
            // 新增时，默认不可见
            this.getView().setVisible(Boolean.FALSE, new String[]{"effecttime"});

            // 设置"基于xx进行评定"
            String basedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
            this.getModel().setValue("basedon", basedOn);
        } else {
            // For an existing plan, effecttime is shown only when it holds a value.
            Object effectTime = this.getModel().getValue("effecttime");
            if (null == effectTime) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"effecttime"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"effecttime"});
            }
        }

        // 显示最低职等、最高职等或者最低职级、最高职级
        this.setEntryFieldVisible();
    }

    /**
     * 是否显示职等相关字段
     */
    private void setEntryFieldVisible() {
        // isBasedOnJobGrade treats every basedon other than the LEVEL code as grade-based, so an
        // empty value shows the grade columns and hides the level columns.
        boolean basedOnJobGrade = this.isBasedOnJobGrade();

        this.getView().setVisible(basedOnJobGrade, new String[]{"lowestjobgrade", "highestjobgrade"});
        this.getView().setVisible(!basedOnJobGrade, new String[]{"lowestjoblevel", "highestjoblevel"});
    }

    /**
     * 渲染模型对象之后
     *
     * @param evt 事件对象
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Only forms opened in EDIT status are switched here; other statuses keep what the
        // framework set.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            // A plan still in save status stays editable; any other plan status is shown as
            // audited, read-only.
            if (HRStringUtils.equals(this.getModelValStr("planstatus"), AssessPlanStatusEnum.SAVE.getValue())) {
                // 保存状态，转为编辑状态
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                // Refills each multi-select picker from the ids already stored in its entry, so
                // the next picker opening starts from the current rows.
                this.updateSelectF7("adminorgentry", ADMINORGVID, "adminorghr");
                this.updateSelectF7("assessrangeentry", "jobid", "jobhr");
                this.updateSelectF7("assmataentry", "applymaterialid", "applymaterial");
                // The refill above writes model values, so the change flag is reset to keep a
                // merely opened plan from counting as edited.
                this.getModel().setDataChanged(false);
            } else {
                // 其他状态，查看状态
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
            }
        }
        // iscopy is unboxed only after the null check, so a form opened without this parameter is
        // left alone.
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (Objects.nonNull(isCopy) && isCopy) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Sets both the show parameter and the live view to VIEW, then swaps the visible fields and
     * hides the start and save buttons.
     */
    private void pageChange() {
        // 更改页面为查看态
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        this.getView().setStatus(OperationStatus.VIEW);
        // 设置终止原因字段可见
        this.getView().setVisible(Boolean.TRUE, new String[]{"terminatereason"});
        // 隐藏开始评定和保存按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_start", "bar_save"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the download column is handled; the row index picks the material row whose id is
        // used to look up the attachment.
        String key = evt.getFieldName();
        if (HRStringUtils.equals("download", key)) {
            DynamicObjectCollection assMataEntry = this.getModel().getEntryEntity("assmataentry");
            String attachUrl = IApplyMaterialService.getInstance()
                    .getAttachUrl(
                            assMataEntry.get(evt.getRowIndex()).getDynamicObject("applymaterialid").getLong("id")
                    );
            // Nothing is downloaded when the material has no attachment URL.
            if (HRStringUtils.isNotEmpty(attachUrl)) {
                String urlText = UrlService.getAttachmentFullUrl(attachUrl);
                // The form id and app id are appended as query parameters to the full attachment
                // URL.
                this.getView().download(urlText + "&fId=tjga_assessplan&appId=tjga");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 申报材料处点击新增按钮, entry多组织弹出Entry的新增对话框
        if (HRStringUtils.equals(itemKey, "addmaterialentry")) {
            MulBasedataEdit applyMaterialEdit = this.getControl("applymaterial");
            applyMaterialEdit.click();
        } else if (HRStringUtils.equals(itemKey, "addassessrangeentry")) {
            // 评定范围处点击新增按钮, entry多组织弹出Entry的新增对话框
            MulBasedataEdit jobHREdit = this.getControl("jobhr");
            jobHREdit.click();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key selects which checks run; operations other than start and save pass
        // through unchanged.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "start")) {
            // The license check runs before validation. A non-empty message cancels start and is
            // shown as an error.
            String message = certValidate();
            if (HRStringUtils.isNotEmpty(message)) {
                this.getView().showErrorNotification(message);
                args.setCancel(true);
                return;
            }
            // validate returning true means it has already shown a confirm or tip, so the
            // operation is only cancelled here.
            if (validate()) {
                args.setCancel(true);
                return;
            }
            // Puts the operation key into the operation options under "operate" for use on the
            // operation side.
            op.getOption().setVariableValue("operate", operateKey);
            // status is set to "C" only after both checks pass, so a cancelled start leaves it
            // untouched.
            this.getModel().setValue("status", "C");
        } else if (HRStringUtils.equals(operateKey, "save")) {
            // 检测是否基于xx进行评定的系统参数是否变更，并提示
            if (validate()) {
                args.setCancel(true);
                return;
            }
            // Save gets the same basedon and required-entry checks as start, but no license check
            // and no status change.
            op.getOption().setVariableValue("operate", operateKey);
        }
    }


    /**
     * 进行是否保存验证
     */
    private boolean validate() {
        // 检查是否基于职等评定发生变化
        String basedOn = (String) this.getModel().getValue("basedon");
        // The form's basedon is compared with the current system parameter; any difference stops
        // the operation before the required-entry checks.
        String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
        if (!latestBasedOn.equals(basedOn)) {
            // 系统参数中"基于xx进行评定"发生变化
            String confirmMsg;
            // The message names the new basis: LEVEL yields the level wording, and any other value
            // yields the grade wording.
            if (BasedOnEnum.LEVEL.getCode().equals(latestBasedOn)) {
                confirmMsg = ResManager.loadKDString("检测到职级评定参数设置更改为“基于职级进行评定”，将会清空评定范围信息，" +
                        "请重新调整。", "AssessPlanEdit_10", "tdc-tjga-formplugin", new Object[0]);
            } else {
                confirmMsg = ResManager.loadKDString("检测到职级评定参数设置更改为“基于职等进行评定”，将会清空评定范围信息，" +
                        "请重新调整。", "AssessPlanEdit_11", "tdc-tjga-formplugin", new Object[0]);
            }
            // The answer comes back through confirmCallBack under
            // BASED_ON_CHANGED_CONFIRM_CALL_BACK, where the range data is cleared.
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OK,
                    new ConfirmCallBackListener(BASED_ON_CHANGED_CONFIRM_CALL_BACK, this));
            // Returning true makes the caller cancel. The required checks below are skipped until
            // basedon matches again.
            return true;
        }

        // 必填校验
        // 行政组织
        DynamicObjectCollection adminOrgEntryDyCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("adminorgentry");
        // An empty administrative org entry stops the operation with a tip, not an error.
        if (adminOrgEntryDyCol.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写\"行政组织\"。",
                    "AssessPlanEdit_8", "tdc-tjga-formplugin", new Object[0]));
            return true;
        }
        // 评定范围
        DynamicObjectCollection assessRangeEntryDyCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("assessrangeentry");
        if (assessRangeEntryDyCol.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写\"评定范围\"。",
                    "AssessPlanEdit_9", "tdc-tjga-formplugin", new Object[0]));
            return true;
        }
        // false lets the calling operation proceed.
        return false;
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Sets the tab caption before the form opens, for an existing plan of this form only.
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        Long pkId = (Long) showParameter.getPkId();
        // Caption logic runs only when the form id matches and the primary key is present and
        // non-zero, that is, for a saved plan.
        if ("tjga_assessplan".equals(showParameter.getFormId()) && !Objects.isNull(pkId) && 0L != pkId) {
            DynamicObject dynamicObject = assessPlanApplicationService.queryAssessPlanById("name", pkId);
            String customCaption = (String) showParameter.getCustomParam("caption");
            // The default caption is built from the plan name loaded by id. A non-empty caption
            // custom parameter replaces it.
            String caption = ResManager.loadKDString("评定计划-{0}", "AssessPlanEdit_4", "tdc-tjga-formplugin", new Object[]{dynamicObject.getString("name")});
            if (HRStringUtils.isNotEmpty(customCaption)) {
                caption = customCaption;
            }
            showParameter.setCaption(caption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // 处理删除事件,多行政组织处理
        switch (operateKey) {
            case "deleteadminorgentry":
                // 分录多行政组织删除处理
                // 同步过滤多行政组织F7数据
                this.updateSelectF7("adminorgentry", ADMINORGVID, "adminorghr");
                break;
            case "deleteassessrangeentry":
                // 评定范围分录删除处理
                // 同步职位F7数据
                this.updateSelectF7("assessrangeentry", "jobid", "jobhr");
                break;
            case "deletematerialentry":
                // 申报材料分录删除处理
                this.updateSelectF7("assmataentry", "applymaterialid", "applymaterial");
                break;
            default:
                break;
        }
        OperationResult operationResult = args.getOperationResult();
        // Without an operation result the rest is skipped, including reopening the org picker
        // after addadminorgentry.
        if (Objects.isNull(operationResult)) {
            return;
        }
        // A successful start closes this tab and reopens the same plan by primary key in view
        // status on a new main tab. The key is read from the model after close is called.
        if (HRStringUtils.equals(operateKey, "start") && operationResult.isSuccess()) {
            // 如果是开始评定按钮，评定保存后修改页面状态,新开页面
            this.getView().close();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId("tjga_assessplan");
            formShowParameter.setPkId(this.getModel().getDataEntity().getPkValue());
            formShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(formShowParameter);
        }
        // After a successful save, the title is rebuilt from the current name, matching the
        // caption format used in preOpenForm.
        if (HRStringUtils.equals(operateKey, "save") && operationResult.isSuccess()) {
            String title = ResManager.loadKDString("评定计划-{0}", "AssessPlanEdit_4", "tdc-tjga-formplugin", new Object[]{this.getModel().getValue("name")});
            this.getView().setFormTitle(new LocaleString(title));
        }

        // 再次唤起F7
        if ("addadminorgentry".equals(operateKey)) {
            // addadminorgentry reopens the org picker, so rows are again added through
            // afterF7Select.
            MulBasedataEdit adminOrgHREdit = this.getControl("adminorghr");
            adminOrgHREdit.click();
        }
    }

    /**
     * 根据分录更新多选F7字段
     *
     * @param entryName  分录 key
     * @param entryObjField 分录中实体字段名
     * @param F7Name 多选F7字段
     */
    private void updateSelectF7(String entryName, String entryObjField, String F7Name) {
        // Reads the id of the base data in entryObjField for every row, in row order. Example:
        // rows holding ids 11, 12, 13 set the picker to [11, 12, 13]. No rows set it to null,
        // which clears the picker.
        DynamicObjectCollection entryDyCol = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        List<Long> entryObjIds = entryDyCol.stream()
                .map(entryDy -> entryDy.getDynamicObject(entryObjField).getLong("id")).collect(Collectors.toList());
        if (entryObjIds.size() > 0) {
            this.getModel().setValue(F7Name, entryObjIds.toArray(new Object[entryObjIds.size()]));
        } else {
            this.getModel().setValue(F7Name, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Narrows the picker before it opens. adminorghr gets a permission filter, while the four
        // bound fields get a filter drawn from the row's rank standard.
        Control source = (Control) evt.getSource();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        String key = source.getKey();
        if ("adminorghr".equals(key)) { // 行政组织
            List<QFilter> f7Filters = new ArrayList<>(10);
            // When the user lacks all-org permission, the list is limited to ids in the permitted
            // org list; with full permission no filter is added.
            AuthorizedOrgResult userAdminOrgs = assessPlanApplicationService.getUserAdminOrgs(
                    "tjga_assessplan", "47150e89000000ac", ADMINORGVID, Maps.newHashMapWithExpectedSize(0));
            if (!userAdminOrgs.isHasAllOrgPerm()) {
                List<Long> hasPermOrgIds = userAdminOrgs.getHasPermOrgs();
                f7Filters.add(new QFilter("id", "in", hasPermOrgIds));
            }
            evt.getCustomQFilters().addAll(f7Filters);
            // Stores the same form id, parent property and permission item on this form's show
            // parameter and caches it; these are the values given to getUserAdminOrgs above.
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "tjga_assessplan");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", ADMINORGVID);
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().cacheFormShowParameter();
            // Returns so the rank-standard logic below never runs for the org picker.
            return;
        }

        // The remaining keys are the four bound fields inside assessrangeentry, so the event row
        // indexes that entry and its rank standard drives the choices.
        int row = evt.getRow();
        DynamicObject assessRangeEntryDy = this.getModel().getDataEntity(true).getDynamicObjectCollection("assessrangeentry").get(row);
        DynamicObject rankStdDy = assessRangeEntryDy.getDynamicObject("rankstandardid"); // 职级标准
        // Reloads the rank standard by id with its ability entries, each holding a job grade and a
        // job level.
        DynamicObject rankStandardDy = IRankStandardDomainService.getInstance()
                .queryRankStandardById("id,job,rankstdablentry.jobgrade,rankstdablentry.joblevel", rankStdDy.getLong("id"));
        DynamicObjectCollection rankstdAblEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdablentry");
        // 根据职等或者职级去重并排序
        List<DynamicObject> sortRankstdAblEntryDyCol = rankstdAblEntryDyCol.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(
                                () -> new TreeSet<>(Comparator.comparing(dy -> isBasedOnJobGrade() ? dy.getLong("jobgrade.id") : dy.getLong("joblevel.id")))
                        ), ArrayList::new
                )).stream().sorted(this.getJobGradeLevelComparator()).collect(Collectors.toList());
        switch (key) {
            case "lowestjobgrade":
                // 职等
                DynamicObject highestJobGradeDy = (DynamicObject) this.getModel().getValue("highestjobgrade");
                // A missing highest grade becomes Integer.MAX_VALUE, meaning no upper bound.
                // Example: a highest grade with sequence 4 leaves grades with sequence 1 to 4
                // selectable.
                int maxLevel = highestJobGradeDy == null ? Integer.MAX_VALUE : highestJobGradeDy.getInt("jobgradeseq");
                // The picker lists only grade ids from this rank standard that do not exceed the
                // chosen highest grade.
                listFilterParameter.getQFilters().add(new QFilter("id", "in", sortRankstdAblEntryDyCol.stream()
                        .filter(dy -> dy.getDynamicObject("jobgrade").getInt("jobgradeseq") <= maxLevel) // 小于等于最高职等
                        .map(dy -> dy.getDynamicObject("jobgrade").getLong("id"))
                        .collect(Collectors.toList())));
                listFilterParameter.setOrderBy("jobgradeseq asc"); // 根据级别升序
                break;
            case "highestjobgrade":
                // 职等
                DynamicObject lowestJobGradeDy = (DynamicObject) this.getModel().getValue("lowestjobgrade");
                // A missing lowest grade becomes 0, so every grade with a non-negative sequence
                // passes the lower-bound test.
                int minLevel = lowestJobGradeDy == null ? 0 : lowestJobGradeDy.getInt("jobgradeseq");
                listFilterParameter.getQFilters().add(new QFilter("id", "in", sortRankstdAblEntryDyCol.stream()
                        .filter(dy -> dy.getDynamicObject("jobgrade").getInt("jobgradeseq") >= minLevel) // 大于等于最低职等
                        .map(dy -> dy.getDynamicObject("jobgrade").getLong("id"))
                        .collect(Collectors.toList())));
                listFilterParameter.setOrderBy("jobgradeseq asc"); // 根据级别升序
                break;
            case "lowestjoblevel":
                // 职级
                DynamicObject highestJobLevelDy = (DynamicObject) this.getModel().getValue("highestjoblevel");
                // Same bounding as for grades, applied to level sequences; a missing highest level
                // leaves no upper bound.
                int maxLevelSeq = highestJobLevelDy == null ? Integer.MAX_VALUE : highestJobLevelDy.getInt("joblevelseq");
                listFilterParameter.getQFilters().add(new QFilter("id", "in", sortRankstdAblEntryDyCol.stream()
                        .filter(dy -> dy.getDynamicObject("joblevel").getInt("joblevelseq") <= maxLevelSeq) // 小于等于最高职级
                        .map(dy -> dy.getDynamicObject("joblevel").getLong("id"))
                        .collect(Collectors.toList())));
                listFilterParameter.setOrderBy("joblevelseq asc"); // 根据级别升序
                break;
            case "highestjoblevel":
                // 职级
                DynamicObject lowestJobLevelDy = (DynamicObject) this.getModel().getValue("lowestjoblevel");
                // A missing lowest level becomes 0; otherwise only levels at or above the chosen
                // lowest level are offered.
                int minLevelSeq = lowestJobLevelDy == null ? 0 : lowestJobLevelDy.getInt("joblevelseq");
                listFilterParameter.getQFilters().add(new QFilter("id", "in", sortRankstdAblEntryDyCol.stream()
                        .filter(dy -> dy.getDynamicObject("joblevel").getInt("joblevelseq") >= minLevelSeq) // 大于等于最低职级
                        .map(dy -> dy.getDynamicObject("joblevel").getLong("id"))
                        .collect(Collectors.toList())));
                listFilterParameter.setOrderBy("joblevelseq asc"); // 根据级别升序
                break;
            default:
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Routes each picker to the rebuild of its entry. Jobs go through a dedicated routine that
        // also validates each job's rank standard.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "adminorghr": // 行政组织
                this.updateEntry("adminorgentry", ADMINORGVID, "adminorghr");
                break;
            case "jobhr": // 职位
                this.updateJobHREntry();
                break;
            case "applymaterial": // 申报材料
                this.updateEntry("assmataentry", "applymaterialid", "applymaterial");
                break;
            default:
                break;
        }
    }


    /**
     * 根据F7更新单据中Entry行数据
     *
     * @param entry     分录
     * @param field     分录实体字段
     * @param selectF7Name 多选F7字段
     */
    private void updateEntry(String entry, String field, String selectF7Name) {
        // Replaces the whole entry. All rows are deleted and one row per selected item is
        // recreated, so other data on the old rows is not kept.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(entry);
        model.beginInit();

        // 向分录中批量插入
        TableValueSetter setter = new TableValueSetter(new String[]{field});
        // Each element of the multi-select collection wraps the picked base data under
        // fbasedataid, whose id fills the single column.
        DynamicObjectCollection selectedF7DyCol = this.getModel().getDataEntity().getDynamicObjectCollection(selectF7Name);
        List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(selectedF7DyCol.size());
        for (DynamicObject selectedF7Dy : selectedF7DyCol) {
            Map<String, Object> map = Maps.newHashMap();
            DynamicObject dynamicObject = selectedF7Dy.getDynamicObject("fbasedataid");
            map.put(field, dynamicObject.getLong("id"));
            mapList.add(map);
        }
        // The setter has one column, so every row gets exactly one value, in the picker's order.
        mapList.forEach(stringObjectMap -> setter.addRow(stringObjectMap.get(field)));
        model.batchCreateNewEntryRow(entry, setter);

        model.endInit();
        // The grid is refreshed explicitly after the batch insert.
        this.getView().updateView(entry);
    }

    /**
     * 更新职位Entry
     */
    private void updateJobHREntry() {

        // The raw basedon is kept for comparing with each rank standard's basedon, while the
        // boolean picks the grade or level columns.
        String curBasedOn = (String) this.getModel().getValue("basedon");
        boolean basedOnJobGrade = this.isBasedOnJobGrade();
        TableValueSetter setter; // 职等或者职级评定范围Entry赋值器
        // The setter's column order (job, rank standard, lowest, highest) must match the
        // positional values passed to addRow below.
        if (basedOnJobGrade) {
            setter = new TableValueSetter(ASSESS_RANGE_ENTRY_FIELDS);
        } else {
            setter = new TableValueSetter(ASSESS_RANGE_LEVEL_ENTRY_FIELDS);
        }

        // 获取分录最新数据
        DynamicObjectCollection jobHREntryDyCol = this.getModel().getDataEntity().getDynamicObjectCollection("jobhr");
        List<Long> effectiveJobIdList = jobHREntryDyCol.stream()
                .map(jobHREntryDy -> jobHREntryDy.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException if the same job id appears twice in the
        // picker.
        Map<Long, String> jobIdToNameMaps = jobHREntryDyCol.stream()
                .collect(Collectors.toMap(jobHREntryDy -> jobHREntryDy.getDynamicObject("fbasedataid").getLong("id"),
                        jobHREntryDy -> jobHREntryDy.getDynamicObject("fbasedataid").getString("name")));
        // 各职位 - 对应的职级标准 DY
        Map<Long, DynamicObject> jobHRToRankStandMaps = IRankStandardDomainService.getInstance().queryRankStandardByJobIds(
                "id,job,basedon,enable,rankstdablentry.jobgrade,rankstdablentry.joblevel", effectiveJobIdList);

        // 没有配置职级标准的提示信息
        StringBuilder noRankStdJobSb = new StringBuilder();
        // 对应的职级标准和评定计划不一致的提示信息
        StringBuilder inconsistentBasedOnJobSb = new StringBuilder();
        // 逐个比较所选职位对应的职级标准与评定计划“基于职等/基于职级进行评定”的一致性
        // 未配置职级标准或不一致则清除对应的职位
        for (Long jobId : effectiveJobIdList) {
            // The loop walks the separate id list, so removing rows from jobHREntryDyCol inside it
            // does not disturb the iteration.
            DynamicObject rankStdDy = jobHRToRankStandMaps.get(jobId);
            // 1、判断职位是否配置对应的职级标准
            if (HRObjectUtils.isEmpty(rankStdDy)) {
                String jobName = jobIdToNameMaps.get(jobId);
                noRankStdJobSb.append(jobName);
                noRankStdJobSb.append('、');
                jobHREntryDyCol.removeIf(jobHREntryDy -> jobHREntryDy.getDynamicObject("fbasedataid").getLong("id") == jobId);
                continue;
            }
            // 2、判断评定计划的基于与职级标准的基于是否一致
            String basedOn = rankStdDy.getString("basedon");
            // A job whose rank standard basis differs from the plan's raw basedon is named in the
            // second tip and removed.
            if (!HRStringUtils.equals(curBasedOn, basedOn)) {
                String jobName = jobIdToNameMaps.get(jobId);
                inconsistentBasedOnJobSb.append(jobName);
                inconsistentBasedOnJobSb.append('、');
                jobHREntryDyCol.removeIf(jobHREntryDy -> jobHREntryDy.getDynamicObject("fbasedataid").getLong("id") == jobId);
            }
        }

        // The id list is rebuilt from the jobs that passed both checks; only these get range rows
        // and stay in the picker.
        effectiveJobIdList = jobHREntryDyCol.stream().map(jobHREntryDy -> jobHREntryDy.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
        // 选择职位，带出职位对应的职等/职级标准（比如S1/B1）
        Set<Long> allJobGradeOrLevelIds = Sets.newHashSetWithExpectedSize(16);
        for(Long jobId: effectiveJobIdList){
            DynamicObject rankStandardDy = jobHRToRankStandMaps.get(jobId);
            DynamicObjectCollection rankStdAblEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdablentry");
            Set<Long> jobGradeOrLevelIds; // 评定范围表中的职级/职等开始
            if (basedOnJobGrade) {
                jobGradeOrLevelIds = rankStdAblEntryDyCol.stream().map(dy -> dy.getLong("jobgrade.id")).collect(Collectors.toSet());
            } else {
                jobGradeOrLevelIds = rankStdAblEntryDyCol.stream().map(dy -> dy.getLong("joblevel.id")).collect(Collectors.toSet());
            }
            allJobGradeOrLevelIds.addAll(jobGradeOrLevelIds);
        }

        // Maps each remaining job to its default bounds: one object when its standard has one
        // distinct value, otherwise the lowest and highest.
        Map<Long, List<DynamicObject>> jobIdToJobGradeOrLevelMaps = Maps.newHashMapWithExpectedSize(jobHRToRankStandMaps.size());

        // Deduplicates the standard's entries by grade or level id, sorts them by sequence, then
        // takes the first and last. Example: sequences 5, 1, 3 give lowest 1 and highest 5; a
        // single entry gives one object used for both bounds.
        for (Long jobId : effectiveJobIdList) {
            DynamicObject rankStandardDy = jobHRToRankStandMaps.get(jobId);
            DynamicObjectCollection rankstdAblEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdablentry");
            List<DynamicObject> jobGradeOrLevelList = Lists.newArrayListWithCapacity(2); // 评定范围表中的职级/职等开始
            if (basedOnJobGrade) {
                // 根据职位等级
                List<DynamicObject> sortRankStdAblEntryDyCol = rankstdAblEntryDyCol.stream().collect(
                        Collectors.collectingAndThen(
                                Collectors.toCollection(
                                        () -> new TreeSet<>(Comparator.comparing(dy -> dy.getLong("jobgrade.id")))
                                ), ArrayList::new
                        )).stream().sorted(this.getJobGradeLevelComparator())
                        .collect(Collectors.toList());
                // 取排序后的数组的最小值和最大值
                jobGradeOrLevelList.add(sortRankStdAblEntryDyCol.get(0).getDynamicObject("jobgrade"));
                if (sortRankStdAblEntryDyCol.size() >= 2) {
                    jobGradeOrLevelList.add(sortRankStdAblEntryDyCol.get(sortRankStdAblEntryDyCol.size() - 1).getDynamicObject("jobgrade"));
                }
            } else {
                // 根据职级
                List<DynamicObject> sortRankStdAblEntryDyCol = rankstdAblEntryDyCol.stream().collect(
                        Collectors.collectingAndThen(
                                Collectors.toCollection(
                                        () -> new TreeSet<>(Comparator.comparing(dy -> dy.getLong("joblevel.id")))
                                ), ArrayList::new
                        )).stream().sorted(this.getJobGradeLevelComparator()) // 升序排序
                        .collect(Collectors.toList());
                // 取排序后的数组的最小值和最大值
                jobGradeOrLevelList.add(sortRankStdAblEntryDyCol.get(0).getDynamicObject("joblevel"));
                if (sortRankStdAblEntryDyCol.size() >= 2) {
                    jobGradeOrLevelList.add(sortRankStdAblEntryDyCol.get(sortRankStdAblEntryDyCol.size() - 1).getDynamicObject("joblevel"));
                }
            }
            jobIdToJobGradeOrLevelMaps.put(jobId, jobGradeOrLevelList);
        }



        // Rows are rebuilt only when at least one job remains. If none remains, assessrangeentry
        // keeps its current rows.
        if (jobHREntryDyCol.size() > 0) {

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // All range rows are replaced, so bounds edited earlier are reset to the standard's
            // defaults.
            model.deleteEntryData("assessrangeentry");
            model.beginInit();

            // 向分录中批量插入
            List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(jobHREntryDyCol.size());
            for (DynamicObject jobHREntryDy : jobHREntryDyCol) {
                Map<String, Object> map = Maps.newHashMap();
                DynamicObject dynamicObject = jobHREntryDy.getDynamicObject("fbasedataid");
                map.put("jobid", dynamicObject.getLong("id"));
                // 职级标准
                map.put("rankstandardid", Objects.isNull(jobHRToRankStandMaps.get(dynamicObject.getLong("id"))) ? null : jobHRToRankStandMaps.get(dynamicObject.getLong("id")).getLong("id"));
                // 赋默认职等或者默认职级标准
                List<DynamicObject> jobGradeLists = jobIdToJobGradeOrLevelMaps.get(dynamicObject.getLong("id"));
                if (CollectionUtils.isNotEmpty(jobGradeLists)) {
                    // The keys say grade, but values travel positionally into the setter, so in
                    // level mode they fill lowestjoblevel and highestjoblevel.
                    map.put("lowestjobgrade", jobGradeLists.get(0).getLong("id"));
                    map.put("highestjobgrade", jobGradeLists.get(jobGradeLists.size() - 1).getLong("id"));
                }
                mapList.add(map);
            }
            // Values are added in the setter's column order: job, rank standard, lowest bound,
            // highest bound.
            mapList.forEach(stringObjectMap -> setter.addRow(
                    stringObjectMap.get("jobid"),
                    stringObjectMap.get("rankstandardid"),
                    stringObjectMap.get("lowestjobgrade"),
                    stringObjectMap.get("highestjobgrade")
            ));
            model.batchCreateNewEntryRow("assessrangeentry", setter);

            model.endInit();
            this.getView().updateView("assessrangeentry");
        }

        // 弹出提示信息
        if (noRankStdJobSb.length() > 0) {
            // substring drops the trailing separator. Example: "A、B、" becomes "A、B". The resource
            // uses a %1$s placeholder, so String.format fills it.
            this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("职位“%1$s”没有配置职级标准。",
                    "AssessPlanEdit_6", "tdc-tjga-formplugin", new Object[0]), noRankStdJobSb.substring(0, noRankStdJobSb.length() - 1)));
        }

        // The mismatch tip names the plan's basis, so it tells which basis the listed jobs lack.
        if (inconsistentBasedOnJobSb.length() > 0) {
            // 职位对应的职级标准和评定计划不一致的提示
            if (basedOnJobGrade) {
                // 基于职等
                this.getView().showTipNotification(ResManager.loadKDString("职位“{0}”不是基于职等建立职级标准，请重新调整。",
                        "AssessPlanEdit_1", "tdc-tjga-formplugin", new Object[]{inconsistentBasedOnJobSb.substring(0, inconsistentBasedOnJobSb.length() - 1)}));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("职位“{0}”不是基于职级建立职级标准，请重新调整。",
                        "AssessPlanEdit_0", "tdc-tjga-formplugin", new Object[]{inconsistentBasedOnJobSb.substring(0, inconsistentBasedOnJobSb.length() - 1)}));
            }
        }

        // The picker is rewritten with only the accepted job ids, so rejected jobs disappear from
        // it. No accepted job sets it to null.
        if (effectiveJobIdList.size() > 0) {
            this.getModel().setValue("jobhr", effectiveJobIdList.toArray(new Object[effectiveJobIdList.size()]));
        } else {
            this.getModel().setValue("jobhr", null);
        }
    }

    /**
     * 获取升序排序比较器
     */
    private Comparator<DynamicObject> getJobGradeLevelComparator(){
        // The field keys are fixed from basedon when the comparator is created, not on each
        // comparison.
        String dyFieldKey;
        String seqFieldKey;
        if (this.isBasedOnJobGrade()) {
            dyFieldKey = "jobgrade";
            seqFieldKey = "jobgradeseq";
        } else {
            dyFieldKey = "joblevel";
            seqFieldKey = "joblevelseq";
        }
        return (o1, o2) -> {
            // Orders by sequence difference. Example: sequences 3 and 5 give -2, so the first
            // object sorts ahead.
            int seqDif =  o1.getDynamicObject(dyFieldKey).getInt(seqFieldKey)
                    - o2.getDynamicObject(dyFieldKey).getInt(seqFieldKey);
            // On equal sequences, the result is 1 when o1's id is smaller; otherwise the zero
            // difference is returned.
            if (seqDif == 0 && o1.getLong("id") < o2.getLong("id")) {
                return 1;
            }
            return seqDif;
        };
    }

    /**
     * 是否基于职等建立职级评定
     */
    private boolean isBasedOnJobGrade() {
        // Only the LEVEL code counts as level-based; null, empty or any other value counts as
        // grade-based.
        String basedOn = (String) this.getModel().getValue("basedon");
        return !BasedOnEnum.LEVEL.getCode().equals(basedOn);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        FormCommonService formCommonService = new FormCommonService();
        // Runs before closing, listing the three mirrored pickers plus businessorg and basedon for
        // the shared form service.
        formCommonService.setPropertyNotDataChanged(this.getModel(), new String[] {
                "adminorghr", // 行政组织
                "businessorg", // 业务组织
                "jobhr", // 职位
                "applymaterial", // 申报材料
                "basedon", // 基于
        });
    }


    private static String certValidate() {
        // An empty or null result from the license check yields an empty message, which lets start
        // proceed.
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCert("326PLYR3VT8A", "tjga_assessplan");
        if (kd.bos.orm.util.CollectionUtils.isEmpty(certResultMap)) {
            return "";
        }
        Object infoTypeObj = certResultMap.get("infoType");
        // Only a FORBIDDEN info type returns text, and a null message there also yields an empty
        // string.
        if ("FORBIDDEN".equals(infoTypeObj)) {
            return certResultMap.get("message") == null ? "" : certResultMap.get("message").toString();
        }
        return "";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Acts only on the basedon confirm and only when its result is Cancel; with any other
        // result the form is unchanged, so the next save or start prompts again.
        if (HRStringUtils.equals(callBackId, BASED_ON_CHANGED_CONFIRM_CALL_BACK)
                && event.getResult() == MessageBoxResult.Cancel) {
            // 系统参数中"基于xx进行评定"发生变化
            String basedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
            this.getModel().setValue("basedon", basedOn);
            this.getModel().deleteEntryData("assessrangeentry");
            this.getModel().setValue("jobhr", null);

            // Re-toggles the grade and level columns to match the new basedon.
            this.setEntryFieldVisible();
        }
    }
}
