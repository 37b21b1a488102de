/*
 * Drives the edit form of a promotion assessment bill: it shows the applicant card, copies entries
 * from the linked application bill and runs a self-assessment view that moves through one
 * capability item at a time. The two load events set the call order. afterLoadData runs
 * initBillInfo, which caches review-form settings such as reviewFormId, reviewType and scoreRange.
 * afterBindData then runs initData, which builds the grouped item list, a circular previous/next
 * chain and the per-item detail cache. All shared state lives in the page cache under string keys,
 * so a method that reads a key depends on an earlier method having written it. Toolbar operations
 * and the custom changeMenu event only move currItemId or switch between the guide and list
 * layouts, then redraw the item from those cached values.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.domain.dto.CapItemDto;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.HbssRepository;
import kd.tdc.tjga.business.domain.repository.RankStandardRepository;
import kd.tdc.tjga.business.domain.repository.ReviewFormRepository;
import kd.tdc.tjga.business.domain.service.applymatarial.IApplyMaterialService;
import kd.tdc.tjga.business.domain.service.config.IRankStandardDomainService;
import kd.tdc.tjga.common.constants.ApplyBaseConstants;
import kd.tdc.tjga.common.constants.CommonConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.ExamResultEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Besides the base form events, it answers hyperlink clicks on the material entry and tip display
 * on the self-assessment label, through the two listener interfaces registered in
 * registerListener.
 */
public class AssessBaseBillEditPlugin extends HRDataBaseEdit implements HyperLinkClickListener, TipsListener {
    private static final Log LOG = LogFactory.getLog(AssessBaseBillEditPlugin.class);
    /**
     * Used only by getPersonGender to read the gender value for the applicant card.
     */
    private static final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    /**
     * Used to clear the changed flag of selfsum and selfsumviewlabel after they are written
     * programmatically, so these display writes do not count as user edits.
     */
    private static final FormCommonService FORM_COMMON_SERVICE = kd.tdc.tdcs.bussiness.ServiceFactory.getService(FormCommonService.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Hyperlink clicks on the material grid reach hyperLinkClick, which only acts on the
        // download column.
        EntryGrid materialEntry = this.getView().getControl("applymaterialentry");
        materialEntry.addHyperClickListener(this);

        // The tip on this label is filled in beforeShowTips from parameters that
        // showEvaluationDetails caches.
        Label label = this.getControl("selfmustlabel");
        label.addTipsListener(this);
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The card is embedded before the bill data is prepared. initBillInfo must run here,
        // before afterBindData, because initData and getAndCacheSelfValue read the reviewFormId
        // and scoreRange it caches.
        initCardHeadPersonInfo();
        initBillInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Each operation key maps to a layout switch, a move to the previous or next capability
        // item through the cached chain, or a refresh of the score title; other keys are ignored.
        switch (key) {
            case "changelist":
                guide2List();
                break;
            case "changeguide":
                list2Guide();
                break;
            case "previtem":
                changeMenuToAppointed(Boolean.FALSE);
                break;
            case "nextitem":
                changeMenuToAppointed(Boolean.TRUE);
                break;
            case "updateself":
                updatePanelName();
                break;
            default:
                break;

        }
    }

    private void guide2List() {
        // Hides the guide panel and its toggle buttons, shows the list panel and its toggles, then
        // rebuilds the list view before the title is refreshed.
        this.getView().setVisible(Boolean.FALSE, "selfguide", "guide", "list");
        this.getView().setVisible(Boolean.TRUE, "selflist", "guide1", "list1");
        this.showSelfEntryView();
        // flexName records which panel is showing, so updatePanelName rewrites the title of that
        // panel and not the hidden one.
        this.getPageCache().put("flexName", "selflist");
        this.updatePanelName();

    }

    private void list2Guide() {
        // This is the reverse of guide2List: it shows the guide panel and redraws the current item
        // from the cache.
        this.getView().setVisible(Boolean.FALSE, "selflist", "guide1", "list1");
        this.getView().setVisible(Boolean.TRUE, "selfguide", "guide", "list");
        this.showCapItemDetailFromCache();
        this.getPageCache().put("flexName", "selfguide");
        this.updatePanelName();
    }

    private void updatePanelName() {
        // isSumScore is cached by initData only when the matching rank-standard row has a value;
        // otherwise the title stays as designed.
        String isSumScore = this.getPageCache().get("isSumScore");
        if (!HRStringUtils.equals(isSumScore, IsSumScoreEnum.SUM_SCORE_YES.getValue())) {
            return;
        }
        // This fills scoreSum and scoreTotal in the page cache, which the next two lines read
        // back.
        this.computeScoreSum();
        String total = this.getPageCache().get("scoreTotal");
        String sum = this.getPageCache().get("scoreSum");
        // The first placeholder takes the sum and the second the total. For example, a sum of
        // 240.00 and a total of 300.00 put "240.00/300.00" into the title.
        String title = String.format(ResManager.loadKDString("员工自评（总分：%1$s/%2$s）",
                "AssessBaseBillEditPlugin_5", "tdc-tjga-formplugin",
                new Object[0]), sum, total);
        Map<String, Object> props = new HashMap<>(2);
        props.put("text", new LocaleString(title));
        String flexName = this.getPageCache().get("flexName");
        // The text is replaced through control metadata on whichever panel key flexName holds.
        this.getView().updateControlMetadata(flexName, props);
    }

