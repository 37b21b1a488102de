/*
 * Shows one evaluation item of a parent scoring form and keeps the parent's total score up to
 * date. afterCreateNewData fills the labels from custom parameters, including a JSON
 * CapItemEvalParamInfo. It then picks one preview panel from the parent review form's type: "10"
 * for options, "20" for a score, "30" for star options and "40" for star scores. beforeBindData
 * rebuilds the decimal score field, and afterBindData restores a saved answer when the form is
 * opened from "tjga_evaluation". Rate clicks (update) and decimal edits (propertyChanged) store
 * this item's score in the parent page cache under "<capItemId>-calculate-score". Each then
 * re-sums every item listed in the parent's parameter and writes the total into the parent's
 * "sumscope" label.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.field.RadioEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewStarEntityEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 测评项维度修改
 */
public class EvaluationItemEdit extends HRDynamicFormBasePlugin implements RateListener {

    private static final Log LOGGER = LogFactory.getLog(EvaluationItemEdit.class);
    /**
     * Container for the group header; only the first item of a group keeps it visible.
     */
    private static final String GROUPFLEXAP = "groupflexap";
    private static final String LABEL_ITEMSEQ = "itemseq";
    private static final String LABEL_GROUPNAME = "groupname";
    private static final String LABEL_ITEMNAME = "itemname";
    private static final String LABEL_CAPRANKNAME = "caprankname";
    private static final String LABEL_WEIGHT = "weight";

    private static final String LABEL_CAPRANKDESCRIPTION = "caprankdescription";

    private static final String LABEL_SUMSCOPE = "sumscope";


