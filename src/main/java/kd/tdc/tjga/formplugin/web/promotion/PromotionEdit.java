/*
 * Drives the edit form of a promotion nomination bill and keeps the rows of its "entryentity" grid
 * consistent while a nominator edits them. The assess plan's "basedon" value picks either the
 * grade columns or the level columns; any value other than the LEVEL code, including an empty one,
 * is treated as grade-based. beforeBindData locks finished bills, trims the combo options and
 * calls updateEntryWithSupAdvice, which copies the current job into rows whose advice is a keep
 * value. propertyChanged and beforeF7Select validate the suggested job and narrow the grade or
 * level picker through getJobGradeIds, which compares two rank standards. afterDoOperation either
 * opens a modal reason-detail form for one row or refreshes the parent list after a successful
 * commit.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.repository.RankStandardRepository;
import kd.tdc.tjga.business.domain.service.assessplan.IPromotionDomainService;
import kd.tdc.tjga.business.domain.service.config.IEligibilityDomainService;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.SupAdviceEnum;
import kd.tdc.tjga.common.enums.SysAdviceReasonEnum;
import kd.tdc.tjga.common.enums.SysProAdviceEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.nomination.utils.EligibilityExtendUtils;

/**
 * @description 晋升提名
 */
public class PromotionEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Logger used only for info traces of empty rank standards, the current row index and the
     * parameters sent to the reason-detail form.
     */
    private static final Log LOGGER = LogFactory.getLog(PromotionEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The source is cast to BillShowParameter to read the primary key; the key is turned into
        // a long so that a missing key can be tested as 0.
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter) showParameter).getPkId());
        // An id of 0 means there is no stored bill to look up, so the form keeps its default
        // caption.
        if (id != 0) {
            DynamicObject promotionDy = IPromotionDomainService.getInstance().queryById(id, "name");
            String prefix = ResManager.loadKDString("晋升提名", "PromotionEdit_3", "tdc-tjga-formplugin");
            // The caption becomes the localized prefix, a dash and the stored name, for example
            // "晋升提名-" followed by the bill's name.
            showParameter.setCaption(prefix + "-" + promotionDy.getString("name"));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entryentity");
        // 无建议原因或已达最高时隐藏查看原因详情
        entryGrid.addPackageDataListener(pkEvent -> {
            DynamicObject rowData = pkEvent.getRowData();
            String sysReason = rowData.getString("sysreason");
            // Only cells of the operation column keyed "operationcolumnap" are changed; every
            // other cell is packaged unchanged.
            boolean isOperationColumn =
                    pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey());
            // The link is hidden when the row has no system reason or its reason is one of
            // GRADE_HIGHTEST, LEVEL_HIGHTEST or NO_CONDITION.
            boolean ifHidden = HRStringUtils.isEmpty(sysReason) || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.GRADE_HIGHTEST.getValue()) || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue()) ||
                    HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_CONDITION.getValue());
            if (isOperationColumn && ifHidden) {
                // For an operation column the format value is the list of its action items; the
                // "viewresiondetail" item is both hidden and locked, so the row cannot trigger the
                // detail handled in afterDoOperation.
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("viewresiondetail".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // 设置标头字段的值
        DynamicObject promotionDy = this.getModel().getDataEntity(true);
        Date assessYear = promotionDy.getDate("assessplan.assessyear");
        // Copies the assess year of the linked plan into the header field "assessyear", so it is
        // shown on the bill itself.
        this.getModel().setValue("assessyear", assessYear);
        String assessPlanStatus = promotionDy.getString("assessplan.planstatus");
        String proStatus = promotionDy.getString("prostatus");
        // The bill switches to view mode and the commit button is hidden when prostatus is "20" or
        // the linked plan is COMPLETED or BREAKUP; a bill in any other state stays editable.
        if (HRStringUtils.equals("20", proStatus) || HRStringUtils.equals(AssessPlanStatusEnum.COMPLETED.getValue(), assessPlanStatus) ||
                HRStringUtils.equals(AssessPlanStatusEnum.BREAKUP.getValue(), assessPlanStatus)) {
            IBillView billView = (IBillView) this.getView();
            billView.setBillStatus(BillOperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "bar_commit");
        }
        // Both status fields are made visible first and exactly one is hidden next, so the form
        // ends with one status field shown whatever state the view was in before.
        this.getView().setVisible(Boolean.TRUE, "prostatus", "prostatuscommited");
        if (HRStringUtils.equals("20", proStatus)) {
            this.getView().setVisible(Boolean.FALSE, "prostatus");
        } else {
            this.getView().setVisible(Boolean.FALSE, "prostatuscommited");
        }
        // Fills the keep-advice rows before the combos are trimmed; these writes come from
        // binding, not from the user.
        updateEntryWithSupAdvice();
        // Resets the dirty flag after the derived row values are written, so opening a bill does
        // not count as an unsaved change.
        getModel().setDataChanged(false);
        setVisibleByPlanBasedOn();
    }

    /**
     * 设置字段展示隐藏，根据晋升计划的基于
     */
    private void setVisibleByPlanBasedOn() {
        // Reads the plan's "basedon"; a LEVEL plan hides the four grade columns, and any other
        // value hides the four level columns.
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        if (HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode())) {
            getView().setVisible(Boolean.FALSE, new String[]{"currjobgrade", "sysjobgrade", "supjobgrade",
                    "gradeduration"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"currjoblevel", "sysjoblevel", "supjoblevel",
                    "levelduration"});
        }
        // The same flag drives the three combo filters below, so each combo drops the option that
        // belongs to the dimension not in use.
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // 系统建议的下拉选项值
        setSysProAdviceCombo(isBasedOnGrade);

        // 提名人建议的下拉选项值
        setSupAdviceCombo(isBasedOnGrade);
        // 设置系统建议原因
        setSysReason(isBasedOnGrade);

    }

    /**
     * 设置系统建议原因的下拉框
     *
     * @param isBasedOnGrade 是否基于职等的晋升提名
     */
    private void setSysReason(boolean isBasedOnGrade) {
        // Starts from the full option list declared on the "sysreason" property, not from what the
        // control currently shows, so running this again gives the same result.
        ComboProp comboProp = (ComboProp) (getModel().getProperty("sysreason"));
        // A grade-based plan drops LEVEL_HIGHTEST and a level-based plan drops GRADE_HIGHTEST;
        // each remaining option is rebuilt as a ComboItem that keeps its image key, name, value
        // and visibility.
        List<ValueMapItem> valueMapItemList = comboProp.getComboItems();
        // 过滤数据
        List<ComboItem> comboItemList = valueMapItemList
                .stream()
                .filter(row -> !HRStringUtils.equals(row.getValue(),
                        isBasedOnGrade ? SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue() : SysAdviceReasonEnum.GRADE_HIGHTEST.getValue()))
                .map(row -> new ComboItem(row.getImageKey(), row.getName(), row.getValue(),
                        row.isItemVisible())).collect(Collectors.toList());

        ComboEdit sysReasonEdit = this.getControl("sysreason");
        // Only the options offered by the control are replaced; values already stored in rows are
        // left as they are.
        sysReasonEdit.setComboItems(comboItemList);
    }

    /**
     * 设置提名人建议的下拉框
     *
     * @param isBasedOnGrade 是否基于职等的晋升提名
     */
    private void setSupAdviceCombo(boolean isBasedOnGrade) {
        // A grade-based plan drops the nominator's keep-level option and a level-based plan drops
        // keep-grade, so only the keep option that matches the plan can be chosen.
        ComboProp comboProp = (ComboProp) (getModel().getProperty("supadvice"));
        List<ValueMapItem> valueMapItemList = comboProp.getComboItems();
        // 过滤数据
        List<ComboItem> comboItemList = valueMapItemList
                .stream()
                .filter(row -> !HRStringUtils.equals(row.getValue(),
                        isBasedOnGrade ? SupAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue() : SupAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue()))
                .map(row -> new ComboItem(row.getImageKey(), row.getName(), row.getValue(),
                        row.isItemVisible())).collect(Collectors.toList());

        ComboEdit supAdviceEdit = this.getControl("supadvice");
        // Replaces the options offered by the "supadvice" control with the filtered list.
        supAdviceEdit.setComboItems(comboItemList);
    }

    /**
     * 设置系统建议的下拉框
     *
     * @param isBasedOnGrade 是否基于职等的晋升提名
     */
    private void setSysProAdviceCombo(boolean isBasedOnGrade) {
        // The system advice combo is trimmed in the same way as the nominator advice, using
        // SysProAdviceEnum's keep-level and keep-grade values.
        ComboProp comboProp = (ComboProp) (getModel().getProperty("sysproadvice"));
        List<ValueMapItem> valueMapItemList = comboProp.getComboItems();
        // 过滤数据
        List<ComboItem> comboItemList = valueMapItemList
                .stream()
                .filter(row -> !HRStringUtils.equals(row.getValue(),
                        isBasedOnGrade ? SysProAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue() : SysProAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue()))
                .map(row -> new ComboItem(row.getImageKey(), row.getName(), row.getValue(),
                        row.isItemVisible())).collect(Collectors.toList());

        ComboEdit sysProAdviceEdit = this.getControl("sysproadvice");
        // Replaces the options offered by the "sysproadvice" control with the filtered list.
        sysProAdviceEdit.setComboItems(comboItemList);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 监听字段值变化事件
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // supField is the suggested grade or suggested level column, whichever the plan uses; both
        // branches below clear or re-enable it.
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        if (HRStringUtils.equals("supadvice", name)) {
            // The handler works on the grid's current row and takes it to be the row whose field
            // just changed.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            String supAdvice = rowData.getString("supadvice");
            // The old value comes from the first entry of the change set; it can be null when the
            // advice was empty before.
            Object oldValue = args.getChangeSet()[0].getOldValue();
            // A new advice that is neither keep value re-enables the row's job fields and raises
            // "suppronum" by one, but only when the old value was present and was not
            // APPLY_TYPE_UP.
            if (!HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue(), supAdvice) && !HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue(), supAdvice)) {
                // Example: with "suppronum" at 3, changing a row from a keep advice to
                // APPLY_TYPE_UP makes it 4, while changing from an empty advice to APPLY_TYPE_UP
                // leaves it at 3 and keeps the fields as they were.
                if (oldValue != null && !HRStringUtils.equals(oldValue.toString(), SupAdviceEnum.APPLY_TYPE_UP.getValue())) {
                    this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[]{"supjob", supField});
                    ControlUtil.setValueNoChangedEvent(getView(), "suppronum", (getModel().getDataEntity().getInt("suppronum") + 1));
                }
            } else {
                // Any change to a keep value lowers "suppronum" by one, for example from 4 back to
                // 3.
                ControlUtil.setValueNoChangedEvent(getView(), "suppronum", (getModel().getDataEntity().getInt("suppronum") - 1));
            }
            // 重置下建议职等或职级为空
            rowData.set(supField, null);
            // The counter is written by code, not by the user; this call passes false for
            // "suppronum" to ControlUtil.setKeyBizChanged.
            ControlUtil.setKeyBizChanged(getView(), "suppronum", false);
            // Re-runs the row pass so that a keep advice at once copies the current job and grade
            // or level and locks both fields.
            updateEntryWithSupAdvice();
        } else if (HRStringUtils.equals("supjob", name)) {
            // 校验职等是否正确，若不对，自动清空
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            // A cleared job has id 0; the handler stops here without clearing the grade or level
            // and without re-running the row pass.
            long jobId = rowData.getLong("supjob.id");
            if (jobId == 0){
                return;
            }
            // Looks up the rank standard of the chosen job, reading only its id and "basedon";
            // with no standard the job cannot be used, so the user is told and the job is cleared.
            DynamicObject rankStandardInfo = IRankStandardDomainService.getInstance().queryRankStandardByJobId("id,basedon", jobId);
            if (rankStandardInfo == null){
                this.getView().showErrorNotification(ResManager.loadKDString("所选的建议职位没有对应的职级标准，请重新选择建议职位或联系HR。",
                        "PromotionEdit_0", "tdc-tjga-formplugin"));
                // 清空建议职位
                rowData.set("supjob", null);
            }else {
                // The current job's standard may be missing, in which case its "basedon" is
                // treated as null.
                long currjobId = rowData.getLong("currjob.id");
                DynamicObject currJobRankStandardInfo = IRankStandardDomainService.getInstance().queryRankStandardByJobId("id,basedon", currjobId);
                String basedon = rankStandardInfo.getString("basedon");
                String currjobbasedon = currJobRankStandardInfo == null ? null : currJobRankStandardInfo.getString("basedon");
                // When both standards use the same "basedon", the job is kept and the old
                // suggested grade or level is cleared, so it must be picked again from the new
                // job's standard; otherwise the same error is shown and the job is cleared.
                if (StringUtils.equals(currjobbasedon, basedon)){
                    rowData.set(supField, null);
                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选的建议职位没有对应的职级标准，请重新选择建议职位或联系HR。",
                            "PromotionEdit_0", "tdc-tjga-formplugin"));
                    // 清空建议职位
                    rowData.set("supjob", null);
                }
            }
            // After either outcome the row pass runs, which also clears the grade or level of a
            // row whose job was just emptied.
            updateEntryWithSupAdvice();
        }
    }

    private void updateEntryWithSupAdvice() {
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        // Runs over every row, not just the current one, so it is used both at bind time and after
        // each advice or job change.
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        String currField = isBasedOnGrade ? "currjobgrade" : "currjoblevel";
        // All row writes happen between beginInit and endInit; because rows are changed directly
        // through DynamicObject.set, updateView is called afterwards to redraw the grid.
        getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject rowData = entryEntity.get(rowIndex);
            String supAdvice = rowData.getString("supadvice");
            // A row counts as keep when its "supadvice" equals SysProAdviceEnum's keep-grade or
            // keep-level value.
            if (HRStringUtils.equals(SysProAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue(), supAdvice) || HRStringUtils.equals(SysProAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue(), supAdvice)) {
                // Copies the current job and current grade or level into the suggested fields and
                // disables both cells for that row; rows without a keep advice are not re-enabled
                // here, which happens in propertyChanged.
                rowData.set("supjob", rowData.get("currjob"));
                rowData.set(supField, rowData.get(currField));
                this.getView().setEnable(Boolean.FALSE, rowIndex, "supjob", supField);
            }
            // A row with no suggested job never keeps a suggested grade or level, so the two
            // fields stay consistent.
            if (TjgaObjectUtils.isEmpty(rowData.get("supjob"))){
                rowData.set(supField, null);
            }
        }
        getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // 注册事件
        super.registerListener(eventObject);
        // Each control may be absent from the layout, so a null control is skipped; all three
        // pickers report to beforeF7Select on this plugin.
        BasedataEdit supjobgradeEdit = getView().getControl("supjobgrade");
        Optional.ofNullable(supjobgradeEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        BasedataEdit supjoblevelEdit = getView().getControl("supjoblevel");
        Optional.ofNullable(supjoblevelEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        BasedataEdit supjobEdit = getView().getControl("supjob");
        Optional.ofNullable(supjobEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        // The grade and level pickers need a suggested job first; without one the picker is
        // cancelled with a tip.
        if (HRStringUtils.equals(propertyName, "supjobgrade") || HRStringUtils.equals(propertyName, "supjoblevel")) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long jobId = rowData.getLong("supjob.id");
            if (jobId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“提名人建议职位”。", "PromotionEdit_1",
                        "tdc-tjga-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
                boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
                String sysreason = rowData.getString("sysreason");
                long currjobId = rowData.getLong("currjob.id");
                long supjobId = rowData.getLong("supjob.id");
                // When the suggested job is the current job and the system reason already says
                // highest grade or level, no higher choice exists, so the picker is cancelled.
                if (currjobId == supjobId && (SysAdviceReasonEnum.GRADE_HIGHTEST.getValue().equals(sysreason)
                        || SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue().equals(sysreason))) {
                    if (isBasedOnGrade) {
                        // The message fills both placeholders with the same name, the grade name
                        // for a grade-based plan or the level name otherwise.
                        this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("建议职位的%1$s均小于该员工现%2$s。", "PromotionEdit_2",
                                "tdc-tjga-formplugin"), BasedOnEnum.getNameByCode(BasedOnEnum.GRADE.getCode()), BasedOnEnum.getNameByCode(BasedOnEnum.GRADE.getCode())));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("建议职位的%1$s均小于该员工现%2$s。", "PromotionEdit_2",
                            "tdc-tjga-formplugin"), BasedOnEnum.getNameByCode(BasedOnEnum.LEVEL.getCode()), BasedOnEnum.getNameByCode(BasedOnEnum.LEVEL.getCode())));
                    beforeF7SelectEvent.setCancel(true);
                    return;

                }
                // The picker list is limited to the ids computed from the two rank standards; an
                // empty result still adds the filter with an empty id list.
                List<Long> jobGradeIds = getJobGradeIds(rowData);
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", jobGradeIds));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The ids arrive sorted by numeric id, so the list is ordered here by the grade or
                // level sequence field instead.
                if (HRStringUtils.equals(propertyName, "supjobgrade")) {
                    formShowParameter.getListFilterParameter().setOrderBy("jobgradeseq");
                } else {
                    formShowParameter.getListFilterParameter().setOrderBy("joblevelseq");
                }
            }
        } else if (HRStringUtils.equals(propertyName, "supjob")) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            String supAdvice = rowData.getString("supadvice");
            // The job picker requires a nominator advice first, since that advice decides whether
            // the job stays locked to the current one.
            if (HRStringUtils.isEmpty(supAdvice)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“提名人晋升建议”。", "PromotionEdit_4",
                        "tdc-tjga-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // 设置职位已使用作控制
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
            }
        }
    }

    private List<Long> getJobGradeIds(DynamicObject rowData) {
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // Field names are picked per dimension: the standard's entry reference, its sequence
        // field, its scheme id path and the row's current grade or level.
        String rankRevField = isBasedOnGrade ? "jobgrade" : "joblevel";
        String seqField = isBasedOnGrade ? "jobgradeseq" : "joblevelseq";
        String scmIdField = isBasedOnGrade ? "jobgradescm.id" : "joblevelscm.id";
        String currField = isBasedOnGrade ? "currjobgrade" : "currjoblevel";
        long supjobId = rowData.getLong("supjob.id");
        long currjobId = rowData.getLong("currjob.id");
        // One query loads the current-version rank standards with status "C" for both the
        // suggested and the current job.
        QFilter qFilter = new QFilter("job", "in", Lists.newArrayList(supjobId, currjobId));
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("status", "=", "C");
        DynamicObject[] rankStandards = RankStandardRepository.queryRankStandards("", new QFilter[]{qFilter});
        // Standards are keyed by job id; when two share a job the later one wins, and when both
        // jobs are the same one entry serves both lookups.
        Map<Long, DynamicObject> rankStandardMap = ArrayUtils.isEmpty(rankStandards) ? Collections.emptyMap() :
                Stream.of(rankStandards).collect(Collectors.toMap(dy -> dy.getLong("job.id"),
                        dy -> dy, (oldValue, newValue) -> newValue)
                );
        DynamicObject supRankStandard = rankStandardMap.get(supjobId);
        // With no standard for the suggested job nothing can be offered, so an empty list is
        // returned.
        if (TjgaObjectUtils.isEmpty(supRankStandard)) {
            LOGGER.info("supRrankStandard isEmpty");
            return new ArrayList<>();
        }
        // Collects the grade or level objects referenced by the standard's entry rows, drops nulls
        // and sorts them by sequence, so the first item has the lowest sequence.
        List<DynamicObject> supjobGradeList = supRankStandard.getDynamicObjectCollection("rankstdablentry").stream()
                .map(rankStdAblDy -> rankStdAblDy.getDynamicObject(rankRevField))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt(seqField)))
                .distinct()
                .collect(Collectors.toList());
        DynamicObject curRankStandard = rankStandardMap.get(currjobId);
        // With no standard for the current job an empty list is returned as well.
        if (TjgaObjectUtils.isEmpty(curRankStandard)) {
            LOGGER.info("curRrankStandard isEmpty");
            return new ArrayList<>();
        }
        List<DynamicObject> curjobGradeList = curRankStandard.getDynamicObjectCollection("rankstdablentry").stream()
                .map(rankStdAblDy -> rankStdAblDy.getDynamicObject(rankRevField))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt(seqField)))
                .distinct()
                .collect(Collectors.toList());
        // When either list is empty, or their lowest items belong to different schemes, the
        // sequences cannot be compared, so every suggested id is returned, sorted by id.
        if (supjobGradeList.isEmpty() || curjobGradeList.isEmpty()
                || supjobGradeList.get(0).getLong(scmIdField) != curjobGradeList.get(0).getLong(scmIdField)) {
            return supjobGradeList.stream().map(dy -> dy.getLong("id")).sorted().collect(Collectors.toList());
        }
        // 过滤职等
        List<DynamicObject> jobGradeList = new ArrayList<>();
        // Otherwise only suggested items with a sequence strictly above the row's current grade or
        // level are kept; for example, a current sequence of 5 and suggested sequences 4, 5, 6 and
        // 7 leave 6 and 7.
        DynamicObject currJobGrade = rowData.getDynamicObject(currField);
        for (int i = 0; i < supjobGradeList.size(); i++) {
            DynamicObject supjobGrade = supjobGradeList.get(i);
            if (supjobGrade.getInt(seqField) > currJobGrade.getInt(seqField)) {
                jobGradeList.add(supjobGrade);
            }
        }
        // When nothing is higher the user sees an error, and the empty list is still returned, so
        // the picker offers no items.
        if (CollectionUtils.isEmpty(jobGradeList)) {
            String basedOnCode = isBasedOnGrade ? BasedOnEnum.GRADE.getCode() : BasedOnEnum.LEVEL.getCode();
            this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("建议职位的%1$s均小于该员工现%2$s。", "PromotionEdit_2",
                    "tdc-tjga-formplugin"), BasedOnEnum.getNameByCode(basedOnCode), BasedOnEnum.getNameByCode(basedOnCode)));
        }
        // The result is sorted by numeric id, not by sequence; beforeF7Select sets the display
        // order.
        return jobGradeList.stream().map(dy -> dy.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The detail action works on the grid's current row, which is the row whose link was
        // clicked.
        if (HRStringUtils.equals(operateKey, "viewresiondetail")) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            LOGGER.info("currentRowIndex:{}", currentRowIndex);
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            this.showSysReasonDetail(rowData);
        } else if (HRStringUtils.equals(operateKey, "commit") && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().updateView();
            IFormView parentView = getView().getParentView();
            if (parentView instanceof IListView && HRStringUtils.equals(((IListView) getView().getParentView()).getBillFormId(), "tjga_promotion")) {
                ((IListView) parentView).refresh();
                // Sends the parent list's pending refresh to the client, since the parent view is
                // not the one handling this request.
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 弹出晋升提名的系统建议详情预览。
     *
     * @param rowData 晋升提名信息
     */
    private void showSysReasonDetail(DynamicObject rowData) {
        // 提名方式：按职等提名或职级
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // Field paths follow the plan: the suggested name and the current id are read from the
        // grade columns or from the level columns.
        String sysJobField = isBasedOnGrade ? "sysjobgrade.name" : "sysjoblevel.name";
        String currField = isBasedOnGrade ? "currjobgrade.id" : "currjoblevel.id";

        String curJobName = rowData.getString("currjob.name");
        String nextJobGradeName = rowData.getString(sysJobField);
        String sysReason = rowData.getString("sysreason");
        DynamicObject eligibilityEntryDy = rowData.getDynamicObject("syseligibilityentry");

        // A row with no eligibility entry opens nothing; the method only logs and returns.
        if (TjgaObjectUtils.isEmpty(eligibilityEntryDy)) {
            LOGGER.info("eligibilityEntryDy isEmpty");
            return;
        }

        // 转为合规单对象
        DynamicObject[] eligibilityEntryDys = IEligibilityDomainService.getInstance()
                .queryEligibilityEntryDys("", new QFilter[]{new QFilter("id", "=", eligibilityEntryDy.getLong("id"))});

        DynamicObjectCollection ablConEntryDyCol = eligibilityEntryDys[0].getDynamicObjectCollection("entryentity");

        // Every value the detail form needs travels in this map as custom parameters; the keys
        // below are the contract with "tjga_reasondetail".
        Map<String, Object> customParamsMap = new HashMap<>();
        customParamsMap.put("curJobName", curJobName);
        customParamsMap.put("nextJobGradeName", nextJobGradeName);
        customParamsMap.put("sysReason", sysReason);
        customParamsMap.put("divisionage", rowData.get("entservicelen"));
        customParamsMap.put("positiongradeage", rowData.get("gradeduration"));
        // EligibilityExtendUtils adds further entries taken from the row to the same map.
        EligibilityExtendUtils.setValueFromEligibility(customParamsMap, rowData);
        // PASS_COMMON shows the description and rule of the first condition row in channel "1"
        // under the "common-" keys.
        if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_COMMON.getValue())) {
            List<DynamicObject> commonAblConEntryDys = ablConEntryDyCol.stream()
                    .filter(ablConEntryDy -> HRStringUtils.equals(ablConEntryDy.getString("channel"), "1"))
                    .collect(Collectors.toList());

            DynamicObject commonAblConEntryDy = commonAblConEntryDys.get(0);
            if (!HRObjectUtils.isEmpty(commonAblConEntryDy)) {
                customParamsMap.put("common-description", commonAblConEntryDy.getString("realcondescription"));
                customParamsMap.put("common-rule", commonAblConEntryDy.getString("rulecondition_tag"));
            }
        } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_GREEN.getValue())) {
            List<DynamicObject> greenAblConEntryDys = ablConEntryDyCol.stream()
                    .filter(ablConEntryDy -> HRStringUtils.equals(ablConEntryDy.getString("channel"), "2"))
                    .collect(Collectors.toList());

            DynamicObject greenAblConEntryDy = greenAblConEntryDys.get(0);
            if (!HRObjectUtils.isEmpty(greenAblConEntryDy)) {
                customParamsMap.put("green-description", greenAblConEntryDy.getString("realcondescription"));
                customParamsMap.put("green-rule", greenAblConEntryDy.getString("rulecondition_tag"));
            }
        } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_PASS.getValue())) {
            // For NO_PASS the next grade or level above the current one is looked up in the row's
            // "sysrankstd" standard and replaces the name set above.
            DynamicObject nextJobGrade = isBasedOnGrade ? IRankStandardAppService.getInstance()
                    .getNextJobGrade(TjgaObjectUtils.getLongValOfObject(rowData.get("sysrankstd")), rowData.getLong(currField)) :
                    IRankStandardAppService.getInstance()
                            .getNextJobLevel(TjgaObjectUtils.getLongValOfObject(rowData.get("sysrankstd")), rowData.getLong(currField));
            if (nextJobGrade == null) {
                // When no next grade or level exists, the literal text "null" is sent as the name.
                customParamsMap.put("nextJobGradeName", "null");
            } else {
                customParamsMap.put("nextJobGradeName", nextJobGrade.getString("name"));
            }
            // NO_PASS shows both channels; when several rows share a channel, the last one read
            // fills its keys. Any other reason sends only the base entries.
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
        // Opens the detail form as a modal dialog with the map attached as its custom parameters.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParamsMap);
        LOGGER.info("customParamsMap:{}", TjgaObjectUtils.toJSONString(customParamsMap));
        this.getView().showForm(showParameter);
    }

}