    private void computeScoreSum() {
        // Once a sum is cached it is reused. Nothing in this class removes scoreSum, so later
        // calls show the first computed value.
        if (HRStringUtils.isNotEmpty(this.getPageCache().get("scoreSum"))) {
            return;
        }
        String reviewFormId = this.getPageCache().get("reviewFormId");
        // Without a review form there is nothing to score, and the title keeps no sum.
        if (HRStringUtils.isEmpty(reviewFormId)) {
            return;
        }
        String selectFieldsReviewForm = "reviewtype, decimal, scoreweight, starnum, scoreweight";
        DynamicObject reviewForm = ReviewFormRepository.queryReviewFormById(selectFieldsReviewForm, Long.parseLong(reviewFormId));
        String reviewType = reviewForm.getString("reviewtype");
        String itemCache = this.getPageCache().get("itemCache");
        // The keys are capability item ids and the values are the detail maps built in
        // initCapItemDetailCache, which carry value, valueIndex and weight.
        Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
        // Only input-score and star-score forms produce a sum; other review types leave scoreSum
        // and scoreTotal unset.
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            this.computeInputScoreSum(itemMap, reviewForm);
        } else if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
            this.computeStarScoreSum(itemMap, reviewForm);
        }
    }

    private void computeInputScoreSum(Map<String, Map<String, Object>> itemMap, DynamicObject reviewForm) {
        // scoreRange has the form "low-high", written by fillSelfAssByReviewForm only for
        // input-score forms.
        String scoreRange = this.getPageCache().get("scoreRange");
        if (HRStringUtils.isEmpty(scoreRange)) {
            return;
        }
        String lowStr = scoreRange.split("-")[0];
        if (HRStringUtils.isEmpty(lowStr)) {
            return;
        }
        // The upper bound is the highest score one item can get and is the base of the total.
        BigDecimal high = new BigDecimal(scoreRange.split("-")[1]);
        String decimalScaleStr = reviewForm.getString("decimal");
        String decimalScale = ReviewDecimalScaleEnum.getNameByValue(decimalScaleStr);
        // When the decimal setting does not map to a known scale name, no sum is computed.
        if (HRStringUtils.isEmpty(decimalScale)) {
            return;
        }
        String isWeightOn = this.getPageCache().get("isWeightOn");
        // isWeightOn is the text "true" or "false" cached by initData. For example, a range
        // "0-100" with weighting off and 3 items gives 100 × 3 = 300.00; with weighting on, or no
        // cached flag, the total stays 100.00.
        BigDecimal total = high.multiply(HRStringUtils.equals(isWeightOn, String.valueOf(Boolean.FALSE)) ? new BigDecimal(itemMap.size()) : new BigDecimal(1)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal sum = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
        for (Map<String, Object> itemDetail : itemMap.values()) {
            String value = MapUtils.getString(itemDetail, "value");
            LOG.info("computeInputScoreSum, value: {}", value);
            if (HRStringUtils.isEmpty(value)) {
                continue;
            }
            // Adding ".00" to an integer value gives it two decimal places, so every term added to
            // the sum has scale 2.
            if (!value.contains(".")) {
                value = value + ".00";
            }
            String weightPer = MapUtils.getString(itemDetail, "weight");
            LOG.info("computeInputScoreSum, weightPer: {}", weightPer);
            // A missing weight counts as 100%, so an item with no weight contributes its full
            // value.
            int weight = HRStringUtils.isEmpty(weightPer) ? 100 : Integer.parseInt(weightPer);
            LOG.info("computeInputScoreSum, weight: {}, value: {}", weight, value);
            // For example, a value of "80" with weight "30" adds 80.00 × 30 / 100 = 24.00, and
            // with no weight it adds 80.00. Dividing by 100 always terminates, so no rounding mode
            // is needed here.
            sum = sum.add(new BigDecimal(value).multiply(new BigDecimal(weight)).divide(new BigDecimal(100)));
            LOG.info("computeInputScoreSum, sum: {}", sum);
        }
        // The sum is rounded to two places with half-up rounding before it is cached as text.
        sum = sum.setScale(2, RoundingMode.HALF_UP);

        this.getPageCache().put("scoreTotal", total.toString());
        this.getPageCache().put("scoreSum", sum.toString());
    }

    private void computeStarScoreSum(Map<String, Map<String, Object>> itemMap, DynamicObject reviewForm) {
        String starNum = reviewForm.getString("starnum");
        String scoreWeight = reviewForm.getString("scoreweight");
        // A whole-number star weight gets ".00" for the same two-place scale as the values.
        if (!HRStringUtils.isEmpty(scoreWeight) && !scoreWeight.contains(".")) {
            scoreWeight = scoreWeight + ".00";
        }
        this.getPageCache().put("scoreweight", scoreWeight);
        String isWeightOn = this.getPageCache().get("isWeightOn");
        // The maximum is the number of stars times the points per star, multiplied by the item
        // count only when weighting is off. For example, 5 stars × 20.00 points × 4 items gives
        // 400.00.
        BigDecimal total = (new BigDecimal(starNum).multiply(new BigDecimal(scoreWeight))).multiply(HRStringUtils.equals(isWeightOn, String.valueOf(Boolean.FALSE)) ? new BigDecimal(itemMap.size()) : new BigDecimal(1)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal sum = new BigDecimal(0);
        for (Map<String, Object> itemDetail : itemMap.values()) {
            // valueIndex is the seq of the chosen review option, worked out in
            // getAndCacheSelfValue, so it acts as the star count.
            String value = MapUtils.getString(itemDetail, "valueIndex");
            if (HRStringUtils.isEmpty(value)) {
                continue;
            }
            if (!value.contains(".")) {
                value = value + ".00";
            }
            String weightPer = MapUtils.getString(itemDetail, "weight");
            int weight = HRStringUtils.isEmpty(weightPer) ? 100 : Integer.parseInt(weightPer);
            // Each term is kept multiplied by 100 and divided once after the loop. For example,
            // seq 3 × 20.00 × weight 100 adds 6000; with weight 25 it adds 1500.
            sum = sum.add(new BigDecimal(value).multiply(new BigDecimal(scoreWeight)).multiply(new BigDecimal(weight)));
        }
        // Continuing the example, 6000 / 100 gives a sum of 60.00 and 1500 / 100 gives 15.00.
        sum = sum.divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
        this.getPageCache().put("scoreTotal", total.toString());
        this.getPageCache().put("scoreSum", sum.toString());
    }

    @Override
    public void afterBindData(EventObject event) {
        // initData must come before the detail display because it writes currItemId, data and
        // itemCache. showEvaluationDetails only caches the parameters for the tip.
        // setFlexShowAndHide comes last so that the view status can override the visibility the
        // earlier steps set.
        super.afterBindData(event);
        this.initAttach();
        this.initData();
        this.showCapItemDetailFromCache();
        // The form opens in the guide layout, which also sets flexName and refreshes the score
        // title.
        this.list2Guide();

        this.showEvaluationDetails();
        this.setFlexShowAndHide();

    }

    private void setFlexShowAndHide() {
        // 查看状态下以标签只读展示自评总结，并禁用附件
        int selfListStatus = this.getSelfListStatus();
        if (selfListStatus == OperationStatus.VIEW.getValue()) {
            this.getView().setVisible(Boolean.FALSE, "selfsum");
            this.getView().setVisible(Boolean.TRUE, "selfsumviewflex");
            String selfSum = this.getModel().getDataEntity().getString("selfsum");
            // An empty summary shows as "-" in the read-only label.
            String selfSumViewLabelValue = HRStringUtils.isEmpty(selfSum) ? "-" : selfSum;
            ControlUtil.setValueNoChangedEvent(this.getView(), "selfsumviewlabel", selfSumViewLabelValue);
            // The label write above would otherwise leave the model marked as changed right after
            // opening.
            this.getModel().setDataChanged(false);

            this.getView().setEnable(Boolean.FALSE, "attachmentap");

        } else {
            this.getView().setVisible(Boolean.FALSE, "selfsumviewflex");
        }
    }

    private void initAttach() {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals(formId, "tjga_cerapply")) { //晋升申请且未申请、失效且保存的单据不显示附件面板
            String assessStatus = (String) this.getModel().getValue("assessstatus");
            if (HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue())) {
                return;
            }
            String billStatus = (String) this.getModel().getValue("billstatus");
            if (HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue())&&HRStringUtils.equals(billStatus,AuditStatusEnum.STATUS_SAVE.getCode())) {
                return;
            }

        }
        // The tjga_empapply entity owns its attachments, so it skips this step. Every other entity
        // shows the attachments stored against the linked application bill under the tjga_empapply
        // form.
        if (!HRStringUtils.equals(this.getView().getEntityId(), "tjga_empapply")) {
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            // When the entity has no assessapply property, its own id is used as the application
            // bill id.
            long applyBillId = this.getModel().getDataEntity().getLong(properties.get("assessapply") == null ? "id" : "assessapply.id");
            List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("tjga_empapply", applyBillId + "", "attachmentpanel");
            atts.forEach(att -> {
                // Only the part of each attachment url before the first "&" is kept. For example,
                // "a?x=1&y=2" becomes "a?x=1".
                String url = ((String) att.get("url")).split("&")[0];
                att.put("url", url);
            });
            AttachmentPanel panel = this.getControl("attachmentpanel");
            panel.bindData(atts);

            Map<String, Object> attachmentInfo = new HashMap<>(4);
            attachmentInfo.put("attachmentpanel", atts);
            // The bound list is also cached under a key that includes the page id, so each open
            // page keeps its own copy.
            this.getPageCache().put("TampAttCache" + this.getView().getPageId(), SerializationUtils.toJsonString(attachmentInfo));
        }

    }

    private void initBillInfo() {
        // The application entries are copied first, because initPersonSelfAssEntry writes weights
        // and values into the self-assessment rows that the copy creates.
        this.initCollectionData();
        this.initPersonSelfAssEntry();
        this.initExamEntry();
        this.initMaterialEntry();
        // All entry writes above are programmatic, so the model is reset to unchanged and closing
        // the form does not prompt.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    private void initMaterialEntry() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("applymaterialentry");
        if (CollectionUtils.isEmpty(collection)) {
            // An empty material list hides the whole entry grid.
            this.getView().setVisible(Boolean.FALSE, "applymaterialentry");
        }

        String formId = this.getView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals(formId, "tjga_cerapply")) { //未申请、失效：不显示说明
            String assessStatus = (String) this.getModel().getValue("assessstatus");
            String billStatus = (String) this.getModel().getValue("billstatus");
            // The && binds tighter than ||, so the condition reads as WAITAPPLY, or BREAKUP while
            // the bill is still saved. The same rule is used in reviewTypeInputScore and
            // reviewTypeNotInputScore.
            if (HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue()) ||
                    HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) && HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode())) {
                collection.forEach(row -> row.set("description", new LocaleString("")));
            }
        }

    }

    private void initExamEntry() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("reviewevaluateentry");
        // The examiner count shows even when it is zero; the percentage and pass labels are only
        // set when there is at least one examiner, which avoids dividing by zero.
        int sum = collection.size();
        Label examerNumLabel = this.getControl("examernum");
        examerNumLabel.setText(String.valueOf(sum));
        if (0 < sum) {
            long finishSum = collection.stream().filter(row -> HRStringUtils.equals(row.getString("examstatus"), ExamStatusEnum.ALREADY_EXAM.getValue())).count();
            // The share is computed in double and rounded to one place. For example, 2 finished
            // out of 3 gives 66.666… and shows as 66.7.
            BigDecimal finishPer = BigDecimal.valueOf((double) finishSum / sum * 100).setScale(1, RoundingMode.HALF_UP);
            Label finishPercentLabel = this.getControl("finishpercent");
            finishPercentLabel.setText(String.valueOf(finishPer));

            long passSum = collection.stream().filter(row -> HRStringUtils.equals(row.getString("examres"), ExamResultEnum.PASS.getValue())).count();
            Label passNumLabel = this.getControl("passnum");
            passNumLabel.setText(String.valueOf(passSum));

            BigDecimal passPer = BigDecimal.valueOf((double) passSum / sum * 100).setScale(1, RoundingMode.HALF_UP);
            Label passPercentLabel = this.getControl("passpercent");
            passPercentLabel.setText(String.valueOf(passPer));
        }

    }

    /**
     * 人员自评：
     * 1.自评值
     * 2.权重
     */
    private void initPersonSelfAssEntry() {
        DynamicObjectCollection selfAssEntry = this.getModel().getEntryEntity("selfassentry");
        DynamicObject promoEntry = (DynamicObject) this.getModel().getValue("promoentry");
        // Weights and review options both come from the promotion entry's rank standard and review
        // form, so nothing is filled without it.
        if (!HRObjectUtils.isEmpty(promoEntry)) {
            this.fillPercentByRankStd(selfAssEntry, promoEntry);
            this.fillSelfAssByReviewForm(selfAssEntry, promoEntry);
        }
    }

    /**
     * 拉单溯源
     */
    private void initCollectionData() {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject applyBill;
        // An entity without an assessapply reference is itself the application bill and already
        // holds its entry rows.
        if (properties.get("assessapply") == null) {
            applyBill = this.getModel().getDataEntity();
        } else {
            long applyBillId = this.getModel().getDataEntity().getLong("assessapply.id");
            // The linked bill's self-assessment and examiner rows are appended to this bill's
            // entries before the examiner names are filled.
            applyBill = ApplyBillRepository.queryApplyBillById("", applyBillId);
            this.formatSelfAssess(applyBill);
            this.formatExamEntry(applyBill);
        }
        // This runs in both branches and after the copy, so copied examiner rows also get a name
        // and number.
        this.formatExamEntry();
        this.formatDeciderEntry(applyBill);
    }

    /**
     * 根据申请单的决议信息构造决议人分录
     */
    private void formatDeciderEntry(DynamicObject applyBill) {
        // Entities whose type lacks a deciderentry entry skip this step.
        if (this.getModel().getDataEntityType().getProperties().get("deciderentry") == null) {
            return;
        }
        DynamicObjectCollection deciderEntry = this.getModel().getEntryEntity("deciderentry");
        // Each call appends exactly one decider row built from the application bill's resolution
        // fields.
        DynamicObject dyn = deciderEntry.addNew();
        dyn.set("deciderstatus", applyBill.get("resolutestatus"));
        dyn.set("deciderperson", applyBill.get("resoluteperson"));
        dyn.set("deciderres", applyBill.get("resoluteres"));
        dyn.set("decideroverall", applyBill.get("resoluteresjudge"));
        dyn.set("decidersysuser", applyBill.get("resoluteuser"));
        dyn.set("decidermem", applyBill.get("resolutemem"));
        // The name and number come from the first reference that is set: the person, then the
        // member, then the system user.
        if (!Objects.isNull(applyBill.get("resoluteperson"))) {
            dyn.set("decidername", applyBill.getString("resoluteperson.name"));
            dyn.set("decidernumber", applyBill.getString("resoluteperson.number"));
        } else if (!Objects.isNull(applyBill.get("resolutemem"))) {
            dyn.set("decidername", applyBill.getString("resolutemem.name"));
            dyn.set("decidernumber", applyBill.getString("resolutemem.number"));
        } else {
            dyn.set("decidername", applyBill.getString("resoluteuser.name"));
            dyn.set("decidernumber", applyBill.getString("resoluteuser.number"));
        }
        // The entry cache is updated before the view refresh so the grid shows the newly set
        // values.
        this.getModel().updateEntryCache(deciderEntry);
        this.getView().updateView(deciderEntry.getDynamicObjectType().getName());
    }

    /**
     * 填充考官的姓名、编号
     */
    private void formatExamEntry() {
        DynamicObjectCollection examEntry = this.getModel().getEntryEntity("reviewevaluateentry");
        examEntry.forEach(row -> {
            // Examiner rows use the same fallback order as the decider row: person, then member,
            // then system user.
            if (!Objects.isNull(row.get("personid"))) {
                row.set("examername", row.getString("personid.name"));
                row.set("examernumber", row.getString("personid.number"));
            } else if (!Objects.isNull(row.get("exammem"))) {
                row.set("examername", row.getString("exammem.name"));
                row.set("examernumber", row.getString("exammem.number"));
            } else {
                row.set("examername", row.getString("examsysuser.name"));
                row.set("examernumber", row.getString("examsysuser.number"));
            }
        });
        this.getModel().updateEntryCache(examEntry);
        this.getView().updateView(examEntry.getDynamicObjectType().getName());
    }

    private void formatExamEntry(DynamicObject applyBill) {
        // Only the fields listed in the shared examiner field array are copied from each row.
        this.formatEntry(applyBill, "reviewevaluateentry", CommonConstants.EXAM_FIELDS_ARR);
    }

    private void formatEntry(DynamicObject applyBill, String entry, String[] fields) {
        DynamicObjectCollection applyCollection = applyBill.getDynamicObjectCollection(entry);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entry);
        // Rows are appended and existing rows are kept. Each source row creates one new row with
        // the listed fields copied one by one.
        applyCollection.forEach((row) -> {
            DynamicObject dyn = collection.addNew();
            for (String field : fields) {
                dyn.set(field, row.get(field));
            }
        });
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    private void formatSelfAssess(DynamicObject applyBill) {
        this.formatEntry(applyBill, "selfassentry", CommonConstants.SELF_FIELDS_ARR);
    }

    /**
     * 1.根据能力项评价表单获取绩效评价结果选项
     */
    private void fillSelfAssByReviewForm(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {
        long reviewFormId = promoEntry.getLong("reviewform.id");
        // The id is cached as text. Later steps treat an empty value as "no review form" and parse
        // it back with Long.parseLong.
        this.getPageCache().put("reviewFormId", String.valueOf(reviewFormId));
        String selectFieldsReviewForm = "reviewtype, decimal, entryentity, entryentity.scoretag, entryentity.seq, scoreweight, rangelow, rangehigh";
        DynamicObject reviewForm = ReviewFormRepository.queryReviewFormById(selectFieldsReviewForm, reviewFormId);
        String reviewType = reviewForm.getString("reviewtype");
        this.getPageCache().put("reviewType", reviewType);
        this.getPageCache().put("decimal", reviewForm.getString("decimal"));
        // The map goes from option seq to option id, and a repeated seq keeps the later id.
        Map<String, String> idIndexMap = reviewForm.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(row -> row.getString("seq"), row -> row.getString("id"), (oldvalue, newvalue) -> newvalue));
        this.getPageCache().put("reviewEntryCache", SerializationUtils.toJsonString(idIndexMap));
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            BigDecimal low = reviewForm.getBigDecimal("rangelow");
            BigDecimal high = reviewForm.getBigDecimal("rangehigh");
            // The range is stored as the two BigDecimal texts joined by "-". For example, bounds 0
            // and 100 give "0-100"; computeInputScoreSum and setFinishedDefault split it again on
            // "-".
            this.getPageCache().put("scoreRange", low.toString() + "-" + high.toString());
        }
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            this.reviewTypeInputScore(reviewForm, selfAssEntry);
        } else {
            this.reviewTypeNotInputScore(reviewForm, reviewType, selfAssEntry);
        }
    }

    private void reviewTypeInputScore(DynamicObject reviewForm, DynamicObjectCollection selfAssEntry) {
        String scale = reviewForm.getString("decimal");
        // With the two-decimal scale the base field selfassresvalue is used. Any other scale adds
        // the scale name from the enum, which picks one of the fields in SELF_ASS_RES_VALUE_ARR.
        String decimalAp = "selfassresvalue" + (HRStringUtils.equals(scale, ReviewDecimalScaleEnum.SCALE_2.getValue()) ?
                "" :
                ReviewDecimalScaleEnum.getNameByValue(scale));
        // Every decimal-value field except the chosen one is hidden.
        this.setDecimalVisible(decimalAp);
        String formId = this.getView().getFormShowParameter().getFormId();
        selfAssEntry.forEach(row -> {
            if (HRStringUtils.equals(formId, "tjga_cerapply")) {  //未申请、失效的词条不显示评价值、评价摘要
                String assessStatus = (String) this.getModel().getValue("assessstatus");
                String billStatus = (String) this.getModel().getValue("billstatus");
                if (HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue()) ||
                        HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) && HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode())) {
                    // For unapplied or broken-and-saved tjga_cerapply bills, each row's value and
                    // summary are blanked, and the lambda returns early for that row.
                    row.set(decimalAp, null);
                    row.set("selfsummary", new LocaleString(""));
                    return;
                }
            }

            // Every other row gets its stored value copied into the field that matches the scale.
            row.set(decimalAp, row.getBigDecimal("selfassresvalue"));
        });

        // Input-score forms use a numeric field, so the option combo is hidden.
        this.getView().setVisible(Boolean.FALSE, "selfassres");

        this.getModel().updateEntryCache(selfAssEntry);
        this.getView().updateView(selfAssEntry.getDynamicObjectType().getName());
    }

    private void reviewTypeNotInputScore(DynamicObject reviewForm, String reviewType, DynamicObjectCollection selfAssEntries) {
        // Passing an empty key hides all the decimal-value fields, because option-based forms show
        // the combo instead.
        this.setDecimalVisible("");

        String formId = this.getView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals(formId, "tjga_cerapply")) {  //未申请、失效的词条不显示评价值
            String assessStatus = (String) this.getModel().getValue("assessstatus");
            String billStatus = (String) this.getModel().getValue("billstatus");
            // Blanking the options applies only when there are rows. The method then returns
            // before building combo items, so the combo keeps the options it was designed with.
            if ((HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue()) ||
                    HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) && HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode())) && !CollectionUtils.isEmpty(selfAssEntries)) {
                for (DynamicObject selfAssEntry : selfAssEntries) {
                    selfAssEntry.set("selfassres", "");
                    selfAssEntry.set("selfsummary", new LocaleString(""));
                }
                return;
            }

        }

        DynamicObjectCollection collection = reviewForm.getDynamicObjectCollection("entryentity");

        // scoreweight is read as an int here, while computeStarScoreSum reads it as text.
        int scoreWeight = reviewForm.getInt("scoreweight");
        List<ComboItem> comboItemList = collection.stream().map(row -> {
            ComboItem comboItem = new ComboItem();
            String tag = row.getString("scoretag");
            if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
                // A star option's score is the points per star times its seq. For example, weight
                // 20 and seq 3 give 60, formatted through the "%s" resource and followed by "-"
                // and the tag.
                int score = scoreWeight * row.getInt("seq");
                tag = String.format(Locale.ROOT, ResManager.loadKDString("%s分",
                        "AssessBaseBillEditPlugin_3", "tdc-tjga-formplugin",
                        new Object[0]), score) + "-" + tag;
            }
            comboItem.setCaption(new LocaleString(tag));
            // The combo value is the option id as text, the same form that getAndCacheSelfValue
            // later matches against to find the option's seq.
            comboItem.setValue(row.getLong("id") + "");
            return comboItem;
        }).collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl("selfassres");
        comboEdit.setComboItems(comboItemList);
    }

    private void fillPercentByRankStd(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {
        boolean isBasedOnGrade = this.isBasedOnGrade();
        // These fields pick the grade-based or level-based column in the rank-standard ability
        // rows.
        String rankRevField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";
        long rankStdId = promoEntry.getLong("rankstd.id");
        // applyGradeId is the grade or level the applicant is applying for, and it selects which
        // standard rows apply.
        long applyGradeId = promoEntry.getLong(supField);
        String selectFieldsRankStd = "isweighton, rankstdablentry, rankstdablentry.weight, rankstdablentry.capitemv, rankstdablentry.jobgrade, rankstdablentry.joblevel";
        DynamicObject rankStd = RankStandardRepository.queryRankStandardById(selectFieldsRankStd, rankStdId);
        // Without a rank standard no weights are written and the weight column keeps its designed
        // visibility.
        if (rankStd == null) {
            return;
        }
        boolean isWeightOn = rankStd.getBoolean("isweighton");
        // The weight column is shown only when the standard turns weighting on.
        this.getView().setVisible(isWeightOn, "weightper");
        DynamicObjectCollection rankStdAblEntry = rankStd.getDynamicObjectCollection("rankstdablentry");
        // Keys are capability item version ids; a repeated item keeps the later weight.
        Map<Long, Integer> weightMap = rankStdAblEntry.stream().filter(row -> row.getLong(rankRevField) == applyGradeId).collect(
                Collectors.toMap(row -> row.getLong("capitemv.id"), row -> row.getInt("weight"), (existValue, newValue) -> newValue));
        selfAssEntry.forEach(row -> {
            long capItemVid = row.getLong("abilityitemid.id");
            // A self-assessment row whose item has no matching standard row gets a null weight.
            row.set("weightper", weightMap.get(capItemVid));
        });
    }

    private void setDecimalVisible(String visibleTrueControl) {
        Arrays.stream(ApplyBaseConstants.SELF_ASS_RES_VALUE_ARR).forEach(row -> {
            // Every key in the array other than the given one is hidden, and the given key's
            // visibility is not changed here.
            if (!HRStringUtils.equals(visibleTrueControl, row)) {
                this.getView().setVisible(Boolean.FALSE, row);
            }
        });
    }

    /**
     * 显示人员信息卡
     */
    private void initCardHeadPersonInfo() {
        // Embeds the tjga_headuserinfo form in view status inside personinfoflex and passes the
        // applicant data as custom parameters.
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tjga_headuserinfo");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setTargetKey("personinfoflex");
        showParameter.setCustomParams(this.formatCardPersonInfoMap());
        this.getView().showForm(showParameter);
    }

    /**
     * 人员信息卡参数
     */
    private Map<String, Object> formatCardPersonInfoMap() {
        // Each helper below adds its own keys and returns early when its source record is empty,
        // so the map can be partly filled.
        Map<String, Object> customParams = new HashMap<>(16);
        this.formatCardPersonInfoMapByPerson(customParams);
        this.formatCardPersonInfoMapByPromoEntry(customParams);
        this.formatCardPersonInfoMapByTalentFile(customParams);
        this.formatCardPersonInfoMapByAssessPlan(customParams);
        return customParams;
    }

    /**
     * 人员信息卡参数：人员基本信息
     */
    private void formatCardPersonInfoMapByPerson(Map<String, Object> customParams) {
        DynamicObject person = (DynamicObject) this.getModel().getValue("person");
        if (HRObjectUtils.isEmpty(person)) {
            return;
        }
        customParams.put("imageap", person.get("headsculpture"));
        customParams.put("name", person.get("name"));
        customParams.put("number", person.get("number"));
        // The gender comes from the HRPI person service lookup by person id, not from the person
        // record itself.
        customParams.put("gender", this.getPersonGender(person.getLong("id")));
    }

    /**
     * 人员信息卡参数：晋升申请单.申请信息
     */
    private void formatCardPersonInfoMapByPromoEntry(Map<String, Object> customParams) {
        boolean isBasedOnGrade = this.isBasedOnGrade();
        String jobAgeField = isBasedOnGrade ? "gradeduration" : "levelduration";
        String currField = isBasedOnGrade ? "currjobgrade.name" : "currjoblevel.name";
        // When grading is by grade, visibleFields lists the level pair; otherwise it lists the
        // grade pair.
        List<String> visibleFields = isBasedOnGrade ? Arrays.asList("currlevel", "levelduration") : Arrays.asList("currgrade", "gradeduration");
        // visibleFields is added before the promotion entry check, so the card receives it even
        // when there is no promotion entry.
        customParams.put("visibleFields", SerializationUtils.toJsonString(visibleFields));

        DynamicObject promoEntry = (DynamicObject) this.getModel().getValue("promoentry");
        if (HRObjectUtils.isEmpty(promoEntry)) {
            return;
        }
        int age = promoEntry.getInt("age");
        customParams.put("age", String.valueOf(age));
        // Years of service and time in grade are rounded to one place with half-up rounding. For
        // example, 3.45 shows as 3.5.
        BigDecimal entServiceLen = promoEntry.getBigDecimal("entservicelen").setScale(1, RoundingMode.HALF_UP);
        customParams.put("entservicelen", entServiceLen.toString());
        BigDecimal gradeAge = promoEntry.getBigDecimal(jobAgeField).setScale(1, RoundingMode.HALF_UP);
        customParams.put("gradeage", gradeAge.toString());
        BigDecimal serviceLen = promoEntry.getBigDecimal("servicelen").setScale(1, RoundingMode.HALF_UP);
        customParams.put("servicelen", serviceLen.toString());
        String currentJob = promoEntry.getString("currjob.name");
        customParams.put("currjob", currentJob);
        String currentJobGrade = promoEntry.getString(currField);
        customParams.put("currjobgrade", currentJobGrade);
        String diplomaName = promoEntry.getString("diploma.name");
        customParams.put("diploma", diplomaName);
    }

    /**
     * 人员信息卡参数：核心人才档案中，当前任职任职信息
     */
    private void formatCardPersonInfoMapByTalentFile(Map<String, Object> customParams) {
        DynamicObject talentFile = (DynamicObject) this.getModel().getValue("talentfileid");
        if (HRObjectUtils.isEmpty(talentFile)) {
            return;
        }
        // Names are read from the current assignment references of the talent file.
        customParams.put("company", talentFile.getString("company.name"));
        customParams.put("adminorg", talentFile.getString("adminorg.name"));
        customParams.put("position", talentFile.getString("position.name"));
        customParams.put("org", talentFile.getString("org.name"));
        customParams.put("affiliateadminorg", talentFile.getString("affiliateadminorg.name"));
    }

    private void formatCardPersonInfoMapByAssessPlan(Map<String, Object> customParams) {
        DynamicObject assessPlan = this.getModel().getDataEntity().getDynamicObject("assessplan");
        if (HRObjectUtils.isEmpty(assessPlan)) {
            return;
        }
        String planName = assessPlan.getString("name");
        int planYear = HRDateTimeUtils.getYear(assessPlan.getDate("assessyear"));
        String planPeriod = assessPlan.getString("assessperiod");
        // The period code is mapped to its combo caption through the property metadata. An
        // unmatched code gives an empty caption.
        String planPeriodName = ((ComboProp) assessPlan.getDataEntityType().getProperties().get("assessperiod")).getComboItems().stream().filter(row -> HRStringUtils.equals(row.getValue(), planPeriod)).map(row -> row.getName().getLocaleValue()).findAny().orElse("");
        customParams.put("plan", planName);
        // The year and the period caption are joined with no separator.
        customParams.put("range", planYear + planPeriodName);
    }

    private String getPersonGender(long personId) {
        Map<String, Object> personInfo = HRPI_SERVICE.getPersonInfo(personId);
        return (String) personInfo.get("gender");
    }

    /**
     * 超链接事件
     *
     * @param hyperLinkClickEvent 字段
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        if ("download".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel()
                    .getEntryEntity("applymaterialentry");
            // The clicked row index selects the material row, and the material's id is used to
            // look up its attachment url.
            Long materialId = entryEntity.get(
                    hyperLinkClickEvent.getRowIndex()).getLong(
                    "materialscmid.id");

            // 查询附件地址
            Object attachurl = IApplyMaterialService.getInstance()
                    .getAttachUrl(materialId);
            // Nothing is downloaded when the material has no attachment url.
            if (!HRObjectUtils.isEmpty(attachurl)) {
                String urlText = UrlService.getAttachmentFullUrl(attachurl.toString());
                // The full attachment url gets fixed form and app id parameters appended before
                // the download.
                this.getView().download(urlText
                        + "&fId=tjga_applybasebill&appId=tjga");
            }
        }
    }

    private void initData() {
        // Without a promotion entry, initData stops before caching anything, so currItemId stays
        // unset and later display calls return early.
        DynamicObject promoEntry = (DynamicObject) this.getModel().getValue("promoentry");
        if (Objects.isNull(promoEntry)) {
            return;
        }
        // supField picks the applied-for grade or level id, which filters all rank-standard rows
        // used below.
        String supField = this.isBasedOnGrade() ? "supjobgrade.id" : "supjoblevel.id";
        long applyGradeId = promoEntry.getLong(supField);

        DynamicObjectCollection selfCollection = this.getModel().getEntryEntity("selfassentry");
        CustomControl customControl = this.getControl("customcontrolap");
        if (CollectionUtils.isEmpty(selfCollection)) {
            // With no self-assessment rows, the navigation keys are cleared and an empty data list
            // is cached, so showCapItemDetailFromCache and showSelfEntryView find nothing to show.
            this.getView().getPageCache().remove("currItemId");
            this.getView().getPageCache().remove("currRootGroupId");
            this.getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        }

        if (this.getSelfListStatus() == OperationStatus.VIEW.getValue()) {
            // In view status the "finished" key is set to "false", which formatDataCapList turns
            // into finished = false for every item.
            this.getPageCache().put("finished", "false");
        }

        this.getView().setVisible(Boolean.TRUE, "selfassedit", "customcontrolap", "selfassesspanel");
        // Keys are the capability item ids of the self-assessment rows, with the later row kept on
        // a duplicate.
        Map<String, DynamicObject> itemMap = selfCollection.stream().collect(Collectors.toMap(row -> row.getString("abilityitemid.id"), row -> row, (oldValue, newValue) -> newValue));

        // 读取标准中是否汇总得分
        long rankStdId = promoEntry.getLong("rankstd.id");
        // If no rank standard exists, nothing further is cached: no isSumScore, no data list and
        // no item detail cache.
        DynamicObject rankStd = RankStandardRepository.queryRankStandardById("", rankStdId);
        if (rankStd == null) {
            return;
        }
        DynamicObjectCollection stdEntry = rankStd.getDynamicObjectCollection("rankstdrentry");
        String rankRevField = this.isBasedOnGrade() ? "jobgradev.id" : "joblevelv.id";
        String stdQuaField = this.isBasedOnGrade() ? "jobgrade.id" : "joblevel.id";
        // Only the first summary row whose grade or level version matches the applied one is used;
        // an empty value leaves isSumScore uncached.
        String isSumScore = stdEntry.stream().filter(qualcap -> qualcap.getLong(rankRevField) == applyGradeId).map(row -> row.getString("issumscore")).findFirst().orElse("");
        if (HRStringUtils.isNotEmpty(isSumScore)) {
            this.getPageCache().put("isSumScore", isSumScore);
        }

        // 获取能力项从属的根节点
        boolean isWeightOn = rankStd.getBoolean("isweighton");
        // The flag is cached as "true" or "false" text, which the score sums compare against.
        this.getPageCache().put("isWeightOn", String.valueOf(isWeightOn));
        DynamicObjectCollection stdRankEntry = rankStd.getDynamicObjectCollection("rankstdablentry");
        // Ability rows are grouped by their root group object. The ordered list below, sorted by
        // group number, decides the display order.
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream().filter(qualcap -> qualcap.getLong(stdQuaField) == applyGradeId).collect(
                Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong(stdQuaField) == applyGradeId)
                .map(row -> row.getDynamicObject("rootgroup"))
                .distinct()
                .sorted(Comparator.comparing(row -> row.getString("number")))
                .collect(Collectors.toList());

        Map<String, Object> map = new HashMap<>(16);
        List<CapItemDto> capItemDtoList = new ArrayList<>(10);
        // formatDataList builds the group tree for the custom control and appends one CapItemDto
        // per shown item to capItemDtoList, in display order.
        List<Map<String, Object>> dataList = this.formatDataList(rootGroupList, rootGroupMap, isWeightOn,
                itemMap, capItemDtoList);


        map.put("data", dataList);

        if (CollectionUtils.isNotEmpty(capItemDtoList)) {
            // Neighbours are linked into a ring. For items A, B and C, the loop sets A→B and B→C,
            // and the two lines after it close the ring with C→A.
            for (int i = 0; i < capItemDtoList.size() - 1; i++) {
                capItemDtoList.get(i).setNext(capItemDtoList.get(i + 1).itemId, capItemDtoList.get(i + 1).rootGroupId);
                capItemDtoList.get(i + 1).setPrev(capItemDtoList.get(i).itemId, capItemDtoList.get(i).rootGroupId);
            }

            // With a single item the loop does not run and these two lines make the item its own
            // previous and next.
            capItemDtoList.get(0).setPrev(capItemDtoList.get(capItemDtoList.size() - 1).itemId, capItemDtoList.get(capItemDtoList.size() - 1).rootGroupId);
            capItemDtoList.get(capItemDtoList.size() - 1).setNext(capItemDtoList.get(0).itemId, capItemDtoList.get(0).rootGroupId);
            Map<String, CapItemDto> capItemDtoMap = capItemDtoList.stream().collect(Collectors.toMap(row -> row.itemId, row -> row));
            // The chain is cached by item id so that changeMenuToAppointed can look up the
            // neighbours of the current item.
            this.getPageCache().put("capItemDtoMap", SerializationUtils.toJsonString(capItemDtoMap));
        }
        // The data list is cached even when it is empty. resetCustomData and showSelfEntryView
        // read it back later.
        this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        if (!CollectionUtils.isEmpty(dataList)) {
            customControl.setData(map);
        }
        // The item detail cache is built after the data list, and it needs reviewFormId from
        // initBillInfo.
        this.initCapItemDetailCache(itemMap, stdRankEntry, applyGradeId, isWeightOn, stdQuaField);
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // The first item of the first group becomes the current item. This assumes that the first
        // group's first entry is a filled item map.
        String firstItemId = (String) ((Map) ((List) dataList.get(0).get("capItems")).get(0)).get("itemId");
        String firstRootGroupId = (String) dataList.get(0).get("topGroupId");
        this.getView().getPageCache().put("currItemId", firstItemId);
        this.getView().getPageCache().put("currRootGroupId", firstRootGroupId);
    }

    private List<Map<String, Object>> formatDataList(List<DynamicObject> rootGroupList, Map<DynamicObject, List<DynamicObject>> rootGroupMap, boolean isWeightOn, Map<String, DynamicObject> itemMap, List<CapItemDto> capItemDtoList) {
        return rootGroupList.stream().map(rootGroup -> {
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            // The sum of the group's item weights is added to its title. For example, weights 30
            // and 20 give "Name（50%）" when weighting is on.
            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());
            int sum = items.stream().mapToInt(row -> row.getInt("weight")).sum();
            String groupName = rootGroup.getString("name");
            rootGroupInfoMap.put("topGroupName", isWeightOn ? groupName + "（" + sum + "%）" : groupName);
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
            List<Map<String, Object>> itemInfos = this.formatDataCapList(items, itemMap, isWeightOn, rootGroup, capItemDtoList);
            rootGroupInfoMap.put("capItems", itemInfos);
            return rootGroupInfoMap;
        }).collect(Collectors.toList());
    }

    private List<Map<String, Object>> formatDataCapList(List<DynamicObject> items, Map<String, DynamicObject> itemMap, boolean isWeightOn, DynamicObject rootGroup, List<CapItemDto> capItemDtoList) {
        return items.stream().map(item -> {
            Map<String, Object> itemInfo = new HashMap<>(16);
            String itemId = item.getString("capitemv.id");
            DynamicObject selfRow = itemMap.get(itemId);
            // A standard item with no matching self-assessment row yields an empty map and is left
            // out of the previous/next chain.
            if (selfRow == null) {
                return itemInfo;
            }
            DynamicObject itemDyn = selfRow.getDynamicObject("abilityitemid");
            String itemName = itemDyn.getString("name");
            itemInfo.put("itemName", isWeightOn ? itemName + "(" + item.getString("weight") + "%)" : itemName);
            itemInfo.put("itemNumber", itemDyn.getString("number"));
            itemInfo.put("itemId", itemDyn.getString("id"));
            // The flag is true unless "finished" has been cached, so it is true in edit status and
            // false in view status.
            itemInfo.put("finished", HRStringUtils.isEmpty(this.getPageCache().get("finished")));
            // Each shown item records its root group so that navigation can also switch the active
            // group.
            CapItemDto capItem = new CapItemDto(itemId, rootGroup.getString("id"));
            capItemDtoList.add(capItem);
            return itemInfo;
        }).collect(Collectors.toList());
    }

    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap, DynamicObjectCollection stdRankEntry, long applyGradeId, boolean isWeightOn, String stdQuaField) {
        Set<Long> groupIdSet = new HashSet<>();
        // peek collects every group id on each matching row's inheritance path for a single name
        // query. toMap without a merge function throws IllegalStateException if a capability item
        // appears twice for the same grade.
        Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream().filter(qualcap -> qualcap.getLong(stdQuaField) == applyGradeId).peek(row -> {
            String groupChain = row.getString("groupinheritpath");
            if (HRStringUtils.isNotEmpty(groupChain)) {
                String[] groupIdArr = groupChain.split("-");
                for (String groupId : groupIdArr) {
                    if (HRStringUtils.isNotEmpty(groupId)) {
                        groupIdSet.add(Long.parseLong(groupId));
                    }
                }
            }
        }).collect(Collectors.toMap(row -> row.getString("capitemv.id"), row -> row));
        DynamicObject[] groupInfo = HbssRepository.queryGroupMsg(groupIdSet);
        // Keys are group ids as text, matching the split path segments used below.
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo).collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("name")));

        // The cache is keyed by the same item ids as itemMap and is serialised into the itemCache
        // page entry.
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> {
            DynamicObject item = entry.getValue().getDynamicObject("abilityitemid");
            String itemId = item.getString("id");
            String groupName = item.getString("group.name");
            DynamicObject qualCap = rootGroupMap.get(itemId);
            Map<String, Object> itemDetailMap = new HashMap<>(16);
            // Items missing from the filtered standard rows get an empty detail map.
            if (qualCap == null) {
                return itemDetailMap;
            }
            itemDetailMap.put("groupName", groupName);
            String itemName = item.getString("name");
            if (isWeightOn) {
                // With weighting on, the name carries the weight and the raw weight is kept for
                // the score sums; with weighting off, no weight key is stored, so the sums treat
                // it as 100.
                itemDetailMap.put("itemname", itemName + "（" + qualCap.getString("weight") + "%）");
                itemDetailMap.put("weight", qualCap.getString("weight"));
            } else {
                itemDetailMap.put("itemname", itemName);
            }
            itemDetailMap.put("topGroupId", qualCap.getString("rootgroup.id"));
            itemDetailMap.put("itemdefinition", item.getString("definition"));

            DynamicObject applyLevelDyn = entry.getValue().getDynamicObject("abilityrankid");
            // When the row names a target ability rank, its name and id are shown, and its
            // definition replaces the item's own definition.
            if (applyLevelDyn != null) {
                itemDetailMap.put("applylevel", applyLevelDyn.getString("rankname"));
                itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
                itemDetailMap.put("itemdefinition", applyLevelDyn.getString("groupsubdefinition"));
            }

            List<String> groupChainNameList = new ArrayList<>();
            String groupChain = qualCap.getString("groupinheritpath");
            if (HRStringUtils.isNotEmpty(groupChain)) {
                String[] groupIdArr = groupChain.split("-");
                // The first path segment is skipped when the path has more than one. For example,
                // "10-20-30" gives the names of 20 and 30 joined by "/", while "10" gives the name
                // of 10.
                int begin = groupIdArr.length == 1 ? 0 : 1;
                for (int index = begin; index < groupIdArr.length; index++) {
                    String groupId = groupIdArr[index];
                    if (HRStringUtils.isNotEmpty(groupId)) {
                        groupChainNameList.add(groupIdNameMap.get(groupId));
                    }
                }

            }

            String longGroupName = String.join("/", groupChainNameList);
            itemDetailMap.put("longgroupname", longGroupName);

            // Self values, summary and attachment ids are cached only when isZeroShow holds, so
            // unapplied tjga_cerapply bills show an empty assessment.
            if (this.isZeroShow()) {
                this.getAndCacheSelfValue(itemMap, itemId, itemDetailMap);
                String selfSummary = itemMap.get(itemId).getString("selfsummary");
                itemDetailMap.put("selfsum", selfSummary);
                // Attachment ids are read from each attachment row's fbasedataid_id column.
                List<String> attachIds = entry.getValue().getDynamicObjectCollection("attachmentfield").stream().map(row -> row.getString("fbasedataid_id")).collect(Collectors.toList());
                itemDetailMap.put("attachIds", attachIds);
            }
            return itemDetailMap;
        }));
        this.getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    private void getAndCacheSelfValue(Map<String, DynamicObject> itemMap, String itemId, Map<String, Object> itemDetailMap) {
        if (!this.isZeroShow()) {
            return;
        }
        String reviewFormId = this.getPageCache().get("reviewFormId");
        String selectFieldsReviewForm = "reviewtype, decimal, entryentity, entryentity.scoretag, entryentity.seq, scoreweight";
        // The review form is queried once for each item whose detail is cached.
        DynamicObject reviewForm = ReviewFormRepository.queryReviewFormById(selectFieldsReviewForm, Long.parseLong(reviewFormId));
        String reviewType = reviewForm.getString("reviewtype");
        // Input-score forms store a number in selfassresvalue, while option-based forms store the
        // chosen option id in selfassres.
        String valueField = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ? "selfassresvalue" : "selfassres";
        String value = itemMap.get(itemId).getString(valueField);
        LOG.info("getAndCacheSelfValue, valueField: {}, value: {}", valueField, value);
        if (HRStringUtils.isNotEmpty(value)) {
            // A zero BigDecimal with a positive scale prints in exponent form such as "0E-10", so
            // it is replaced with "0".
            if (value.startsWith("0E")) {
                LOG.info("getAndCacheSelfValue startsWith 0E, set value = 0");
                value = "0";
            }
            itemDetailMap.put("value", value);
        }
        if (!HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {

            DynamicObjectCollection reviewEntry = reviewForm.getDynamicObjectCollection("entryentity");
            String finalValue = value;
            // The option id is matched against the review form entries to get the option's seq,
            // which is used as the star count and stored as valueIndex.
            String valueIndex = reviewEntry.stream().filter(row -> HRStringUtils.equals(finalValue,
                    row.getString("id"))).map(row -> row.getString("seq")).findAny().orElse(null);

            if (HRStringUtils.isNotEmpty(valueIndex)) {
                itemDetailMap.put("valueIndex", valueIndex);
            }
        }
    }

    private void showCapItemDetailFromCache() {
        // Without a current item, nothing is drawn and the embedded views keep their previous
        // content.
        String itemId = this.getPageCache().get("currItemId");
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }

        // The custom control is redrawn first so the active item is highlighted before the labels
        // change.
        this.resetCustomData();


        String itemCache = this.getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
        // This assumes the current item id is a key in itemCache, which holds when it came from
        // the data list or the chain.
        Map<String, Object> itemCacheSingle = itemMap.get(itemId);

        Label itemNameLabel = this.getView().getControl("itemname");
        itemNameLabel.setText(MapUtils.getString(itemCacheSingle, "itemname"));

        Label longGroupNameLabel = this.getView().getControl("longgroupname");
        // The longgroupname label shows the item's own group name, not the joined path stored
        // under longgroupname.
        longGroupNameLabel.setText(MapUtils.getString(itemCacheSingle, "groupName"));

        String applyLevel = MapUtils.getString(itemCacheSingle, "applylevel");
        // The apply-level label and its caption are hidden when the item has no target rank.
        if (HRStringUtils.isEmpty(applyLevel)) {
            this.getView().setVisible(Boolean.FALSE, "applylevellabel", "applylevel");
        } else {
            this.getView().setVisible(Boolean.TRUE, "applylevellabel", "applylevel");
            Label applyLevelLabel = this.getView().getControl("applylevel");
            applyLevelLabel.setText(MapUtils.getString(itemCacheSingle, "applylevel"));
        }


        Label itemDefinitionLabel = this.getView().getControl("itemdefinition");
        itemDefinitionLabel.setText(MapUtils.getString(itemCacheSingle, "itemdefinition"));


        // selfsum is reused for each item, and its changed flag is cleared right after so that
        // moving between items does not mark the bill as edited.
        this.getModel().setValue("selfsum", itemCacheSingle.get("selfsum"));

        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), "selfsum");
        String selfSum = this.getModel().getDataEntity().getString("selfsum");
        String selfSumViewLabelValue = HRStringUtils.isEmpty(selfSum) ? "-" : selfSum;
        ControlUtil.setValueNoChangedEvent(getView(), "selfsumviewlabel", selfSumViewLabelValue);
        // The review-form preview is embedded again with this item's value and option seq.
        this.showSelfAssessFlex(MapUtils.getString(itemCacheSingle, "value"), MapUtils.getString(itemCacheSingle, "valueIndex"));
        this.showAttachByItem(itemId);
        // The attachment panel is filled first, and the button settings are then applied in edit
        // status.
        this.setAttachmentButtonVisible();


    }

    private void setAttachmentButtonVisible() {
        // Button settings apply only in edit status.
        if (this.getSelfListStatus() != OperationStatus.EDIT.getValue()) {
            return;
        }

        String itemId = this.getPageCache().get("currItemId");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"),
                itemId)).findFirst().orElse(null);
        if (selfRow == null) {
            return;
        }


        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = this.getModel().getDataEntity().getString("id");
        // The item's attachment rows are turned into panel data under the bill's own entity and
        // id.
        List<Map<String, Object>> attachmentDatas = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);

        for (Map<String, Object> attachmentMap : attachmentDatas) {
            attachmentMap.put("visible", "1101");
        }

        ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The same visible flag text is set on each attachment, and the list is pushed through the
        // client proxy as the "v" property of attachmentap.
        cvp.setFieldProperty("attachmentap", "v", attachmentDatas);
    }

    private void resetCustomData() {
        String reviewType = this.getPageCache().get("reviewType");
        String currItemId = this.getView().getPageCache().get("currItemId");
        String currRootGroupId = this.getView().getPageCache().get("currRootGroupId");
        String data = this.getView().getPageCache().get("data");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);

        // The finished flag of the current item may be changed in the data list before the control
        // is redrawn.
        this.setFinishedDefault(reviewType, dataList, currRootGroupId, currItemId);

        CustomControl customControl = this.getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>(16);
        map.put("data", dataList);
        // activeItemId tells the custom control which item to highlight.
        map.put("activeItemId", currItemId);
        customControl.setData(map);
    }

    private void setFinishedDefault(String reviewType, List<Map<String, Object>> dataList, String currRootGroupId, String currItemId) {
        // In view status the finished flags are left unchanged.
        if (this.getSelfListStatus() == OperationStatus.VIEW.getValue()) {
            return;
        }
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            String scoreRange = this.getPageCache().get("scoreRange");
            if (HRStringUtils.isEmpty(scoreRange)) {
                return;
            }
            String lowStr = scoreRange.split("-")[0];
            if (HRStringUtils.isEmpty(lowStr)) {
                return;
            }
            BigDecimal low = new BigDecimal(lowStr);
            // When the lowest allowed score is zero or below, the current item is marked finished,
            // since an empty score is still within range. For example, "0-100" marks it and
            // "60-100" does not. The current root group must be in the data list, or Optional.get
            // throws NoSuchElementException.
            if (low.compareTo(new BigDecimal(0)) <= 0) {
                ((List<Map<String, Object>>) dataList.stream().filter(row -> HRStringUtils.equals(row.get("topGroupId"), currRootGroupId)).map(row -> row.get("capItems")).findFirst().get()).stream().filter(row -> HRStringUtils.equals(row.get("itemId"), currItemId)).forEach(row -> row.put("finished", Boolean.TRUE));
                // The data list is cached again so that later redraws keep the flag.
                this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
            }
        }
    }

    private void showAttachByItem(String itemId) {
        // Attachments are not shown for unapplied tjga_cerapply bills.
        if (!this.isZeroShow()) {
            return;
        }
        final DynamicObjectCollection selfEntity = this.getModel().getEntryEntity("selfassentry");

        final DynamicObject selfRow = selfEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"),
                        itemId)).findAny().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        // The attachment rows are shown in the attachmentap panel under the bill's id.
        AttachmentUtils.fieldEntryToPanel(this, attachmentfield, this.getModel().getDataEntity().getString("id"), "attachmentap");
    }

    private void showSelfAssessFlex(String value, String valueIndex) {
        // 未设置评价表单时不展示自评区域
        String reviewFormId = this.getPageCache().get("reviewFormId");
        if (HRStringUtils.isEmpty(reviewFormId)) {
            return;
        }

        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_reviewformpreview");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("selfassessflex");
        // The preview opens in edit status only when getSelfListStatus gives edit status.
        // Otherwise it opens read-only.
        formShowParameter.setStatus(OperationStatus.forValue(this.getSelfListStatus()));

        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("reviewFormId", reviewFormId);
        customParam.put("value", value);
        customParam.put("valueIndex", valueIndex);
        customParam.put("status", this.getSelfListStatus());
        // zeroShow is passed along so the preview can tell an unapplied bill from one that has
        // simply not been scored.
        customParam.put("zeroShow", this.isZeroShow());
        formShowParameter.setCustomParam("params", customParam);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName) {
            // changeMenu is the only custom event handled; its arguments are a JSON object with
            // itemId and topGroupId.
            case "changeMenu":
                this.changeMenu(args);
                break;
            default:
                break;
        }
    }

    private void changeMenu(String args) {
        // Uploads in progress are listed under a key that includes the page id, and they are read
        // through the IPageCache service.
        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        if (HRStringUtils.isNotEmpty(uploadingAttJson)) {
            List<String> uids = (List<String>) SerializationUtils.fromJsonString(uploadingAttJson, List.class);
            String currItemId = this.getPageCache().get("currItemId");
            String itemAttach = this.getPageCache().get("itemAttach");
            Map<String, String> itemAttachMap;
            if (HRStringUtils.isEmpty(itemAttach)) {
                itemAttachMap = new HashMap<>(16);
            } else {
                itemAttachMap = (Map<String, String>) SerializationUtils.fromJsonString(itemAttach, Map.class);
            }
            // Each pending upload uid is tied to the item that was current before the switch, so
            // the attachment stays with that item.
            uids.forEach(uid -> itemAttachMap.put(uid, currItemId));
            this.getPageCache().put("itemAttach", SerializationUtils.toJsonString(itemAttachMap));

        }
        Map<String, Object> argMap = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
        String itemId = MapUtils.getString(argMap, "itemId");
        String groupId = MapUtils.getString(argMap, "topGroupId");
        // The clicked item becomes current, and the detail view is redrawn from the cache.
        this.getView().getPageCache().put("currItemId", itemId);
        this.getView().getPageCache().put("currRootGroupId", groupId);
        this.showCapItemDetailFromCache();
    }


    private void showSelfEntryView() {
        final FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder("selfassview").build();
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");
        allItemsPanel.setJustifyContent("flex-start");
        allItemsPanel.setWrap(false);
        String itemCache = this.getPageCache().get("itemCache");
        // Without an item cache no list view is built. The panel object created above is then not
        // used.
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        String data = this.getPageCache().get("data");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);
        int status = this.getSelfListStatus();
        // Each root group in the cached data list adds one child panel, in the same order as the
        // guide menu.
        dataList.forEach(groupInfo -> this.formatSingleSelfAss(allItemsPanel, groupInfo, itemCache, status));
        // The rebuilt column panel replaces the metadata of the selfassview control.
        this.getView().updateControlMetadata(allItemsPanel.getKey(), allItemsPanel.createControl());
    }

    private int getSelfListStatus() {
        String formId = this.getView().getEntityId();
        String status = this.getModel().getDataEntity().getString("billstatus");
        // Edit status is given only for the tjga_empapply entity while the bill is saved or
        // auditing; every other case gives view status.
        if (HRStringUtils.equals(formId, "tjga_empapply")
                && (HRStringUtils.equals(status, AuditStatusEnum.STATUS_SAVE.getCode()) || HRStringUtils.equals(status, AuditStatusEnum.STATUS_AUDITING.getCode()))) {
            return OperationStatus.EDIT.getValue();
        }
        return OperationStatus.VIEW.getValue();
    }

    private boolean isZeroShow() {
        String formId = this.getView().getEntityId();
        // Entities other than tjga_cerapply always show values. tjga_cerapply hides them only
        // while its assessment status is WAITAPPLY.
        if (!HRStringUtils.equals(formId, "tjga_cerapply")) {
            return true;
        }
        return !HRStringUtils.equals(this.getModel().getDataEntity().getString("assessstatus"),
                AssessStatusEnum.WAITAPPLY.getValue());
    }

    private void formatSingleSelfAss(FlexPanelAp allItemsPanel, Map<String, Object> groupInfo, String itemCache, int status) {
        String topGroupId = MapUtils.getString(groupInfo, "topGroupId");
        // The child panel key and name are the root group id, which is also the target of the
        // embedded form below.
        FlexPanelAp itemPanel = new HRFlexPanelAp.Builder(topGroupId).setName(topGroupId).build();
        itemPanel.setWrap(false);
        allItemsPanel.getItems().add(itemPanel);
        FormShowParameter itemShowParameter = new FormShowParameter();
        itemShowParameter.setFormId("tjga_selfviewlistsingle");
        itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
        // The embedded form takes the host form's status. The separate status parameter carries
        // the self-assessment edit or view value.
        itemShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        itemShowParameter.setCustomParam("groupInfo", SerializationUtils.toJsonString(groupInfo));
        itemShowParameter.setCustomParam("itemCache", itemCache);
        itemShowParameter.setCustomParam("status", status);
        this.getView().showForm(itemShowParameter);
    }


    private boolean isBasedOnGrade() {
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        // Any basedon value other than the LEVEL code, including an empty one, counts as
        // grade-based.
        return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
    }

    /**
     * 缓存评估详情参数，供填写说明提示使用
     */
    private void showEvaluationDetails() {
        // A zero rank standard id means that no standard is set, so no tip parameters are cached.
        final long rankStdId = this.getModel().getDataEntity(true).getLong("promoentry.rankstd.id");
        if (rankStdId == 0L) {
            return;
        }

        boolean isBasedOnGrade = this.isBasedOnGrade();
        String rankRevField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";
        Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject promoEntryDy = this.getModel().getDataEntity().getDynamicObject("promoentry");
        QFilter qFilter = new QFilter("id", "=", rankStdId);
        // Only the first result of the id query is used.
        DynamicObject rankStandardDy = IRankStandardDomainService.getInstance().queryRankStandards("", new QFilter[]{qFilter})[0];
        long applyJobGradeId = promoEntryDy.getLong(supField);
        DynamicObjectCollection rankstdrEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdrentry");
        List<DynamicObject> rankstdrEntryDys = rankstdrEntryDyCol.stream()
                .filter(rankstdrEntryDy -> rankstdrEntryDy.getLong(rankRevField) == applyJobGradeId)
                .collect(Collectors.toList());
        // When no summary row matches the applied-for grade or level, nothing is cached and the
        // tip gets only its caption.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(rankstdrEntryDys)) {
            return;
        }


        String stdQuaField = this.isBasedOnGrade() ? "jobgrade.id" : "joblevel.id";
        final boolean isWeightOn = rankStandardDy.getBoolean("isweighton");
        DynamicObjectCollection rankstdAblEntryDyCol = rankStandardDy.getDynamicObjectCollection("rankstdablentry");
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
        // One parameter object is collected for each ability row of the applied-for grade or
        // level, except rows that formatCapItemEvalParamInfos skips.
        rankstdAblEntryDyCol.stream()
                .filter(rankstdAblEntryDy -> rankstdAblEntryDy.getLong(stdQuaField) == applyJobGradeId)
                .forEach(
                        rankstdAblEntryDy -> formatCapItemEvalParamInfos(isWeightOn, rankstdAblEntryDy, capItemEvalParamInfos));
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("reviewformv", promoEntryDy.getLong("reviewform.id"));
        // The parameters are kept as JSON in the page cache until beforeShowTips merges them into
        // the tip form.
        this.getPageCache().put("showEvaluationDetails", SerializationUtils.toJsonString(customParams));
    }

    private void formatCapItemEvalParamInfos(boolean isWeightOn, DynamicObject rankstdAblEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
        DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
        // 不需要评估能力项
        if (caprankv != null && caprankv.getLong("id") == 1234567123456712345L) {
            return;
        }
        // A weight of -1 marks that weighting is off.
        Integer weight = isWeightOn ? rankstdAblEntryDy.getInt("weight") : -1;
        // A row without a target rank gets id 0 and empty name and definition.
        capItemEvalParamInfos.add(new CapItemEvalParamInfo(Long.valueOf(capacityItem.getLong("id")),
                capacityItem.getString("name"), Long.valueOf(rankstdAblEntryDy.getLong("rootgroup.id")),
                rankstdAblEntryDy.getString("rootgroup.name"),
                Long.valueOf(caprankv == null ? 0L : caprankv.getLong("id")),
                caprankv == null ? "" : caprankv.getString("rankname"),
                caprankv == null ? "" : caprankv.getString("groupsubdefinition"), weight));
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
        // If the event carries no show parameter, a new one is created and set back on the event
        // at the end.
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        final String caption = ResManager.loadKDString("填写说明",
                "AssessBaseBillEditPlugin_6", "tdc-tjga-formplugin",
                new Object[0]);
        formshowParameter.getCustomParams().put("captionIns", caption);
        String showEvaluationDetails = this.getPageCache().get("showEvaluationDetails");
        if (HRStringUtils.isNotEmpty(showEvaluationDetails)) {
            // The cached evaluation details are merged over the caption parameters when they
            // exist.
            formshowParameter.getCustomParams().putAll((Map<String, Object>) SerializationUtils.fromJsonString(showEvaluationDetails, Map.class));
        }
        beforeShowTipsEvent.setFormshowParameter(formshowParameter);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
        //tips显示后执行

    }

    private void changeMenuToAppointed(boolean isNext) {
        String capItemDtoMapStr = this.getPageCache().get("capItemDtoMap");
        if (HRStringUtils.isEmpty(capItemDtoMapStr)) {
            return;
        }
        final Map<String, Map<String, String>> capItemDtoMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(capItemDtoMapStr, Map.class);
        final String currItemId = this.getPageCache().get("currItemId");
        // An item id not found in the chain, for example when currItemId is unset, leaves the
        // current item unchanged.
        final Map<String, String> capItemDto = capItemDtoMap.get(currItemId);
        if (capItemDto == null) {
            return;
        }
        // The neighbour ids are read by name from the serialised CapItemDto map: next or prev for
        // the item and for its root group.
        final String itemId = isNext ? MapUtils.getString(capItemDto, "nextItemId") : MapUtils.getString(capItemDto, "prevItemId");
        final String rootGroupId = isNext ? MapUtils.getString(capItemDto, "nextRootGroupId") : MapUtils.getString(capItemDto, "prevRootGroupId");
        this.getView().getPageCache().put("currItemId", itemId);
        this.getView().getPageCache().put("currRootGroupId", rootGroupId);
        this.showCapItemDetailFromCache();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        int selfListStatus = this.getSelfListStatus();
        // selfsum is cleared only in view status. The label flag is cleared in every status,
        // because both are written in code as items are shown.
        if (OperationStatus.VIEW.getValue() == selfListStatus) {
            FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), "selfsum");
        }
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), "selfsumviewlabel");
    }

}
