/*
 * Shared edit plugin for exam-related bills. On load it hides the termination notice unless the
 * record is terminated, and it makes terminated records read-only outside tjga_examschedule. On
 * bind it appends the linked application's material rows to this form's material entry. For
 * tjga_examschedule and tjga_deciderassess forms with review rows it opens an empty
 * tjga_evaluation side preview. After the viewdetails operation it builds a parameter map from the
 * rank standard, the selected reviewer row, the application bill and the schedule, caches it as
 * JSON, and slides the evaluation form open with it.
 */
package kd.tdc.tjga.formplugin.web.common;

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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.application.config.IRankStandardAppService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.repository.ReviewModeRepository;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.service.config.IReviewFormDomainService;
import kd.tdc.tjga.common.constants.CommonConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

public class ExamBaseBillEditPlugin extends HRDataBaseEdit {
    /**
     * Looked up once for the class and used only in beforeClosed.
     */
    private static final FormCommonService FORM_COMMON_SERVICE = (FormCommonService) ServiceFactory.getService(FormCommonService.class);

    /**
     * Control hidden in afterLoadData for non-terminated records and again when CLOSE_WARN is
     * clicked.
     */
    private static final String TERMINATEDAP = "terminatedap";
    private static final String CLOSE_WARN = "closewarn";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration click() would not receive CLOSE_WARN clicks, and the notice
        // could not be dismissed.
        this.addClickListeners(new String[]{CLOSE_WARN});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        // 终止状态提示及查看状态处理
        super.afterLoadData(eventObject);
        String examineStatus = (String) this.getModel().getValue("examinestatus");
        // Any status other than the TERMINATED code hides the notice.
        if (!HRStringUtils.equals(examineStatus, ExamArrangeStatusEnum.TERMINATED.getStatus())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{TERMINATEDAP});
        } else {
            // Terminated records become read-only on every form except the schedule form itself.
            // There the notice stays visible and the operation status is left as it is.
            if (!"tjga_examschedule".equals(this.getView().getEntityId())) {

                this.getView().setStatus(OperationStatus.VIEW);

            }
        }
        // Clears the changed flag last, so the loaded record starts out unchanged.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 申请材料处理
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Only a positive id loads the application. Otherwise the material entry is not touched.
        long assessApplyId = dataEntity.getLong("assessapply.id");
        if (assessApplyId > 0) {
            DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("", assessApplyId);
            // 格式化评审材料分录
            formatMaterialEntry(applyBill);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (HRStringUtils.equals(CLOSE_WARN, key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{TERMINATEDAP});
        }
    }

    /**
     * 格式化申请材料
     *
     * @param applyBill
     */
    private void formatMaterialEntry(DynamicObject applyBill) {
        // Rows are appended before the check, so the entry's visibility reflects its size after
        // copying, counting any rows it already had.
        formatEntry(applyBill);
        DynamicObjectCollection collection = this.getModel().getEntryEntity("applymaterialentry");
        if (CollectionUtils.isEmpty(collection)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"applymaterialentry"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"applymaterialentry"});
        }
    }

    private void formatEntry(DynamicObject applyBill) {
        // Each of the application's material rows becomes a new row here, copying only the fields
        // named in CommonConstants.MATERIAL_FIELDS_ARR. Existing rows are kept, so 2 existing rows
        // plus 3 from the bill gives 5.
        DynamicObjectCollection materialEntry = applyBill.getDynamicObjectCollection("applymaterialentry");
        DynamicObjectCollection applyMaterialEntry = this.getModel().getEntryEntity("applymaterialentry");
        materialEntry.forEach(material -> {
            DynamicObject dyn = applyMaterialEntry.addNew();
            for (String field : CommonConstants.MATERIAL_FIELDS_ARR) {
                dyn.set(field, material.get(field));
            }
        });
        // The rows were added through the data object rather than setValue, so the entry cache and
        // the grid are refreshed explicitly for the new rows to appear.
        this.getModel().updateEntryCache(applyMaterialEntry);
        this.getView().updateView(applyMaterialEntry.getDynamicObjectType().getName());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Opens the evaluation preview without parameters during binding. showEvaluationDetails
        // later opens it again with a full map.
        initPreviewForm();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Only the viewdetails operation opens the evaluation details for the selected review row.
        if ("viewdetails".equals(key)) {
            showEvaluationDetails();
        }
    }

    private boolean isBasedOnGrade() {
        // True for every basedon value other than the LEVEL code, so grade fields are used unless
        // the plan is based on level.
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
    }

    /**
     * 打开评议详情侧滑页面
     */
    private void showEvaluationDetails() {
        // With no rank standard on the promotion entry the method returns without opening
        // anything.
        long rankStdId = this.getModel().getDataEntity(true).getLong("promoentry.rankstd.id");
        if (rankStdId == 0) {
            return;
        }
        boolean isBasedOnGrade = isBasedOnGrade();
        // The three field names are chosen together. For example, a LEVEL plan matches
        // rankstdrentry rows by joblevelv.id and ability rows by joblevel.id against
        // promoentry.supjoblevel.id.
        String rankStdField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
        String rankStdAblField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";
        Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject promoEntryDy = this.getModel().getDataEntity().getDynamicObject("promoentry");
        String caption = ResManager.loadKDString("评审评议", "ExamBaseBillEditPlugin_0", "tdc-tjga-formplugin");
        // The standard is queried by its id, and the first element of the result array is used.
        QFilter qFilter = new QFilter("id", "=", rankStdId);
        //获取评议标准
        DynamicObject rankStandardDy = IRankStandardDomainService.getInstance().queryRankStandards("", new QFilter[]{qFilter})[0];
        // 申报职级id
        long applyJobGradeId = promoEntryDy.getLong(supField);

        //评议标准维度分录
        DynamicObjectCollection rankstdrEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdrentry");
        // Dimension rows for the declared rank. The first match supplies issumscore and
        // judgeevalway, and no match ends the method before anything is shown.
        List<DynamicObject> rankstdrEntryDys = rankstdrEntryDyCol.stream().
                filter(rankstdrEntryDy -> rankstdrEntryDy.getLong(rankStdField) == applyJobGradeId).
                collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rankstdrEntryDys)) {
            return;
        }

        //评议标准能力项分录
        DynamicObjectCollection rankstdAblEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdablentry");
        // Ability rows for the same rank become CapItemEvalParamInfo entries in entry order;
        // formatCapItemEvalParamInfos skips some rows.
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
        boolean isweighton = rankStandardDy.getBoolean("isweighton");
        rankstdAblEntryDyCol.stream().filter(rankstdAblEntryDy -> rankstdAblEntryDy.getLong(rankStdAblField) == applyJobGradeId)
                .forEach((rankstdAblEntryDy) -> formatCapItemEvalParamInfos(isweighton, rankstdAblEntryDy, capItemEvalParamInfos));
        customParams.put("caption", caption);
        // The list travels as JSON, so the evaluation form receives it as a string.
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("isweighton", isweighton);
        customParams.put("issumscore", rankstdrEntryDys.get(0).get("issumscore"));
        customParams.put("reviewformv", promoEntryDy.getString("reviewform.id"));
        customParams.put("judgeevalway", rankstdrEntryDys.get(0).get("judgeevalway"));

        int index = ((EntryGrid) this.getControl("reviewevaluateentry")).getSelectRows()[0];
        DynamicObject examEntryRow = this.getModel().getEntryEntity("reviewevaluateentry").get(index);
        // The reviewer id is personid.id when personid is set, else exammem.id when non-zero, else
        // examsysuser.id. For example, no person, exammem 0 and examsysuser 77 gives 77.
        long resoerId = examEntryRow.get("personid") == null ? (examEntryRow.getLong("exammem.id") == 0 ?
                examEntryRow.getLong("examsysuser.id") : examEntryRow.getLong("exammem.id")) : examEntryRow.getLong("personid.id");
        // 计算总分
        computeTotalScore(resoerId, promoEntryDy, capItemEvalParamInfos, isweighton, customParams);

        // 处理结果
        int currentRow = this.getModel().getEntryCurrentRowIndex("reviewevaluateentry");
        // Result and overall comment come from the entry's current row, which is read separately
        // from the selected grid row used above.
        Object examResObj = this.getModel().getValue("examres", currentRow);
        OrmLocaleValue examOverallOlv = (OrmLocaleValue) this.getModel().getValue("examoverall", currentRow);
        if (null != examOverallOlv) {
            customParams.put("textareafield", examOverallOlv.getLocaleValue());
        }
        // PASS sends radio value 1 and NOPASS sends 2. Any other result leaves radiogroupfield
        // unset.
        if (DeciderResultEnum.PASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "1");
        }
        if (DeciderResultEnum.NOPASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "2");
        }
        customParams.put("applyBillId", this.getModel().getDataEntity().get("assessapply.id"));
        customParams.put("resoerId", resoerId);
        customParams.put("fromPage", "tjga_evaluation");
        customParams.put("operationStatusView", "1");
        // An empty string is sent when no assessment matches the reviewer.
        customParams.put("examAssessId", getExamAssessId(resoerId));
        // 评审安排信息
        customParams.put("examScheduleInfo", cacheExamScheduleInfo());
        formatHandlerAndTime(customParams);

        // The complete map, schedule and handler data included, is cached as JSON before the side
        // form opens with the same map.
        IRankStandardAppService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));

        // Passes true here, where initPreviewForm passes false with no parameters.
        ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", customParams, true);
    }


    private String cacheExamScheduleInfo() {
        // On the schedule form the record itself is the schedule. Other forms read it from their
        // examschedule reference.
        String entityId = this.getView().getEntityId();
        DynamicObject examSchedule;
        if (HRStringUtils.equals(entityId, "tjga_examschedule")) {
            examSchedule = this.getModel().getDataEntity();
        } else {
            examSchedule = this.getModel().getDataEntity().getDynamicObject("examschedule");
        }
        Map<String, Object> scheduleInfo = new HashMap<>(16);

        //评审方式
        String reviewmodeName = examSchedule.getString("reviewmode.name");
        // Each key is added only when its value is present or non-zero, so the JSON leaves out
        // empty items. For example, a duration of 0 omits exampart.
        if (HRStringUtils.isNotEmpty(reviewmodeName)) {
            scheduleInfo.put("exammode", reviewmodeName);
        }
        String reviewvenue = examSchedule.getString("reviewvenue");
        // 评审地点
        if (HRStringUtils.isNotEmpty(reviewvenue)) {
            scheduleInfo.put("examdes", reviewvenue);
        }
        // 评审时长
        int reviewduration = examSchedule.getInt("reviewduration");
        if (reviewduration != 0) {
            scheduleInfo.put("exampart", reviewduration);
        }
        // 本次评审时间
        Date examStartDate = examSchedule.getDate("reviewstarttime");
        if (examStartDate != null) {
            // Start time is sent as epoch milliseconds.
            scheduleInfo.put("examtime", (examStartDate).getTime());
        }
        // 评审流程
        Long reviewModeId = examSchedule.getLong("reviewmode.id");
        // The review process text is loaded separately by review mode id, selecting only the
        // reviewprocess field.
        DynamicObject reviewMode = ReviewModeRepository.queryReviewModeById("reviewprocess", reviewModeId);
        if (reviewMode != null) {
            scheduleInfo.put("examflow", reviewMode.getString("reviewprocess"));
        }
        return SerializationUtils.toJsonString(scheduleInfo);
    }

    private void formatCapItemEvalParamInfos(boolean isWeightOn, DynamicObject rankstdAblEntryDy,
                                             List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        // A null caprankv yields rank id 0 with an empty name and an empty definition.
        DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
        DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
        // 存在等级选择空行的时候跳过
        if (caprankv != null && caprankv.getLong("id") == 1234567123456712345L) {
            return;
        }
        // -1 stands for weighting off. With weighting on, the row's weight is used and
        // computeTotalScore divides it by 100.
        Integer weight = isWeightOn ? rankstdAblEntryDy.getInt("weight") : -1;
        capItemEvalParamInfos.add(new CapItemEvalParamInfo(
                capacityItem.getLong("id"),
                capacityItem.getString("name"),
                rankstdAblEntryDy.getLong("rootgroup.id"),
                rankstdAblEntryDy.getString("rootgroup.name"),
                caprankv == null ? 0L : caprankv.getLong("id"),
                caprankv == null ? "" : caprankv.getString("rankname"),
                caprankv == null ? "" : caprankv.getString("groupsubdefinition"),
                weight
        ));
    }

    /**
     * Sums the reviewer's sub-row scores from the application bill and puts allScore only when the
     * total is non-zero. It returns early without a score when no review row matches, the review
     * form id is 0, there are no sub rows, or the form type is neither SCORE nor STAR_SCORE.
     */
    private void computeTotalScore(long resoerId, DynamicObject promoEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos, boolean isweighton, Map<String, Object> customParams) {
        DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("", this.getModel().getDataEntity().getDynamicObject("assessapply").getLong("id"));
        // 评审评议分录
        DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");
        // A bill row belongs to the reviewer when any of its three id fields equals resoerId. Only
        // the first such row is scored.
        List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream().filter(jobExamEntryDy1 ->
                (jobExamEntryDy1.getLong("personid.id") == resoerId)
                        || (jobExamEntryDy1.getLong("exammem.id") == resoerId)
                        || (jobExamEntryDy1.getLong("examsysuser.id") == resoerId)
        ).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(jobExamEntryDyLists)) {
            return;
        }
        DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
        // 评审评议维度分录
        DynamicObjectCollection reviewEvaluateSubEntryDyCol = jobExamEntryDy.getDynamicObjectCollection("reviewevaluatesubentry");

        long reviewformId = TjgaObjectUtils.getLongValOfObject(promoEntryDy.getLong("reviewform.id"));
        if (reviewformId == 0) {
            return;
        }
        if (reviewEvaluateSubEntryDyCol.size() <= 0) {
            return;
        }
        //评审表单
        DynamicObject reviewform = IReviewFormDomainService.getInstance().queryReviewFormById("", reviewformId);
        String reviewType = reviewform.getString("reviewtype");
        if (!(HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ||
                HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType()))) {
            return;
        }
        BigDecimal allScore = BigDecimal.ZERO;
        // Indexes by capability item id so each sub row finds its weight. Collectors.toMap throws
        // IllegalStateException if two infos share an item id.
        Map<Long, CapItemEvalParamInfo> capItemIdToInfoMaps = capItemEvalParamInfos.stream().collect(Collectors.toMap(CapItemEvalParamInfo::getCapItemId, Function.identity()));
        for (DynamicObject reviewEvaluateSubEntryDy : reviewEvaluateSubEntryDyCol) {
            BigDecimal score;
            if (isweighton) {
                CapItemEvalParamInfo capItemEvalParamInfo = capItemIdToInfoMaps.get(reviewEvaluateSubEntryDy.getLong("capitemvid.id"));
                Integer weight = capItemEvalParamInfo.getWeight();
                // SCORE: score × weight / 100, HALF_UP at the form's decimal scale, so 85 × 30 /
                // 100 = 25.50 at scale 2. STAR_SCORE: ranknum × scoreweight × weight / 100 at
                // scale 2, so 4 × 20 × 30 / 100 = 24.00.
                score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
                        ? reviewEvaluateSubEntryDy.getBigDecimal("score").multiply(new BigDecimal(weight)).divide
                        (new BigDecimal(100), Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(reviewform.getString("decimal"))), RoundingMode.HALF_UP)
                        : reviewEvaluateSubEntryDy.getBigDecimal("ranknum").multiply(new BigDecimal(reviewform.getInt("scoreweight"))).multiply(new BigDecimal(weight)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            } else {
                // Without weighting the raw score, or ranknum for star forms, is added unchanged.
                score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
                        ? reviewEvaluateSubEntryDy.getBigDecimal("score")
                        : reviewEvaluateSubEntryDy.getBigDecimal("ranknum");
            }
            // Null scores add nothing to the total.
            if (Objects.nonNull(score)) {
                allScore = allScore.add(score);
            }
        }
        // A zero total is handled like no score, and allScore stays absent from the map.
        if (allScore.compareTo(BigDecimal.ZERO) != 0) {
            customParams.put("allScore", allScore.toString());
        }
    }

    /**
     * 处理时间和处理人
     */
    private void formatHandlerAndTime(Map<String, Object> customParams) {
        // Handler and time come from the entry's current row and are put only when examsysuser is
        // set.
        int selectRow = this.getModel().getEntryCurrentRowIndex("reviewevaluateentry");
        DynamicObject examSysUser = (DynamicObject) this.getModel().getValue("examsysuser", selectRow);
        Date endTime = (Date) this.getModel().getValue("endtime", selectRow);
        if (null != examSysUser) {
            String handlerName = examSysUser.getString("name");
            String handlerNumber = examSysUser.getString("number");
            String handleTime = HRDateTimeUtils.getTrancateDateFromDate(endTime);
            // The handler is shown as name, a space and number, or - when the name is empty. The
            // time is the truncated end date, or - when empty.
            String showHandlerName = StringUtils.isEmpty(handlerName) ? "-" : handlerName + " " + handlerNumber;
            String showHandleTime = StringUtils.isEmpty(handleTime) ? "-" : handleTime;
            customParams.put("showHandlerName", showHandlerName);
            customParams.put("showHandleTime", showHandleTime);
        }
    }

    /**
     * 获取考核id
     *
     * @return
     */
    private String getExamAssessId(long resoerId) {
        long applyBillId = this.getModel().getDataEntity().getLong("assessapply.id");
        // Looks up one assessment of this application whose resoer, cttresoer or secuser equals
        // resoerId, and returns its id as a string.
        QFilter applyQFilter = new QFilter("assessapply", "=", applyBillId);
        QFilter resoerQFilter = new QFilter("resoer", "=", resoerId);
        QFilter memberQFilter = new QFilter("cttresoer", "=", resoerId);
        QFilter secUserQFilter = new QFilter("secuser", "=", resoerId);
        DynamicObject dynamicObject = ExamineAssessRepository.queryOneExamineAssess("id", new QFilter[]{applyQFilter, resoerQFilter.or(secUserQFilter).or(memberQFilter)});
        return dynamicObject == null ? "" : dynamicObject.getString("id");
    }

    private void initPreviewForm() {
        String entityId = this.getView().getEntityId();
        // Only these two forms open the preview, and only when the review entry already has rows.
        if ("tjga_examschedule".equals(entityId) || "tjga_deciderassess".equals(entityId)) {
            DynamicObjectCollection reviewEvaluateEntry = this.getModel().getEntryEntity("reviewevaluateentry");
            if (!CollectionUtils.isEmpty(reviewEvaluateEntry)) {
                ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", null, false);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on close with these three keys, one of them the material entry that afterBindData
        // fills in code.
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"selfsum", "selfsumviewlabel", "applymaterialentry"});
    }

}
