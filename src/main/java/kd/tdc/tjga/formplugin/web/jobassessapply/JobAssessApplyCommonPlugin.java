/*
 * Edit-form plugin for rank-assessment application bills. Before binding, it fills the
 * self-assessment entry from the rank standard's required capability items and the
 * application-material entry from the assessment plan's material list, and it opens the evaluation
 * slide preview when review records exist. Before the form opens, it sets a caption from the
 * bill's security user name for two form ids. Toolbar operation "viewstdinfo" hands off to
 * RankStdService. Operation "viewdetails" builds a parameter map for the currently selected review
 * row, caches it as JSON and slides open the evaluation form. isBasedOnGrade decides everywhere
 * whether grade or level fields are compared.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.application.rankstd.RankStdService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.service.config.IReviewFormDomainService;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * @description: 【职级评审申报】
 * 1、表单打开前，修改标题
 * 2、查看职级标准信息、查看评审评议
 */
public class JobAssessApplyCommonPlugin extends HRDataBaseEdit implements JobAssessApplyConstants, UploadListener {
    private static final Log LOGGER = LogFactory.getLog(JobAssessApplyCommonPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        // The parent listeners must be registered first; the toolbar key is then added so its item
        // clicks reach this plugin.
        super.registerListener(eventObject);
        // 注册到工具栏
        this.addItemClickListeners("advcontoolbarap_cpl");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Self-assessment rows are built before material rows, but neither depends on the other;
        // both return early when their entry already has rows, so reopening a saved bill keeps its
        // data.
        super.beforeBindData(eventObject);
        // 初始化自评表
        showSelfAssEntry();
        // 申报材料
        showApplyMaterial();

        // The preview is opened, with no custom parameters, only when the bill already carries
        // review records; an empty entry leaves the slide panel closed.
        DynamicObjectCollection reviewEvaluateEntry = getModel().getEntryEntity("reviewevaluateentry");
        if (!CollectionUtils.isEmpty(reviewEvaluateEntry)) {
            ControlUtil.slidePreviewForm(getView(), "tjga_evaluation", null, false);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The show parameter is cast to BillShowParameter before its null check, so the check only
        // guards a missing parameter, not a different parameter type.
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        if (null != showParameter) {
            String formId = args.getFormShowParameter().getFormId();
            if ("tjga_empapply".equals(formId) || "tjga_cerapply".equals(formId)) {
                // The primary key may arrive as a String or a Long: "1001" becomes 1001L. Any
                // other type, including null, becomes 0, and no caption is set for a new, unsaved
                // bill.
                Object pkIdObj = showParameter.getPkId();
                long pkId;
                if (pkIdObj instanceof String) {
                    pkId = Long.parseLong(String.valueOf(pkIdObj));
                } else if (pkIdObj instanceof Long) {
                    pkId = (long) pkIdObj;
                } else {
                    pkId = 0L;
                }
                if (0L != pkId) {
                    // Only the secuser field is loaded, which is all the caption needs.
                    DynamicObject applyBillDyn = ApplyBillRepository.queryApplyBillById("secuser", pkId);
                    String applySecUserName = applyBillDyn.getString("secuser.name");
                    // The caption is replaced only when the user name is non-empty and the caller
                    // gave no caption, so an explicit caption always wins; the resource template
                    // puts the user name in place of {0}.
                    if (!StringUtils.isEmpty(applySecUserName) && HRStringUtils.isEmpty(showParameter.getCaption())) {
                        String caption = ResManager.loadKDString("职级申报-{0}", "JobAssessApplyCommonPlugin_1", "tdc-tjga-formplugin",
                            applySecUserName);
                        showParameter.setCaption(caption);
                    }
                }
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is assumed to be an AbstractOperate; only the two keys below are
        // handled and every other operation passes through unchanged.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (StringUtils.equals(operateKey, "viewstdinfo")) {
            RankStdService.viewRankStdInfo(this.getView());
        } else if ("viewdetails".equals(operateKey)) {
            showEvaluationDetails();
        }
    }

    /**
     * 读取职级标准中申报职级的必备能力项，初始化 [自评表]
     */
    private void showSelfAssEntry() {
        // Builds self-assessment rows from the rank standard referenced by the promotion entry,
        // keeping only the capability entries that belong to the applied-for grade or level.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        String billNo = dataEntity.getString("billno");
        LOGGER.info("showSelfAssEntry-billNo={}", billNo);
        // 职级标准
        Object rankStdId = dataEntity.get("promoentry.rankstd.id");
        LOGGER.info("showSelfAssEntry-rankStdId={}", String.valueOf(rankStdId));
        // Without a rank standard nothing is touched, including the weight column's visibility.
        if (null == rankStdId) {
            return;
        }
        HRBaseServiceHelper rankHelper = new HRBaseServiceHelper("tjga_rankstandardinfo");
        DynamicObject rankStdDyn = rankHelper.queryOne(rankStdId);
        // Weight-column visibility follows the standard's isweighton flag and is applied before
        // the early return below, so it is refreshed even when rows already exist.
        boolean isWeightOn = rankStdDyn.getBoolean("isweighton");
        if (isWeightOn) {
            view.setVisible(Boolean.TRUE, "weightper");
        } else {
            view.setVisible(Boolean.FALSE, "weightper");
        }
        // Existing self-assessment rows are never regenerated; only an empty entry gets filled.
        DynamicObjectCollection selfAssEntries = model.getEntryEntity("selfassentry");
        // 自评表已有数据
        if (!CollectionUtils.isEmpty(selfAssEntries)) {
            return;
        }
        // 判断是否按职位层级,增加判断
        boolean isBasedOnGrade = isBasedOnGrade();
        // Grade-based plans compare each entry's jobgrade with the promotion's supjobgrade;
        // level-based plans compare joblevel with supjoblevel.
        String rankRevField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        String supField = isBasedOnGrade ? "promoentry.supjobgrade.id" : "promoentry.supjoblevel.id";
        // The page cache key "finished" is reset to "false" each time the rows are about to be
        // generated.
        getPageCache().put("finished", "false");
        Object supJobGradeId = dataEntity.get(supField);
        LOGGER.info("showSelfAssEntry-supJobGradeId={}", String.valueOf(supJobGradeId));
        // 职级标准能力项等级
        DynamicObjectCollection rankStdAblEntries = rankStdDyn.getDynamicObjectCollection("rankstdablentry");
        LOGGER.info("showSelfAssEntry-rankStdAblEntries-size={}", rankStdAblEntries.size());
        List<DynamicObject> supJobGradeAblEntries = new ArrayList<>(10);
        for (DynamicObject rankStdAblEntry : rankStdAblEntries) {
            // An entry counts as required when its grade or level field equals the target id under
            // nullSafeEquals, where two nulls also match. Entries whose capability rank id equals
            // the one fixed id in the condition are excluded.
            long capRankVId = rankStdAblEntry.getLong("caprankv.id");
            // 职级标准能力项等级关联字段，相等表示是必备能力；排除特定的能力等级
            if (ObjectUtils.nullSafeEquals(rankStdAblEntry.get(rankRevField), supJobGradeId) && capRankVId != 1234567123456712345L) {
                supJobGradeAblEntries.add(rankStdAblEntry);
            }
        }
        // Rows are ordered by root-group number, then by seq within a group: (A01, seq 2), (A02,
        // seq 1), (A01, seq 1) sort to A01/1, A01/2, A02/1.
        supJobGradeAblEntries.sort((a, b) -> {
            String aRootNumber = a.getString("rootgroup.number");
            String bRootNumber = b.getString("rootgroup.number");
            int diff = aRootNumber.compareTo(bRootNumber);
            return diff == 0 ? a.getInt("seq") - b.getInt("seq") : diff;
        });
        LOGGER.info("showSelfAssEntry-supJobGradeAblEntries-size={}", supJobGradeAblEntries.size());
        // When no entry matches the target grade or level, the entry stays empty and no rows are
        // created.
        if (CollectionUtils.isEmpty(supJobGradeAblEntries)) {
            return;
        }
        // 删除明细残留的空行
        int oldEntryRowCount = model.getEntryRowCount("selfassentry");
        // Every current row index 0..n-1 is deleted so leftover blank rows do not precede the
        // generated ones; clearing the changed flag keeps this cleanup from marking the form
        // modified.
        model.deleteEntryRows("selfassentry", this.getIntArray(oldEntryRowCount));
        // 不算脏数据
        model.setDataChanged(false);
        // 刷新视图
        view.updateView("selfassentry");
        // 批量插入新数据
        int newEntryRowCount = supJobGradeAblEntries.size();
        // New rows are created in one batch with indexes 0..n-1, so index i lines up with the i-th
        // sorted capability entry in the loop below.
        model.batchCreateNewEntryRow("selfassentry", newEntryRowCount);
        model.beginInit();
        for (int i = 0; i < supJobGradeAblEntries.size(); i++) {
            DynamicObject rankStdAblEntry = supJobGradeAblEntries.get(i);
            model.setValue("abilitygroupid", rankStdAblEntry.get("capitemv.group"), i);
            model.setValue("abilityitemid", rankStdAblEntry.get("capitemv"), i);
            model.setValue("abilityrankid", rankStdAblEntry.get("caprankv"), i);
            // Weights are copied only when weighting is on; otherwise weightper stays at its
            // default on the hidden column.
            if (isWeightOn) {
                model.setValue("weightper", rankStdAblEntry.get("weight"), i);
            }
        }
        model.endInit();
        // The model is marked unchanged so opening the form does not count as a user edit. Each
        // generated row is still flagged dirty, biz-changed and push-changed, so the rows
        // themselves keep a changed state.
        model.setDataChanged(false);
        // 刷新视图
        view.updateView("selfassentry");
        // 设置entry明细实体被修改
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("selfassentry");
        entryEntities.forEach(entryEntity -> {
            entryEntity.getDataEntityState().setBizChanged(Boolean.TRUE);
            entryEntity.getDataEntityState().setDirty(Boolean.TRUE);
            entryEntity.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
    }

    /**
     * 初始化材料提交录入的时候，需要带出来明细
     */
    private void showApplyMaterial() {
        // Fills the material entry with one row per material listed on the bill's assessment plan,
        // unless the entry already has rows.
        IDataModel model = this.getModel();
        DynamicObjectCollection applyMaterialEntries = model.getEntryEntity("applymaterialentry");
        // 已有申报材料，不处理
        if (!CollectionUtils.isEmpty(applyMaterialEntries)) {
            return;
        }

        DynamicObject assessPlan = this.getModel().getDataEntity(true).getDynamicObject("assessplan");
        // A bill with no plan, or a plan with no material rows, hides the material entry instead
        // of showing it empty.
        if (null == assessPlan) {
            getView().setVisible(false, "applymaterialentry");
            return;
        }
        // 评审材料
        DynamicObjectCollection assMataEntries = assessPlan.getDynamicObjectCollection("assmataentry");
        if (CollectionUtils.isEmpty(assMataEntries)) {
            getView().setVisible(false, "applymaterialentry");
            return;
        }
        getView().setVisible(true, "applymaterialentry");
        // 删除明细残留的空行
        int oldEntryRowCount = model.getEntryRowCount("applymaterialentry");
        // Leftover rows are removed by index, as in the self-assessment entry, before the batch
        // insert.
        model.deleteEntryRows("applymaterialentry", this.getIntArray(oldEntryRowCount));
        // 不算脏数据
        model.setDataChanged(false);
        // 刷新视图
        getView().updateView("applymaterialentry");

        // 批量插入新数据
        model.batchCreateNewEntryRow("applymaterialentry", assMataEntries.size());
        model.beginInit();
        for (int i = 0; i < assMataEntries.size(); i++) {
            DynamicObject assMataEntry = assMataEntries.get(i);
            // Row i receives the applymaterialid of plan material i, so the plan's order is kept.
            model.setValue("materialscmid", assMataEntry.get("applymaterialid"), i);
        }
        model.endInit();
        // As with the self-assessment rows, the model is marked unchanged while each new row's
        // state is flagged changed.
        model.setDataChanged(false);
        // 设置entry明细实体被修改
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("applymaterialentry");
        entryEntities.forEach(entryEntity -> {
            entryEntity.getDataEntityState().setBizChanged(Boolean.TRUE);
            entryEntity.getDataEntityState().setDirty(Boolean.TRUE);
            entryEntity.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
    }

    /**
     * Returns the indexes 0..rowCount-1 for deleteEntryRows; rowCount 3 gives {0, 1, 2}, and 0
     * gives an empty array.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * 判断该评审计划是否为岗位等级
     */
    private boolean isBasedOnGrade() {
        // Any basedon value other than the LEVEL code, including null or empty, is treated as
        // grade-based.
        String basedOn = getModel().getDataEntity().getString("assessplan.basedon");
        return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
    }

    /**
     * 查看评审评议
     */
    private void showEvaluationDetails() {
        // Collects everything the evaluation form needs for the selected review row into
        // customParams, then caches it and opens the slide preview.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 申报实体-职级申报
        final long rankStdId = dataEntity.getLong("promoentry.rankstd.id");
        // 职级标准为空的时候
        if (rankStdId == 0) {
            // getLong yields 0 when the promotion entry has no rank standard, and then no preview
            // is shown.
            return;
        }
        boolean isBasedOnGrade = isBasedOnGrade();
        // The standard's rankstdrentry rows carry versioned jobgradev/joblevelv fields, while its
        // rankstdablentry rows carry jobgrade/joblevel, so two different field names are chosen.
        String rankStdField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
        String rankStdAblField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";

        final Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject promoEntryDy = getModel().getDataEntity().getDynamicObject("promoentry");
        // 评审评议
        String caption = ResManager.loadKDString("评审评议", "JobAssessApplyCommonPlugin_0", "tdc-tjga-formplugin");

        // 获取职级标准
        QFilter qFilter = new QFilter("id", "=", rankStdId);
        // The standard is looked up by id and the first result is used.
        DynamicObject rankStandardDy = IRankStandardDomainService.getInstance().queryRankStandards("", new QFilter[]{qFilter})[0];

        long applyJobGradeId = promoEntryDy.getLong(supField);
        DynamicObjectCollection rankstdrEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdrentry");
        // Keeps the rankstdrentry rows for the applied-for grade or level; without one there are
        // no scoring settings and no preview opens.
        List<DynamicObject> rankstdrEntryDys = rankstdrEntryDyCol.stream().filter(rankstdrEntryDy -> rankstdrEntryDy.getLong(rankStdField) == applyJobGradeId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rankstdrEntryDys)) {
            return;
        }
        // 该职位层级级对应的 能力项和等级
        DynamicObjectCollection rankstdAblEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdablentry");
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
        boolean isweighton = rankStandardDy.getBoolean("isweighton");
        // Capability entries for the same grade or level become CapItemEvalParamInfo objects in
        // collection order; the list is later used both as JSON for the form and to look up
        // weights for the total.
        rankstdAblEntryDyCol.stream().filter(rankstdAblEntryDy -> rankstdAblEntryDy.getLong(rankStdAblField) == applyJobGradeId)
                .forEach(rankstdAblEntryDy -> formatCapItemEvalParamInfos(isweighton, rankstdAblEntryDy, capItemEvalParamInfos));

        customParams.put("caption", caption);
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("isweighton", isweighton);
        // issumscore and, below, judgeevalway come from the first matching rankstdrentry row only.
        customParams.put("issumscore", rankstdrEntryDys.get(0).get("issumscore"));
        customParams.put("reviewformv", promoEntryDy.getString("reviewform.id"));
        // 评分方式
        customParams.put("judgeevalway", rankstdrEntryDys.get(0).get("judgeevalway"));
        // reviewevaluateentry 明细表当前行，用于获取通过状态(examres)和意见(examoverall)
        int selectRow = getModel().getEntryCurrentRowIndex("reviewevaluateentry");

        // 获取申报单id
        Long applyBillId = getModel().getDataEntity().getLong("id");
        // The bill id is passed so the evaluation form can relate the preview to this application.
        customParams.put("applyBillId", applyBillId);
        // 操作状态view
        long resoerId = this.getResoerId(selectRow, customParams);
        // getResoerId has already added resoerId and examAssessId when the selected row names a
        // reviewer; these keys mark the page as opened from this bill in view status.
        customParams.put("fromPage", "tjga_evaluation");
        customParams.put("operationStatusView", "1");
        // Handler and time read the current row again themselves, so they agree with selectRow as
        // long as the selection does not change in between.
        showHandlerAndTime(customParams);

        // 获取客观评审总分
        computeTotalScore(resoerId, promoEntryDy, capItemEvalParamInfos, isweighton, customParams);

        // 结果填写
        Object examResObj = getModel().getValue("examres", selectRow);
        // Pass maps to "1" and no-pass to "2"; any other result leaves radiogroupfield unset.
        if (DeciderResultEnum.PASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "1");
        } else if (DeciderResultEnum.NOPASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "2");
        }

        // The opinion field is a multilingual value; only the text for the current locale is
        // passed on.
        OrmLocaleValue examOverallOlv = (OrmLocaleValue) getModel().getValue("examoverall", selectRow);
        if (null != examOverallOlv) {
            customParams.put("textareafield", examOverallOlv.getLocaleValue());
        }
        // The same map is cached as JSON through the app service and then handed to the preview
        // form directly.
        IRankStandardAppService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));
        ControlUtil.slidePreviewForm(getView(), "tjga_evaluation", customParams, true);
    }

    /**
     * 获取界面选中行的resoerid
     *
     * @return 选中行的评审人id，没有则为0
     */
    private long getResoerId(int selectRow, final Map<String, Object> customParams) {
        // Picks the reviewer of the selected row in a fixed priority order: person, then member,
        // then system user; the first non-null wins. When it finds one, it also stores resoerId
        // and that reviewer's examine-assess id. When none is set, it returns 0 and adds no keys.
        DynamicObject personDyn = (DynamicObject) getModel().getValue("personid", selectRow);
        DynamicObject memDyn = (DynamicObject) getModel().getValue("exammem", selectRow);
        DynamicObject sysDyn = (DynamicObject) getModel().getValue("examsysuser", selectRow);
        long resoerId = 0L;
        if (null != personDyn) {
            resoerId = personDyn.getLong("id");
            customParams.put("resoerId", resoerId);
            customParams.put("examAssessId", getExamAssessId(resoerId));
        } else if (memDyn != null) {
            resoerId = memDyn.getLong("id");
            customParams.put("resoerId", resoerId);
            customParams.put("examAssessId", getExamAssessId(resoerId));
        } else if (sysDyn != null) {
            resoerId = sysDyn.getLong("id");
            customParams.put("resoerId", resoerId);
            customParams.put("examAssessId", getExamAssessId(resoerId));
        }
        return resoerId;
    }

    /**
     * Converts one capability entry into a CapItemEvalParamInfo and appends it to the shared list.
     * Entries whose rank carries the same fixed id excluded from the self-assessment rows are
     * skipped here too.
     */
    private void formatCapItemEvalParamInfos(boolean isweighton, DynamicObject rankstdAblEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
        DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
        if (caprankv != null && caprankv.getLong("id") == 1234567123456712345L) {
            return;
        }
        // With weighting off the weight is -1, so callers can tell "no weight" from a real weight
        // of 0.
        Integer weight = isweighton ? rankstdAblEntryDy.getInt("weight") : -1;
        // A missing capability rank gives rank id 0 and empty rank name and group subdefinition
        // rather than failing.
        capItemEvalParamInfos.add(new CapItemEvalParamInfo(capacityItem.getLong("id"),
                capacityItem.getString("name"), rankstdAblEntryDy.getLong("rootgroup.id"), rankstdAblEntryDy.getString("rootgroup.name"),
                caprankv == null ? 0L : caprankv.getLong("id"),
                caprankv == null ? "" : caprankv.getString("rankname"),
                caprankv == null ? "" : caprankv.getString("groupsubdefinition"), weight));
    }

    /**
     * 评审人和处理时间
     */
    private void showHandlerAndTime(final Map<String, Object> customParams) {
        //评审人和处理时间
        int selectRow = getModel().getEntryCurrentRowIndex("reviewevaluateentry");
        // Handler name and time are added only when the selected row has a system user; otherwise
        // both keys are absent.
        DynamicObject examSysUser = (DynamicObject) getModel().getValue("examsysuser", selectRow);

        Date endTime = (Date) getModel().getValue("endtime", selectRow);
        if (null != examSysUser) {
            // 评审人和处理时间
            String handlerName = examSysUser.getString("name");
            String handlerNumber = examSysUser.getString("number");
            String handleTime = HRDateTimeUtils.getTrancateDateFromDate(endTime);
            // A non-empty name is shown as "name number", for example "Zhang 00123"; an empty
            // name, or an empty truncated end date, shows as "-".
            String showHandlerName = StringUtils.isEmpty(handlerName) ? "-" : handlerName + " " + handlerNumber;
            String showHandleTime = StringUtils.isEmpty(handleTime) ? "-" : handleTime;
            customParams.put("showHandlerName", showHandlerName);
            customParams.put("showHandleTime", showHandleTime);
        }
    }

    /**
     * 计算客观评审总分
     */
    private void computeTotalScore(long resoerId, DynamicObject promoEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos, boolean isweighton, final Map<String, Object> customParams) {
        // Reads the bill again through ApplyBillRepository by id, not from the form model, and
        // totals the objective scores of the review record for the given reviewer.
        DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("", this.getModel().getDataEntity().getLong("id"));
        // reviewevaluateentry 客观评审记录
        DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");
        // The first review record whose person, member or system-user id equals resoerId is used;
        // without a match no total is added.
        List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream().filter(jobExamEntryDy -> jobExamEntryDy.getLong("personid.id") == resoerId || jobExamEntryDy.getLong("exammem.id") == resoerId || jobExamEntryDy.getLong("examsysuser.id") == resoerId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(jobExamEntryDyLists)) {
            return;
        }
        // 申报人评审记录
        DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
        DynamicObjectCollection reviewEvaluateSubEntryDyCol = jobExamEntryDy.getDynamicObjectCollection("reviewevaluatesubentry");
        // 评审表
        long reviewformId = promoEntryDy.getLong("reviewform.id");
        // A total is computed only when the promotion entry names a review form and the record has
        // sub-entries.
        if (reviewformId != 0 && reviewEvaluateSubEntryDyCol.size() > 0) {
            DynamicObject reviewform = IReviewFormDomainService.getInstance().queryReviewFormById("", reviewformId);
            String reviewType = reviewform.getString("reviewtype");
            // Only score and star-score review forms produce a total; other review types leave
            // allScore unset.
            if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ||
                    HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
                BigDecimal allScore = BigDecimal.ZERO;
                final Map<Long, CapItemEvalParamInfo> capItemIdToInfoMaps = capItemEvalParamInfos.stream().collect(Collectors.toMap(CapItemEvalParamInfo::getCapItemId, Function.identity()));
                for (DynamicObject reviewEvaluateSubEntryDy : reviewEvaluateSubEntryDyCol) {
                    BigDecimal score;
                    // With weighting on, a SCORE form gives score × weight / 100 at the form's
                    // decimal scale: 80 × 30 / 100 = 24. A star form gives ranknum × scoreweight ×
                    // weight / 100 at scale 2: 4 × 10 × 30 / 100 = 12.00. The weight is looked up
                    // by the sub-entry's capability item id in the map built above.
                    if (isweighton) {
                        // 权重开启
                        CapItemEvalParamInfo capItemEvalParamInfo = capItemIdToInfoMaps.get(reviewEvaluateSubEntryDy.getLong("capitemvid.id"));
                        Integer weight = capItemEvalParamInfo.getWeight();
                        // 分数 * 权重/100
                        score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ?
                                reviewEvaluateSubEntryDy.getBigDecimal("score").multiply(new BigDecimal(weight)).divide(new BigDecimal(100), Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(reviewform.getString("decimal"))), RoundingMode.HALF_UP) :
                                reviewEvaluateSubEntryDy.getBigDecimal("ranknum").multiply(new BigDecimal(reviewform.getInt("scoreweight"))).multiply(new BigDecimal(weight)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    } else {
                        // With weighting off, the raw score or rank number is added unchanged.
                        score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ? reviewEvaluateSubEntryDy.getBigDecimal("score") : reviewEvaluateSubEntryDy.getBigDecimal("ranknum");
                    }
                    // Sub-entries without a value are skipped, so they contribute nothing to the
                    // sum.
                    if (Objects.nonNull(score)) {
                        allScore = allScore.add(score);
                    }
                }
                // A total of exactly zero is not passed on, so the form receives no allScore key
                // in that case.
                if (allScore.compareTo(BigDecimal.ZERO) != 0) {
                    customParams.put("allScore", allScore.toString());
                }
            }
        }

    }

    /**
     * Finds this bill's examine-assess record whose resoer, cttresoer or secuser equals the
     * reviewer id; the bill filter and the OR-combined reviewer filter must both hold. The id is
     * returned as a string, or "" when no record matches.
     */
    private String getExamAssessId(final long resoerId) {
        long applyBillId = this.getModel().getDataEntity().getLong("id");
        QFilter applyQFilter = new QFilter("assessapply", "=", applyBillId);
        QFilter resoerQFilter = new QFilter("resoer", "=", resoerId);
        QFilter memberQFilter = new QFilter("cttresoer", "=", resoerId);
        QFilter secUserQFilter = new QFilter("secuser", "=", resoerId);
        DynamicObject dynamicObject = ExamineAssessRepository.queryOneExamineAssess("id", new QFilter[]{applyQFilter, resoerQFilter.or(memberQFilter).or(secUserQFilter)});
        return dynamicObject == null ? "" : dynamicObject.getString("id");
    }

}