    /**
     * Reads the item data passed by the parent and sets which labels and which preview control are
     * visible; review settings always come from the parent view's "reviewformv".
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        ControlUtil.setLabelText(this.getView(), LABEL_ITEMSEQ, (String) formShowParameter.getCustomParam("seq"));
        String indexInGroup = (String) formShowParameter.getCustomParam("indexInGroup");
        String groupSeq = (String) formShowParameter.getCustomParam("groupSeq");
        //该数据结构是基于维度的，需要从parentView获取冗余数据用于，加权的时候获取
        CapItemEvalParamInfo capItemEvalParamInfo = TjgaObjectUtils.getObjectFromJSONStr((String) formShowParameter.getCustomParam("capItemEvalParamInfos"), CapItemEvalParamInfo.class);
        // Without the item JSON the method stops here, so the weight, rank and preview panels keep
        // their designed visibility.
        if (capItemEvalParamInfo == null) {
            LOGGER.info("capItemEvalParamInfo==null");
            return;
        }
        Integer weight = capItemEvalParamInfo.getWeight();
        //第N个测评项-序号
        if (!HRStringUtils.equals(indexInGroup, "1")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{GROUPFLEXAP, "groupemptypanel"});
        }
        // Group "1" also hides the spacer, so the spacer appears only above the first item of
        // later groups.
        if (HRStringUtils.equals(groupSeq, "1")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"groupemptypanel"});
        }
        //维度名称,测评项名称
        ControlUtil.setLabelText(this.getView(), LABEL_GROUPNAME, capItemEvalParamInfo.getCapacityGroupName());
        ControlUtil.setLabelText(this.getView(), LABEL_ITEMNAME, capItemEvalParamInfo.getCapItemName());
        //能力素质等级名称--没有等级名称标识控件隐藏，因为会一行有一个tag控件
        if (HRStringUtils.isEmpty(capItemEvalParamInfo.getCaprankName())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelap3", LABEL_CAPRANKNAME});
        } else {
            ControlUtil.setLabelText(this.getView(), LABEL_CAPRANKNAME, capItemEvalParamInfo.getCaprankName());
        }
        //能力素质等级描述有：生效，无：隐藏
        String caprankDescription = capItemEvalParamInfo.getCaprankDescription();
        if (HRStringUtils.isEmpty(caprankDescription)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"caprankdescriptionflex"});
        } else {
            ControlUtil.setLabelText(this.getView(), LABEL_CAPRANKDESCRIPTION, caprankDescription);
        }

        //权重<0，当没有权重塞时，就隐藏权重信息，保留一个权重信息tag
        if (weight == null || weight < 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelap5", LABEL_WEIGHT, "labelap6"});
        } else {
            ControlUtil.setLabelText(this.getView(), LABEL_WEIGHT, weight.toString());
        }
        IFormView parentView = this.getView().getParentView();
        //对应评分表的类型
        DynamicObject reviewform = parentView.getModel().getDataEntity(true).getDynamicObject("reviewformv");
        String reviewType = reviewform.getString("reviewtype");
        //评分标准
        IFormView childView = this.getView();
        // All four preview panels are hidden first, and the switch shows exactly one of them
        // again; an unknown review type leaves all four hidden.
        childView.setVisible(Boolean.FALSE, new String[]{"previewoption", "previewscore", "previewstaroption", "previewstarscore"});
        switch (reviewType) {
            case "10": {
                String[] arr = new String[]{"previewoption"};
                childView.setVisible(Boolean.TRUE, arr);
                DynamicObjectCollection entryoption = parentView.getModel().getEntryEntity("entryoption");
                formatPreviewOptionCombo(childView, entryoption);
                break;
            }
            case "20": {
                String[] arr = new String[]{"previewscore"};
                childView.setVisible(Boolean.TRUE, arr);
                reloadPreScore(childView, reviewform);
                break;
            }
            case "30": {
                String[] arr = new String[]{"previewstaroption"};
                childView.setVisible(Boolean.TRUE, arr);
                // Star rates exist for 3 to 10 stars under one key prefix, so all eight are hidden
                // and setStarNum then shows only prefix+starnum; for example, starnum 5 shows
                // prefix+"5".
                arr = new String[8];
                for (int i = 3; i <= 10; i++) {
                    arr[i - 3] = ReviewStarEntityEnum.STAR_OPTION.getRateApPrefix() + i;
                }
                childView.setVisible(Boolean.FALSE, arr);
                DynamicObjectCollection entryStarOption = parentView.getModel().getEntryEntity("entrystaroption");
                setStarNum(childView, reviewform, entryStarOption);
                break;
            }
            case "40": {
                String[] arr = new String[]{"previewstarscore"};
                childView.setVisible(Boolean.TRUE, arr);
                //隐藏预览星级
                arr = new String[8];
                for (int i = 3; i <= 10; i++) {
                    arr[i - 3] = ReviewStarEntityEnum.STAR_SCORE.getRateApPrefix() + i;
                }
                childView.setVisible(Boolean.FALSE, arr);
                // The score and tag labels start empty and are filled by update or afterBindData
                // once a star count is known.
                ControlUtil.setLabelText(childView, "labelprestarscore", "");
                ControlUtil.setLabelText(childView, "labelprestartag", "");
                DynamicObjectCollection entryStarScore = parentView.getModel().getEntryEntity("entrystarscore");
                setStarNum(childView, reviewform, entryStarScore);
                break;
            }
            default:
        }
    }

    /**
     * Hides radiofield1 to radiofield10, then shows radiofield<seq> for each option row, with the
     * row's optiontag as its caption; for example, rows with seq 1 and 2 show only two radio
     * buttons.
     */
    private void formatPreviewOptionCombo(IFormView formView, DynamicObjectCollection entryoption) {
        //选择项
        String[] arr = new String[10];
        for (int i = 1; i <= 10; i++) {
            arr[i - 1] = "radiofield" + i;
        }
        formView.setVisible(Boolean.FALSE, arr);
        //预览选项
        entryoption.forEach(row -> {
            OrmLocaleValue optionTag = (OrmLocaleValue) row.getLocaleString("optiontag");
            int seq = row.getInt("seq");
            String radioAp = "radiofield" + seq;
            formView.setVisible(Boolean.TRUE, new String[]{radioAp});
            RadioEdit radioEdit = formView.getControl(radioAp);
            radioEdit.setCaption(new LocaleString(optionTag.getLocaleValue()));
        });
    }

    /**
     * Applies the review form's decimal places and score range to "decimalfield"; the scale is the
     * enum name for the "decimal" code, parsed as an int.
     */
    private void reloadPreScore(IFormView formView, DynamicObject reviewform) {

        String decimal = reviewform.getString("decimal");
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        Object lowValue = reviewform.get("rangelow");
        Object highValue = reviewform.get("rangehigh");
        // A missing range end becomes 0, so a form without limits gets the range [0,0].
        int low = lowValue == null ? 0 : (int) lowValue;
        int high = highValue == null ? 0 : (int) highValue;
        ControlUtil.setScaleAndDataScope(formView, "decimalfield", scale, low, high);

    }

    //设置星级
    private void setStarNum(IFormView formView, DynamicObject reviewform, DynamicObjectCollection entrystaroption) {
        String reviewFormType = reviewform.getString("reviewtype");
        int starnum = reviewform.getInt("starnum");
        ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByFormType(reviewFormType);
        formView.setVisible(Boolean.TRUE, new String[]{starEntity.getRateApPrefix() + starnum});
        setStarOptionTag(formView, starEntity.getOperationKey(), entrystaroption, starnum);
    }

    //设置星级
    private void setStarOptionTag(IFormView formView, String key, DynamicObjectCollection entrystaroption, int starNum) {
        // The operation key doubles as the column name read from every entry row.
        ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByOperationKey(key);
        // Labels are taken in entry row order, one label per row.
        List<String> texts = entrystaroption.stream().map(row -> row.getString(key)).collect(Collectors.toList());
        String rateAp = starEntity.getRateApPrefix() + starNum;
        Rate rate = formView.getControl(rateAp);
        rate.setRateTexts(texts);
    }

    /**
     * Runs before data binding so the rebuilt score field, with its scale and range, is in place
     * when the value is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setScoreScore();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        IFormView childView = this.getView();
        // Restoring saved answers only happens when the form is opened from the evaluation page;
        // otherwise the preview stays blank.
        if (!HRStringUtils.equals((String) childView.getFormShowParameter().getCustomParam("fromPage"), "tjga_evaluation")) {
            return;
        }
        String reviewEvaluateSubEntryDyStr = (String) childView.getFormShowParameter().getCustomParam("reviewEvaluateSubEntryDy");
        // The saved sub-entry row arrives as a Base64-serialized DynamicObject in the show
        // parameters.
        DynamicObject reviewEvaluateSubEntryDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(reviewEvaluateSubEntryDyStr);
        //关联评分表:parentView: 测评管理界面
        IFormView parentView = this.getView().getParentView();
        //对应评分表的类型
        DynamicObject reviewformDy = parentView.getModel().getDataEntity(true).getDynamicObject("reviewformv");
        String reviewType = reviewformDy.getString("reviewtype");
        switch (reviewType) {
            //选择
            case "10": {
                childView.getModel().setValue("radiogroupfield", reviewEvaluateSubEntryDy.get("option"));
                childView.updateView("radiogroupfield");
                break;
            }
            //评分
            case "20": {
                childView.getModel().setValue("decimalfield", reviewEvaluateSubEntryDy.get("score"));
                childView.updateView("decimalfield");
                break;
            }
            // Both star types restore the same way: the rate sized to starnum gets the saved star
            // count.
            case "30":
            case "40": {
                int starnum = reviewformDy.getInt("starnum");
                ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByFormType(reviewType);
                Rate rate = childView.getControl(starEntity.getRateApPrefix() + starnum);
                //将选中的star的rate设置为其形状的显示
                int rankNum = reviewEvaluateSubEntryDy.getInt("ranknum");
                rate.setRateScore(rankNum);
                //若是星级别评分的话，需要显示 X 星 A 分，B级，再counter绑定本地数据顺带加载
                if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
                    int scoreWeight = reviewformDy.getInt("scoreweight");
                    // The displayed score is stars times the per-star weight; for example, ranknum
                    // 4 and scoreweight 5 give "20分", with the tag taken from entrystarscore row
                    // index 3.
                    int sum = rankNum * scoreWeight;
                    Label labelScore = getControl("labelprestarscore");
                    String text = String.format(Locale.ROOT, ResManager.loadKDString("%s分", "EvaluationItemEdit_0", "tdc-tjga-formplugin"), sum);
                    labelScore.setText(text);
                    DynamicObjectCollection entryStarScore = parentView.getModel().getEntryEntity("entrystarscore");
                    DynamicObject rankScore = entryStarScore.get(rankNum - 1);
                    String scoreTag = rankScore.getString("starscoretag");
                    Label labelTag = getControl("labelprestartag");
                    labelTag.setText(scoreTag);
                }
                // The rate control is refreshed after its score is set so the client shows the
                // restored stars.
                childView.updateView(starEntity.getRateApPrefix() + starnum);
                break;
            }
            default:
        }
    }

    /**
     * Listeners are attached to all sixteen rate controls (eight sizes for each of the two star
     * types), whatever the review type is.
     */
    @Override
    public void registerListener(EventObject eventObject) {

        super.registerListener(eventObject);
        for (int i = 3; i <= 10; i++) {
            Rate rateScore = getControl(ReviewStarEntityEnum.STAR_SCORE.getRateApPrefix() + i);
            rateScore.addRateListener(this);
        }
        for (int i = 3; i <= 10; i++) {
            Rate rateScore = getControl(ReviewStarEntityEnum.STAR_OPTION.getRateApPrefix() + i);
            rateScore.addRateListener(this);
        }
    }

    /**
     * Handles a star click: it updates this item's score labels, caches the item score in the
     * parent, and recomputes the parent total.
     */
    @Override
    public void update(RateEvent rateEvent) {
        IFormView parentView = getView().getParentView();
        //对应评分表的类型
        DynamicObject reviewform = parentView.getModel().getDataEntity(true).getDynamicObject("reviewformv");
        Number rateScore = rateEvent.getRateScore();
        int score = rateScore.intValue();
        Rate rate = (Rate) rateEvent.getSource();
        String key = rate.getKey();
        // The raw star count is also kept in this view's page cache under "<rateKey>-value".
        getView().getPageCache().put(key + "-value", String.valueOf(score));
        //评分各个星级别分数权重scoreweight
        int scoreWeight = reviewform.getInt("scoreweight");
        String reviewType = reviewform.getString("reviewtype");
        ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByFormType(reviewType);
        //计算当前对应维度测评项得分,更改star tag
        int sum = score * scoreWeight;
        // Only star-score rates (keys containing "rateapscore") update the score and tag labels;
        // star-option clicks only feed the total.
        if (key.contains("rateapscore")) {
            Label labelScore = getControl("labelprestarscore");
            String text = String.format(Locale.ROOT, ResManager.loadKDString("%s分", "EvaluationItemEdit_0", "tdc-tjga-formplugin"), sum);
            labelScore.setText(text);
            DynamicObjectCollection entryStarScore = parentView.getModel().getEntryEntity(starEntity.getEntryEntity());
            // The tag comes from the entry row at index score-1, so 1 star reads the first row.
            DynamicObject rankScore = entryStarScore.get(score - 1);
            String scoreTag = rankScore.getString("starscoretag");
            Label labelTag = getControl("labelprestartag");
            labelTag.setText(scoreTag);
        }
        //统一处理数据（prameter,pageCache），所有字段值-->累加汇总总分
        CapItemEvalParamInfo capItemEvalParamInfo = TjgaObjectUtils.getObjectFromJSONStr(
                (String) this.getView().getFormShowParameter().getCustomParam("capItemEvalParamInfos"), CapItemEvalParamInfo.class);
        // The key is per cap item id in the parent's page cache. Every item view of the same
        // parent writes there, so the totals can see each other's scores.
        String calculateScoreKey = String.format(Locale.ROOT, "%s-calculate-score", capItemEvalParamInfo.getCapItemId());
        parentView.getPageCache().put(calculateScoreKey, String.valueOf(sum));
        // The full item list comes from the parent's show parameters, not from this form's single
        // item.
        List<CapItemEvalParamInfo> capItemEvalParamInfos = TjgaObjectUtils.getObjectsFromJSONStr(
                (String) parentView.getFormShowParameter().getCustomParam("capItemEvalParamInfos"), CapItemEvalParamInfo.class);
        if (CollectionUtils.isNotEmpty(capItemEvalParamInfos)) {
            boolean isweighton = (Boolean) parentView.getFormShowParameter().getCustomParam("isweighton");
            BigDecimal sumScope = BigDecimal.ZERO;
            for (CapItemEvalParamInfo itemEvalParamInfo : capItemEvalParamInfos) {
                String capItemCalculateScoreKey = String.format(Locale.ROOT, "%s-calculate-score", itemEvalParamInfo.getCapItemId());
                String calculateScore = parentView.getPageCache().get(capItemCalculateScoreKey);
                // Items that have not been scored yet count as 0.
                if (HRStringUtils.isEmpty(calculateScore)) {
                    calculateScore = "0";
                }
                if (isweighton) {
                    Integer weight = itemEvalParamInfo.getWeight();
                    // Weighted mode adds score × weight / 100 for each item, rounded half-up to 2
                    // decimals; for example, a score of 30 with weight 40 gives 12.00.
                    BigDecimal decimalWeight = new BigDecimal(Integer.parseInt(calculateScore)).multiply(new BigDecimal(weight)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    sumScope=sumScope.add(decimalWeight);
                } else {
                    sumScope = sumScope.add(new BigDecimal(calculateScore));
                }
            }
            if (isweighton) {
                // A weighted total is shown with two decimals, for example "18.50", while an
                // unweighted total shows only its integer part.
                ControlUtil.setLabelText(parentView, LABEL_SUMSCOPE, formatHighScore(sumScope.doubleValue(),2));
            } else {
                ControlUtil.setLabelText(parentView, LABEL_SUMSCOPE, String.valueOf(sumScope.intValue()));
            }

            // Pushes the parent's label change to the client, since the label belongs to the
            // parent view.
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Handles edits of the decimal score: it caches the new value for this item in the parent and
     * recomputes the parent total, as update does for stars.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        if (HRStringUtils.equals(propertyName, "decimalfield")) {
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView)) {
                CapItemEvalParamInfo capItemEvalParamInfo = TjgaObjectUtils.getObjectFromJSONStr(
                        (String) this.getView().getFormShowParameter().getCustomParam("capItemEvalParamInfos"), CapItemEvalParamInfo.class);
                String calculateScoreKey = String.format(Locale.ROOT, "%s-calculate-score", capItemEvalParamInfo.getCapItemId());
                Object newValue = args.getChangeSet()[0].getNewValue();
                // A cleared field is stored as "0", so the item still counts in the sum.
                parentView.getPageCache().put(calculateScoreKey, Objects.isNull(newValue) ? "0" : newValue.toString());
                //all字段求和运算
                List<CapItemEvalParamInfo> capItemEvalParamInfos = TjgaObjectUtils.getObjectsFromJSONStr(
                        (String) parentView.getFormShowParameter().getCustomParam("capItemEvalParamInfos"), CapItemEvalParamInfo.class);
                if (CollectionUtils.isNotEmpty(capItemEvalParamInfos)) {
                    //从父对话框中获取小数位，并设置给标签---》总权重是否开启（在评分主页面点击才有一个带是否否定的布尔类型传输）
                    DynamicObject reviewform = parentView.getModel().getDataEntity(true).getDynamicObject("reviewformv");
                    boolean isweighton = (boolean) parentView.getFormShowParameter().getCustomParam("isweighton");

                    String decimal = reviewform.getString("decimal");
                    int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
                    BigDecimal sumScope = BigDecimal.ZERO;
                    for (CapItemEvalParamInfo itemEvalParamInfo : capItemEvalParamInfos) {
                        String capItemCalculateScoreKey = String.format(Locale.ROOT, "%s-calculate-score", itemEvalParamInfo.getCapItemId());
                        String calculateScore = parentView.getPageCache().get(capItemCalculateScoreKey);
                        if (HRStringUtils.isEmpty(calculateScore)) {
                            calculateScore = "0";
                        }
                        if (isweighton) {
                            Integer weight = itemEvalParamInfo.getWeight();
                            // Unlike update, per-item products are not rounded here; division by
                            // 100 always ends in a finite decimal, so it needs no scale. For
                            // example, 7.5 × 30 / 100 = 2.25.
                            BigDecimal decimalWeight = BigDecimal.valueOf(Double.parseDouble(calculateScore)).multiply(new BigDecimal(weight)).divide(new BigDecimal(100));
                            sumScope=sumScope.add(decimalWeight);

                        } else {
                            sumScope = sumScope.add(new BigDecimal(calculateScore));
                        }

                    }
                    // Only the total is rounded, half-up to 2 places, and it is shown with two
                    // decimals in both weighted and unweighted mode.
                    sumScope = sumScope.setScale(2, RoundingMode.HALF_UP);
                    ControlUtil.setLabelText(parentView, LABEL_SUMSCOPE, formatHighScore(sumScope.doubleValue(),2));
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    //按指定小数位数格式化分数
    private String formatHighScore(double allScore, int scale) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("0");
        if (scale != 0) {
            stringBuilder.append(".");
        }
        for (int i = 0; i < scale; i++) {
            stringBuilder.append('0');
        }
        return new DecimalFormat(stringBuilder.toString()).format(allScore);
    }

    private void checkScore(PropertyChangedArgs args) {
        //判断参数设置中的分值范围
        IFormView parentView = getView().getParentView();
        DynamicObject reviewform = parentView.getModel().getDataEntity(true).getDynamicObject("reviewformv");
        int rangeLow = reviewform.getInt("rangelow");
        int rangeHigh = reviewform.getInt("rangehigh");
        IFormView evaluationItemView = this.getView().getParentView();
        if (null != evaluationItemView) {
            IFormView examineAssessView = evaluationItemView.getParentView();
            if (null != examineAssessView) {
                parentView.getPageCache().put("isValidateScore", "no");
                examineAssessView.sendFormAction(parentView);
            }
        }
    }

    /**
     * Replaces the "previewscore" panel's metadata with a new "decimalfield" built from the review
     * form's scale and range. The range is read with getInt here rather than with the null checks
     * used in reloadPreScore.
     */
    private void setScoreScore() {
        IFormView parentView = getView().getParentView();
        DynamicObject reviewform = parentView.getModel().getDataEntity(true).getDynamicObject("reviewformv");
        int rangeLow = reviewform.getInt("rangelow");
        int rangeHigh = reviewform.getInt("rangehigh");
        String decimal = reviewform.getString("decimal");
        int scale = Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(decimal));
        HRFieldAp.Builder decimalFieldAp = new HRFieldAp.Builder("decimalfield")
                .setName(ResManager.loadKDString("得分：", "ReviewFormEditPlugin_4", "tdc-tjga-formplugin"));
        FieldAp fieldAp = decimalFieldAp.build();
        // Each edit of the field raises an update event, which reaches propertyChanged and
        // refreshes the parent total.
        fieldAp.setFireUpdEvt(Boolean.TRUE);
        fieldAp.setFieldStyle(2);
        fieldAp.setWidth(new LocaleString("150px"));
        fieldAp.setLabelWidth(new LocaleString("40px"));
        fieldAp.setLabelDirection("h");
        fieldAp.setStyle(createMarginBottomStyle());
        DecimalField decimalField = new DecimalField();
        decimalField.setScale(scale);
        // Precision 23 is the total digit count; the scale above sets how many of those digits are
        // decimals.
        decimalField.setPrecision(23);
        // The range is written as an inclusive interval string, for example "[0,100]" for a low of
        // 0 and a high of 100.
        decimalField.setDataScope("[" + rangeLow + "," + rangeHigh + "]");
        decimalField.setName(new LocaleString(""));
        decimalField.setZeroShow(true);
        fieldAp.setField(decimalField);
        HRFlexPanelAp.Builder previewscore = new HRFlexPanelAp.Builder("previewscore")
                .setName("previewscore");
        FlexPanelAp flexPanelAp = previewscore.build();
        // The field is the panel's only item, so any other content of the designed panel is
        // replaced.
        flexPanelAp.getItems().add(fieldAp);
        this.getView().updateControlMetadata("previewscore", flexPanelAp.createControl());
    }

    /**
     * Gives the score field zero bottom and right margins so it sits tight inside the preview
     * panel.
     */
    private Style createMarginBottomStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setRight("0px");
        style.setMargin(margin);
        return style;
    }
}
